/*
 * Feeds the app Bluetooth broadcasts and GATT callbacks and checks the prefs, status text, started
 * activities, wake locks and analytics lines that follow. broadcast idles the looper once so
 * receivers have run before the asserts. connectedGatt starts the service with the "Alarm" extra,
 * and the check cycle that extra triggers opens the GATT that later tests drive directly through
 * its callback. Other tests cover the volume observer on its own and the listeners that BleManager
 * notifies about discovered services.
 */
package mabi.android.gcmrunner_legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class BluetoothEventsTest extends AppTestBase {

    private void broadcast(Intent intent) {
        // sendBroadcast only queues delivery on the main looper, so idle(0) is what actually runs
        // the receivers.
        app.sendBroadcast(intent);
        idle(0);
    }

    private static Intent bond(BluetoothDevice device, int previous, int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    /** The GATT that the service's check cycle opened to the watch. */
    private BluetoothGatt connectedGatt(BluetoothDevice watch) {
        // get(0) is the first GATT opened, and the asserts rely on the check cycle opening exactly
        // one.
        startService(new Intent().putExtra("Alarm", true));
        return shadowOf(watch).getBluetoothGatts().get(0);
    }

    @Test
    public void watchReconnectOpensFindMyPhoneWithScreenWakeUpAndKeepsTheVolume() {
        BluetoothDevice watch = pairedWatch();
        GCMApplication.writeBooleanPref("useGCMpopup", true);
        // The watch starts out "Disconnected", so the connect below has a visible state change.
        GCMApplication.writeStringPref(WATCH, "Disconnected");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // 10 is the volume the app is expected to hold after the watch connects.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        startService(new Intent().putExtra("Main", "onCreate"));
        // The newest wake lock after this start is the screen lock that the find-my-phone launch
        // holds later.
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        // A screen level: ACQUIRE_CAUSES_WAKEUP does not turn the screen on for a partial lock.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                ReflectionHelpers.<Integer>getField(screen, "mFlags") & PowerManager.WAKE_LOCK_LEVEL_MASK);

        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
        assertEquals("Connected", pref(WATCH));
        // The connect time is stored under the address plus " ConnectedTime" and falls within the
        // last minute.
        assertTrue(GCMApplication.readLongPref(WATCH + " ConnectedTime", 0L) > minutesAgo(1));
        assertEquals(string(R.string.connected1), MainActivity.statusText);
        // One second lets BtCheckRunnable's 1000 ms poll see the pending connect event and start
        // the activity.
        idle(1);
        Intent findMyPhone = shadowOf(app).getNextStartedActivity();
        assertEquals("com.garmin.android.apps.connectmobile.smartrequest.FindMyPhoneActivity",
                findMyPhone.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, findMyPhone.getAction());
        assertTrue(screen.isHeld());

        // Lowering the volume to 3 and announcing a settings change lets the observer run, and it
        // puts the volume back to 10.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle(0);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // By 5 more seconds the screen lock taken for the launch has been released.
        idle(5);
        assertFalse(screen.isHeld());

        // Sending a disconnect for the same watch flips both the pref and the status back.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
        assertEquals("Disconnected", pref(WATCH));
        assertEquals(string(R.string.disconnected), MainActivity.statusText);
    }

    @Test
    public void volumeObserverReportsTheStreamItIsGiven() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<Integer> reported = new ArrayList<>();
        VolumeObserverManager observer = new VolumeObserverManager(app);
        // The reported list ends up as [2], so starting to observe does not report the earlier
        // volume of 5. Only the change reaches the callback.
        observer.startObserving(AudioManager.STREAM_RING, (volume, max) -> reported.add(volume));
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle(0);
        observer.stopObserving();
        assertEquals(List.of(2), reported);
    }

    @Test
    public void gattConnectOfTheWatchIsTrackedAndOtherCarDevicesAreSaved() {
        BluetoothDevice watch = pairedWatch();
        // The preset 5 lets the test tell "reset to 0" apart from "never written".
        GCMApplication.writeLongPref("time133", 5L);
        connectedGatt(watch);
        // A successful GATT connect, unlike an ACL broadcast, sets connectEventPending for the
        // BtCheckRunnable poll.
        shadowOf(watch).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(0);
        assertEquals("Connected", pref(WATCH));
        assertEquals(Long.valueOf(0), GCMApplication.readLongPref("time133", 5L));
        assertTrue(GCMBTService.connectEventPending);

        // This device is not the watch and its name has 15 characters. It is stored under "Other
        // name connected" cut to its first 12, as the next line shows.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("11:22:33:44:55:99", "Peugeot Connect")));
        assertEquals("Peugeot Conn", pref("Other name connected"));
        // The connect of another device leaves the watch's status text unchanged.
        assertEquals(string(R.string.connected1), MainActivity.statusText);
    }

    @Test
    public void bluetoothOnConnectsAPairedWatchOrRepairsAndBondChangesShowStatus() {
        BluetoothDevice watch = pairedWatch();
        startService(new Intent().putExtra("Main", "chk_settings"));
        // The same STATE_ON broadcast is sent twice. The only difference between the two sends is
        // whether the watch is still bonded.
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        broadcast(on);
        idle(21);
        // With the watch bonded, 21 s after Bluetooth comes on the status is still blank, so no
        // scan has started.
        assertEquals("", MainActivity.statusText);
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        broadcast(on);
        idle(21);
        // With no bond left, the same broadcast leads to a scan instead. The following 30 s let
        // that scan run out before the bond cases.
        assertEquals(string(R.string.scanning), MainActivity.statusText);
        idle(30);
        MainActivity.statusText = "";

        // BONDING to NONE is a failed bond and shows nothing. BONDING to BONDED shows "paired" and
        // sets MainActivity.active. BONDED to NONE shows "unpaired".
        broadcast(bond(watch, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE));
        assertEquals("", MainActivity.statusText);
        broadcast(bond(watch, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
        assertEquals(string(R.string.paired), MainActivity.statusText);
        assertTrue(MainActivity.active);
        broadcast(bond(watch, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE));
        assertEquals(string(R.string.unpaired), MainActivity.statusText);
    }

    @Test
    public void powerSaveOffConnectsAtMostOnceEveryTwoMinutes() {
        pairedWatch();
        startService(new Intent().putExtra("Main", "chk_settings"));
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        Intent changed = new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // The power-save-on broadcast only shows a status. The off broadcast also stamps
        // "powersavetime".
        shadowOf(power).setIsPowerSaveMode(true);
        broadcast(changed);
        assertEquals(string(R.string.powersaveon), MainActivity.statusText);

        shadowOf(power).setIsPowerSaveMode(false);
        broadcast(changed);
        assertEquals(string(R.string.powersaveoff), MainActivity.statusText);
        long stamp = GCMApplication.readLongPref("powersavetime", 0L);
        assertTrue(stamp > minutesAgo(1));
        // A second off broadcast right after the stamp still logs the handling event only once.
        broadcast(changed);
        assertEquals(1, analyticsCount("Powersave mode turned off, handle_BT_turned_on"));

        // A stamp 3 minutes old no longer blocks. With Bluetooth off, the off broadcast logs a
        // different event.
        GCMApplication.writeLongPref("powersavetime", minutesAgo(3));
        shadowOf(adapter).setEnabled(false);
        broadcast(changed);
        assertEquals(1, analyticsCount("Powersave mode turned off, BT is off"));
    }

    @Test
    public void status133ReconnectsOncePerSessionAndNotifiesAfterTwentyMinutesDisconnected() {
        BluetoothDevice watch = pairedWatch();
        GCMApplication.writeStringPref(WATCH, "Disconnected");
        BluetoothGatt gatt = connectedGatt(watch);
        // Later steps call this callback directly, so each status reaches the app without a real
        // connection.
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();

        // The first 133 in a session logs one reconnect attempt and opens a second GATT, which the
        // next line picks up.
        callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, analyticsCount("trying gatt.connect()"));
        BluetoothGatt retry = shadowOf(watch).getBluetoothGatts().get(1);
        callback.onConnectionStateChange(retry, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(1, analyticsCount("Reconnected " + WATCH_NAME));
        // A repeat 133 in the same session is logged as already handled, and it neither reconnects
        // nor logs a second "Reconnected".
        callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, analyticsCount("already handled status 133"));
        assertEquals(1, analyticsCount("Reconnected " + WATCH_NAME));

        GCMBTService.registerBleListener(); // a new connect session
        // In this new session the 133 does not try a reconnect: the count stays at 1. Instead,
        // "time133" is stamped with now.
        callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, analyticsCount("trying gatt.connect()"));
        assertTrue(GCMApplication.readLongPref("time133", 0L) > minutesAgo(1));

        GCMBTService.registerBleListener();
        // With "time133" 21 minutes old, the next 133 shows the txt133 notification.
        GCMApplication.writeLongPref("time133", minutesAgo(21));
        callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(string(R.string.txt133), notificationText());

        GCMBTService.registerBleListener();
        // With "133 tracked" 11 minutes old, a 133 tries a reconnect again and the count becomes
        // 2.
        GCMApplication.writeLongPref("133 tracked", minutesAgo(11));
        callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(2, analyticsCount("trying gatt.connect()"));
        // A non-133 status puts the error code into the status text as " 8" and zeroes "time133".
        // The 9 default shows that the value was written.
        callback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_CONNECTING);
        assertEquals(string(R.string.bterror) + " 8", MainActivity.statusText);
        assertEquals(Long.valueOf(0), GCMApplication.readLongPref("time133", 9L));
    }

    @Test
    public void discoveredServicesAreReportedToListeners() {
        BluetoothDevice watch = pairedWatch();
        BluetoothGatt gatt = connectedGatt(watch);
        // One discoverable service, so listeners should receive the watch address and a count of
        // 1.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
        List<Object> reported = new ArrayList<>();
        BleEventListener listener = new BleEventListener() {
            @Override
            public void onServicesDiscovered(String address, List services) {
                reported.add(address);
                reported.add(services.size());
            }
        };
        BleManager.addListener(listener);
        try {
            shadowOf(watch).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            idle(0);
            assertEquals(List.of(WATCH, 1), reported);
            reported.clear();
            // Discovery reported with a status other than GATT_SUCCESS reaches no listener, as the
            // empty list after the finally shows.
            shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, 129);
        } finally {
            // Removing the listener in finally keeps it from staying registered when an assert
            // above fails.
            BleManager.removeListener(listener);
        }
        assertEquals(0, reported.size());
    }
}
