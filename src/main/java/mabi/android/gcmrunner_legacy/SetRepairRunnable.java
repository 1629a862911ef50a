package mabi.android.gcmrunner_legacy;

final class SetRepairRunnable implements Runnable
{
    public final void run()
    {
        // request a repair action from the poll loop
        GCMBTService.gcmCheckReason = "repair";
        // The reason is set before the flag, so the poll loop never sees the flag without its
        // reason.
        GCMBTService.gcmCheckActive = true;
    }
}
