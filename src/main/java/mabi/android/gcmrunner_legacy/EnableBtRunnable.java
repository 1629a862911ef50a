/*
 * Logs, then turns on Bluetooth through the shared application adapter.
 */
package mabi.android.gcmrunner_legacy;

final class EnableBtRunnable implements Runnable
{
    public final void run()
    {
        GCMApplication.logMessage("Enabling BT");
        GCMApplication.bluetoothAdapter.enable();
    }
}
