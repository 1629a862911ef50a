/*
 * Runs as an Android Service that, on each start command, looks for other connected Bluetooth
 * devices, checks whether the selected paired device is still bonded and asks BleManager to
 * connect or re-pair it, and periodically turns Bluetooth off so that ToggleRunnable can bring it
 * back later. Almost all state lives in GCMApplication preferences, many keyed by the device
 * address, such as the connection state and the "<address> ConnectedTime" and "<address>
 * DisconnectedTime1" timestamps. onCreate must run first, because it builds the screen wake lock,
 * requests the headset and A2DP proxies, registers the Bluetooth receiver and starts volume
 * observation. The static onDeviceConnected and onDeviceDisconnected record state changes, and
 * registerBleListener attaches one shared ServiceCallback to BleManager.
 */
package mabi.android.gcmrunner_legacy;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The helper Runnables and tasks are all built with this instance and read its package-visible
 * fields. onVolumeChanged is the VolumeChangeListener callback, fed by volumeMonitor for the music
 * stream.
 */
public class GCMBTService extends Service implements VolumeChangeListener {

    /**
     * The field is static and created in onCreate. The acquire and release helpers catch every
     * exception, so calling them while it is still null only produces a log line.
     */
    private static PowerManager.WakeLock wl_screen;

    /**
     * detectOtherDevices skips the headset and A2DP searches while these fields are null, and
     * onDestroy hands both to closeProfileProxy.
     */
    BluetoothHeadset headset;
    BluetoothA2dp a2dp;
    /**
     * In-memory flag set just before the adapter is disabled for a toggle. While Bluetooth is off,
     * it picks the "toggling" message instead of "BT off". The persisted "toggling" preference is
     * what survives a service restart.
     */
    boolean toggling = false;

    /**
     * isCarDevice lowercases both sides and tests for substrings, so the case of an entry does not
     * matter. An entry with a trailing space only matches where the name has that space too.
     */
    private static ArrayList carDeviceNames = new ArrayList(Arrays.asList("ford", "toyota", "tns", "panasonic audio", "display audio",
            "radio cd player with bluetooth", "avn", "genuine accesory bluetooth", "x-touch", "radio with bluetooth", "audio CD with integrated bluetooth",
            "aygo", "fujitsu-ten", "tas150", "mb bluetooth", "audi", "kia", "peugeot", "WIP", "volkswagen", "vw", "nissan", "MY-CAR",
            "suzuki", "CAR M_MEDIA", "citroÃ«n", "porsche", "honda", "chrysler", "renault", "subaru", "lexus", "bmw", "mazda",
            "buick", "volvo", "mini", "fiat", "blue&me", "blue & me", "chevrolet", "gm ", "mitsubishi", "jeep", "kca-bt"));
    /**
     * isFitnessDevice uses the same case-insensitive substring test. A match cancels a found
     * device, so it no longer counts as another connection.
     */
    private static ArrayList fitnessDeviceNames = new ArrayList(Arrays.asList("mi band", "fenix", "garmin", "forerunner", "vivofit", "suunto",
            "fitbit", "misfit", "moov", "xiaomi", "tomtom touch", "gear fit"));

    /**
     * One Handler is shared by all instances. It posts the toggle, the headset and A2DP retries,
     * and the wake-up runnables with their delays.
     */
    static Handler handler = new Handler();

    /**
     * Set in onStartCommand when the service check does not find the service running, with
     * "check_GCM_isrunning" as the reason.
     */
    static boolean gcmCheckActive = false;
    static String gcmCheckReason = "";
    /**
     * Set in onDeviceConnected only for a first connection or a reconnection of the selected
     * device, never for a repeated "Connected".
     */
    static boolean connectEventPending = false;
    static String lastConnectEvent = "";

    private VolumeObserverManager volumeMonitor;

    /**
     * Plain static flags. They make a nested call on the same thread return at once instead of
     * re-running the work. Each is reset in a finally block, so an exception does not leave it
     * stuck.
     */
    private static boolean bleRegistering = false;
    private static boolean deviceConnectGuard = false;
    private static boolean deviceDisconnectGuard = false;

    /**
     * Static so it outlives a single service instance. It is created by registerBleListener and
     * cleared in onDestroy.
     */
    private static BleEventListener bleListener;

    private BluetoothProfile.ServiceListener profileListener = new ProfileListener(this);

    /**
     * True from onCreate until the end of the first full onStartCommand. connectIfPaired only runs
     * when this start also carries "BT turned on".
     */
    private boolean justCreated = false;
    /**
     * Set only by runFindMyWatchWithWakeup. It drives the 2-second repeat guard there and the
     * 20-second volume-restore window in onVolumeChanged.
     */
    long lastFindTime = 0;
    /**
     * Media volume captured just before an app launch. The value 0 means no restore is pending.
     */
    int volumeBeforeGcm = 0;
    /**
     * onStartCommand calls each runnable directly, on the full path only, while its flag is false.
     */
    boolean gcmCheckDone = false;
    Runnable gcmCheckRunnable = new GcmCheckRunnable(this);
    boolean btCheckDone = false;
    Runnable btCheckRunnable = new BtCheckRunnable(this);

    /**
     * Raised by one on each settings-only start and reset to 10 on every full start, so
     * shouldLogStatus logs on full starts and on every tenth consecutive settings check. Example:
     * a full start sets 10 and logs, then settings checks give 11 to 19 silently, and the tenth
     * gives 20 and logs.
     */
    private int commandCounter = 0;


    /**
     * Prepares everything onStartCommand relies on, in this order: the wake lock, the profile
     * proxies, the broadcast registrations and the volume observer.
     */
    @Override
    public void onCreate() {

        GCMApplication.logMessage("Service onCreate");

        // Set up screen wakeup
        final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // With no PowerManager, wl_screen keeps its earlier value and the wake-lock helpers only
        // log their exceptions.
        if (pm != null) {
            // A screen level, since ACQUIRE_CAUSES_WAKEUP is ignored for a partial wake lock.
            int level = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
            wl_screen = pm.newWakeLock(level, "GCMRunner:Screen_wakeup");
            // Not reference counted, so a single release drops the lock however many acquires came
            // before.
            wl_screen.setReferenceCounted(false);
        }

        // Establish connection to the headset and A2DP proxies.
        if (GCMApplication.bluetoothAdapter != null) {
            // The proxies arrive asynchronously through profileListener. Until then, headset and
            // a2dp stay as they were.
            GCMApplication.bluetoothAdapter.getProfileProxy(GCMApplication.getInstance(), profileListener, BluetoothProfile.HEADSET);
            GCMApplication.bluetoothAdapter.getProfileProxy(GCMApplication.getInstance(), profileListener, BluetoothProfile.A2DP);
        }

        justCreated = true;

        // Monitor Bluetooth device, adapter and power-save events
        this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        this.registerReceiver(bluetoothReceiver, new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));

        // ACTION_POWER_SAVE_MODE_CHANGED only exists from Lollipop on, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.registerReceiver(bluetoothReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));

        // Detect media volume change
        if (volumeMonitor == null)
            volumeMonitor = new VolumeObserverManager(this);
        // Passes this as the listener, so each music-volume change reaches onVolumeChanged.
        volumeMonitor.startObserving(AudioManager.STREAM_MUSIC, this);

    }

    /**
     * Field initialisers run during construction, so the receiver already exists when onCreate
     * registers it.
     */
    private final BroadcastReceiver bluetoothReceiver = new BluetoothEventReceiver(this);

    /**
     * Always records start reasons and runs device detection. The connect, repair and status work,
     * including "CheckGCMTime", runs only when the intent does not ask for "chk_settings". The
     * toggle logic runs for both kinds of start, but a settings-only start never disables
     * Bluetooth. START_STICKY lets the system restart the service, in which case the intent can be
     * null and every extra is treated as absent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Reasons are appended with a leading ", " that is cut off later. Example: if only "BT
        // turned on" is present, ", BT_turned_on=true" becomes "BT_turned_on=true".
        String history = "";

        if (justCreated)
            history += "Service just_created=true";

        boolean bt_turned_on = false;
        boolean performChecks = false;
        if (intent != null) {

            bt_turned_on = intent.getBooleanExtra("BT turned on", false);
            if (bt_turned_on) {
                history += ", BT_turned_on=true";
            }
            if (intent.hasExtra("Alarm"))
                history += ", Alarm";
            if (intent.hasExtra("Main")) {
                // Only the exact value "chk_settings" makes this a settings-only start. Any other
                // "Main" value, or none, gives a full start.
                performChecks = intent.getStringExtra("Main").contentEquals("chk_settings");
                boolean on_create = intent.getStringExtra("Main").contentEquals("onCreate");
                if (on_create)
                    history += ", Started from MainActivity.onCreate";

                boolean device_selected = intent.getStringExtra("Main").contentEquals("device_selected");
                if (device_selected)
                    history += ", Device selected";
            }
            if (intent.hasExtra("Foreground")) {
                // Promotes the service with notification id 1 only when the caller asks, through
                // the "Foreground" extra.
                startForeground(1, GCMApplication.serviceNotification);
            }
        }

        // Increase counter if action to limit processing
        if (performChecks) {
            commandCounter += 1;
        }
        else {
            // Reset high
            commandCounter = 10;
        }

        // Log the start reasons
        if (history.startsWith(", "))
            history = history.substring(2);
        if (!history.contentEquals(""))
            GCMApplication.logMessage("OnStartCommand: " + history);


        // BT COMMANDS

        detectOtherDevices();

        // Full checks unless only the settings are being checked
        if (!performChecks) {
            // Each full start drops any screen wake-up that an earlier launch left held.
            releaseScreenWakeLock("onStartCommand");

            // One-time initializations
            if (!gcmCheckDone)
                gcmCheckRunnable.run();
            if (!btCheckDone)
                btCheckRunnable.run();

            // Connecting here depends on both conditions, so a plain restart of an existing
            // service does not trigger the delayed retries.
            if (justCreated && bt_turned_on) {
                connectIfPaired();
            }
            justCreated = false;
            // End of one-time initializations

            // CHECK GCMRunner and UPDATE status

            // Check every 5 minutes whether GCM is running
            Long current_time = System.currentTimeMillis();

            // Minutes until the next service check. Example: last check 7 minutes ago gives 5 - 7
            // = -2, so the check runs and the stored countdown becomes 5. Three minutes ago gives
            // 2, which is stored with no check. A stored time of 0 makes the difference huge, so
            // the first start always checks.
            boolean doCheck = false;
            Long prevCheckTime = GCMApplication.readLongPref("CheckGCMTime", 0L);
            Long timediff = current_time - prevCheckTime;
            Long mins = 5L;
            Long timediff_minutes = timediff / 1000 / 60;
            GCMApplication.logMessage("Time since last GCM check=" + timediff_minutes + " mins out of " + mins + " mins");
            Long timediff1 = mins - timediff_minutes;

            if (timediff1 <= 0) {
                timediff1 = mins;
                // Reset check time
                doCheck = true;

                // From Android O on, the running-service lookup is skipped and the result is
                // recorded as running.
                if (GCMApplication.isServiceRunning(GCMApplication.garminPackage, GCMApplication.garminServiceName) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    GCMApplication.writeStringPref("GCMrunning", "Y");
                } else {
                    GCMApplication.writeStringPref("GCMrunning", "N");
                    GCMApplication.logMessage("... not found");

                    GCMApplication.setStatusMessage(getString(R.string.startinggcm));

                    gcmCheckReason = "check_GCM_isrunning";
                    gcmCheckActive = true;
                }

                // Log GCMRunner activity time
                String addr = GCMApplication.readPref("address");
                // The saved connection state is read from a preference whose key is the address
                // itself.
                String prev_conn_state = GCMApplication.readPref(addr);
                if (prev_conn_state.contentEquals("Connected")) {
                    Long lastactivity = GCMApplication.readLongPref("lastGCMactivity", 0L);
                    Long conntime = GCMApplication.readLongPref(addr + " ConnectedTime", 0L);
                    Long conntimediff = System.currentTimeMillis() - conntime;
                    // lastGCMactivity goes into toMinutesBucket as it is, so it is treated as
                    // minutes, while the connection age is converted from milliseconds. Example:
                    // connected 75 minutes ago gives "060-119 min".
                    GCMApplication.logEvent("GCM=" + toMinutesBucket(lastactivity) + ", conn=" + toMinutesBucket(conntimediff/1000/60), "GCMActivity");
                }
            }

            // Stores the countdown in minutes, which is reset to 5 when the check just ran.
            GCMApplication.writeStringPref("CheckGCMDiff", timediff1 + " " + "minutes");
            if (doCheck) {
                GCMApplication.writeLongPref("CheckGCMTime", current_time);
            }

            // Besides answering, isBluetoothEnabled writes the "BTenabled" preference as a side
            // effect.
            if (!isBluetoothEnabled()) {
                try {
                    // If the string lookup throws, the text is written straight to
                    // MainActivity.statusText instead.
                    GCMApplication.setStatusMessage(GCMApplication.getInstance().getString(R.string.BTnotenabled));
                } catch (Exception ignored) {
                    try {
                        MainActivity.statusText = "Bluetooth not enabled.";
                    } catch (Exception ignored2) {}
                }
            }
            else {
                // Bluetooth is enabled

                String paired_address = GCMApplication.readPref("address");
                String paired_name = GCMApplication.readPref("name");
                GCMApplication.logMessage("check_BT, selectedname=" + paired_name + ", selectedaddress=" + paired_address);

                // Called on every full start with Bluetooth on. The listener is only created the
                // first time, but status133Handled is cleared each time.
                registerBleListener();

                String previous_conn_state = "";
                if (!TextUtils.isEmpty(paired_address)) {

                    previous_conn_state = GCMApplication.readPref(paired_address);

                    GCMApplication.logMessage("prevconnstate=" + previous_conn_state);

                    // ConnectedTime is set on connect. ConnectedTime1 is set on connect and then
                    // moved forward by the 15-minute test below. DisconnectedTime1 paces the
                    // repairs in the unpaired branch. lastGCMactivity1 keeps the value for which
                    // the notification was shown and is zeroed on every connect.
                    Long prev_conn_time = GCMApplication.readLongPref(paired_address + " ConnectedTime", 0L);
                    Long prev_conn_time1 = GCMApplication.readLongPref(paired_address + " ConnectedTime1", 0L);
                    Long time_since_last_connected = System.currentTimeMillis() - prev_conn_time;


                    Long time_since_conn_test = System.currentTimeMillis() - prev_conn_time1;
                    Long prev_disc_time = GCMApplication.readLongPref(paired_address + " DisconnectedTime", 0L);
                    Long prev_disc_time1 = GCMApplication.readLongPref(paired_address + " DisconnectedTime1", 0L);
                    Long time_since_last_disc = System.currentTimeMillis() - prev_disc_time;
                    Long time_since_disc_test = System.currentTimeMillis() - prev_disc_time1;
                    Long prev_gcm_time = GCMApplication.readLongPref("lastGCMactivity", 0L);
                    Long prev_gcm_time1 = GCMApplication.readLongPref("lastGCMactivity1", 0L);

                    // Skip checks while pairing is in progress
                    if (!BleManager.pairing) {

                        // Show how long the connection has been active
                        GCMApplication.logMessage("check_BT: Connstate=" + previous_conn_state +
                                ", lastGCMactivity=" + prev_gcm_time +
                                ", Time since last connected=" + time_since_last_connected / 1000 / 60 + " mins" +
                                ", Time since last disconnected=" + time_since_last_disc / 1000 / 60 + " mins");

                        GCMApplication.logMessage("check_BT: Time since last test of connected state: " +
                                (time_since_conn_test / 1000 / 60) + " mins" +
                                (prev_conn_time1 == 0 ? ", prevconntime1=0 !" : ""));

                        // Connected state last tested more than 15 minutes ago
                        if (prev_conn_time1 != 0 && time_since_conn_test > 15 * 60 * 1000) {

                            // Device is connected
                            if (previous_conn_state.contentEquals("Connected")) {

                                // Update the test time
                                GCMApplication.writeLongPref(paired_address + " ConnectedTime1", System.currentTimeMillis());

                                // Values above 60 show the long-time status. Values of 60 or less,
                                // including 0, take the "toolong" status and a repair request.
                                if (prev_gcm_time > 60) {

                                    // Show the notification only once
                                    if (prev_gcm_time1 == 0) {
                                        GCMApplication.showNotification(getString(R.string.notif));
                                        GCMApplication.logEvent("Notification shown", "GCMActivity");
                                    }

                                    GCMApplication.writeLongPref("lastGCMactivity1", prev_gcm_time);

                                    // Update status to how long
                                    GCMApplication.setStatusMessage(GCMApplication.getInstance().getString(R.string.longtime) + ": " + prev_gcm_time + " " + GCMApplication.getInstance().getString(R.string.mins));
                                }
                                else {
                                    GCMApplication.setStatusMessage(getString(R.string.toolong));
                                    // The last argument is true only when no other Bluetooth
                                    // device is currently recorded as connected.
                                    BleManager.repair2(paired_address, false, false, TextUtils.isEmpty(GCMApplication.readPref("Other name connected")));
                                }
                            }
                        }

                        // Initialize the connected test time
                        if (prev_conn_time1 == 0)
                            GCMApplication.writeLongPref(paired_address + " ConnectedTime1", System.currentTimeMillis());
                    }


                    // Common Bluetooth processing
                    if (!BleManager.pairing) {

                        // Is the device still paired?
                        BluetoothDevice device = findPairedDevice(GCMApplication.bluetoothAdapter, paired_address);
                        if (device != null) {
                            GCMApplication.writeStringPref("devicepaired", "Y");

                            // Don't reconnect within a minute of the last disconnect
                            if (time_since_last_disc >= 60 * 1000) {

                                GCMApplication.logMessage("Time since last disconnected=" + time_since_last_disc / 1000 / 60 + " mins");

                                GCMApplication.logMessage("Contacting " + paired_name + "...");

                                // The connect time is kept both in memory and as a preference, so
                                // it is still there after a process restart.
                                GCMApplication.lastConnectTime = System.currentTimeMillis();
                                GCMApplication.writeLongPref("lastconnecttime", GCMApplication.lastConnectTime);

                                BleManager.connect2(paired_address);
                            } else {
                                GCMApplication.logMessage("Too early to connect since last disconnect");
                            }
                        } else {
                            // Device is not paired, can only retry the repair
                            GCMApplication.showNotPairedError();

                            // A device that is no longer bonded but still marked Connected gets
                            // its state and disconnect time rewritten through the shared
                            // disconnect path.
                            if (previous_conn_state.contentEquals("Connected")) {

                                // Mark as disconnected
                                onDeviceDisconnected(paired_address, "check_BT");
                            }

                            // Repair the device
                            if (prev_gcm_time >= 60 && prev_disc_time1 != 0 && time_since_disc_test > 3 * 60 * 60 * 1000) {

                                GCMApplication.writeLongPref(paired_address + " DisconnectedTime1", System.currentTimeMillis());

                                BleManager.repair2(paired_address, false, true, TextUtils.isEmpty(GCMApplication.readPref("Other name connected")));
                            }
                            if (prev_disc_time1 == 0)
                                GCMApplication.writeLongPref(paired_address + " DisconnectedTime1", System.currentTimeMillis());
                        }
                    } else {
                        GCMApplication.logMessage("check_BT() isPairing=true");
                    }
                } else {
                    // No address is selected, so the "paired" flag is cleared and the status asks
                    // for a device.
                    GCMApplication.writeStringPref("devicepaired", "");
                    GCMApplication.setStatusMessage(getString(R.string.nodevicesel));
                }
            }

            // Turn BT back on if a previous toggle did not finish
            if (GCMApplication.readBooleanPref("toggling", false)) {
                if (!isBluetoothEnabled()) {

                    GCMApplication.bluetoothAdapter.enable();
                    GCMApplication.writeBooleanPref("toggling", false);

                    GCMApplication.logEvent("BT not enabled after toggle", "BT");
                }
            }
        }

        // Toggle BT every n minutes within the configured hours
        boolean toggle = false;

        Long current_time = System.currentTimeMillis();
        Long prev_toggle_time = GCMApplication.readLongPref("ToggleTime", 0L);
        // The first ever start takes no toggle action. The else branch is skipped and only
        // ToggleTime is written below, which starts the interval.
        if (prev_toggle_time == 0) {
            toggle = true;
        }
        else {
            // Time to toggle?
            Long toggleint = Long.parseLong(GCMApplication.readPrefOrDefault("toggleint", GCMApplication.intervalMinutes));
            // Example: an interval of 30 with the last toggle 32 minutes ago gives 30 - 32 = -2,
            // so a toggle is due. Eighteen minutes ago gives 12 minutes still to wait.
            Long timediff_minutes = (current_time - prev_toggle_time) / 1000 / 60;
            long timediff1 = toggleint - timediff_minutes;
            if (timediff1 <= 0) {
                toggle = true;
            }

            // Aligned with hours
            Calendar cal = Calendar.getInstance();
            int current_hour = cal.get(Calendar.HOUR_OF_DAY);
            int start_hour = Integer.parseInt(GCMApplication.readPrefOrDefault("togglefrom", GCMApplication.morningHour));
            int stop_hour = Integer.parseInt(GCMApplication.readPrefOrDefault("toggleto", GCMApplication.eveningHour));
            // Handle a time range that passes midnight
            if (start_hour > stop_hour) {
                stop_hour = stop_hour + 24;
                if (current_hour < start_hour)
                    current_hour = current_hour + 24;
            }

            boolean good_time = (current_hour >= start_hour && current_hour < stop_hour);

            boolean BT_is_on = isBluetoothEnabled();
            String other_connected = GCMApplication.readPref("Other name connected");
            String selected_name = GCMApplication.readPref("name");
            boolean device_selected = !GCMApplication.isEmptyString(selected_name);
            // Counts as "no other" only with Bluetooth on. With Bluetooth off, only the
            // forceBTturnon preference can stand in.
            boolean no_other_connected = (BT_is_on && GCMApplication.isEmptyString(other_connected));
            boolean force_BT_turn_on = (!BT_is_on && GCMApplication.readBooleanPref("forceBTturnon", false));
            boolean not_pairing = (!BleManager.pairing);
            boolean disable_BT_toggle = GCMApplication.readBooleanPref("disableBTtoggle", false);
            // All four conditions must hold: a device is selected, no other device is connected or
            // the turn-on is forced, no pairing is in progress, and toggling is not disabled in
            // settings.
            boolean good_to_toggle = (device_selected && (no_other_connected || force_BT_turn_on) && not_pairing && !disable_BT_toggle);

            // Check toggle ability
            String toggle_msg = "";
            if (good_to_toggle) {
                toggle_msg = "Y";
            } else {
                // The reason shown follows a fixed priority: disabled setting first, then pairing,
                // then another device or the Bluetooth state, and otherwise "no device selected".
                // A missing selection therefore only shows when none of the earlier reasons
                // applies.
                if (disable_BT_toggle)
                    toggle_msg = getString(R.string.disabled);
                else if (!not_pairing)
                    toggle_msg = getString(R.string.pairing1);
                else if (!no_other_connected && !force_BT_turn_on) {
                    if (BT_is_on)
                        toggle_msg = other_connected + " " + getString(R.string.connected);
                    else {
                        if (toggling)
                            toggle_msg = getString(R.string.toggling);
                        else
                            toggle_msg = getString(R.string.btoff);
                    }
                } else
                    toggle_msg = getString(R.string.nodevicesel1);
            }
            // "Y" marks a toggle as possible, and any other value is the readable reason why not.
            GCMApplication.writeStringPref("ToggleSettings", toggle_msg);

            // The log line follows the commandCounter rhythm, not every settings check.
            if (shouldLogStatus())
                GCMApplication.logMessage("BT toggle: togglenow=" + toggle + ", okhour=" + good_time + ", oksettings=" + good_to_toggle + ", s=" + toggle_msg + ", toggleint=" + toggleint + ", timesincelasttoggle_min=" + timediff_minutes + ", minstonexttoggle=" + timediff1);
            if (good_time) {
                if (toggle) {
                    // Once a toggle is due, the display shows the full interval again.
                    timediff1 = toggleint;

                    // performChecks stops the disable and the ToggleTime update below.
                    if (good_to_toggle && !performChecks) {

                        // Turn BT off now and back on later
                        GCMApplication.logMessage("Toggling BT...");

                        // The in-memory flag and the adapter disable come first. The 6-second wake
                        // lock outlasts the 5-second delay before ToggleRunnable. The persisted
                        // flag lets the recovery block near the top of a later start turn
                        // Bluetooth back on if this instance is gone.
                        toggling = true;
                        GCMApplication.bluetoothAdapter.disable();

                        // Screen wakeup
                        GCMApplication.acquireWakeLock(6 * 1000);

                        // Set flag to handle the case where this service is restarted before BT has been turned on
                        GCMApplication.writeBooleanPref("toggling", true);

                        handler.postDelayed(new ToggleRunnable(this), 5000);
                    }
                }
                GCMApplication.writeStringPref("ToggleDiff", timediff1 + " " + getString(R.string.minutes));
            } else {
                // Outside of time range to toggle
                toggle = false;
                // start_hour is never changed by the midnight shift, so this shows the configured
                // opening hour.
                GCMApplication.writeStringPref("ToggleDiff", getString(R.string.waitingfor) + " " + GCMApplication.formatHour(start_hour, 0));
            }
        }
        // ToggleTime is written whenever toggle is still true, even when good_to_toggle was false,
        // so the interval restarts without a toggle; after the first run a settings-only check
        // leaves it for the next full start. Outside the hours toggle was forced false, so the
        // first call inside the window toggles at once.
        if (toggle && (prev_toggle_time == 0 || !performChecks)) {
            GCMApplication.writeLongPref("ToggleTime", current_time);
        }

        // END of BT COMMAND

        // Log the selected device and the phone once a day
        String last_tracked1 = GCMApplication.readPrefOrDefault("Last tracked device1", "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String today = sdf.format(System.currentTimeMillis());
        if (today.compareTo(last_tracked1) > 0) {
            GCMApplication.writeStringPref("Last tracked device1", today);
            if (!last_tracked1.contentEquals("")) {
                String device_name = GCMApplication.readPref("name");
                GCMApplication.logEvent(device_name.contentEquals("") ? "(blank)" : device_name, "Device");
                GCMApplication.logEvent(GCMApplication.deviceModel, "Phone");
            }
        }

        // Update Android version
        if (GCMApplication.isSupportedAndroidVersion()) {
            // The notification shows only on a change from "N" to "Y", that is, when an earlier
            // start found the version unsupported and this one finds it supported.
            boolean upgraded = GCMApplication.readPref("601").contentEquals("N");
            if (upgraded)
                GCMApplication.showNotification(getString(R.string.upgradedAndroid));
            GCMApplication.writeStringPref("601", "Y");
        }
        else
            GCMApplication.writeStringPref("601", "N");

        // Reset first, so a missing com.google.android.gms package, whose lookup exception is
        // swallowed, leaves the version at 0.
        GCMApplication.googlePlayVersion = 0;
        try {
            GCMApplication.googlePlayVersion = this.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (Exception ignored2) { }

        return START_STICKY;
    }

    /**
     * True whenever commandCounter is a multiple of 10.
     */
    private boolean shouldLogStatus() {
        return (commandCounter % 10) == 0;
    }

    /**
     * Maps a minute count to a fixed-width bucket label, testing from the largest threshold down.
     * Example: 45 gives "030-059 min", and 1500 still gives "360-999 min". Negative values match
     * no branch and return an empty string.
     */
    private static String toMinutesBucket(Long minutes) {
        String minutes_string = "";
        if (minutes >= 360)
            minutes_string = "360-999 min";
        else if (minutes >= 240)
            minutes_string = "240-359 min";
        else if (minutes >= 120)
            minutes_string = "120-239 min";
        else if (minutes >= 60)
            minutes_string = "060-119 min";
        else if (minutes >= 30)
            minutes_string = "030-059 min";
        else if (minutes >= 20)
            minutes_string = "020-029 min";
        else if (minutes >= 10)
            minutes_string = "010-019 min";
        else if (minutes >= 5)
            minutes_string = "005-009 min";
        else if (minutes >= 0)
            minutes_string = "000-004 min";
        return minutes_string;
    }

    /**
     * Returning null means clients can start this service but cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent arg) {
        return null;
    }


    // BT METHODS

    static boolean isBluetoothEnabled() {
        boolean is_enabled = false;
        if (GCMApplication.bluetoothAdapter != null)
            is_enabled = GCMApplication.bluetoothAdapter.isEnabled();
        GCMApplication.writeStringPref("BTenabled", is_enabled ? "Y" : "N");
        return is_enabled;
    }

    /**
     * The flag stops a nested call from running the registration twice. The listener is static, so
     * it is created once and reused until onDestroy clears it; status133Handled is cleared on
     * every call, even when the listener already existed.
     */
    static void registerBleListener() {

        // Guard against re-entrant registration
        if (!bleRegistering) {

            bleRegistering = true;
            try {
                // BleManager.init is called on every registration, not only when the listener is
                // first created.
                BleManager.init();
                if (bleListener == null) {
                    GCMApplication.logMessage("register_BLE_listener: register new bleListener");
                    bleListener = new ServiceCallback();
                    BleManager.addListener(bleListener);
                } else {
                    GCMApplication.logMessage("register_BLE_listener: bleListener not null");
                }
                // Always set.
                BleManager.status133Handled = false;
            } finally {
                bleRegistering = false;
            }
        }
    }

    /**
     * Scans the bonded set for an exact, case-sensitive address match and returns the first hit.
     * It returns null for a missing adapter, an empty address or no match, which the callers treat
     * as "not paired".
     */
    @SuppressWarnings("deprecation")
    static BluetoothDevice findPairedDevice(BluetoothAdapter bluetoothAdapter, String find_address) {
        BluetoothDevice device_found = null;
        if (bluetoothAdapter != null && !GCMApplication.isEmptyString(find_address)) {
            Set<BluetoothDevice> pairedDevices;
            pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices == null)
                pairedDevices = new HashSet<BluetoothDevice>();
            for (BluetoothDevice device : pairedDevices) {
                String address = device.getAddress();
                if (GCMApplication.isEmptyString(address))
                    address = "";
                if (find_address.contentEquals(address)) {
                    String device_name = device.getName();
                    GCMApplication.logMessage("Paired device by address: " + (GCMApplication.isEmptyString(device_name) ? find_address : device_name));
                    device_found = device;
                    break;
                }
            }
        }
        return device_found;
    }

    /**
     * Does nothing while pairing is in progress. For a bonded device it posts the headset retry at
     * 20 seconds and the A2DP retry at 21 seconds, and holds a 22-second wake lock that covers
     * both. Otherwise it asks BleManager for a repair with its first flag set.
     */
    final void connectIfPaired() {

        if (BleManager.pairing)
            return;

        String selected_address = GCMApplication.readPref("address");
        BluetoothDevice device = findPairedDevice(GCMApplication.bluetoothAdapter, selected_address);

        if (device != null) {

            // Retry the headset and A2DP steps after a delay
            handler.postDelayed(new HeadsetRetryTask(this), 20 * 1000);
            handler.postDelayed(new A2dpRetryTask(this), 21 * 1000);

            GCMApplication.acquireWakeLock(22 * 1000);
        }
        else {
            BleManager.repair2(selected_address, true, false, false);
        }

    }

    /**
     * Marks the address Disconnected with a timestamp. It sets the status and logs an event only
     * for the selected device, and logs the event only when the saved state was Connected, so a
     * repeated disconnect logs no second event. closeGatt runs for any address.
     */
    static void onDeviceDisconnected(String address, String from) {

        // Stop duplicate handling:
        if (deviceDisconnectGuard)
            return;
        deviceDisconnectGuard = true;

        try {

            if (!GCMApplication.isEmptyString(address)) {

                // The adapter rejects a malformed address with an exception, and the finally block
                // still clears the guard.
                BluetoothDevice device = GCMApplication.bluetoothAdapter.getRemoteDevice(address);
                String name = "";
                if (device != null)
                    name = device.getName();
                if (GCMApplication.isEmptyString(name))
                    name = "";

                String prev_connected = GCMApplication.readPref(address);
                GCMApplication.logMessage("DISCONNECTED, address=" + address + ", name=" + name + ", from=" + from + ", saved conn state=" + prev_connected + " (vol check)");

                GCMApplication.writeStringPref(address, "Disconnected");
                GCMApplication.writeLongPref(address + " DisconnectedTime", System.currentTimeMillis());

                // Disconnected State message
                String selected_address = GCMApplication.readPref("address");
                if (address.contentEquals(selected_address)) {

                    GCMApplication.setStatusMessage(GCMApplication.getInstance().getString(R.string.disconnected));

                    if (prev_connected.contentEquals("Connected"))
                        GCMApplication.logEvent("Disconnected " + name, "Connection");
                }
                BleManager.closeGatt("device_disconnected");

            } else {
                GCMApplication.logMessage("ERROR device_disconnected: address==null");
            }
        } finally {
            deviceDisconnectGuard = false;
        }
    }

    /**
     * Records the address as Connected, stamps both connection times, and zeroes "time133" and
     * "lastGCMactivity1" so the long-activity notification can show again. UI updates and connect
     * events apply only to the selected device. Other devices are recorded only when they match
     * the car list.
     */
    static void onDeviceConnected(String address, String from) {

        // Stop duplicate handling:
        if (deviceConnectGuard)
            return;
        deviceConnectGuard = true;

        try {

            if (!GCMApplication.isEmptyString(address)) {

                BluetoothDevice device = GCMApplication.bluetoothAdapter.getRemoteDevice(address);
                String name = "";
                if (device != null)
                    name = device.getName();
                else
                    GCMApplication.logMessage("ERROR device_connected: bluetoothDevice==null");

                if (GCMApplication.isEmptyString(name))
                    name = "";

                String prev_connected = GCMApplication.readPref(address);
                GCMApplication.logMessage("DEVICE CONNECTED, saved conn state=" + prev_connected + ", address=" + address + ", name=" + name + ", from=" + from + " (vol check)");

                GCMApplication.writeStringPref(address, "Connected");
                GCMApplication.writeLongPref(address + " ConnectedTime", System.currentTimeMillis());
                GCMApplication.writeLongPref(address + " ConnectedTime1", System.currentTimeMillis());  // Track all connections, to detect abnormally long ones
                GCMApplication.writeLongPref("time133", 0L);
                GCMApplication.writeLongPref("lastGCMactivity1", 0L);

                String selected_address = GCMApplication.readPref("address");

                // Update screen if selected device, otherwise only log the connection
                if (address.contentEquals(selected_address)) {

                    String connected_text = GCMApplication.getInstance().getString(R.string.connected1);

                    // An empty previous state means a first connection
                    if (prev_connected.contentEquals("Disconnected") || GCMApplication.isEmptyString(prev_connected)) {

                        GCMApplication.logCrashlog("device_connected 4");

                        lastConnectEvent = "device_connected";
                        connectEventPending = true;

                        if (prev_connected.contentEquals("Disconnected"))
                            GCMApplication.logEvent("Reconnected " + name, "Connection");
                        else {
                            GCMApplication.logEvent("First connection", "Connection");
                        }
                    }

                    GCMApplication.setStatusMessage(connected_text);

                    // The selected device is no longer counted as another connected device
                    if (!GCMApplication.isEmptyString(name) && GCMApplication.readPref("Other name connected").contentEquals(name)) {
                        GCMApplication.logCrashlog("device_connected 31");
                        resetOtherDevice();
                    }

                } else {
                    GCMApplication.logMessage("device_connected: Not the selected device address");
                    GCMApplication.logCrashlog("device_connected 32");

                    // A non-selected device is only recorded here when it matches the car list,
                    // and it is flagged as a car, not as another device.
                    if (isCarDevice(name))
                        logConnectedDevice(name, address, false);
                }

                BleManager.closeGatt("device_connected");

            }
            else {
                GCMApplication.logMessage("ERROR device_connected: address==null");
            }
        }
        finally {
            deviceConnectGuard = false;
            // The finally block runs for every call that passed the guard, including one with an
            // empty address.
            GCMApplication.showNotification("");
        }
    }

    /**
     * Because the lock is not reference counted, one release clears it. Any exception, such as
     * wl_screen still being null, is logged and swallowed.
     */
    static void releaseScreenWakeLock(String reason) {
        try {
            GCMApplication.logMessage("Releasing screen wake-up wakelock, " + reason + ", isHeld=" + wl_screen.isHeld());
            wl_screen.release();
        } catch (Exception ex) {
            GCMApplication.logMessage("screen wake-up wakelock NOT found, " + reason + ", " + ex.toString());
        }
    }

    static void acquireScreenWakeLock(String reason) {
        // Screen wake-up for two minutes
        try {
            GCMApplication.logMessage("Start screen wake-up wakelock, " + reason + ", wl_GCM isHeld=" + wl_screen.isHeld());
            // The lock is taken with a 120000-millisecond timeout, so it ends by itself if no
            // release comes.
            wl_screen.acquire(2 * 60 * 1000L);
        } catch (Exception ex) {
            GCMApplication.logMessage("Start screen wake-up wakelock did NOT work, " + reason + ", " + ex.toString());
        }
    }


    // DESTROY

    @Override
    public void onDestroy() {

        GCMApplication.logMessage("Service onDestroy");
        try {
            this.unregisterReceiver(bluetoothReceiver);
        } catch (Exception ignored) { }

        try {
            BleManager.removeListener(bleListener);
            bleListener = null;

            BleManager.closeGatt("Service onDestroy");

            GCMApplication.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            GCMApplication.bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
        } catch (Exception ignored) { }

        try {
            releaseScreenWakeLock("onDestroy");
            stopForeground(true);
        } catch(Exception ignored) { }

        try {
            if (volumeMonitor != null) {
                volumeMonitor.stopObserving();
            }
        } catch (Exception ignored) {}

    }


    // Auto car and fitness detection

    private void detectOtherDevices() {

        String devName = "", devAddress = "";
        boolean found = false, car = false;
        String selected_name = GCMApplication.readPref("name");

        BluetoothManager manager = GCMApplication.bluetoothManager;
        if (manager != null) {

            List<BluetoothDevice> devices;

            try {
                devices = manager.getConnectedDevices(BluetoothProfile.GATT);
                if (devices != null) {
                    // Take the first connected device that is not the selected one
                    for (BluetoothDevice device : devices) {
                        String name = (device != null) ? device.getName() : null;
                        String address = (device != null) ? device.getAddress() : null;
                        if (name == null)
                            name = "";
                        if (address == null)
                            address = "";
                        if (GCMApplication.isEmptyString(name))
                            name = address;
                        // The GATT lists only count a device whose name differs from the selected
                        // name, and only when a name is selected at all. An unnamed device is
                        // compared by its address. Example: the selected device's own GATT link is
                        // skipped.
                        if (!GCMApplication.isEmptyString(address) && !name.contentEquals(selected_name) && !GCMApplication.isEmptyString(selected_name)) {
                            found = true;
                            devName = name;
                            devAddress = address;
                            break;
                        }
                    }
                }
                if (found) {
                    car = isCarDevice(devName);
                    if (!car)
                        GCMApplication.logMessage("Other BT connected via BluetoothProfile.GATT: " + devName);
                }
            } catch (Exception ignored) {
                GCMApplication.logMessage("Get GATT devices failed");
            }

            try {
                devices = manager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
                // The GATT server list is fetched either way but only searched when GATT gave
                // nothing.
                if (!found && !car && devices != null) {
                    for (BluetoothDevice device : devices) {
                        String name = (device != null) ? device.getName() : null;
                        String address = (device != null) ? device.getAddress() : null;
                        if (name == null)
                            name = "";
                        if (address == null)
                            address = "";
                        if (GCMApplication.isEmptyString(name))
                            name = address;
                        if (!GCMApplication.isEmptyString(address) && !name.contentEquals(selected_name) && !GCMApplication.isEmptyString(selected_name)) {
                            found = true;
                            devName = name;
                            devAddress = address;
                            break;
                        }
                    }
                    if (found) {
                        if (isCarDevice(devName))
                            car = true;
                        if (!car)
                            GCMApplication.logMessage("Other BT connected via BluetoothProfile.GATT_SERVER: " + devName);
                    }
                }
            } catch (Exception ignored) {
                GCMApplication.logMessage("Get GATT_SERVER devices failed");
            }
        }
        else
            GCMApplication.logMessage("bluetoothManager is null");

        // On headset devices, a car name counts even without an audio link, and the selected name
        // is not excluded here. devName keeps the last device looked at, but it is only used when
        // found or car is set.
        if (!found && !car && headset != null) {
            try {
                List<BluetoothDevice> headsetDevices = headset.getConnectedDevices();
                if (headsetDevices != null) {
                    for (BluetoothDevice h_device : headsetDevices) {
                        devName = "";
                        devAddress = "";
                        if (h_device != null) {
                            devName = h_device.getName();
                            devAddress = h_device.getAddress();
                        }
                        boolean isAudioConnected = (h_device != null && headset.isAudioConnected(h_device));
                        if (isAudioConnected)
                        {
                            // Get first match
                            found = true;
                        }
                        if (isCarDevice(devName))
                            car = true;

                        if (!car) {
                            GCMApplication.logMessage("BT Headset found, name=" + devName + ", isAudioConnected=" + isAudioConnected);
                        }
                        if (found || car)
                            break;
                    }
                }
            }
            catch (Exception ex) {
                GCMApplication.logMessage("Get HEADSET devices failed");
            }
        }
        // A2DP is searched the same way, with playing audio in place of an audio link. Its log
        // line is written for every device, car or not.
        if (!found && !car && a2dp != null) {
            try {
                List<BluetoothDevice> a2dpDevices = a2dp.getConnectedDevices();
                if (a2dpDevices != null) {
                    for (BluetoothDevice a_device : a2dpDevices) {
                        devName = "";
                        devAddress = "";
                        if (a_device != null) {
                            devName = a_device.getName();
                            devAddress = a_device.getAddress();
                        }
                        boolean isA2dpPlaying = (a_device != null && a2dp.isA2dpPlaying(a_device));
                        if (isA2dpPlaying) {
                            found = true;
                        }
                        if (isCarDevice(devName))
                            car = true;

                        GCMApplication.logMessage("BT A2DP device found, name=" + devName + ", isA2dpPlaying=" + isA2dpPlaying);
                        if (found || car)
                            break;
                    }
                }
            }
            catch (Exception ex) {
                GCMApplication.logMessage("Get A2DP devices failed.");
            }
        }

        // A connected fitness device does not count as another device
        if ((found || car) && isFitnessDevice(devName)) {
            found = false;
            car = false;
        }

        if (!found && !car) {
            if (shouldLogStatus())
                GCMApplication.logMessage("No other BT device currently connected");

            // Reset other device status 30 seconds after it was last seen
            String prevotherconnected = GCMApplication.readPref("Other name connected");
            Long time_now = System.currentTimeMillis();
            Long prevotherconntime = GCMApplication.readLongPref("Other ConnectedTime", 0L);
            // With no recorded time (0), nothing is reset. Otherwise the record is cleared once it
            // is 30 seconds old, or earlier if the recorded name equals the selected device's
            // name. Example: a record from 10 seconds ago with a different name is kept.
            if (prevotherconntime > 0) {

                boolean reset = false;
                if (time_now - prevotherconntime >= 30 * 1000) {
                    reset = true;
                } else if (selected_name.contentEquals(prevotherconnected) && !prevotherconnected.contentEquals("")) {
                    reset = true;
                }

                if (reset) {
                    GCMApplication.logMessage("Reset previous other BT device connected: " + prevotherconnected);
                    resetOtherDevice();
                }
                else {
                    GCMApplication.logMessage("Less than 30 seconds ago other BT device connected: " + prevotherconnected);
                }
            }
        } else {
            // Save and log the connected car or other device
            logConnectedDevice(devName, devAddress, !car);
        }
    }

    /**
     * Saves the device and logs it under its kind. An empty result means nothing was saved, and
     * nothing is logged.
     */
    private static void logConnectedDevice(String name, String address, boolean other) {
        String saved = saveOtherDevice(name, address);
        if (!GCMApplication.isEmptyString(saved))
            GCMApplication.logMessage((other ? "Other BT device" : "Car BT") + " connected: " + saved);
    }

    private static String saveOtherDevice(String name, String address) {

        // Keep a record of when the other device was connected
        if (GCMApplication.isEmptyString(address))
            address = "";

        // Prefer name if present, fallback to address
        if (GCMApplication.isEmptyString(name))
            name = address;

        // Save the shortened name and the connection time
        if (!GCMApplication.isEmptyString(name)) {
            GCMApplication.logCrashlog("save_other 1");
            int max = 12;
            int length = name.length();
            // Names are cut to at most 12 characters. Example: a 16-character name keeps its first
            // 12, and "Watch" stays as it is.
            name = name.substring(0, length > max ? max : length);
            GCMApplication.writeStringPref("Other name connected", name);
            // The time is rewritten on each detection, so the 30-second reset in
            // detectOtherDevices counts from the last time the device was seen.
            GCMApplication.writeLongPref("Other ConnectedTime", System.currentTimeMillis());
        }

        return name;
    }

    /**
     * Clears both the name and the time. A zero time makes detectOtherDevices skip its reset step.
     */
    private static void resetOtherDevice() {
        GCMApplication.writeStringPref("Other name connected", "");
        GCMApplication.writeLongPref("Other ConnectedTime", 0L);
        GCMApplication.logMessage("Other connected reset");
    }

    /**
     * Case-insensitive substring match against carDeviceNames, which stops at the first hit. Short
     * entries therefore also match inside longer names. An empty name is never a car.
     */
    private static boolean isCarDevice(String name) {

        // Car systems
        boolean found = false;

        if (!GCMApplication.isEmptyString(name)) {
            Iterator itr = carDeviceNames.iterator();
            while (itr.hasNext()) {
                String s = (String) itr.next();
                if (!GCMApplication.isEmptyString(s) && name.toLowerCase().contains(s.toLowerCase())) {
                    found = true;
                    break;
                }
            }
        }

        if (found) {
            GCMApplication.logMessage("BT car system connected");
        }
        return found;
    }

    /**
     * Same matching as isFitnessDevice's counterpart for cars. A match makes detectOtherDevices
     * ignore the device, so it does not block the toggle.
     */
    private static boolean isFitnessDevice(String name) {

        boolean found = false;
        if (!GCMApplication.isEmptyString(name)) {
            Iterator itr = fitnessDeviceNames.iterator();
            while (itr.hasNext()) {
                String s = (String) itr.next();
                if (!GCMApplication.isEmptyString(s) && name.toLowerCase().contains(s.toLowerCase())) {
                    found = true;
                    break;
                }
            }
        }

        if (found) {
            GCMApplication.logMessage("The device connected is OK for BT toggle");
        }
        return found;
    }

    /**
     * Restores the volume only inside the 20 seconds after the last find-my-watch launch, and only
     * when it fell below the captured level. volumeBeforeGcm is cleared after the first change in
     * the window, so later changes are left alone. Example: captured 8, a change to 3 after 12
     * seconds, and the volume is set back to 8.
     */
    @Override
    public final void onVolumeChanged(int volume, int max) {

        long find_diff = System.currentTimeMillis() - lastFindTime;
        GCMApplication.logMessage("Volume: " + volume + "/" + max
                + ", GCM diff=" + find_diff);

        // Restore the media volume if it dropped within 20 seconds after GCM was started
        if (find_diff < 20 * 1000) {
            GCMApplication.logMessage("volume_before_GCM=" + volumeBeforeGcm);
            if (volumeBeforeGcm > 0) {
                if (volume < volumeBeforeGcm)
                {
                    GCMApplication.logMessage("Setting volume back to " + volumeBeforeGcm);
                    GCMApplication.setMediaVolume(volumeBeforeGcm);
                }
            }
            volumeBeforeGcm = 0;
        }
    }

    /**
     * Does nothing unless "useGCMpopup" is on. The reason "repair" skips the screen wake-up. It
     * launches the launch intent of GCMApplication.garminAppPackage and records "Y" or "N" under
     * "GCMrunning" depending on whether the launch threw. lastFindTime is not touched, so the
     * volume-restore window is not opened here.
     */
    void runGcmWithWakeup(String reason) {
        if (GCMApplication.readBooleanPref("useGCMpopup", false)) {
            if (reason == null)
                reason = "";
            GCMApplication.logMessage("run_GCM_with_wakeup, " + reason);
            boolean wakeup = !reason.contentEquals("repair");
            if (wakeup)
                acquireScreenWakeLock(reason);
            volumeBeforeGcm = GCMApplication.getMediaVolume();
            GCMApplication.logMessage("run_GCM starting Garmin Connect");
            String selected_name = GCMApplication.readPref("name");
            try {
                // Any exception from the intent lookup or the launch lands in the catch below and
                // marks the app as not installed.
                startActivity(getPackageManager().getLaunchIntentForPackage(GCMApplication.garminAppPackage));
                GCMApplication.writeStringPref("GCMrunning", "Y");
                String event = selected_name.contentEquals("")
                        ? "run_GCM_with_wakeup, GCM started" + ", blank name"
                        : "run_GCM_with_wakeup, GCM started";
                GCMApplication.logEvent(GCMApplication.getDeviceInfo() + event, "GCM");
            } catch (Exception ex) {
                GCMApplication.logMessage("run_GCM did NOT work, " + ex.toString());
                GCMApplication.setStatusMessage(getString(R.string.GCMnotinstalled));
                GCMApplication.writeStringPref("GCMrunning", "N");
                GCMApplication.logEvent("run_GCM_with_wakeup, GCM not installed, " + (selected_name.contentEquals("") ? "blank name" : selected_name)
                        + ", " + ex.toString(), "GCM");
            }
            // On a wake-up run, a WakeupReleaseRunnable is posted for 5 seconds later, with a
            // 6-second CPU wake lock covering that delay.
            if (wakeup) {
                handler.postDelayed(new WakeupReleaseRunnable(this, reason), 5000);
                GCMApplication.acquireWakeLock(6 * 1000);
            }
        }
    }

    /**
     * Launches a specific activity of GCMApplication.garminAppPackage, on the same "useGCMpopup"
     * and "repair" rules as runGcmWithWakeup. A second call within 2 seconds returns before
     * launching. A launch stamps lastFindTime and captures the volume, which opens the restore
     * window in onVolumeChanged.
     */
    void runFindMyWatchWithWakeup(String reason) {
        GCMApplication.logCrashlog("run_findmywatch_with_wakeup 1");
        if (GCMApplication.readBooleanPref("useGCMpopup", false)) {
            if (reason == null)
                reason = "";
            GCMApplication.logMessage("run_findmywatch_with_wakeup, " + reason);
            GCMApplication.logCrashlog("run_findmywatch_with_wakeup 2");
            boolean wakeup = !reason.contentEquals("repair");
            if (wakeup)
                acquireScreenWakeLock(reason);

            // Don't start again within 2 seconds
            if (System.currentTimeMillis() - lastFindTime < 2000) {
                GCMApplication.logMessage("findmywatch was NOT run since it's too soon after previous run");
                return;
            }
            GCMApplication.logCrashlog("run_findmywatch_with_wakeup 3");
            lastFindTime = System.currentTimeMillis();
            volumeBeforeGcm = GCMApplication.getMediaVolume();
            GCMApplication.logCrashlog("run_findmywatch_with_wakeup 4");
            GCMApplication.logMessage("run_findmywatch starting FindMyPhoneActivity (vol check)");
            try {
                // The action given to the constructor is replaced by ACTION_VIEW. With an explicit
                // component set, the component alone picks the target.
                Intent intent = new Intent("android.intent.action.USER_PRESENT");
                intent.setComponent(new ComponentName(GCMApplication.garminAppPackage,
                        GCMApplication.garminAppPackage + ".smartrequest.FindMyPhoneActivity"));
                intent.setAction(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
                // The other two flags start it in its own task and keep it out of the history.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                GCMApplication.logEvent(GCMApplication.getDeviceInfo() + "run_findmywatch_with_wakeup, GCM started", "GCM");
            } catch (Exception ex) {
                GCMApplication.logMessage("run_findmywatch did NOT work");
                GCMApplication.setStatusMessage(getString(R.string.nogcmpopup));
                GCMApplication.logEvent("run_findmywatch_with_wakeup, GCM not installed, " + GCMApplication.readPref("name") + ", "
                        + ex.toString(), "GCM");
            }
            GCMApplication.logCrashlog("run_findmywatch_with_wakeup 5");
            if (wakeup) {
                GCMApplication.logCrashlog("run_findmywatch_with_wakeup 6");
                handler.postDelayed(new WakeupReleaseRunnable(this, reason), 5000);
                GCMApplication.acquireWakeLock(6 * 1000);
            }
        }
    }


}
