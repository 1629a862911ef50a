/*
 * Opens the settings page in MainActivity, then logs the button press as a Buttons event.
 */
package mabi.android.gcmrunner_legacy;

import android.view.View;

final class SettingsClickListener implements View.OnClickListener {

    private MainActivity activity;

    SettingsClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        activity.showSettingsPage();
        GCMApplication.logEvent("btnSettings click", "Buttons");
    }

}
