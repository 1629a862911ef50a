package mabi.android.gcmrunner_legacy;

/**
 * When run, releases the screen wake lock that runFindMyWatchWithWakeup took for reason.
 */
final class FindMyWatchWakeupReleaseRunnable implements Runnable
{
    private GCMBTService service = null;
    private String reason = null;

    FindMyWatchWakeupReleaseRunnable(GCMBTService s, String v)
    {
        service = s;
        reason = v;
    }

    public final void run()
    {
        GCMBTService.releaseScreenWakeLock(reason);
    }
}
