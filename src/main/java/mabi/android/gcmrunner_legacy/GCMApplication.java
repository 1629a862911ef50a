/*
 * Sets up in onCreate the process-wide state that the rest of the app reaches through static
 * fields and helpers: system services, default shared preferences, a partial wake lock, device and
 * version facts, a persistent random user ID and a prebuilt service notification. It then
 * schedules an inexact repeating wake-up alarm, about once a minute, aimed at AlarmReceiver. The
 * static helpers assume onCreate has run; the preference helpers report missing preferences as an
 * "Exception" event instead of failing. Logging goes to Crashlytics or Firebase Analytics by
 * category, and is tagged when the device looks like an emulator.
 */
package mabi.android.gcmrunner_legacy;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Application core.
 */
public class GCMApplication extends MultiDexApplication {
  static Resources resources;

  static BluetoothManager bluetoothManager;
  static BluetoothAdapter bluetoothAdapter;
  static PowerManager powerManager;

  private static TelephonyManager telephonyManager;
  private static FirebaseAnalytics analytics;
  /**
   * Created in onCreate with reference counting off, so repeated acquire calls do not stack up
   * holds that each need a release.
   */
  private static PowerManager.WakeLock wakeLock;
  private static PendingIntent contentIntent;
  private static PendingIntent alarmIntent;
  private static AlarmManager alarmManager;
  private static ActivityManager activityManager;
  private static AudioManager audioManager;
  private static SharedPreferences preferences;
  private static NotificationManager notificationManager;

  private static GCMApplication instance;
  /**
   * Eight-digit random ID, generated once and persisted under "brugerID", so the device keeps the
   * same value across launches.
   */
  private static String userId = "";
  private static String debugKey = "debug123";
  private static String countryCode = "";
  static String osVersion = "";
  static String appVersion = "";
  static String deviceModel = "";
  static int googlePlayVersion = 0; // Installed Google Play Services version code
  static Notification serviceNotification;
  /**
   * Restored from the "lastconnecttime" preference in onCreate; 0 when nothing is stored.
   */
  static Long lastConnectTime = Long.valueOf(0);
  /**
   * Wall-clock milliseconds of the last setStatusMessage call.
   */
  static Long lastNotificationTime = Long.valueOf(0);
  static String garminPackage = "com.garmin.android";
  static String garminServiceName = "GdiService";
  static String garminAppPackage = "com.garmin.android.apps.connectmobile";

  // Settings
  static String morningHour = "7";
  static String eveningHour = "22";
  static String intervalMinutes = "60";

  /** Acquire reference to application object. */
  synchronized static GCMApplication getInstance() {
    return instance;
  }

  /** Initialize application container. */
  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set before the notification builder below, which gets its Context through
    // getInstance().
    GCMApplication.instance  = this;
    resources = getResources();

    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (powerManager != null) {
      // The 1200 ms hold keeps the CPU awake while start-up finishes; later holds come through
      // acquireWakeLock.
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCMRunner_legacy:wakeup");
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire(1200);
    }

    analytics = FirebaseAnalytics.getInstance(this);
    analytics.setMinimumSessionDuration(1000);
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Depends on preferences being assigned on the line above; otherwise readLongPref logs an
    // error and returns 0.
    lastConnectTime = readLongPref("lastconnecttime", 0L);

    bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    if (bluetoothManager != null) {
      bluetoothAdapter = bluetoothManager.getAdapter();
    }

    activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    Intent notificationIntent = new Intent(this, MainActivity.class);
    notificationIntent.putExtra("notification", true);
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
    // code instead of creating another.
    contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Built once with low priority and kept in serviceNotification; the channel ID matches the one
    // showNotification uses.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(getInstance(),"GCMRunner_legacy");
    builder.setSmallIcon(R.mipmap.logo);
    builder.setContentTitle("GCM runner legacy");
    builder.setContentText("Background service");
    builder.setPriority(NotificationCompat.PRIORITY_LOW);
    serviceNotification = builder.build();

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    // Set random user ID if is none already, that will be reused for the device
    userId = readPref("brugerID");
    if (userId.contentEquals("")) {
      int min = 10000000;
      int max = 99999999;
      userId = Integer.toString(new Random().nextInt((max - min) + 1) + min);
      writeStringPref("brugerID", userId);
    }

    osVersion = Build.VERSION.RELEASE;

    appVersion = "1.80L5";

    // Fall back to the version code if the version name is blank
    if (appVersion.contentEquals("")) {
      appVersion = Integer.toString(805);
    }

    // Get device model
    deviceModel = Build.MODEL;
    // Prefixes the manufacturer unless the model already starts with it (case-sensitive): "Vendor"
    // + "X1" gives "Vendor X1", while a model of "Vendor X1" stays as is.
    String manufacturer = Build.MANUFACTURER;
    if (!deviceModel.startsWith(manufacturer)) {
      deviceModel = manufacturer + " " + deviceModel;
    }

    // Get country from phone
    countryCode = "(unknown)";
    try {
      countryCode = telephonyManager.getNetworkCountryIso().toUpperCase();
      if (isEmptyString(countryCode)) {
        countryCode = telephonyManager.getSimCountryIso().toUpperCase();
      }
      countryCode = mapCountryCode(countryCode);
    }
    catch (Exception e) {
    }

    Intent alarmReceiverIntent = new Intent(this, AlarmReceiver.class);
    alarmIntent = PendingIntent.getBroadcast(this, 0, alarmReceiverIntent, 0);

    alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    // First fires about one second from now, then every 60000 ms on the elapsed-realtime clock,
    // waking the device; because it is inexact, the system may shift deliveries.
    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, 60000L, alarmIntent);

  }

  /** Set application to status message. */
  static void setStatusMessage(String msg) {
    MainActivity.statusText = msg;

    // Set time to current time
    GCMApplication.lastNotificationTime = System.currentTimeMillis();
  }

  /** Return device information, userId and version. */
  static String getDeviceInfo() {
    // Produces e.g. "12345678, 1.80L5, OS=9, Vendor X1, "; the trailing ", " lets callers append
    // their message directly, as the preference helpers do.
    String result = GCMApplication.userId + ", " + GCMApplication.appVersion + ", OS=" + GCMApplication.osVersion;
    String gmsstring = "";
    // The gms part appears only when the installed Play services version is known (above 0) and
    // older than the version code compiled into the client library, e.g. ", gms=1000/2000".
    if (googlePlayVersion > 0 && GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE > googlePlayVersion) {
      gmsstring = ", gms=" + googlePlayVersion + "/" + GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }
    result = result + gmsstring;

    String modelString = GCMApplication.deviceModel;
    if (modelString.length() > 15) {
      modelString = modelString.substring(0, 15);
    }
    result = result + ", " + modelString;
    result = result + ", ";
    return result;
  }


  // Writes a string preference.
  static void writeStringPref(String key, String value) {
    // A null or empty key is ignored silently; apply() updates the in-memory values at once and
    // writes to disk in the background.
    if (preferences != null) {
      if (key != null && !key.contentEquals("")) {
        preferences.edit().putString(key, value).apply();
      }
    } else {
      logEvent(getDeviceInfo() + "write_pref: preferences==null", "Exception");
    }
  }

  // Writes a boolean preference.
  static void writeBooleanPref(String key, boolean value) {
    // Same rules as writeStringPref: empty keys are skipped and missing preferences are logged.
    if (preferences != null) {
      if (key != null && !key.contentEquals("")) {
        preferences.edit().putBoolean(key, value).apply();
      }
    } else {
      logEvent(getDeviceInfo() + "write_pref: preferences==null", "Exception");
    }
  }

  // Writes a long preference.
  static void writeLongPref(String key, Long value) {
    if (preferences != null) {
      if (key != null && !key.contentEquals("")) {
        // value is auto-unboxed here, so a null Long throws NullPointerException.
        preferences.edit().putLong(key, value).apply();
      }
    } else {
      logEvent(getDeviceInfo() + "write_pref: preferences==null", "Exception");
    }
  }

  // Reads a string preference.
  static String readPref(String key) {
    // Returns "" for an absent key, an empty or null key, or unset preferences, so callers cannot
    // tell these cases apart.
    String result = "";
    if (preferences != null) {
      if (key != null && !key.contentEquals("")) {
        result = preferences.getString(key, "");
      }
    } else {
      logEvent(getDeviceInfo() + "read_pref: preferences==null", "Exception");
    }
    return result;
  }

  // Reads a string preference, with a default fallback if blank.
  static String readPrefOrDefault(String key, String def) {
    // def is used only when preferences exist and the key is non-empty; unset preferences or an
    // empty key give "", and a null key throws.
    String result = "";
    if (preferences != null) {
      if (!key.contentEquals("")) {
        result = preferences.getString(key, "");

        // Replace blank result (no registered value) with default
        if (result.contentEquals("")) {
          result = def;
        }
      }
    } else {
      logEvent(getDeviceInfo() + "read_pref: preferences==null", "Exception");
    }
    return result;
  }

  // Reads a boolean preference.
  static boolean readBooleanPref(String key, boolean def) {
    // False when preferences are missing or the key is empty; def when nothing is stored; a null
    // key throws.
    boolean result = false;
    if (preferences != null) {
      if (!key.contentEquals("")) {
        result = preferences.getBoolean(key, def);
      }
    } else {
      logEvent(getDeviceInfo() + "read_pref: preferences==null", "Exception");
    }
    return result;
  }

  // Reads a long integer preference.
  static Long readLongPref(String key, Long def) {
    // 0 when preferences are unset or the key is empty or null; def is returned only when the key
    // is absent, and def is unboxed, so a null def throws.
    Long result = Long.valueOf(0);
    if (preferences != null) {
      if (key != null && !key.contentEquals("")) {
        result = preferences.getLong(key, def);
      }
    } else {
      logEvent(getDeviceInfo() + "read_pref: preferences==null", "Exception");
    }
    return result;
  }

  // Checks if preference exists.
  private static boolean containsPref(String key) {
    // Used by migratePref to avoid overwriting a value that is already stored.
    boolean result = false;
    if (preferences != null) {
      if (key != null && !key.contentEquals("")) {
        result = preferences.contains(key);
      }
    } else {
      logEvent(getDeviceInfo() + "contains_pref: preferences==null", "Exception");
    }
    return result;
  }

  /** Logs event to analytics and exception handler. */
  static void logEvent(String msg, String cat){
    // Never throws: any failure, including one in emulator detection or the SDK calls, is
    // swallowed.
    try {
      // Hent basisoplysninger
      String category = cat;
      if (TextUtils.isEmpty(category)) {
        category = "blank";
      }
      // Max 40 tegn i category
      String contentType = category;
      if (contentType.length() > 40) {
        contentType = contentType.substring(0, 40);
      }
      // Trimming after the cut can leave fewer than 40 characters, e.g. when the 40th character is
      // a space.
      contentType = contentType.trim();

      String item = msg;
      if (TextUtils.isEmpty(item)) {
        item = "blank";
      }
      // Tilføj evt. emulator
      String emulatorStatus = GCMApplication.detectEmulator();
      // When detection is confident, the item gets a prefix such as "emu=rating=5,
      // fingerprint=..., " in front of the message.
      if (!GCMApplication.isEmptyString(emulatorStatus)) {
        item = "emu=" + emulatorStatus + ", " + item;
      }

      // Max 100 tegn i item
      String itemId = item;
      if (itemId.length() > 100) {
        itemId = itemId.substring(0, 100);
      }
      itemId = itemId.trim();

      // The "Exception" category skips analytics entirely; Crashlytics records a non-fatal with
      // the full, untruncated item, which is also added to the crash log.
      if (category.contentEquals("Exception")){
        Crashlytics.logException(new Throwable(item).fillInStackTrace());
        logCrashlog(item);
      } else {
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        // Each call counts one select_content event with VALUE 1; analytics is still null if
        // onCreate has not run.
        analyticsBundle.putLong(FirebaseAnalytics.Param.VALUE, 1);
        if (analytics != null) {
          analytics.logEvent("select_content", analyticsBundle);
        }
      }
    } catch (Exception e) {
    }
  }

  /** Debug log hook; does nothing. */
  static void logMessage(String message) {
  }

  /** Pushes a message to crash log. */
  static void logCrashlog(String msg) {
    // Swallows failures so logging never breaks the caller, e.g. when Crashlytics is not
    // initialised.
    try {
      Crashlytics.log(msg);
    }
    catch (Exception e){
    }
  }

  /** Returns the specified hour as a string for the locale. */
  static String formatHour(int hour, int minute) {
    // Minutes are always shown as 00, e.g. hour 22 gives "10:00 PM" in the US locale and "22:00"
    // elsewhere; the calendar's date part is today's but is not shown.
    SimpleDateFormat format = createTimeFormat();

    // Set calendar hour and remove minutes
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, 0);
    return format.format(cal.getTime());
  }

  /** Returns timeformat for the locale. */
  static SimpleDateFormat createTimeFormat() {
    Locale locale = Locale.getDefault();
    SimpleDateFormat format;
    // US locale uses 12-hour format, all others 24-hour format
    if (locale == Locale.US) {
      format = new SimpleDateFormat("h:mm a", locale);
    }
    else {
      format = new SimpleDateFormat("HH:mm", locale);
    }
    return format;
  }

  // Checks whether the app is running on an emulator.
  // Returns information detailing possible emulation.
  private static String detectEmulator() {
    // Scores build properties: a known emulator manufacturer adds 100, certain model names
    // subtract 100, and each other hit (fingerprint, model, brand/device, product, hardware,
    // operator, goldfish file) adds 1. The details string is returned only when the score exceeds
    // 4. A manufacturer hit alone therefore qualifies; without one, at least five of the seven
    // one-point checks must match.
    int score = 0;
    String result = "";

    // Each property is lower-cased and left "" when the build value is null, so the contains
    // checks below never see null.
    String model = "";
    if (Build.MODEL != null) {
      model = Build.MODEL.toLowerCase();
    }

    String manufacturer = "";
    if (Build.MANUFACTURER != null) {
      manufacturer = Build.MANUFACTURER.toLowerCase();
    }

    String fingerprint = "";
    if (Build.FINGERPRINT != null) {
      fingerprint = Build.FINGERPRINT.toLowerCase();
    }

    String brand = "";
    if (Build.BRAND != null) {
      brand = Build.BRAND.toLowerCase();
    }

    String device = "";
    if (Build.DEVICE != null) {
      device = Build.DEVICE.toLowerCase();
    }

    String productName = "";
    if (Build.PRODUCT != null) {
      productName = Build.PRODUCT.toLowerCase();
    }

    String hardware = "";
    if (Build.HARDWARE != null) {
      hardware = Build.HARDWARE.toLowerCase();
    }

    // Check specific manufacturer
    if (manufacturer.contains("genymotion") ||
        manufacturer.contains("qemu") ||
        manufacturer.contains("batmobile") ||
        manufacturer.contains("amiduos") ||
        manufacturer.contains("droid4x") ||
        manufacturer.contains("bluestacks") ||
        manufacturer.contains("memu") ||
        manufacturer.contains("nox") ||
        manufacturer.contains("androvm") ||
        manufacturer.contains("windroy") ||
        manufacturer.contains("xamarin") ||
        manufacturer.contains("remix") ||
        manufacturer.contains("leapdroid") ||
        manufacturer.contains("ko player") ||
        manufacturer.contains("andyroid") ||
        manufacturer.contains("youwave") ||
        manufacturer.contains("manymo") ||
        manufacturer.contains("jar of beans") ||
        manufacturer.contains("virtual box") ||
        manufacturer.contentEquals("unknown")) {
      score = score + 100;
      if (!result.contentEquals("")) {
        result = result + ", ";
      }
      result = result + "manufacturer=" + manufacturer;
    }

    // Specific model names subtract the manufacturer score
    if (model.contains("gce x86") ||
        model.contains("tmmars")) {
      // Cancels a manufacturer hit, e.g. 100 - 100 + 2 = 2 stays below the threshold, though the
      // manufacturer detail remains in the text.
      score = score - 100;
    }

    // Generic build or Genymotion mention
    if (fingerprint.contains("generic/sdk/generic") ||
        fingerprint.contains("generic/google_sdk/generic") ||
        fingerprint.contains("sdk_x86") ||
        fingerprint.contains("vbox86p") ||
        fingerprint.endsWith("test-keys") ||
        fingerprint.contains("emulator")) {
      score++;
      if (!result.contentEquals("")) {
        result = result + ", ";
      }
      result = result + "fingerprint=" + fingerprint;
    }

    // Specific model name
    if (model.contains("google_sdk") ||
        model.contains("x86") ||
        model.contains("unknown sdk") ||
        model.contains("emulator")) {
      score++;
      if (!result.contentEquals("")) {
        result = result + ", ";
      }
      result = result + "model=" + model;
    }

    // Specific brand and device
    if ((brand.contains("generic") && device.contains("generic")) ||
        brand.contentEquals("android") ||
        brand.contains("x86") ||
        device.contains("x86")) {
      score++;
      if (!result.contentEquals("")) {
        result = result + ", ";
      }
      result = result + "brand=" + brand;
      result = result + ", device=" + device;
    }

    // Specific product name or hardware
    if (productName.contentEquals("sdk") ||
        productName.contains("_sdk") ||
        productName.contains("sdk_") ||
        productName.contains("_sdk_") ||
        productName.contentEquals("generic") ||
        productName.contains("x86")) {
      score++;
      if (!result.contentEquals("")) {
        result = result + ", ";
      }
      result = result + "product=" + productName;
    }

    if (hardware.contentEquals("goldfish") ||
        hardware.contentEquals("ranchu") ||
        hardware.contains("x86")) {
      score++;
      if (!result.contentEquals("")) {
        result = result + ", ";
      }
      result = result + "hardware=" + hardware;
    }

    // Check operator name
    try {
      // A null TelephonyManager or operator name throws here and simply scores nothing.
      String operator = telephonyManager.getNetworkOperatorName().toLowerCase();
      if (operator.contentEquals("android")) {
        score++;
        if (!result.contentEquals("")) {
          result = result + ", ";
        }
        result = result + "operator=" + operator;
      }
    }
    catch (Exception e) {
      // Ignore
    }

    // Check device file
    try {
      File file = new File("/init.goldfish.rc");
      if (file.exists()) {
        score++;
        if (!result.contentEquals("")) {
          result = result + ", ";
        }
        result = result + "goldfish=exists";
      }
    }
    catch (Exception e) {
      // Ignore
    }

    // Set result with score
    result = "rating=" + score + ", " + result;

    // Decide if emulator
    if (score > 4) {
      return result;
    }
    return "";
  }

  /** Copies a preference value from the given preferences if it is not stored yet. */
  static void migratePref(SharedPreferences preferences, String key, String type) {
    // Copies only when the source has the key and the app's preferences do not, so stored values
    // are never overwritten; type must be "bool", "long" or "str", and any other type copies
    // nothing.
    if (preferences.contains(key) && !containsPref(key)) {
      if (type.contentEquals("bool")) {
        writeBooleanPref(key, preferences.getBoolean(key, false));
      }
      if (type.contentEquals("long")) {
        writeLongPref(key, preferences.getLong(key, 0L));
      }
      if (type.contentEquals("str")) {
        writeStringPref(key, preferences.getString(key, ""));
      }
    }
  }

  // Returns false for Android versions below SDK 23 and for release 6.0.
  static boolean isSupportedAndroidVersion() {
    int sdkVersion = android.os.Build.VERSION.SDK_INT;
    String sdkRelease = android.os.Build.VERSION.RELEASE;

    boolean result = true;
    // An SDK_INT of 0 or below skips this check; release "6.0.1" on SDK 23 still passes, since
    // only the exact string "6.0" is excluded.
    if (sdkVersion > 0 && sdkVersion < android.os.Build.VERSION_CODES.M) {
      result = false;
    }
    // Exclude 6.0
    if (sdkVersion == android.os.Build.VERSION_CODES.M && sdkRelease != null && sdkRelease.contentEquals("6.0")) {
      result = false;
    }

    return result;
  }

  /** Empty string check. */
  static boolean isEmptyString(String string){
    // Whitespace-only counts as empty, e.g. "  " gives true; the null check must come first to
    // avoid calling trim on null.
    return string == null || string.trim().equals("") || string.isEmpty();
  }

  // Replaces a country code with its paired value from the mapping list, when found
  private static String mapCountryCode(String code) {
    // CountryCodes.pairs is read as a flat list of pairs: index 2i holds the replacement and index
    // 2i+1 the code to match. limit is the last whole pair, e.g. 6 entries give pairs 0 to 2, and
    // an odd trailing entry is ignored. The first match wins; an unmatched code is returned as is,
    // and an empty list gives limit -1, so nothing is checked.
    List<String> values = new ArrayList<>(CountryCodes.pairs);
    int size = values.size();
    int limit = size / 2 - 1;

    String result = code;
    boolean found = false;

    for (int i = 0; i <= limit && !found; i++) {
      // Map this pair if the code was found
      String danishVal = values.get(i * 2);
      String simVal = values.get(i * 2 + 1);
      if (result.contentEquals(simVal)) {
        result = danishVal;
        found = true;
      }
    }

    return result;
  }

  /** Acquires wakelock of some length for power management. */
  static void acquireWakeLock(long millis) {
    // Does nothing until onCreate has created the lock, e.g. when PowerManager was unavailable;
    // the timeout ends the hold without a release call.
    if (wakeLock != null) {
      wakeLock.acquire(millis);
    }
  }

  /** Shows a notification with some custom text. */
  static void showNotification(String text) {
    try {
      // Empty text cancels all of the app's notifications. Otherwise the fixed ID 1 makes each
      // call replace the previous notification, which opens MainActivity when tapped and clears
      // itself.
      if (!text.contentEquals("")) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getInstance(), "GCMRunner_legacy");
        builder.setSmallIcon(R.mipmap.logo);
        builder.setContentTitle("GCM runner legacy");
        builder.setContentText(text);

        // Multiline text
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(text);
        builder.setStyle(bigTextStyle);

        builder.setTicker(text);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // Sound is off unless the "usenotifsound" preference is true.
        boolean sound = GCMApplication.readBooleanPref("usenotifsound", false);
        if (sound) {
          Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
          builder.setSound(notificationSound);
        }

        notificationManager.notify(1, builder.build());
      } else {
        notificationManager.cancelAll();
      }
    } catch (Exception e) {
      // A null text throws on contentEquals and lands here, logged as "(null)".
      logEvent("show_notification error, (" + text + "): " + e.toString(), "Exception");
    }
  }

  /** Looks for service in list and checks activity. */
  static boolean isServiceRunning(String service, String lookfor){
    boolean result = false;
    // A missing ActivityManager makes the method answer true and log an "Investigate" event.
    if (activityManager == null) {
      logEvent("isServiceRunning: ActivityManager is null", "Investigate");
      return true;
    } else {
      // Every running service whose class name contains both strings writes its idle minutes to
      // "lastGCMactivity", so with several matches the last one wins; the result is true if any of
      // them is started.
      List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
      if (services != null) {
        for (Iterator it = services.iterator(); it.hasNext(); ) {
          ActivityManager.RunningServiceInfo runningService = (ActivityManager.RunningServiceInfo)it.next();
          String className = runningService.service.getClassName();
          if (className.contains(service)){
            // Minutes since last activity on the uptime clock, e.g. 180000 ms gives 3.
            long uptime = (SystemClock.uptimeMillis() - runningService.lastActivityTime) / 1000 / 60;
            if (className.contains(lookfor)) {
              writeLongPref("lastGCMactivity", uptime);
              if (runningService.started) {
                result = true;
              }
            }
          }
        }
      }
    }

    return result;
  }

  /** Returns the current media volume. */
  static int getMediaVolume() {
    int result = 0;
    if (audioManager != null) {
      result = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    return result;
  }

  /** Sets the current media volume. */
  static void setMediaVolume(int volume) {
    if (audioManager != null) {
      int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Values above the stream maximum are ignored rather than clamped; flag 0 changes the volume
      // without showing any UI.
      if (volume <= max) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
      }
    }
  }

  /** Shows a short toast message. */
  static void showToast(String msg) {
    Toast.makeText(getInstance(), msg, Toast.LENGTH_SHORT).show();
  }

  /** Shows message about watch that is not paired. */
  static void showNotPairedError() {
    // readPref yields "" when no name is stored, giving an empty name; longer names are cut to 10
    // characters, e.g. "LivingRoomWatch" becomes "LivingRoom".
    String watchName = GCMApplication.readPref("name");
    int maxLen = 10;
    int nameLen = watchName.length();
    if (nameLen > maxLen) {
      nameLen = maxLen;
    }

    setStatusMessage(getInstance().getString(R.string.error) + ": " + watchName.substring(0, nameLen) + " " + getInstance().getString(R.string.notpaired));
    writeStringPref("devicepaired", "N");
  }
}
