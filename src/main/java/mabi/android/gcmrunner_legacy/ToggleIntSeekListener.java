/*
 * Updates the interval label live while the interval slider moves. Progress is converted to
 * minutes through MainActivity.progressToInterval, so progress 1 shows "30" plus the localized
 * minutes word. The touch callbacks do nothing.
 */
package mabi.android.gcmrunner_legacy;

import android.widget.SeekBar;
import android.widget.TextView;

final class ToggleIntSeekListener implements SeekBar.OnSeekBarChangeListener {
	private MainActivity activity;

	ToggleIntSeekListener(MainActivity activity) {
		this.activity =activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		TextView txtToggleInterval = activity.findViewById(R.id.txt_toggleint);
		// The label is only updated when present in the current layout.
		if (txtToggleInterval!=null) txtToggleInterval.setText(MainActivity.progressToInterval(progress) + " " + activity.getString(R.string.minutes));
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
