/*
 * Robolectric tests for the status page of MainActivity and its settings panel. statusPage stores
 * "0" in "setup_page" before launching and keeps the ActivityController, so a test can drive the
 * lifecycle later. Tests change shared static state and preferences while the page is open and let
 * the looper run so the page refreshes. Each status value is checked by its text and its text
 * colour.
 */
package mabi.android.gcmrunner_legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

public class StatusAndSettingsTest extends AppTestBase {
    /**
     * These are the green and red text colours the page uses for good and bad values. Color.BLACK
     * marks a value with no data.
     */
    private static final int OK = Color.rgb(72, 164, 12);
    private static final int ERROR = Color.rgb(238, 36, 36);

    /**
     * This field is set only by statusPage, so it stays null in any test that builds the activity
     * some other way.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity statusPage() {
        GCMApplication.writeStringPref("setup_page", "0");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static TextView text(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static void assertText(MainActivity activity, int id, String expected, int color) {
        assertEquals(expected, text(activity, id).getText().toString());
        assertEquals(color, text(activity, id).getCurrentTextColor());
    }

    @Test
    public void statusPageShowsTheStateAndRefreshesEverySecond() {
        GCMApplication.writeStringPref("name", WATCH_NAME);
        GCMApplication.writeStringPref("BTenabled", "Y");
        GCMApplication.writeStringPref("devicepaired", "N");
        GCMApplication.writeStringPref("GCMrunning", "Y");
        GCMApplication.writeStringPref("ToggleSettings", "Disabled");
        // A lastConnectTime of 0 means no contact yet, which the page shows as "--" in black.
        GCMApplication.lastConnectTime = 0L;
        MainActivity activity = statusPage();

        assertEquals(WATCH_NAME, text(activity, R.id.txtdevice).getText().toString());
        assertTrue(text(activity, R.id.txtstatus).getText().toString().endsWith(string(R.string.waiting)));
        assertText(activity, R.id.txtlastcontacted_res, "--", Color.BLACK);
        assertText(activity, R.id.txtBTon_res, "YES", OK);
        assertText(activity, R.id.txtPairedToPhone_res, "NO", ERROR);
        assertText(activity, R.id.txtGCMrunning_res, "YES", OK);
        assertText(activity, R.id.txtBTtoggle_res, "Disabled", ERROR);
        assertTrue(activity.findViewById(R.id.btnRepair).isEnabled());

        // The state changes while the page is open, and idle(1) must be enough for the page to
        // show it, which proves a refresh at least once a second. In the new state the Bluetooth
        // value reads NO, the paired value reads "--", and the toggle value shows ToggleDiff in
        // green.
        GCMApplication.writeStringPref("BTenabled", "N");
        GCMApplication.writeStringPref("ToggleSettings", "Y");
        GCMApplication.writeStringPref("ToggleDiff", "25 minutes");
        GCMApplication.lastConnectTime = System.currentTimeMillis();
        GCMApplication.setStatusMessage("Error: lost");
        BleManager.scanning = true;
        idle(1);

        TextView status = text(activity, R.id.txtstatus);
        // The expected text is lastNotificationTime formatted by createTimeFormat, then a space,
        // then the message. With scanning set, the status background is yellow and Repair is
        // disabled.
        assertEquals(GCMApplication.createTimeFormat().format(GCMApplication.lastNotificationTime) + " Error: lost",
                status.getText().toString());
        assertEquals(Color.YELLOW, ((ColorDrawable) status.getBackground()).getColor());
        assertText(activity, R.id.txtlastcontacted_res,
                GCMApplication.createTimeFormat().format(GCMApplication.lastConnectTime), OK);
        assertText(activity, R.id.txtBTon_res, "NO", ERROR);
        assertText(activity, R.id.txtPairedToPhone_res, "--", Color.BLACK);
        assertText(activity, R.id.txtBTtoggle_res, "25 minutes", OK);
        assertFalse(activity.findViewById(R.id.btnRepair).isEnabled());
    }

    @Test
    public void bondChangeOnThePairPageShowsTheBarAndListsDevicesAgain() {
        BluetoothDevice watch = pairedWatch();
        // The service gets a chk_settings request before page 5 opens, which at first lists the
        // blank entry and the watch.
        startService(new Intent().putExtra("Main", "chk_settings"));
        GCMApplication.writeStringPref("setup_page", "5");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.spindevices);
        assertEquals(2, spinner.getCount());

        BluetoothDevice other = device("AA:BB:CC:DD:EE:02", "Fenix 6");
        // A second device is added to the bonded set and the BONDING to BONDED broadcast for it is
        // sent. Within one second the bar shows "PAIRED LIST CHANGED" and the spinner is refilled
        // with three entries. After three more seconds the bar's view is gone.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(watch, other)));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        idle(1);

        TextView bar = activity.findViewById(R.id.snackbar_text);
        assertEquals("PAIRED LIST CHANGED", bar.getText().toString());
        assertEquals(3, spinner.getCount());
        idle(3);
        assertEquals(null, activity.findViewById(R.id.snackbar_text));
    }

    @Test
    public void settingsSlidersShowLiveLabelsAndOkSavesThem() {
        MainActivity activity = statusPage();
        activity.findViewById(R.id.btnSettings).performClick();
        SeekBar from = activity.findViewById(R.id.seekFrom);
        SeekBar to = activity.findViewById(R.id.seekTo);
        SeekBar interval = activity.findViewById(R.id.seekInt);
        // Without saved values the sliders start at 7, 22 and interval step 3, which shows "60
        // minutes". Step 1 shows "30 minutes" and is saved as "30".
        assertEquals(7, from.getProgress());
        assertEquals(22, to.getProgress());
        assertEquals(3, interval.getProgress());
        assertEquals("60 minutes", text(activity, R.id.txt_toggleint).getText().toString());

        // The labels follow setProgress at once, before OK is pressed.
        from.setProgress(9);
        interval.setProgress(1);
        assertEquals(GCMApplication.formatHour(9, 0), text(activity, R.id.txt_togglefrom).getText().toString());
        assertEquals("30 minutes", text(activity, R.id.txt_toggleint).getText().toString());
        // OK stores the values as strings and returns to the status page, where btnRepair exists.
        activity.findViewById(R.id.btnOK).performClick();
        assertEquals("9", pref("togglefrom"));
        assertEquals("22", pref("toggleto"));
        assertEquals("30", pref("toggleint"));
        assertNotNull(activity.findViewById(R.id.btnRepair));

        activity.findViewById(R.id.btnSettings).performClick();
        // Reopening the panel restores the saved interval step, 1.
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.seekInt)).getProgress());
        ((SeekBar) activity.findViewById(R.id.seekTo)).setProgress(9);
        assertEquals(GCMApplication.formatHour(9, 0), text(activity, R.id.txt_toggleto).getText().toString());
        activity.findViewById(R.id.btnOK).performClick();
        assertEquals("0", pref("togglefrom"));
        assertEquals("24", pref("toggleto"));
    }

    @Test
    public void settingsCheckboxesSaveGreyOutAndOpenTheCompanionDetails() {
        MainActivity activity = statusPage();
        activity.findViewById(R.id.btnSettings).performClick();
        CheckBox disable = activity.findViewById(R.id.disableBTtoggle);
        CheckBox force = activity.findViewById(R.id.forceBTturnon);
        CheckBox popup = activity.findViewById(R.id.useGCMpopup);

        // Checking the disable box saves the preference, disables the force box and the interval
        // slider, and greys the From label. Unchecking it turns all of them back on, with black
        // text.
        disable.performClick();
        assertTrue(GCMApplication.readBooleanPref("disableBTtoggle", false));
        assertFalse(force.isEnabled());
        assertFalse(activity.findViewById(R.id.seekInt).isEnabled());
        assertEquals(Color.GRAY, text(activity, R.id.txt_togglefrom).getCurrentTextColor());
        disable.performClick();
        assertTrue(force.isEnabled());
        assertEquals(Color.BLACK, text(activity, R.id.txt_togglefrom).getCurrentTextColor());

        force.performClick();
        assertTrue(GCMApplication.readBooleanPref("forceBTturnon", false));

        // Checking the popup box saves the preference and opens the system app-details screen for
        // the companion package. It also leaves GCMBTService with a pending connect event named
        // "checkbox".
        popup.performClick();
        assertTrue(GCMApplication.readBooleanPref("useGCMpopup", false));
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.garmin.android.apps.connectmobile", details.getDataString());
        assertTrue(GCMBTService.connectEventPending);
        assertEquals("checkbox", GCMBTService.lastConnectEvent);

        // After a full stop and restart, the views are looked up again, and the popup box comes
        // back checked from its saved preference while the page stays at "0".
        controller.pause().stop().restart().start().resume();
        CheckBox popupAgain = activity.findViewById(R.id.useGCMpopup);
        assertTrue(popupAgain.isChecked());
        assertEquals("0", pref("setup_page"));
    }
}
