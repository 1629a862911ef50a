/*
 * Sets refreshNeeded on any touch of the spinner, so the next selection is saved. Returning false
 * leaves the touch unconsumed, so the spinner still handles it and opens.
 */
package mabi.android.gcmrunner_legacy;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

final class SpinnerTouchListener implements View.OnTouchListener {

    private MainActivity activity;

    SpinnerTouchListener(MainActivity a) {
        activity = a;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        GCMApplication.logMessage("spinner touched");
        activity.refreshNeeded = true;
        return false;
    }

}
