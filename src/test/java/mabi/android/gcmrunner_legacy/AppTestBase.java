/*
 * Starts every test from one known app state, because the app's static flags and lists outlive the
 * application object between tests. resetApp grants the manifest's permissions and zeroes that
 * state. The helpers then shape the same BluetoothAdapter and package manager that the app reads.
 * Tests start GCMBTService through buildService and move the main looper's clock with idle, so
 * delayed runnables run in a set order. Results are read back through prefs, the analytics log tag
 * and the notification with id 1.
 */
package mabi.android.gcmrunner_legacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The app as Android installs and starts it in Robolectric, with the phone's Bluetooth and
 * packages at hand.
 * The app keeps state in static fields, which live on between tests: they are put back here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Tests use the watch address both as the "address" pref and as the pref key that holds the
     * watch's "Connected" or "Disconnected" state.
     */
    static final String WATCH = "AA:BB:CC:DD:EE:01";
    static final String WATCH_NAME = "Forerunner 935";

    Application app;
    BluetoothAdapter adapter;

    @Before
    public void resetApp() throws Exception {
        // Robolectric has already created and started the app by the time this runs.
        app = RuntimeEnvironment.getApplication();
        // The installer grants what the manifest asks for to an app that targets 25.
        shadowOf(app).grantPermissions(manifestPermissions());
        // The adapter comes from the app's own static field, so changes made on its shadow are the
        // ones the app sees.
        adapter = GCMApplication.bluetoothAdapter;
        // A pairing or scanning flag left true would carry into the next test. RepairTest shows
        // that pairing blocks repair2, and ServiceCycleTest shows that it blocks the Bluetooth
        // toggle.
        BleManager.pairing = false;
        BleManager.scanning = false;
        BleManager.status133Handled = false;
        BleManager.scannedDevices.clear();
        // These are the flags that the two 1000 ms poll runnables act on. If one were left set,
        // the next test's first poll would start an activity.
        GCMBTService.gcmCheckActive = false;
        GCMBTService.connectEventPending = false;
        MainActivity.statusText = "";
        MainActivity.active = false;
        GCMApplication.lastNotificationTime = 0L;
        // Clearing the log makes analyticsCount and lastLog see only lines from the current test.
        ShadowLog.clear();
    }

    String[] manifestPermissions() throws Exception {
        // Reads the permission list from the app's own manifest, so the grant keeps up with the
        // manifest.
        return app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The name is set through the shadow so that the app's name checks and the 12-character
        // cut see it.
        shadowOf(device).setName(name);
        return device;
    }

    /** Bluetooth on, the watch bonded and chosen in the app. */
    BluetoothDevice pairedWatch() {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice watch = device(WATCH, WATCH_NAME);
        // The bonded set is replaced rather than added to, so the watch is the only bonded device.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(watch)));
        // The app picks its watch from the "address" and "name" prefs, not from the bond list.
        GCMApplication.writeStringPref("address", WATCH);
        GCMApplication.writeStringPref("name", WATCH_NAME);
        return watch;
    }

    /** The companion app, installed with a launcher activity. */
    void installCompanionApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = GCMApplication.garminAppPackage;
        info.activityInfo.name = GCMApplication.garminAppPackage + ".Main";
        // The entry is registered for a launcher query limited to the package, so a lookup of the
        // companion app's launch activity finds it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(GCMApplication.garminAppPackage);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    GCMBTService startService(Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and startId 1. Tests call onStartCommand
        // again by hand with startIds 2, 3 and so on.
        return Robolectric.buildService(GCMBTService.class, intent).create().startCommand(0, 1).get();
    }

    static void idle(long seconds) {
        // Runs every main-looper task that falls due within the span, including postDelayed chains
        // such as the 1000 ms polls. idle(0) runs only the tasks that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static long minutesAgo(long minutes) {
        // Example: 5 minutes gives 5 * 60 * 1000 = 300000 ms before now, the form the app's time
        // prefs are stored in.
        return System.currentTimeMillis() - minutes * 60 * 1000;
    }

    static String pref(String key) {
        return GCMApplication.readPref(key);
    }

    String string(int id) {
        return app.getString(id);
    }

    /** How many analytics events hold the text. */
    static int analyticsCount(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // A line counts once even if it holds the text twice.
            if (item.msg.contains(text)) count++;
        }
        return count;
    }

    /** The text of the app's shown notification. */
    String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // If no notification with id 1 is showing, getNotification returns null and this line
        // throws a NullPointerException.
        return shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
