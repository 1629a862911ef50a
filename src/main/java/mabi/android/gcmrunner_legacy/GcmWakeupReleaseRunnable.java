package mabi.android.gcmrunner_legacy;

/**
 * When run, releases the screen wake lock that runGcmWithWakeup took for reason.
 */
final class GcmWakeupReleaseRunnable implements Runnable
{
    private GCMBTService service = null;
    private String reason = null;

    GcmWakeupReleaseRunnable(GCMBTService s, String v)
    {
        service = s;
        reason = v;
    }

    public final void run()
    {
        GCMBTService.releaseScreenWakeLock(reason);
    }
}
