/*
 * Saves the useGCMpopup preference and opens the app details screen only when it is switched on.
 * Either way it marks the settings view for display and flags a pending connect event, with reason
 * checkbox, for GCMBTService.
 */
package mabi.android.gcmrunner_legacy;

import android.widget.CompoundButton;

final class GcmPopupToggleListener implements CompoundButton.OnCheckedChangeListener {

    private MainActivity activity;

    GcmPopupToggleListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GCMApplication.writeBooleanPref("useGCMpopup", isChecked);
        if (isChecked) {
            MainActivity.openAppDetails(activity);
        }
        activity.showSettings = true;
        GCMBTService.lastConnectEvent = "checkbox";
        GCMBTService.connectEventPending = true;
        GCMApplication.logEvent("useGCMpopup, chk=" + isChecked, "Settings");
    }
}
