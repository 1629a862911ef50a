/*
 * Robolectric tests for when and how the app starts its background service. The first test covers
 * MainActivity asking for permissions one at a time before it starts the service with a settings
 * check. The second covers the repeating settings check while the activity is visible. The last
 * two cover the alarm, boot and Bluetooth receivers, and the fallback to a foreground start. Each
 * test reads the application shadow's queue of started-service intents through nextService, which
 * consumes them oldest first.
 */
package mabi.android.gcmrunner_legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

public class ServiceStartTest extends AppTestBase {

    /**
     * Each call removes and returns the oldest recorded service start, or null once none remain,
     * so assertNull after a check means nothing further was started.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void activityAsksOneMissingPermissionAtATimeAndStartsOnceAllAreGranted() throws Exception {
        // With every manifest permission denied, the first request holds only
        // ACCESS_NETWORK_STATE, which shows the activity asks for one missing permission per
        // request.
        shadowOf(app).denyPermissions(manifestPermissions());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_NETWORK_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(nextService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The test delivers the permission callback itself, so it controls the result array the
        // activity sees.
        activity.onRequestPermissionsResult(111, new String[] {Manifest.permission.ACCESS_NETWORK_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[] {Manifest.permission.INTERNET},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(nextService());

        // Everything is now granted, yet a DENIED result still starts nothing, so the activity
        // acts on the result it receives and not only on what is held.
        shadowOf(app).grantPermissions(manifestPermissions());
        activity.onRequestPermissionsResult(111, new String[] {Manifest.permission.INTERNET},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(nextService());
        activity.onRequestPermissionsResult(111, new String[] {Manifest.permission.INTERNET},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A GRANTED result with every permission held leads to exactly one start of GCMBTService,
        // tagged with "Main" = "chk_settings".
        Intent started = nextService();
        assertEquals(GCMBTService.class.getName(), started.getComponent().getClassName());
        assertEquals("chk_settings", started.getStringExtra("Main"));
    }

    @Test
    public void visibleActivityAsksForASettingsCheckEveryThreeSeconds() {
        // setup() runs create, start and resume, which records two starts in order: "onCreate" and
        // then "chk_settings".
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> extras = new ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            extras.add(i.getStringExtra("Main"));
        }
        assertEquals(List.of("onCreate", "chk_settings"), extras);
        // Clearing the queue leaves only starts made by the repeating check for the next asserts.
        shadowOf(app).clearStartedServices();
        idle(3);
        assertEquals("chk_settings", nextService().getStringExtra("Main"));
        assertNull(nextService());

        // The extra idle(3) before clearing lets any check posted around the stop run and be
        // discarded, so the later idle(9) only proves that no new checks are scheduled after
        // stopping.
        controller.pause().stop();
        idle(3);
        shadowOf(app).clearStartedServices();
        idle(9);
        assertNull(nextService());
    }

    @Test
    public void alarmBootAndBluetoothOnStartTheServiceOtherBluetoothStatesDoNot() {
        // This expects an alarm to be scheduled already when the test begins. Firing it sends its
        // PendingIntent, and idle(0) runs the queued receiver work on the main looper.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(0);
        assertTrue(nextService().getBooleanExtra("Alarm", false));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals(GCMBTService.class.getName(), nextService().getComponent().getClassName());

        // The first broadcast carries no EXTRA_STATE. None of the bare, TURNING_ON and OFF
        // broadcasts may start the service; only STATE_ON does, with the "BT turned on" flag set.
        Intent stateChanged = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        app.sendBroadcast(stateChanged);
        app.sendBroadcast(new Intent(stateChanged).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        app.sendBroadcast(new Intent(stateChanged).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        assertNull(nextService());
        app.sendBroadcast(new Intent(stateChanged).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        assertTrue(nextService().getBooleanExtra("BT turned on", false));
    }

    @Test
    public void receiverFallsBackToAForegroundStartWhenABackgroundStartIsRefused() {
        List<Intent> foreground = new ArrayList<>();
        // startService throws the exception Android gives when a background start is refused, and
        // startForegroundService records the intent instead of starting anything.
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service");
            }

            @Override
            public ComponentName startForegroundService(Intent service) {
                foreground.add(service);
                return service.getComponent();
            }
        };
        // The receiver is called directly with an empty intent and must make exactly one
        // foreground start carrying "Foreground" = "Y" and "Alarm" = true.
        new AlarmReceiver().onReceive(refusing, new Intent());
        assertEquals(1, foreground.size());
        assertEquals("Y", foreground.get(0).getStringExtra("Foreground"));
        assertTrue(foreground.get(0).getBooleanExtra("Alarm", false));
    }
}
