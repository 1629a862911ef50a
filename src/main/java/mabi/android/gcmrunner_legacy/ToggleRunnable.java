/*
 * Ends a Bluetooth toggle: clears the service's toggling flag and its stored preference, and turns
 * the adapter back on.
 */
package mabi.android.gcmrunner_legacy;

final class ToggleRunnable implements Runnable
{
    private GCMBTService service = null;

    ToggleRunnable(GCMBTService s)
    {
        service = s;
    }

    public final void run()
    {
        // stop toggling and enable Bluetooth
        service.toggling = false;
        GCMApplication.bluetoothAdapter.enable();
        GCMApplication.writeBooleanPref("toggling",false);
    }
}
