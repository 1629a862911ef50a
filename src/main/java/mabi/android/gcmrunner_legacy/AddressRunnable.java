package mabi.android.gcmrunner_legacy;

/**
 * When run, releases the screen wake lock held for btAddress.
 */
final class AddressRunnable implements Runnable
{
    private GCMBTService service = null;
    private String btAddress = null;

    AddressRunnable(GCMBTService s, String v)
    {
        service = s;
        btAddress = v;
    }

    public final void run()
    {
        GCMBTService.releaseScreenWakeLock(btAddress);
    }
}
