/*
 * Posted by startScan to run 10000 ms later; when it fires, it ends the scan through stopScan.
 */
package mabi.android.gcmrunner_legacy;

final class ScanTimeoutTask implements Runnable {

    @Override
    public final void run() {
        GCMApplication.logMessage("Scan ble device time out!");
        BleManager.stopScan();
    }
}
