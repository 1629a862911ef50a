package mabi.android.gcmrunner_legacy;

/**
 * Runs every 1000 ms and, when a connect event is pending, opens the companion app's
 * find-my-phone screen with that event.
 */
final class BtCheckRunnable implements Runnable
{
    private GCMBTService service = null;

    BtCheckRunnable(GCMBTService s)
    {
        service = s;
    }

    public final void run()
    {
        // mark the poll loop as running
        service.btCheckDone = true;

        // check for gcm connect event
        if (GCMBTService.connectEventPending == true) {
            // The flag is cleared before the launch so one event runs once. The event is cleared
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
