/*
 * Click handler that opens the system location settings screen from the given MainActivity. If
 * starting it fails, for example because no activity handles the intent, the error is logged as an
 * Exception event with device info instead of crashing.
 */
package mabi.android.gcmrunner_legacy;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

final class LocationSettingsListener implements View.OnClickListener {

    private MainActivity activity;

    LocationSettingsListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        try {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(i);
        }
        catch (Exception e) {
            GCMApplication.logEvent(GCMApplication.getDeviceInfo() + "Location settings error, " + e.toString(), "Exception");
        }
    }

}
