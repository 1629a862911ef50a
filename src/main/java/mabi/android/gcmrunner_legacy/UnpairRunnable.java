/*
 * Shows an unpairing status, then asks BleManager to unpair the device given at construction.
 */
package mabi.android.gcmrunner_legacy;

import android.bluetooth.BluetoothDevice;

final class UnpairRunnable implements Runnable
{
    private BluetoothDevice device = null;

    UnpairRunnable(BluetoothDevice d) { 
        device = d;
    }

    public final void run() {
        GCMApplication.setStatusMessage(GCMApplication.getInstance().getString(R.string.unpairing));
        BleManager.unpairDevice(device);
    }

}
