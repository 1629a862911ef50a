/*
 * Refreshes MainActivity once per tick and reschedules itself through the activity's handler. Each
 * run marks the loop as started and refreshes the status. When the static MainActivity.active flag
 * is set, which BluetoothEventReceiver does on a pair or unpair, the run clears the flag, flashes
 * a notice if setup page 5 is showing, and reloads the device list. The loop reposts
 * activity.startTask every 1000 ms until the activity's stopped flag is set.
 */
package mabi.android.gcmrunner_legacy;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

final class ActivityUpdateRunnable implements Runnable
{
    private MainActivity activity = null;

    ActivityUpdateRunnable(MainActivity m)
    {
        activity = m;
    }

    public final void run()
    {
        activity.startDone = true;
        activity.refreshStatus();
        String id = "";

        if (MainActivity.active)
        {
            // reset active flag
            MainActivity.active = false;

            // check for page being visible
            id = GCMApplication.readPrefOrDefault("setup_page", "0");
            // The default "0" means a missing preference never shows the notice.
            if (id.contentEquals("5"))
            {
                // do high visibility notification in TextView
                try
                {
                    final View contextView = activity.findViewById(android.R.id.content);
                    // Returning here also skips the device list reload and the repost below, so
                    // startDone stays true.
                    if (contextView == null) {
                        // nothing to do
                        return;
                    }

                    // make notification text popup longer for better visibility
                    final Snackbar bar = Snackbar.make(contextView, "PAIRED LIST CHANGED", Snackbar.LENGTH_LONG);
                    TextView v = bar.getView().findViewById(R.id.snackbar_text);
                    if (v != null) {
                        v.setTextColor(Color.BLACK);
                        v.setAllCaps(true);
                        v.setTypeface(v.getTypeface(), Typeface.BOLD);
                        v.setGravity(Gravity.CENTER_HORIZONTAL);
                    }

                    bar.getView().setBackgroundColor(Color.YELLOW);

                    bar.show();
                }
                catch (Exception e)
                {
                    // fall back to a toast
                    Toast.makeText(GCMApplication.getInstance(), "PAIRED LIST CHANGED",
                            Toast.LENGTH_LONG).show();
                }
            }

            activity.populateDeviceList();
        }
        if (activity.stopped == false)
        {
            activity.handler.postDelayed(activity.startTask, 1000L);
        }
        else
        {
            // Clearing startDone records that the loop has ended.
            activity.startDone = false;
        }
    }
}
