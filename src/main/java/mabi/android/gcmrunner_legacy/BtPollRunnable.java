package mabi.android.gcmrunner_legacy;

/**
 * Polls Bluetooth every 1000 ms and runs a requested repair with its reason.
 */
final class BtPollRunnable implements Runnable
{
    private GCMBTService service = null;

    BtPollRunnable(GCMBTService s)
    {
        service = s;
    }

    public final void run()
    {
        // mark the poll loop as running
        service.gcmCheckDone = true;

        // check for gcm connect event
        if (GCMBTService.gcmCheckActive == true) {
            // The flag is cleared before the repair so one request runs once. The reason is
            // cleared after it is passed.
            GCMBTService.gcmCheckActive = false;
            // pass reason for running gcmCheck as parameter
            service.runGcmWithWakeup(GCMBTService.gcmCheckReason);
            GCMBTService.gcmCheckReason = "";
        }

        // repost handler
        GCMBTService.handler.postDelayed(service.gcmCheckRunnable, 1000);
    }
}
