package mabi.android.gcmrunner_legacy;

/**
 * Runs every 1000 ms and, when gcmCheckActive is set, starts the companion app with
 * gcmCheckReason.
 */
final class GcmCheckRunnable implements Runnable
{
    private GCMBTService service = null;

    GcmCheckRunnable(GCMBTService s)
    {
        service = s;
    }

    public final void run()
    {
        // mark the poll loop as running
        service.gcmCheckDone = true;

        // check for gcm connect event
        if (GCMBTService.gcmCheckActive == true) {
            // The flag is cleared before the launch so one request runs once. The reason is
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
