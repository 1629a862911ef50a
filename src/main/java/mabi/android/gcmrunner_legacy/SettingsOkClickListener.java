/*
 * Handles the OK button on the settings page. It reads the three sliders, stores the toggle
 * window's start and end hour and the interval in minutes as string preferences, logs an event for
 * each value that differs from the stored one, and returns to the main page.
 */
package mabi.android.gcmrunner_legacy;

import android.view.View;
import android.widget.SeekBar;

final class SettingsOkClickListener implements View.OnClickListener {
	private MainActivity activity;

	SettingsOkClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// The old values are read before the writes below, so the change checks compare against
		// what was stored before this click.
		String oldFrom = GCMApplication.readPrefOrDefault("togglefrom", GCMApplication.morningHour);
		String oldTo = GCMApplication.readPrefOrDefault("toggleto", GCMApplication.eveningHour);
		String oldInterval = GCMApplication.readPrefOrDefault("toggleint", GCMApplication.intervalMinutes);

		SeekBar seekFrom = activity.findViewById(R.id.seekFrom);
		SeekBar seekTo = activity.findViewById(R.id.seekTo);
		SeekBar seekInt = activity.findViewById(R.id.seekInt);

		int from = seekFrom.getProgress();
		int to = seekTo.getProgress();
		// Equal start and end hours would give an empty window, so both 7 and 7 become the full
		// day from 0 to 24.
		if(from==to) { // Check if sliders equal
			from = 0;
			to = 24;
		}
		int intervalProgress = seekInt.getProgress();

		String newFrom = Integer.toString(from);
		String newTo = Integer.toString(to);
		// The interval is stored in minutes, not slider steps, so progress 3 is saved as "60".
		String newInterval = Integer.toString(MainActivity.progressToInterval(intervalProgress));

		GCMApplication.writeStringPref("togglefrom", newFrom);
		GCMApplication.writeStringPref("toggleto", newTo);
		GCMApplication.writeStringPref("toggleint", newInterval);

		// The values are compared as strings, so an unchanged slider logs nothing.
		if (!newFrom.contentEquals(oldFrom)) GCMApplication.logEvent("seekFrom changed", "Settings");
		if (!newTo.contentEquals(oldTo)) GCMApplication.logEvent("seekTo changed", "Settings");
		if (!newInterval.contentEquals(oldInterval)) GCMApplication.logEvent("seekInt changed", "Settings");

		activity.showMainPage();
	}
}
