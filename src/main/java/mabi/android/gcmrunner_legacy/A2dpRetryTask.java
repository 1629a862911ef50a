package mabi.android.gcmrunner_legacy;

/**
 * Posted by connectIfPaired, 21 s on, as the A2DP retry. It holds the service, but run() has an
 * empty body, so posting it has no effect.
 */
final class A2dpRetryTask implements Runnable
{
    private GCMBTService service = null;

    A2dpRetryTask(GCMBTService s)
    {
        service = s;
    }

    public final void run()
    {
    }
}
