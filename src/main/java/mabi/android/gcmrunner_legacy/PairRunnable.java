/*
 * Shows a pairing status, stops BLE scanning, then asks BleManager to pair the device given at
 * construction.
 */
package mabi.android.gcmrunner_legacy;

import android.bluetooth.BluetoothDevice;

final class PairRunnable implements Runnable
{
    private BluetoothDevice device = null;

    PairRunnable(BluetoothDevice d) { 
        device = d;
    }

    public final void run() {
        // stop scan before calling another gatt function
        GCMApplication.setStatusMessage(GCMApplication.getInstance().getString(R.string.pairing));
        BleManager.stopScan();
        BleManager.pairDevice(device);
    }

}
