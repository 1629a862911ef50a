package mabi.android.gcmrunner_legacy;

/**
 * Holds the service, but run() has an empty body, so posting it has no effect.
 */
final class SecondIdleTask implements Runnable
{
    private GCMBTService service = null;

    SecondIdleTask(GCMBTService s)
    {
        service = s;
    }

    public final void run()
    {
    }
}
