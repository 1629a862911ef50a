/*
 * Android activity that shows, in one window, either a status page, a settings page or one of five
 * onboarding pages, and starts the background Bluetooth service. The "setup_page" preference picks
 * the page ("0" for main, "1" to "5" for setup steps), and each page method inflates its layout
 * with setContentView and then rebinds that layout's views and listeners. The separate listener
 * classes keep a reference to this activity and call back into its package-level fields and
 * methods, such as showMainPage, populateDeviceList, progressToInterval and saveDeviceSelection.
 * Starting the service first requires six permissions; a missing one is requested and the pending
 * extra is kept so the permission callback can retry the start.
 */
package mabi.android.gcmrunner_legacy;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    /**
     * Status text shown after the formatted notification time in txtStatus; if it contains "error"
     * in any case, the background turns yellow. It is static, so every instance shares it.
     */
    static String statusText = "";
    private static int okColor = Color.rgb(72,164,12);
    private static int errorColor = Color.rgb(238,36,36);
    static boolean active = false;
    /**
     * Minutes per seek-bar step for the interval slider, so progress 0 means 15 minutes and
     * progress 3 means 60.
     */
    private static int seekStep = 15;
    /**
     * False only between onResume and the next onStop or onDestroy.
     */
    boolean stopped = true;
    boolean updatingDevices = false; // Used to prevent spinner listener triggering when loading devices
    /**
     * Cleared each time populateDeviceList rebuilds the list.
     */
    boolean refreshNeeded = false;
    boolean showSettings = false; // Used to resume on Settings Page upon activity switch

    /**
     * Parallel to deviceNames and to the spinner adapter entries; index 0 is always the blank
     * placeholder, so a spinner position is also an index into both lists.
     */
    ArrayList deviceAddresses = new ArrayList(); // For setup_pairwatch
    ArrayList deviceNames = new ArrayList();

    Handler handler = new Handler();

    /**
     * One request code for every permission request; onRequestPermissionsResult only retries the
     * service start when the code matches.
     */
    private final int permissionRequestCode = 111;
    /**
     * Extra from a service start that stopped on a missing permission; it is replayed once a
     * permission is granted.
     */
    private String pendingExtra = "";

    boolean startDone = false;
    /**
     * onResume runs this task on every resume while startDone is false.
     */
    Runnable startTask = new ActivityUpdateRunnable(this);

    boolean resumeDone = false;
    /**
     * onResume runs this task on every resume while resumeDone is false.
     */
    Runnable resumeTask = new SettingsCheckTask(this);

    // Lets the listener classes start the service through the private method
    static void requestServiceStart(MainActivity activity, String extra) {
        // The extra is passed on unchanged; the start can stop early and wait for a permission
        // grant.
        activity.startBackgroundService(extra);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GCMApplication.logMessage("MainActivity onCreate");
        try {
            if (!GCMApplication.readBooleanPref("pref_overfort_main", false)) {
                GCMApplication.migratePref(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), "setup_page", "str");
                GCMApplication.writeBooleanPref("pref_overfort_main", true);
            }
        } catch (Exception e) {
            GCMApplication.logEvent(GCMApplication.getDeviceInfo() + "Transfer old pref main failed, " + e.toString(), "Exception");
            GCMApplication.writeBooleanPref("pref_overfort_main", true);
        }

        // setup_page is set before showSetupPage reads it, so a missing value opens the first
        // onboarding page instead of the main page.
        if (GCMApplication.readPref("setup_page").contentEquals("")) GCMApplication.writeStringPref("setup_page", "1"); //First-time launch => Do onboarding
        showSetupPage();
        GCMApplication.logMessage("MainActivity onCreate start_service");
        startBackgroundService("onCreate");
    }

    /**
     * Fills the status page from preferences and GCMApplication fields. It can run on any layout,
     * so each view is null-checked and views missing from the current page are skipped.
     */
    final void refreshStatus() {
        //*************** Populate txtDevice TextView *****************
        String device = GCMApplication.readPrefOrDefault("name", "--");
        TextView txtDevice = findViewById(R.id.txtdevice);
        if (txtDevice != null) txtDevice.setText(device);

        //*************** Populate txtStatus TextView *****************
        SimpleDateFormat sdf = GCMApplication.createTimeFormat();
        // No status time yet: show the "waiting" message
        if (GCMApplication.lastNotificationTime == 0) {
            GCMApplication.setStatusMessage(getString(R.string.waiting));
        }
        // SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds, so a time
        // of 0 still formats, as 00:00 UTC shown in local time.
        String sdf1out = sdf.format(GCMApplication.lastNotificationTime);

        TextView txtStatus = findViewById(R.id.txtstatus);
        if (txtStatus != null) {
            txtStatus.setText(sdf1out + " " + statusText);
            if (statusText.toLowerCase().contains("error")) {
                txtStatus.setBackgroundColor(Color.YELLOW);
            } else {
                txtStatus.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        //*************** Populate txtLastContacted TextView *****************
        String sdf2out = sdf.format(GCMApplication.lastConnectTime);
        TextView txtLastContacted = findViewById(R.id.txtlastcontacted_res);
        if (txtLastContacted != null) {
            // A nonzero lastConnectTime is shown in the green ok color.
            int color = okColor;
            // A lastConnectTime of 0 means never contacted, so it shows "--" in black instead of a
            // formatted epoch time.
            if (GCMApplication.lastConnectTime == 0) {
                sdf2out = "--";
                color = Color.BLACK;
            }
            txtLastContacted.setText(sdf2out);
            txtLastContacted.setTextColor(color);
        }

        //*************** Populate BTon & Paired TextViews *****************
        String BTon = "--";
        String paired = "--";
        int btColor = Color.BLACK;
        int pairColor = Color.BLACK;

        // Each preference is tri-state: "Y", "N", or anything else (such as never written), which
        // shows "--" in black. Pairing is only evaluated when Bluetooth is "Y"; with BTenabled "N"
        // and devicepaired "Y", the page shows "NO" in red and "--" in black.
        String tmpstr = GCMApplication.readPref("BTenabled");
        if (tmpstr.contentEquals("Y")) { //Bluetooth is enabled
            BTon = "YES";
            btColor = okColor;
            tmpstr = GCMApplication.readPref("devicepaired");
            if (tmpstr.contentEquals("Y")) { //Watch is paired
                paired = "YES";
                pairColor = okColor;
            } else if(tmpstr.contentEquals("N")) { //Watch is not paired
                paired = "NO";
                pairColor = errorColor;
            } else {
                paired = "--";
                pairColor = Color.BLACK;
            }
        } else if (tmpstr.contentEquals("N")) {
            BTon = "NO";
            btColor = errorColor;
            paired = "--";
            pairColor = Color.BLACK;
        }

        TextView txtBTon = findViewById(R.id.txtBTon_res);
        if (txtBTon != null) {
            txtBTon.setText(BTon);
            txtBTon.setTextColor(btColor);
        }

        TextView txtPairedToPhone = findViewById(R.id.txtPairedToPhone_res);
        if (txtPairedToPhone != null) {
            txtPairedToPhone.setText(paired);
            txtPairedToPhone.setTextColor(pairColor);
        }

        //*************** Populate txtGCMrunning TextView *****************
        tmpstr = GCMApplication.readPref("GCMrunning");
        String GCMrunning = "--";
        int gcmColor = Color.BLACK;
        if (tmpstr.contentEquals("Y")) {
            GCMrunning = "YES";
            gcmColor = okColor;
        } else if (tmpstr.contentEquals("N")) {
            GCMrunning = "NO";
            gcmColor = errorColor;
        }

        TextView txtGCMrunning = findViewById(R.id.txtGCMrunning_res);
        if (txtGCMrunning != null) {
            txtGCMrunning.setText(GCMrunning);
            txtGCMrunning.setTextColor(gcmColor);
        }

        //*************** Populate txtBTtoggle TextView *****************
        String BTtoggle = GCMApplication.readPrefOrDefault("ToggleDiff", "--");
        int btToggleColor = okColor;
        tmpstr = GCMApplication.readPrefOrDefault("ToggleSettings", "--");
        if (!tmpstr.contentEquals("Y")) {
            BTtoggle = tmpstr;
            btToggleColor = errorColor;
        }

        TextView txtBTtoggle = findViewById(R.id.txtBTtoggle_res);
        if (txtBTtoggle != null) {
            txtBTtoggle.setText(BTtoggle);
            txtBTtoggle.setTextColor(btToggleColor);
        }

        //*************** Enable/Disable btnRepair *****************
        final Button btnRepair = findViewById(R.id.btnRepair);
        if (btnRepair != null) {
            // The non-short-circuit & evaluates both flags. The button is enabled only when
            // BleManager is neither pairing nor scanning.
            btnRepair.setEnabled(!BleManager.pairing & !BleManager.scanning);
        }
    }

    /**
     * showSettings takes priority and is cleared as soon as it is used, so only the next call goes
     * to settings. A missing setup_page counts as "0". Any value outside "0" to "5" shows no page
     * and leaves the current content in place.
     */
    final void showSetupPage() {
        String setupPage = GCMApplication.readPrefOrDefault("setup_page", "0");

        GCMApplication.logCrashlog("view_setup page: " + setupPage);

        if (showSettings) { // Switched from Settings on previous activity?
            showSettings = false;
            showSettingsPage();
            return;
        }
        if (setupPage.contentEquals("0")) {
            showMainPage();
        } else if (setupPage.contentEquals("1")) {
            showSetupRestart();
        } else if (setupPage.contentEquals("2")) {
            showSetupGcm();
        } else if (setupPage.contentEquals("3")) {
            showSetupConnectLoc();
        } else if (setupPage.contentEquals("4")){
            showSetupLocation();
        } else if (setupPage.contentEquals("5")) {
            showSetupPairWatch();
        }
    }

    /**
     * Builds the main page, fills it, and only then attaches its button listeners, since
     * setContentView replaces every earlier view and listener.
     */
    final void showMainPage() {
        setContentView(R.layout.activity_main);
        GCMApplication.logCrashlog("view_main1");
        refreshStatus();

        GCMApplication.logCrashlog("view_main2");
        final Button btnRepair = findViewById(R.id.btnRepair);
        if (btnRepair != null) {
            btnRepair.setOnClickListener(new RepairDialogClickListener(this));
        }

        final Button btnSetup = findViewById(R.id.btnSetup);
        if (btnSetup != null) {
            btnSetup.setOnClickListener(new SetupClickListener(this));
        }

        final Button btnSettings = findViewById(R.id.btnSettings);
        if (btnSettings != null) {
            btnSettings.setOnClickListener(new SettingsClickListener(this));
        }
    }

    /**
     * loadSettingsState sets the checkboxes before their listeners are attached, so restoring the
     * saved state fires no change handlers. Unlike the checkboxes, the seek bars and OK button are
     * used without null checks, so this layout must contain them.
     */
    final void showSettingsPage() {
        //******************** CREATE SETTINGS PAGE *****************
        GCMApplication.logCrashlog("view_settings1");
        setContentView(R.layout.settings);
        loadSettingsState();

        GCMApplication.logCrashlog("view_settings2");
        final CheckBox disableCheckbox = findViewById(R.id.disableBTtoggle);
        if (disableCheckbox != null) disableCheckbox.setOnCheckedChangeListener(new DisableBtToggleListener(this));

        final CheckBox forceCheckbox = findViewById(R.id.forceBTturnon);
        if (forceCheckbox != null) forceCheckbox.setOnCheckedChangeListener(new ForceBtTurnOnListener(this));

        final CheckBox useCheckbox = findViewById(R.id.useGCMpopup);
        if (useCheckbox != null) useCheckbox.setOnCheckedChangeListener(new GcmPopupToggleListener(this));

        GCMApplication.logCrashlog("view_settings3");
        final SeekBar seekFrom = findViewById(R.id.seekFrom);
        final SeekBar seekTo = findViewById(R.id.seekTo);
        final SeekBar seekInt = findViewById(R.id.seekInt);

        seekFrom.setOnSeekBarChangeListener(new ToggleFromSeekBarListener(this));
        seekTo.setOnSeekBarChangeListener(new ToggleToSeekListener(this));
        seekInt.setOnSeekBarChangeListener(new ToggleIntSeekListener(this));

        GCMApplication.logCrashlog("view_settings4");
        final Button okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(new SettingsOkClickListener(this));

        // Setup Toggle Start Hour
        GCMApplication.logCrashlog("view_settings5");
        // Values are stored as strings. parseInt below throws NumberFormatException for a
        // non-numeric stored value.
        String toggleFrom = GCMApplication.readPrefOrDefault("togglefrom", GCMApplication.morningHour);
        String toggleTo = GCMApplication.readPrefOrDefault("toggleto", GCMApplication.eveningHour);
        String toggleInt = GCMApplication.readPrefOrDefault("toggleint", GCMApplication.intervalMinutes);

        // The seek-bar listeners are already attached, so a progress change can also update the
        // labels through them; the labels are then set explicitly below either way.
        seekFrom.setProgress(Integer.parseInt(toggleFrom));
        seekTo.setProgress(Integer.parseInt(toggleTo));
        // The stored minutes are converted back to a slider position, so 60 becomes 3.
        seekInt.setProgress(intervalToProgress(Integer.parseInt(toggleInt)));

        TextView txtToggleFrom = findViewById(R.id.txt_togglefrom);
        TextView txtToggleTo = findViewById(R.id.txt_toggleto);
        TextView txtToggleInt = findViewById(R.id.txt_toggleint);

        if (txtToggleFrom != null) txtToggleFrom.setText(GCMApplication.formatHour(Integer.parseInt(toggleFrom), 0));
        if (txtToggleTo != null) txtToggleTo.setText(GCMApplication.formatHour(Integer.parseInt(toggleTo), 0));
        if (txtToggleInt != null) txtToggleInt.setText(Integer.parseInt(toggleInt) + " minutes");
    }

    /**
     * Maps slider position p to (p+1)*15 minutes: 0 gives 15, 1 gives 30 and 3 gives 60, so the
     * minimum interval is one step. Each conversion is logged.
     */
    static int progressToInterval(int progress) {
        int calc_seekint = (progress + 1) * seekStep;
        GCMApplication.logMessage("progress=" + progress + ", calc_seekint=" + calc_seekint);
        return calc_seekint;
    }

    /**
     * Inverse of progressToInterval, using integer division. Here 60 gives 3, 50 gives 50/15=3
     * minus 1, or 2 (45 minutes), and any value under 15 gives -1.
     */
    private static int intervalToProgress(int interval) {
        int calc_seekprogress = (interval / seekStep) - 1;
        GCMApplication.logMessage("interval=" + interval + ", calc_seekprogress=" + calc_seekprogress);
        return calc_seekprogress;
    }

    /**
     * Restores the checkbox states from boolean preferences. When disableBTtoggle is on, the force
     * checkbox and all three sliders are disabled and their labels turn gray, so the window
     * settings only apply while toggling is enabled.
     */
    final void loadSettingsState() {
        CheckBox disableToggleCheckbox = findViewById(R.id.disableBTtoggle);
        CheckBox forceBTturnOnCheckbox = findViewById(R.id.forceBTturnon);

        SeekBar seekFrom = findViewById(R.id.seekFrom);
        SeekBar seekTo = findViewById(R.id.seekTo);
        SeekBar seekInt = findViewById(R.id.seekInt);

        TextView txtToggleFrom = findViewById(R.id.txt_togglefrom);
        TextView txtToggleTo = findViewById(R.id.txt_toggleto);
        TextView txtToggleInt = findViewById(R.id.txt_toggleint);

        boolean toggle_off = GCMApplication.readBooleanPref("disableBTtoggle", false);
        boolean force_on = GCMApplication.readBooleanPref("forceBTturnon", false);

        if(disableToggleCheckbox!=null) disableToggleCheckbox.setChecked(toggle_off);
        if(forceBTturnOnCheckbox!=null) {
            forceBTturnOnCheckbox.setChecked(force_on);
            forceBTturnOnCheckbox.setEnabled(!toggle_off);
        }

        if(seekFrom!=null) seekFrom.setEnabled(!toggle_off);
        if(seekTo!=null) seekTo.setEnabled(!toggle_off);
        if(seekInt!=null) seekInt.setEnabled(!toggle_off);

        if(txtToggleFrom!=null) txtToggleFrom.setTextColor(toggle_off? Color.GRAY : Color.BLACK);
        if(txtToggleTo!=null) txtToggleTo.setTextColor(toggle_off? Color.GRAY : Color.BLACK);
        if(txtToggleInt!=null) txtToggleInt.setTextColor(toggle_off? Color.GRAY : Color.BLACK);

        CheckBox use_GCMpopup = findViewById(R.id.useGCMpopup);
        if(use_GCMpopup!=null) use_GCMpopup.setChecked(GCMApplication.readBooleanPref("useGCMpopup",false));
    }

    /**
     * Used by both the restart page and the pair-watch page, whose layouts contain the BTsettings
     * button.
     */
    private void bindBtSettingsButton() {
        Button button = findViewById(R.id.BTsettings);
        if (button != null) {
            button.setOnClickListener(new BluetoothSettingsListener(this));
        }
    }

    /**
     * Each setup page writes its own number to setup_page before inflating, so a relaunch or
     * resume returns to the same step.
     */
    private void showSetupRestart() {
        //******************** CREATE RESTART PAGE *****************
        GCMApplication.logCrashlog("view_setup_restart1");
        GCMApplication.writeStringPref("setup_page", "1");
        setContentView(R.layout.setup_restart_watch);

        GCMApplication.logCrashlog("view_setup_restart2");
        bindBtSettingsButton();

        GCMApplication.logCrashlog("view_setup_restart3");
        bindSetupNavButtons();
    }

    /**
     * The wording depends on whether the watch service is running and on the API level, with a
     * separate message from Android 8 (O) on. btnNext is only enabled here when the service runs;
     * otherwise it keeps its layout state, and the install button gets the install listener
     * instead of the one that opens the app.
     */
    private void showSetupGcm() {
        //******************** CREATE SETUP_GCM PAGE *****************
        GCMApplication.logCrashlog("view_setup_gcm1");
        GCMApplication.writeStringPref("setup_page", "2");
        setContentView(R.layout.setup_gcm_running);
        GCMApplication.logCrashlog("view_setup_gcm2");
        final Button btnInstall = findViewById(R.id.btnInstall);
        final Button btnNext = findViewById(R.id.btnNext);
        final TextView txtInstall = findViewById(R.id.txtInstall);

        if (!GCMApplication.isServiceRunning(GCMApplication.garminPackage,GCMApplication.garminServiceName)) {
            GCMApplication.logEvent("view_setup_gcm: GCM not running", "GCM");
            if (txtInstall!=null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    txtInstall.setText(getString(R.string.gcm_is_not_installed));
                    txtInstall.setTextColor(errorColor);
                } else {
                    txtInstall.setText(getString(R.string.gcm_android8));
                    txtInstall.setTextColor(Color.BLACK);
                }
            }
            if (btnInstall!=null) {
                btnInstall.setText(getString(R.string.install_gcm));
                btnInstall.setOnClickListener(new InstallGcmClickListener(this));
            }
        } else {
            if (txtInstall!=null) {
                txtInstall.setText(getString(R.string.gcm_is_installed));
                txtInstall.setTextColor(Color.BLACK);
            }
            if (btnInstall!=null) {
                btnInstall.setText(getString(R.string.run_gcm));
                btnInstall.setOnClickListener(new OpenGcmAppListener(this));
            }
            if (btnNext != null) {
                btnNext.setEnabled(true);
            }
        }
        bindSetupNavButtons();
    }

    /**
     * On versions where isSupportedAndroidVersion is false, the permission button is hidden and an
     * explanation is shown instead.
     */
    private void showSetupConnectLoc() {
        //******************** CREATE SETUP_CONNECT_LOC PAGE *****************
        GCMApplication.writeStringPref("setup_page", "3");
        setContentView(R.layout.setup_connect_loc);

        final Button btnAppPerm = findViewById(R.id.btn_app_perm);
        final TextView textview = findViewById(R.id.textview_loc);
        if (!GCMApplication.isSupportedAndroidVersion()) {
            if (textview!=null) textview.setText(getString(R.string.app_perm_not601));
            if (btnAppPerm!=null) btnAppPerm.setVisibility(View.GONE);
        } else {
            if (textview!=null) textview.setText(getString(R.string.setup_gcm_perm));
            if (btnAppPerm!=null) {
                btnAppPerm.setVisibility(View.VISIBLE);
                btnAppPerm.setOnClickListener(new RefreshClickListener(this));
            }
        }
        bindSetupNavButtons();
    }

    /**
     * Same version gate as the connect-location page, but with a button that opens location
     * settings.
     */
    private void showSetupLocation() {
        //******************** CREATE SETUP_LOCATION PAGE *****************
        GCMApplication.writeStringPref("setup_page", "4");
        setContentView(R.layout.setup_location);

        final Button btnLocationSettings = findViewById(R.id.btn_loc_settings);
        final TextView textview = findViewById(R.id.textview_loc);
        if (!GCMApplication.isSupportedAndroidVersion()) {
            if (textview!=null) textview.setText(getString(R.string.app_perm_not601));
            if (btnLocationSettings!=null) btnLocationSettings.setVisibility(View.GONE);
        } else {
            if (textview!=null) textview.setText(getString(R.string.loc_601));
            if (btnLocationSettings!=null) {
                btnLocationSettings.setVisibility(View.VISIBLE);
                btnLocationSettings.setOnClickListener(new LocationSettingsListener(this));
            }
        }
        bindSetupNavButtons();
    }

    /**
     * The spinner listeners are attached before the list is filled. populateDeviceList raises
     * updatingDevices while swapping the adapter, so the automatic selection is not saved as a
     * user choice.
     */
    private void showSetupPairWatch() {
        //******************** CREATE SETUP_PAIR_WATCH PAGE *****************
        GCMApplication.writeStringPref("setup_page", "5");
        setContentView(R.layout.setup_pair_watch);
        final Spinner spindevices = findViewById(R.id.spindevices);
        if (spindevices!=null) {
            spindevices.setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
            spindevices.setOnTouchListener(new SpinnerTouchListener(this));
        }
        // populateDeviceList uses bluetoothAdapter without a null check, so it only runs when the
        // adapter exists and is enabled; otherwise the spinner keeps the layout's empty state.
        if (GCMApplication.bluetoothAdapter!=null && GCMApplication.bluetoothAdapter.isEnabled()) {
            populateDeviceList(); //Update the paired device list
        }

        final Button btnGoToGCM = findViewById(R.id.btnGoToGCM);
        if (btnGoToGCM!=null) {
            btnGoToGCM.setOnClickListener(new OpenGcmAppListener(this));
        }

        final Button gcmapp = findViewById(R.id.GCMapp);
        if (gcmapp!=null) {
            gcmapp.setOnClickListener(new RefreshClickListener(this));
        }

        final Button gcmrun = findViewById(R.id.GCMrun);
        if (gcmrun!=null) {
            gcmrun.setOnClickListener(new OpenGcmAppListener(this));
        }

        bindBtSettingsButton();
        bindSetupNavButtons();
    }

    /**
     * Called last on every setup page, because the layout just inflated has no listeners yet.
     * Cancel returns to the first page and Next moves forward.
     */
    private void bindSetupNavButtons() {
        final Button btnNext = findViewById(R.id.btnNext);
        if (btnNext!=null) {
            btnNext.setOnClickListener(new NextPageClickListener(this));
        }
        final Button btnCancel = findViewById(R.id.btnCancel);
        if (btnCancel!=null) {
            btnCancel.setOnClickListener(new FirstPageClickListener(this));
        }
    }

    @Override
    protected void onStop() {
        try {
            GCMApplication.logMessage("onStop");
            // Set before super.onStop, and any exception is ignored without logging.
            stopped = true;
            super.onStop();
        }
        catch(Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        // Runs the start and resume tasks while their done flags are false, then redraws the page
        // chosen by setup_page or showSettings, so returning from another screen shows the step
        // saved in preferences. Any exception is logged with device info instead of being thrown.
        try {
            super.onResume();
            GCMApplication.logMessage("onResume");
            stopped = false;

            if (!startDone) startTask.run();
            if (!resumeDone) resumeTask.run();

            showSetupPage();
        }
        catch(Exception e) {
            GCMApplication.logEvent(GCMApplication.getDeviceInfo() + "onResume error, " + e.toString(),"Exception");
        }
    }

    /**
     * Rebuilds the spinner from the bonded devices, with three parallel lists: adapter labels,
     * deviceAddresses and deviceNames. Each starts with a blank entry. The stored name replaces
     * the system name for the stored address, a null name becomes "(Unknown name)", and devices
     * with a null address are skipped in all three lists so the indexes stay aligned. With bonded
     * devices A (stored) and B, the lists are "", storedName, nameB, and position 1 is selected.
     */
    final void populateDeviceList() { //Query paired devices for populating MAC Address spinner list
        updatingDevices = true; // Avoids triggering spindevices event when DeviceList repopulates

        refreshNeeded = false;
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

        //************************** FETCH PAIRED DEVICES LIST ***********************
        Set<BluetoothDevice> listdevices = GCMApplication.bluetoothAdapter.getBondedDevices();

        // Cleared and refilled together; saveDeviceSelection indexes both with the spinner
        // position.
        deviceAddresses.clear();
        deviceNames.clear();

        arrayAdapter.add("");
        deviceAddresses.add("");
        deviceNames.add("");

        String sensDevice_addr = GCMApplication.readPrefOrDefault("address", "");
        String sensDevice_name = GCMApplication.readPrefOrDefault("name", "");

        for (BluetoothDevice device : listdevices) { // Build Menu list from list of paired devices
            String addr = device.getAddress();
            if (addr != null) {
                // If existing sens_Device exists in the list, then replace stale device name with existing name
                String name = device.getName();
                if (addr.contentEquals(sensDevice_addr)) name = sensDevice_name;
                if (name == null) name = "(Unknown name)";
                arrayAdapter.add(name); // This is what the list displays
                deviceAddresses.add(addr); // For saving to prefs
                deviceNames.add(name); // For saving to prefs
                GCMApplication.logMessage("Paired device in list: " + name + " " + addr);
            }
        }

        final Spinner spindevices = findViewById(R.id.spindevices);
        if (spindevices != null) {
            spindevices.setAdapter(arrayAdapter);
        }

        // A selection is only made when an address is stored and at least one device is bonded. If
        // no address matches, the spinner stays on the blank entry at index 0.
        if (!sensDevice_addr.contentEquals("") && listdevices.size() > 0) { // if sensDevice is in the list, then select it
            for (int i=0; i < deviceAddresses.size(); i++) {
                if (((String) deviceAddresses.get(i)).contentEquals(sensDevice_addr)) {
                    if (spindevices != null) {
                        spindevices.setSelection(i);
                    }
                    break;
                }
            }
        }
        updatingDevices = false; // DeviceList done repopulating: allow selection events to trigger again
    }

    @Override
    protected void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * Checks six permissions in a fixed order and stops at the first one not granted. That check
     * sends a request and keeps the extra, so only one request is open at a time. After a grant,
     * the callback calls this again and the next missing permission is checked. pendingExtra is
     * cleared first, so a start that succeeds leaves nothing to replay.
     */
    private void startBackgroundService(String extra) {
        pendingExtra = "";

        if (!checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, permissionRequestCode)) {
            pendingExtra = extra;
            return;
        }

        if (!checkPermission(Manifest.permission.INTERNET, permissionRequestCode)) {
            pendingExtra = extra;
            return;
        }

        if (!checkPermission(Manifest.permission.BLUETOOTH, permissionRequestCode)) {
            pendingExtra = extra;
            return;
        }
        if (!checkPermission(Manifest.permission.BLUETOOTH_ADMIN, permissionRequestCode)) {
            pendingExtra = extra;
            return;
        }
        if (!checkPermission(Manifest.permission.WAKE_LOCK, permissionRequestCode)) {
            pendingExtra = extra;
            return;
        }
        if (!checkPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED, permissionRequestCode)) {
            pendingExtra = extra;
            return;
        }

        Intent serviceIntent = new Intent(this, GCMBTService.class);
        // An empty extra adds no "Main" extra to the intent.
        if (!extra.contentEquals("")) {
            serviceIntent.putExtra("Main", extra);
        }

        try {
            startService(serviceIntent);
        }
        catch (Exception ex) {
            // If startService throws, API 26+ retries as a foreground start with "Foreground" set
            // to "Y". Below API 26 the exception is dropped and no service starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serviceIntent.putExtra("Foreground", "Y");
                startForegroundService(serviceIntent);
            }
        }
    }

    /**
     * Returns true when the permission is already granted. Otherwise it opens the system request
     * dialog for that single permission and returns false. The check uses the application context.
     */
    private boolean checkPermission(String permission, int requestCode) {
        if (ActivityCompat.checkSelfPermission(GCMApplication.getInstance(), permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for one permission, so only the first result is read. A denial does
        // nothing, and pendingExtra stays for the next start attempt.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                requestCode == permissionRequestCode) {
            GCMApplication.logMessage("Permission granted");
            startBackgroundService(pendingExtra);
        }
    }

    // Opens the system app details screen for the stored package
    static void openAppDetails(MainActivity activity) {
        // Opens the details screen for GCMApplication.garminAppPackage. NEW_TASK is set on the
        // intent, and any failure to launch is logged rather than thrown.
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", GCMApplication.garminAppPackage, null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        catch (Exception e) {
            GCMApplication.logEvent(GCMApplication.getDeviceInfo() + "Application details error, " + e.toString(), "Exception");
        }
    }

    // Saves the device picked in the spinner and restarts the service with it
    static void saveDeviceSelection(MainActivity activity, int position) {
        // Calls during repopulation are ignored, as are positions past the end of the list.
        // Position 0 is the blank entry: it writes an empty address and name, sets the "no device
        // selected" status and does not start the service. Any other position saves that device,
        // sets the contacting status, starts the service with "device_selected" and closes the
        // current GATT through BleManager, logging any exception.
        int lastIndex = activity.deviceAddresses.size() - 1;
        if (!activity.updatingDevices && position <= lastIndex) {
            String address = (String) activity.deviceAddresses.get(position);
            String name = (String) activity.deviceNames.get(position);
            GCMApplication.writeStringPref("address", address);
            GCMApplication.writeStringPref("name", name);
            GCMApplication.logMessage("save_deviceselection name=" + name + ", address=" + address);
            if (!name.contentEquals("")) {
                GCMApplication.setStatusMessage(activity.getString(R.string.contact));
                activity.startBackgroundService("device_selected");
                try {
                    BleManager.closeGatt("save_deviceselection");
                }
                catch (Exception e) {
                    GCMApplication.logEvent(GCMApplication.getDeviceInfo() + "save_deviceselection: BleManager.destroy_Gatt, "
                            + e.toString(), "Exception");
                }
            } else {
                GCMApplication.setStatusMessage(activity.getString(R.string.nodevicesel));
            }
        }
    }
}
