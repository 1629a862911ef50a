/*
 * Last step that repair2 queues: it releases the screen wake lock tagged repair.
 */
package mabi.android.gcmrunner_legacy;

final class RepairWakeupReleaseRunnable implements Runnable {

    @Override
    public final void run() {
        GCMBTService.releaseScreenWakeLock("repair");
    }
}
