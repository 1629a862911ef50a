/*
 * Launches the app whose package is garminAppPackage. getLaunchIntentForPackage returns null when
 * that app is not installed or has no launcher entry, and then the click does nothing.
 */
package mabi.android.gcmrunner_legacy;

import android.content.Intent;
import android.view.View;

final class OpenGcmAppListener implements View.OnClickListener {

    private MainActivity activity;

    OpenGcmAppListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage(GCMApplication.garminAppPackage);
        if (LaunchIntent != null) {
            activity.startActivity(LaunchIntent);
        }
    }

}
