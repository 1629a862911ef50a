package mabi.android.gcmrunner_legacy;

/**
 * Holds the service, but run() has an empty body, so posting it has no effect.
 */
final class FirstIdleTask implements Runnable
{
    private GCMBTService service = null;

    FirstIdleTask(GCMBTService s)
    {
        service = s;
    }

    public final void run()
    {
    }
}
