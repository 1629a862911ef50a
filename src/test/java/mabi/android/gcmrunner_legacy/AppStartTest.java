/*
 * Checks what a started app leaves behind: a stored user id that a second onCreate keeps, device
 * info built from it, the title and text of the service notification, a single repeating wakeup
 * alarm aimed at AlarmReceiver, and a held wake lock.
 */
package mabi.android.gcmrunner_legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

public class AppStartTest extends AppTestBase {

    @Test
    public void startKeepsUserIdAndSetsUpNotificationAlarmAndWakeLock() {
        // The id was stored by the start that Robolectric ran before the test. The pattern needs
        // exactly eight digits with no leading zero, so 40213377 passes and 04021337 fails.
        String userId = pref("brugerID");
        assertTrue(userId, userId.matches("[1-9][0-9]{7}"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        ((GCMApplication) app).onCreate(); // the next start

        // Equality after the second onCreate shows that an existing id is kept, not drawn again.
        assertEquals(userId, pref("brugerID"));
        // Device info begins with the id, the version string given here and the OS release, joined
        // by ", ".
        assertTrue(GCMApplication.getDeviceInfo().startsWith(userId + ", 1.80L5, OS=" + Build.VERSION.RELEASE + ", "));
        Notification notification = GCMApplication.serviceNotification;
        assertEquals("GCM runner legacy", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Background service", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Two onCreate calls still leave only one alarm, so the second start does not add a second
        // alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 60000 ms is a one-minute repeat.
        assertEquals(60000L, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
