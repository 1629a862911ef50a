package mabi.android.gcmrunner_legacy;

import android.view.View;
import android.widget.SeekBar;

/**
 * Saves the settings page sliders to prefs, logs which values changed, and returns to the main
 * page.
 */
final class SettingsOkClickListener implements View.OnClickListener {
	private MainActivity activity;

	SettingsOkClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// The previous values are read before writing, only to log which settings changed.
		String t0 = GCMApplication.readPrefOrDefault("togglefrom", GCMApplication.morningHour);
		String t1 = GCMApplication.readPrefOrDefault("toggleto", GCMApplication.eveningHour);
		String t3 = GCMApplication.readPrefOrDefault("toggleint", GCMApplication.intervalMinutes);

		SeekBar seekFrom = activity.findViewById(R.id.seekFrom);
		SeekBar seekTo = activity.findViewById(R.id.seekTo);
		SeekBar seekInt = activity.findViewById(R.id.seekInt);

		int cseek0 = seekFrom.getProgress();
		int cseek1 = seekTo.getProgress();
		// Equal start and end hours are stored as the full day, 0 to 24. For example, 8 and 8 are
		// saved as 0 and 24.
		if(cseek0==cseek1) { // Check if sliders equal
			cseek0 = 0;
			cseek1 = 24;
		}
		int cseek2 = seekInt.getProgress();

		String ts0 = Integer.toString(cseek0);
		String ts1 = Integer.toString(cseek1);
		// The interval is stored in minutes, not as a step. For example, progress 3 is saved as
		// "60".
		String ts2 = Integer.toString(MainActivity.progressToInterval(cseek2));

		GCMApplication.writeStringPref("togglefrom", ts0);
		GCMApplication.writeStringPref("toggleto", ts1);
		GCMApplication.writeStringPref("toggleint", ts2);

		if (!ts0.contentEquals(t0)) GCMApplication.logEvent("seekFrom changed", "Settings");
		if (!ts1.contentEquals(t1)) GCMApplication.logEvent("seekTo changed", "Settings");
		if (!ts2.contentEquals(t3)) GCMApplication.logEvent("seekInt changed", "Settings");

		activity.showMainPage();
	}
}
