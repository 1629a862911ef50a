/*
 * Repeating check on MainActivity.handler. It requests a service start, then reposts resumeTask
 * every 3000 ms while the activity is not stopped; otherwise it clears resumeDone and the cycle
 * ends.
 */
package mabi.android.gcmrunner_legacy;

final class SettingsCheckTask implements Runnable {

    private MainActivity activity;

    SettingsCheckTask(MainActivity a) {
        activity = a;
    }

    @Override
    public final void run() {
        activity.resumeDone = true;
        MainActivity.requestServiceStart(activity, "chk_settings");
        if (!activity.stopped) // activity still there
            activity.handler.postDelayed(activity.resumeTask, 3000);
        else
            activity.resumeDone = false;
    }

}
