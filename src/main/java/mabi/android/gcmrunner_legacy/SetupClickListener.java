package mabi.android.gcmrunner_legacy;

import android.view.View;

final class SetupClickListener implements View.OnClickListener {

    private MainActivity activity;

    SetupClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        // User pressed the setup button, lets show the first page
        GCMApplication.writeStringPref("setup_page", "1");
        // Page 1 starts the wizard; Next advances until it wraps past 5.
        activity.showSetupPage();
        GCMApplication.logEvent("btnSetup click", "Buttons");
    }

}
