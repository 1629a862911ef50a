package mabi.android.gcmrunner_legacy;

/**
 * Polls LE connections every 1000 ms and runs a pending repair with its event.
 */
final class LePollRunnable implements Runnable
{
    private GCMBTService service = null;

    LePollRunnable(GCMBTService s)
    {
        service = s;
    }

    public final void run()
    {
        // mark the poll loop as running
        service.headsetCheckDone = true;

        // check for gcm connect event
        if (GCMBTService.connectEventPending == true) {
            // The flag is cleared before the repair so one event runs once. The event is cleared
            // after it is passed.
            GCMBTService.connectEventPending = false;
            // pass reason for running btCheck as parameter
            service.runFindMyWatchWithWakeup(GCMBTService.lastConnectEvent);
            GCMBTService.lastConnectEvent = "";
        }

        // repost handler
        GCMBTService.handler.postDelayed(service.btCheckRunnable, 1000);
    }
}
