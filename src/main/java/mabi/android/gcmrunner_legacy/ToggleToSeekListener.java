/*
 * Shows the slider position directly as an hour in the end-hour label, formatted by
 * GCMApplication.formatHour with a minute of 0, while the slider moves; the touch callbacks do
 * nothing.
 */
package mabi.android.gcmrunner_legacy;

import android.widget.SeekBar;
import android.widget.TextView;

final class ToggleToSeekListener implements SeekBar.OnSeekBarChangeListener {
	private MainActivity activity;

	ToggleToSeekListener(MainActivity activity) {
		this.activity =activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		TextView txtToggleTo = activity.findViewById(R.id.txt_toggleto);
		if (txtToggleTo!=null) txtToggleTo.setText(GCMApplication.formatHour(progress, 0));
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
