package mabi.android.gcmrunner_legacy;

/**
 * Posted by connectIfPaired, 20 s on, as the headset retry. It holds the service, but run() has an
 * empty body, so posting it has no effect.
 */
final class HeadsetRetryTask implements Runnable
{
    private GCMBTService service = null;

    HeadsetRetryTask(GCMBTService s)
    {
        service = s;
    }

    public final void run()
    {
    }
}
