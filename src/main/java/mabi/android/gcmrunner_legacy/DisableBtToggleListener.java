/*
 * Stores the checkbox state as the boolean preference disableBTtoggle, then asks MainActivity to
 * reload its settings state and logs the change as a Settings event.
 */
package mabi.android.gcmrunner_legacy;

import android.widget.CompoundButton;

final class DisableBtToggleListener implements CompoundButton.OnCheckedChangeListener {

    private MainActivity activity;

    DisableBtToggleListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GCMApplication.writeBooleanPref("disableBTtoggle", isChecked);
        activity.loadSettingsState();
        GCMApplication.logEvent("disableBTtoggle, chk=" + isChecked, "Settings");
    }
}
