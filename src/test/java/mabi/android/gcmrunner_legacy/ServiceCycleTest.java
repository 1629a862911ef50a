/*
 * Checks GCMBTService's periodic check, run through onStartCommand with an "Alarm" intent, and its
 * settings check, run with "Main" set to "chk_settings". Each test starts the service once, then
 * changes prefs and calls onStartCommand again with a new startId to reach the next branch.
 * Time-based branches are reached by writing timestamps such as minutesAgo(n) instead of waiting.
 * The asserts read prefs, status text, the notification, the adapter state and the GATTs opened to
 * the watch.
 */
package mabi.android.gcmrunner_legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ServiceCycleTest extends AppTestBase {
    private static final Intent ALARM = new Intent().putExtra("Alarm", true);
    private static final Intent CHECK = new Intent().putExtra("Main", "chk_settings");

    @Test
    public void pairedWatchIsContactedOverGatt() {
        BluetoothDevice watch = pairedWatch();
        startService(ALARM);
        // One check with a paired watch opens one GATT, writes the three "Y" flags and stores
        // lastConnectTime both in the static field and in the pref.
        assertEquals(1, shadowOf(watch).getBluetoothGatts().size());
        assertEquals("Y", pref("BTenabled"));
        assertEquals("Y", pref("devicepaired"));
        assertEquals("Y", pref("GCMrunning"));
        assertTrue(GCMApplication.lastConnectTime > minutesAgo(1));
        assertEquals(GCMApplication.lastConnectTime, GCMApplication.readLongPref("lastconnecttime", 0L));
    }

    @Test
    public void companionProbeRunsEveryFiveMinutesAndNoReconnectWithinAMinuteOfADisconnect() {
        BluetoothDevice watch = pairedWatch();
        // With the watch disconnected 30 s ago, no GATT is opened. The companion-app probe still
        // runs and stamps "CheckGCMTime".
        GCMApplication.writeLongPref(WATCH + " DisconnectedTime", System.currentTimeMillis() - 30 * 1000);
        GCMBTService service = startService(ALARM);
        assertEquals(0, shadowOf(watch).getBluetoothGatts().size());
        assertTrue(GCMApplication.readLongPref("CheckGCMTime", 0L) > minutesAgo(1));

        long fourMinutesAgo = minutesAgo(4);
        // A 4-minute-old probe stamp is kept and "CheckGCMDiff" reads 1 minute. A disconnect 2
        // minutes old no longer blocks the GATT.
        GCMApplication.writeLongPref("CheckGCMTime", fourMinutesAgo);
        GCMApplication.writeLongPref(WATCH + " DisconnectedTime", minutesAgo(2));
        service.onStartCommand(ALARM, 0, 2);
        assertEquals(Long.valueOf(fourMinutesAgo), GCMApplication.readLongPref("CheckGCMTime", 0L));
        assertEquals("1 minutes", pref("CheckGCMDiff"));
        assertEquals(1, shadowOf(watch).getBluetoothGatts().size());

        // With the stamp 5 minutes old, the probe runs again and restamps. The diff then reads 5,
        // which fits 5 minus the minutes since the stamp: 4 old gives 1, 0 old gives 5.
        GCMApplication.writeLongPref("CheckGCMTime", minutesAgo(5));
        service.onStartCommand(ALARM, 0, 3);
        assertTrue(GCMApplication.readLongPref("CheckGCMTime", 0L) > minutesAgo(1));
        assertEquals("5 minutes", pref("CheckGCMDiff"));
    }

    @Test
    public void companionNotRunningBeforeAndroid8IsLaunchedWithPopupOption() {
        installCompanionApp();
        GCMApplication.writeBooleanPref("useGCMpopup", true);
        GCMBTService service = startService(CHECK);
        int sdk = Build.VERSION.SDK_INT;
        // Only the second start sees SDK 25, and the finally block restores the static field for
        // other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            service.onStartCommand(ALARM, 0, 2);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("N", pref("GCMrunning"));
        // After 1 s the GcmCheckRunnable poll has launched the companion app, "GCMrunning" turns
        // "Y" and the screen lock is held. By 6 s the lock is released.
        idle(1);
        assertEquals(GCMApplication.garminAppPackage, shadowOf(app).getNextStartedActivity().getPackage());
        assertEquals("Y", pref("GCMrunning"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        idle(5);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void bluetoothOffIsShownAndAnUnfinishedToggleTurnsItBackOn() {
        // "toggling" set to true stands for a toggle that never finished. The check turns
        // Bluetooth back on and clears the flag, while still showing that Bluetooth was off.
        GCMApplication.writeBooleanPref("toggling", true);
        startService(ALARM);
        assertEquals(string(R.string.BTnotenabled), MainActivity.statusText);
        assertTrue(adapter.isEnabled());
        assertFalse(GCMApplication.readBooleanPref("toggling", true));
    }

    @Test
    public void unpairedWatchShowsErrorIsMarkedDisconnectedAndRepairedAfterThreeHours() {
        shadowOf(adapter).setEnabled(true);
        GCMApplication.writeStringPref("address", WATCH);
        GCMApplication.writeStringPref("name", WATCH_NAME);
        GCMApplication.writeStringPref(WATCH, "Connected");
        // The watch is stored in prefs but not bonded, so "devicepaired" becomes "N" and the
        // stored "Connected" becomes "Disconnected".
        GCMApplication.writeLongPref("lastGCMactivity", 60L);
        GCMApplication.writeLongPref(WATCH + " DisconnectedTime1", minutesAgo(170));
        GCMBTService service = startService(ALARM);
        assertEquals("N", pref("devicepaired"));
        assertEquals("Disconnected", pref(WATCH));
        assertEquals(string(R.string.disconnected), MainActivity.statusText);
        service.onStartCommand(ALARM, 0, 2);
        // The second check shows the not-paired error with the start of the stored name. At 170
        // minutes since "DisconnectedTime1" no repair starts.
        assertEquals("Error: Forerunner is not paired", MainActivity.statusText);
        assertFalse(BleManager.pairing);

        // At 181 minutes a repair starts, setting pairing, and the stamp is renewed so the next
        // repair waits again.
        GCMApplication.writeLongPref(WATCH + " DisconnectedTime1", minutesAgo(181));
        service.onStartCommand(ALARM, 0, 3);
        assertTrue(BleManager.pairing);
        assertTrue(GCMApplication.readLongPref(WATCH + " DisconnectedTime1", 0L) > minutesAgo(1));
    }

    @Test
    public void connectionUntestedForFifteenMinutesNotifiesOrRepairs() {
        pairedWatch();
        GCMApplication.writeStringPref(WATCH, "Connected");
        // A "ConnectedTime1" 16 minutes old, with "lastGCMactivity" at 61, leads to a notification
        // and a status quoting 61 minutes. The 61 is copied to "lastGCMactivity1", and Bluetooth
        // is left on.
        GCMApplication.writeLongPref(WATCH + " ConnectedTime1", minutesAgo(16));
        GCMApplication.writeLongPref("lastGCMactivity", 61L);
        GCMBTService service = startService(ALARM);
        assertEquals(string(R.string.notif), notificationText());
        assertEquals(string(R.string.longtime) + ": 61 mins", MainActivity.statusText);
        assertEquals(Long.valueOf(61), GCMApplication.readLongPref("lastGCMactivity1", 0L));
        assertTrue(adapter.isEnabled());

        // With "lastGCMactivity" at 30 and the same 16-minute age, the check instead shows toolong
        // and turns Bluetooth off. By 6 s Bluetooth is back on.
        GCMApplication.writeLongPref("lastGCMactivity", 30L);
        GCMApplication.writeLongPref(WATCH + " ConnectedTime1", minutesAgo(16));
        service.onStartCommand(ALARM, 0, 2);
        assertEquals(string(R.string.toolong), MainActivity.statusText);
        assertFalse(adapter.isEnabled());
        idle(6);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void dailyEventsAndroidUpgradeNoticeAndNoDeviceSelected() {
        shadowOf(adapter).setEnabled(true);
        // A tracked date in the past makes the daily events run: a Device event with "(blank)"
        // because no watch is stored, and a Phone event with the model. The date is then set to
        // today in yyyyMMdd form.
        GCMApplication.writeStringPref("Last tracked device1", "20000101");
        // "601" set to "N" leads to the upgradedAndroid notification and is then set to "Y".
        GCMApplication.writeStringPref("601", "N");
        startService(ALARM);
        assertEquals(string(R.string.nodevicesel), MainActivity.statusText);
        assertEquals("", pref("devicepaired"));
        assertEquals(1, analyticsCount("content_type=Device, item_id=(blank)"));
        assertEquals(1, analyticsCount("content_type=Phone, item_id=" + GCMApplication.deviceModel));
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(System.currentTimeMillis()),
                pref("Last tracked device1"));
        assertEquals(string(R.string.upgradedAndroid), notificationText());
        assertEquals("Y", pref("601"));
    }

    /** A paired watch, a toggle window of the whole day and the last toggle 61 minutes ago. */
    private void pairedWatchWithDueToggle() {
        pairedWatch();
        // Hours "0" to "24" make every hour of the day fall inside the toggle window.
        GCMApplication.writeStringPref("togglefrom", "0");
        GCMApplication.writeStringPref("toggleto", "24");
        GCMApplication.writeLongPref("ToggleTime", minutesAgo(61));
    }

    @Test
    public void bluetoothIsToggledOffAndBackOnAfterFiveSeconds() {
        pairedWatchWithDueToggle();
        GCMBTService service = startService(ALARM);
        // The toggle turns Bluetooth off, sets the "toggling" pref and restamps "ToggleTime".
        // After 5 s Bluetooth is back on and both toggling flags are cleared.
        assertFalse(adapter.isEnabled());
        assertTrue(GCMApplication.readBooleanPref("toggling", false));
        assertEquals("Y", pref("ToggleSettings"));
        assertEquals("60 minutes", pref("ToggleDiff"));
        assertTrue(GCMApplication.readLongPref("ToggleTime", 0L) > minutesAgo(1));
        idle(5);
        assertTrue(adapter.isEnabled());
        assertFalse(service.toggling);
        assertFalse(GCMApplication.readBooleanPref("toggling", true));
    }

    @Test
    public void dueToggleReachedFirstByASettingsCheckIsMadeByTheNextAlarm() {
        pairedWatchWithDueToggle();
        GCMBTService service = startService(CHECK);
        // A settings check reports the due toggle but does not make it. The next alarm does.
        assertTrue(adapter.isEnabled());
        service.onStartCommand(ALARM, 0, 2);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void toggleReasonsComeInPriorityOrder() {
        GCMApplication.writeLongPref("ToggleTime", minutesAgo(10));
        GCMApplication.writeStringPref("Other name connected", "Audi MMI");
        GCMApplication.writeBooleanPref("disableBTtoggle", true);
        BleManager.pairing = true;
        shadowOf(adapter).setEnabled(true);
        GCMBTService service = startService(CHECK);
        // Each step below removes the reason shown before it, so the order of the shown reasons is
        // the priority order.
        assertEquals(string(R.string.disabled), pref("ToggleSettings"));

        GCMApplication.writeBooleanPref("disableBTtoggle", false);
        service.onStartCommand(CHECK, 0, 2);
        assertEquals(string(R.string.pairing1), pref("ToggleSettings"));

        BleManager.pairing = false;
        service.onStartCommand(CHECK, 0, 3);
        // Another connected device is shown as its stored name followed by " connected".
        assertEquals("Audi MMI connected", pref("ToggleSettings"));

        shadowOf(adapter).setEnabled(false);
        service.onStartCommand(CHECK, 0, 4);
        assertEquals(string(R.string.btoff), pref("ToggleSettings"));
        service.toggling = true;
        service.onStartCommand(CHECK, 0, 5);
        assertEquals(string(R.string.toggling), pref("ToggleSettings"));

        // With "forceBTturnon" set, neither Bluetooth being off nor a running toggle is shown as
        // the reason. Instead the reason is nodevicesel1 until a watch name is stored.
        GCMApplication.writeBooleanPref("forceBTturnon", true);
        service.onStartCommand(CHECK, 0, 6);
        assertEquals(string(R.string.nodevicesel1), pref("ToggleSettings"));
        GCMApplication.writeStringPref("name", WATCH_NAME);
        service.onStartCommand(CHECK, 0, 7);
        // Once nothing blocks, the reason reads "Y" and the "toggling" pref is still false.
        assertEquals("Y", pref("ToggleSettings"));
        assertFalse(GCMApplication.readBooleanPref("toggling", false));
    }

    @Test
    public void toggleWindowAcrossMidnightAndCountdown() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window always holds the current hour, and the wrap past midnight is what is tested.
        // Example: at hour 14 the window is 23 to 15. At hour 22 or later it is the current hour
        // to 0.
        GCMApplication.writeStringPref("togglefrom", Integer.toString(hour < 22 ? 23 : hour));
        GCMApplication.writeStringPref("toggleto", Integer.toString(hour < 22 ? hour + 1 : 0));
        GCMApplication.writeLongPref("ToggleTime", minutesAgo(20));
        GCMBTService service = startService(CHECK);
        // With the last toggle 20 minutes ago, 60 - 20 = 40 minutes remain.
        assertEquals("40 minutes", pref("ToggleDiff"));

        int from = (hour + 1) % 24;
        GCMApplication.writeStringPref("togglefrom", Integer.toString(from));
        // A window that starts next hour (at hour 14 that is 15 to 16) shows a wait for its
        // formatted start.
        GCMApplication.writeStringPref("toggleto", Integer.toString((hour + 2) % 24));
        service.onStartCommand(CHECK, 0, 2);
        assertEquals("Waiting for " + GCMApplication.formatHour(from, 0), pref("ToggleDiff"));
    }

    @Test
    public void otherDevicesAreSavedCutToTwelveCharactersAndFitnessDevicesIgnored() {
        pairedWatch();
        // A device connected on GATT_SERVER under this name leaves "Other name connected" empty.
        shadowOf(GCMApplication.bluetoothManager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED,
                device("11:22:33:44:55:66", "Fitbit Charge 5"));
        GCMBTService service = startService(CHECK);
        assertEquals("", pref("Other name connected"));

        shadowOf(GCMApplication.bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                device("11:22:33:44:55:77", "Sony WH-1000XM4"));
        service.onStartCommand(CHECK, 0, 2);
        assertEquals("Sony WH-1000", pref("Other name connected"));
        assertTrue(GCMApplication.readLongPref("Other ConnectedTime", 0L) > minutesAgo(1));
    }

    @Test
    public void carOverA2dpIsSavedAndOtherDeviceResetThirtySecondsAfterLastSeen() {
        pairedWatch();
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device("11:22:33:44:55:88", "Toyota Touch 2"), BluetoothProfile.STATE_CONNECTED);
        shadowOf(a2dp).addDevice(device("11:22:33:44:55:99", "Sony WH-1000XM4"), BluetoothProfile.STATE_CONNECTED);
        // The shadow keeps insertion order, so the device saved is predictably the first one in
        // the list. Its 14-character name is stored cut to 12 characters.
        assertEquals("Toyota Touch 2", a2dp.getConnectedDevices().get(0).getName());
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        GCMBTService service = startService(CHECK);
        assertEquals("Toyota Touch", pref("Other name connected"));

        // Clearing the service's A2DP proxy means the device is not seen again, so only the age of
        // "Other ConnectedTime" decides.
        service.a2dp = null;
        GCMApplication.writeLongPref("Other ConnectedTime", System.currentTimeMillis() - 20 * 1000);
        service.onStartCommand(CHECK, 0, 2);
        // At 20 s old the saved name is kept. At 30 s it is cleared, and "ToggleSettings" is still
        // written.
        assertEquals("Toyota Touch", pref("Other name connected"));
        GCMApplication.writeLongPref("Other ConnectedTime", System.currentTimeMillis() - 30 * 1000);
        service.onStartCommand(CHECK, 0, 3);
        assertEquals("", pref("Other name connected"));
        assertNotEquals("", pref("ToggleSettings"));
    }
}
