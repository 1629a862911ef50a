/*
 * Saves the checkbox state as the boolean preference forceBTturnon and logs the change as a
 * Settings event; nothing else happens when it is toggled.
 */
package mabi.android.gcmrunner_legacy;

import android.widget.CompoundButton;

final class ForceBtTurnOnListener implements CompoundButton.OnCheckedChangeListener {

    private MainActivity activity;

    ForceBtTurnOnListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GCMApplication.writeBooleanPref("forceBTturnon", isChecked);
        GCMApplication.logEvent("forceBTturnon, chk=" + isChecked, "Settings");
    }
}
