/*
 * Handles a selection in the device spinner. A selection is saved only when SpinnerTouchListener
 * has set refreshNeeded first, which separates selections that follow a touch from those the
 * spinner makes by itself.
 */
package mabi.android.gcmrunner_legacy;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

final class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

    private MainActivity activity;

    SpinnerItemSelectedListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        GCMApplication.logMessage("spinner item selected");
        // refreshNeeded is not cleared here, so once set, later selections are saved too.
        if (activity.refreshNeeded) {
            MainActivity.saveDeviceSelection(activity, pos);
        }
        else {
            GCMApplication.logMessage("spinner selection was automatic, so it was not saved");
        }
        // Enable next button if an item is selected
        Button btnNext = activity.findViewById(R.id.btnNext);
        if (btnNext != null) {
            // Only positions above 0 enable Next; position 0 disables it.
            btnNext.setEnabled(pos > 0);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        GCMApplication.logMessage("spinner same item selected");
    }

}
