package mabi.android.gcmrunner_legacy;

import android.content.Intent;
import android.view.View;

final class OpenAppButtonListener implements View.OnClickListener {

    private MainActivity activity;

    OpenAppButtonListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage(GCMApplication.garminAppPackage);
        // Null when the package is not installed or not launchable; the click is then ignored.
        if (LaunchIntent != null) {
            activity.startActivity(LaunchIntent);
        }
    }

}
