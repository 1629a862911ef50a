package mabi.android.gcmrunner_legacy;

final class RepairRunnable implements Runnable
{
    public final void run()
    {
        // request a repair action from the poll loop
        BleManager.pairing = false;
        GCMBTService.lastConnectEvent = "repair";
        // The event is set before the pending flag, so the poll loop never sees the flag without
        // its event.
        GCMBTService.connectEventPending = true;
    }
}
