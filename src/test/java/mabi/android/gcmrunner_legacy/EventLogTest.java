/*
 * Calls GCMApplication's notification, event-log, Android-version and preference helpers directly,
 * without the service. Results are read back from the notification manager's shadow and from
 * ShadowLog tags. lastLog returns the newest message for a tag, or null when that tag has none.
 */
package mabi.android.gcmrunner_legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

public class EventLogTest extends AppTestBase {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String lastLog(String tag) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void notificationShowsTextWithSoundWhenSetAndEmptyTextCancels() {
        // The text fills the notification text, the ticker and the big text. The notification is
        // auto-cancel and has no sound while "usenotifsound" is unset.
        GCMApplication.showNotification("Watch lost");
        Notification shown = notifications().getNotification(1);
        assertEquals("Watch lost", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Watch lost", shown.tickerText.toString());
        assertEquals("Watch lost", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNull(shown.sound);

        GCMApplication.writeBooleanPref("usenotifsound", true);
        GCMApplication.showNotification("Again");
        // Showing again replaces id 1, so there is still one notification, now with a sound.
        assertEquals(1, notifications().size());
        assertTrue(notifications().getNotification(1).sound != null);

        // An empty text cancels the notification rather than showing a blank one.
        GCMApplication.showNotification("");
        assertEquals(0, notifications().size());
    }

    @Test
    public void eventsGoToAnalyticsCutAndExceptionsToCrashLog() {
        // A 45-character category is cut to 40 characters and a 120-character message to 100.
        String category = "C".repeat(45);
        String message = "M".repeat(120);
        GCMApplication.logEvent(message, category);
        assertEquals("select_content, content_type=" + "C".repeat(40) + ", item_id=" + "M".repeat(100) + ", value=1",
                lastLog("FirebaseAnalytics"));

        // An empty message is logged as "blank", and the category loses its surrounding spaces.
        GCMApplication.logEvent("", " Settings ");
        assertEquals("select_content, content_type=Settings, item_id=blank, value=1", lastLog("FirebaseAnalytics"));

        ShadowLog.clear();
        // The category "Exception" sends the message to the crash log, as both text and a
        // throwable's message, and nothing to analytics.
        GCMApplication.logEvent(message, "Exception");
        assertNull(lastLog("FirebaseAnalytics"));
        assertEquals(message, lastLog("Crashlytics"));
        assertEquals(message, ShadowLog.getLogsForTag("Crashlytics").get(0).throwable.getMessage());
    }

    @Test
    public void emulatorScoreAboveFourPrefixesEvents() {
        // These five build values alone leave the event unchanged. Setting the hardware value next
        // is what adds the emulator prefix.
        ShadowBuild.setFingerprint("generic/sdk/generic:test-keys");
        ShadowBuild.setModel("Android SDK built for x86");
        ShadowBuild.setBrand("generic");
        ShadowBuild.setDevice("generic_x86");
        ShadowBuild.setProduct("sdk_x86");
        GCMApplication.logEvent("hello", "Test");
        assertEquals("Test", "select_content, content_type=Test, item_id=hello, value=1", lastLog("FirebaseAnalytics"));

        ShadowBuild.setHardware("ranchu");
        GCMApplication.logEvent("hello", "Test");
        assertTrue(lastLog("FirebaseAnalytics"), lastLog("FirebaseAnalytics").contains("item_id=emu=rating=5, fingerprint="));

        // Changing only the model to this value removes the prefix again.
        ShadowBuild.setModel("gce x86");
        GCMApplication.logEvent("hello", "Test");
        assertTrue(lastLog("FirebaseAnalytics").contains("item_id=hello"));

        ShadowBuild.setModel("robolectric");
        // The model and manufacturer set here give a different rating, and the prefix names the
        // manufacturer in lower case.
        ShadowBuild.setManufacturer("Genymotion");
        GCMApplication.logEvent("hello", "Test");
        assertTrue(lastLog("FirebaseAnalytics").contains("item_id=emu=rating=104, manufacturer=genymotion"));
    }

    @Test
    public void androidSixPointZeroAndOlderAreNotSupported() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            assertTrue(GCMApplication.isSupportedAndroidVersion());
            // SDK_INT is a static field shared with later tests, so the finally block restores it.
            // With SDK 23, release "6.0" is unsupported and "6.0.1" is supported. SDK 22 is
            // unsupported whatever the release.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
            ShadowBuild.setVersionRelease("6.0");
            assertFalse(GCMApplication.isSupportedAndroidVersion());
            ShadowBuild.setVersionRelease("6.0.1");
            assertTrue(GCMApplication.isSupportedAndroidVersion());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
            assertFalse(GCMApplication.isSupportedAndroidVersion());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void preferenceHelpersIgnoreEmptyKeysAndFallBack() {
        // Empty and null keys are not written, and reading them gives "".
        GCMApplication.writeStringPref("", "x");
        GCMApplication.writeStringPref(null, "x");
        assertEquals("", GCMApplication.readPref(""));
        assertEquals("", GCMApplication.readPref(null));
        // An empty key returns "" and not the default. A missing key returns the default.
        assertEquals("", GCMApplication.readPrefOrDefault("", "def"));
        assertEquals("def", GCMApplication.readPrefOrDefault("missing", "def"));
        GCMApplication.writeStringPref("setup_page", "");
        // A stored empty value counts as missing: "0" comes back for "setup_page".
        assertEquals("0", GCMApplication.readPrefOrDefault("setup_page", "0"));
        assertEquals(Long.valueOf(7), GCMApplication.readLongPref("missing", 7L));
        // For an empty key, readLongPref gives 0 and readBooleanPref gives false, both ignoring
        // the default passed in.
        assertEquals(Long.valueOf(0), GCMApplication.readLongPref("", 7L));
        assertFalse(GCMApplication.readBooleanPref("", true));
        assertTrue(GCMApplication.isEmptyString("  "));
    }
}
