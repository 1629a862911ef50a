package mabi.android.gcmrunner_legacy;

/**
 * When run, releases the screen wake lock that runGcmWithWakeup or runFindMyWatchWithWakeup took
 * for reason.
 */
final class WakeupReleaseRunnable implements Runnable
{
    private GCMBTService service = null;
    private String reason = null;

    WakeupReleaseRunnable(GCMBTService s, String v)
    {
        service = s;
        reason = v;
    }

    public final void run()
    {
        GCMBTService.releaseScreenWakeLock(reason);
    }
}
