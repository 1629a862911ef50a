package mabi.android.gcmrunner_legacy;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the store listing of the companion app on click.
 */
final class InstallGcmClickListener implements View.OnClickListener {

    private MainActivity activity;

    InstallGcmClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        // A missing store app is logged with device info instead of propagating.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GCMApplication.garminAppPackage));
            activity.startActivity(i);
        }
        catch (Exception e) {
            GCMApplication.logEvent(GCMApplication.getDeviceInfo() + "Install GCM error, " + e.toString(), "Exception");
        }
    }

}
