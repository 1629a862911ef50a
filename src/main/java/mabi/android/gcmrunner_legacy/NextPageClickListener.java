/*
 * Advances the setup wizard page kept in the setup_page preference, then redraws it. Pages run
 * from 0 to 5; for example 3 becomes 4, while pressing next on 5 wraps to 0 and finishes setup by
 * recording GCMrunning and, for a stored address, whether that device is paired.
 */
package mabi.android.gcmrunner_legacy;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.view.View;

final class NextPageClickListener implements View.OnClickListener {

    private MainActivity activity;

    NextPageClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        // A missing preference counts as page 0; a non-numeric stored value would make parseInt
        // throw NumberFormatException.
        int n = Integer.parseInt(GCMApplication.readPrefOrDefault("setup_page", "0"));
        n++;
        if (n > 5) {
            n = 0;
            // On Android 8.0 (O) and later, GCMrunning is always written Y, because the N branch
            // needs both a stopped service and an older SDK.
            if (!GCMApplication.isServiceRunning(GCMApplication.garminPackage, GCMApplication.garminServiceName) && Build.VERSION
                    .SDK_INT < Build.VERSION_CODES.O) {
                GCMApplication.writeStringPref("GCMrunning", "N");
                GCMApplication.logEvent("set_next_cancel: GCM not running", "GCM");
            }
            else {
                GCMApplication.writeStringPref("GCMrunning", "Y");
                GCMApplication.logMessage("GCM running");
            }

            String address = GCMApplication.readPref("address");
            // An empty address skips the pairing check; an unpaired device only shows an error and
            // leaves devicepaired unchanged.
            if (!address.contentEquals("")) {
                BluetoothDevice dev = GCMBTService.findPairedDevice(GCMApplication.bluetoothAdapter, address);
                if (dev != null) {
                    GCMApplication.writeStringPref("devicepaired", "Y");
                    GCMApplication.logEvent(GCMApplication.readPref("name") + ", New device chosen", "Device");
                }
                else {
                    GCMApplication.showNotPairedError();
                }
            }

        }

        // Written after the wrap, so finishing page 5 stores 0.
        GCMApplication.writeStringPref("setup_page", Integer.toString(n));
        activity.showSetupPage();
    }

}
