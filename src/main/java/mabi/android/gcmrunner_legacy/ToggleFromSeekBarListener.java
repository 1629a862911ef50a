package mabi.android.gcmrunner_legacy;

import android.widget.SeekBar;
import android.widget.TextView;

final class ToggleFromSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private MainActivity activity;

    ToggleFromSeekBarListener(MainActivity a) {
        activity = a;
    }

    /**
     * Tracking start and stop need no action; only progress changes update the label.
     */
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Automatically called when the user stops moving the seek bar.
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Automatically called when the user first touches the seek bar.
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shows the bar progress as an hour via formatHour(progress, 0); nothing is saved here.
        TextView tx = activity.findViewById(R.id.txt_togglefrom);
        if (tx != null)
            tx.setText(GCMApplication.formatHour(progress, 0));
    }

}
