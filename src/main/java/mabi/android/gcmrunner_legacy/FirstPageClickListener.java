/*
 * Writes 0 to the setup_page preference, then asks MainActivity to show the setup page for that
 * stored value.
 */
package mabi.android.gcmrunner_legacy;

import android.view.View;

final class FirstPageClickListener implements View.OnClickListener {

    private MainActivity activity;

    FirstPageClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        GCMApplication.writeStringPref("setup_page", "0");
        activity.showSetupPage();
    }

}
