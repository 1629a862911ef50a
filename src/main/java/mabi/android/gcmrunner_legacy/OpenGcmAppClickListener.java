package mabi.android.gcmrunner_legacy;

import android.content.Intent;
import android.view.View;

final class OpenGcmAppClickListener implements View.OnClickListener {

    private MainActivity activity;

    OpenGcmAppClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage(GCMApplication.garminAppPackage);
        // A null intent means the package is absent or has no launcher entry, so nothing opens.
        if (LaunchIntent != null) {
            activity.startActivity(LaunchIntent);
        }
    }

}
