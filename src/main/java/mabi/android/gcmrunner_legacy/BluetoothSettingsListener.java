/*
 * Click handler that opens the system Bluetooth settings screen from the given MainActivity. If
 * starting it fails, for example because no activity handles the intent, the error is logged as an
 * Exception event with device info instead of crashing.
 */
package mabi.android.gcmrunner_legacy;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

final class BluetoothSettingsListener implements View.OnClickListener {

    private MainActivity activity;

    BluetoothSettingsListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        try {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            activity.startActivity(i);
        }
        catch (Exception e) {
            GCMApplication.logEvent(GCMApplication.getDeviceInfo() + "Pressing Bluetooth settings error, " + e.toString(), "Exception");
        }
    }

}
