/*
 * Shows a scanning status, then starts a BLE scan through BleManager.startScan(10).
 */
package mabi.android.gcmrunner_legacy;

final class ScanRunnable implements Runnable
{
    public final void run() { 
        GCMApplication.setStatusMessage(GCMApplication.getInstance().getString(R.string.scanning));
        BleManager.startScan(10); 
    }
}
