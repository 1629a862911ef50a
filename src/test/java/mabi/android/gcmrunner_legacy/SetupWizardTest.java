/*
 * Robolectric tests for the setup wizard in MainActivity. The wizard keeps its current page in the
 * "setup_page" preference as a string, with "0" for the status page and "1" to "5" for the wizard
 * pages. Each test seeds preferences and bonded Bluetooth devices, launches the activity, and
 * drives it through button clicks and spinner picks. It then checks the saved preferences, the
 * visible views and the activities and services that were started.
 */
package mabi.android.gcmrunner_legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;

public class SetupWizardTest extends AppTestBase {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * performClick runs the handler right away, and idle(0) then runs anything the handler posted
     * to the main looper before the test checks the result.
     */
    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private String nextActivityAction() {
        return shadowOf(app).getNextStartedActivity().getAction();
    }

    /**
     * The ACTION_DOWN touch before setSelection marks the change as a user pick. The last test
     * shows that a setSelection without it is not saved.
     */
    private void userPicks(Spinner spinner, int position) {
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
        idle(0);
    }

    @Test
    public void nextWalksThePagesAndWrapsToStatusPageCancelAndSetupNavigate() {
        pairedWatch();
        MainActivity activity = launch();
        // Each Next press moves the page up by one, from "1" through to "5". With a paired watch,
        // Next stays enabled on page 5, and one more press wraps to "0", marks GCMrunning and
        // devicepaired as "Y" and shows the status page, which holds btnRepair.
        for (int page = 1; page <= 4; page++) {
            assertEquals(String.valueOf(page), pref("setup_page"));
            click(activity, R.id.btnNext);
        }
        assertEquals("5", pref("setup_page"));
        assertTrue(activity.findViewById(R.id.btnNext).isEnabled());
        click(activity, R.id.btnNext);

        assertEquals("0", pref("setup_page"));
        assertEquals("Y", pref("GCMrunning"));
        assertEquals("Y", pref("devicepaired"));
        assertNotNull(activity.findViewById(R.id.btnRepair));

        // From the status page, Setup starts over at page 1, where BTsettings is shown, and Cancel
        // returns to page "0" with the status text visible.
        click(activity, R.id.btnSetup);
        assertEquals("1", pref("setup_page"));
        assertNotNull(activity.findViewById(R.id.BTsettings));
        click(activity, R.id.btnCancel);
        assertEquals("0", pref("setup_page"));
        assertNotNull(activity.findViewById(R.id.txtstatus));
    }

    @Test
    public void wrappingWithTheWatchNoLongerBondedShowsNotPairedError() {
        pairedWatch();
        // Emptying the bonded set removes the saved watch, so wrapping from page 5 records
        // devicepaired "N" instead of "Y". The status view only has to end with the error, because
        // its text carries a prefix before the message.
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        GCMApplication.writeStringPref("setup_page", "5");
        MainActivity activity = launch();
        click(activity, R.id.btnNext);
        assertEquals("N", pref("devicepaired"));
        assertEquals("Error: Forerunner is not paired", MainActivity.statusText);
        TextView status = activity.findViewById(R.id.txtstatus);
        assertTrue(status.getText().toString().endsWith("Error: Forerunner is not paired"));
    }

    @Test
    public void setupPageButtonsOpenSettingsStoreAndCompanionApp() {
        installCompanionApp();
        shadowOf(adapter).setEnabled(true);
        MainActivity activity = launch();
        // Page 1 opens the system Bluetooth settings.
        click(activity, R.id.BTsettings);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivityAction());

        // On page 2 the companion app is installed but its service is not running, so the page
        // shows the Android 8 text and an install button. That button opens the Play Store entry
        // for the companion package.
        click(activity, R.id.btnNext);
        TextView txtInstall = activity.findViewById(R.id.txtInstall);
        assertEquals(string(R.string.gcm_android8), txtInstall.getText().toString());
        Button install = activity.findViewById(R.id.btnInstall);
        assertEquals(string(R.string.install_gcm), install.getText().toString());
        click(activity, R.id.btnInstall);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.garmin.android.apps.connectmobile", store.getDataString());

        // Page 3 shows the companion-permission text with a visible button. The clicks on
        // btn_app_perm and GCMapp only check that their handlers run without throwing.
        click(activity, R.id.btnNext);
        TextView text = activity.findViewById(R.id.textview_loc);
        assertEquals(string(R.string.setup_gcm_perm), text.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_app_perm).getVisibility());
        click(activity, R.id.btn_app_perm);

        click(activity, R.id.btnNext);
        // Page 4 opens the system location settings, and both GCM buttons on page 5 launch the
        // companion package.
        click(activity, R.id.btn_loc_settings);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivityAction());

        click(activity, R.id.btnNext);
        click(activity, R.id.btnGoToGCM);
        assertEquals(GCMApplication.garminAppPackage, shadowOf(app).getNextStartedActivity().getPackage());
        click(activity, R.id.GCMrun);
        assertEquals(GCMApplication.garminAppPackage, shadowOf(app).getNextStartedActivity().getPackage());
        click(activity, R.id.GCMapp);
    }

    @Test
    public void companionPageOffersToRunTheCompanionOnlyWhenItsServiceIsStarted() {
        installCompanionApp();
        // The companion's GdiService is listed as running but not started, so the page still
        // offers to install. The test then sets started on the same registered object and calls
        // showSetupPage, so the page must look up running services again each time it is drawn.
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName("com.garmin.android.apps.connectmobile", "com.garmin.android.gdi.GdiService");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(service));
        GCMApplication.writeStringPref("setup_page", "2");
        MainActivity activity = launch();
        assertEquals(string(R.string.install_gcm), ((Button) activity.findViewById(R.id.btnInstall)).getText().toString());

        service.started = true;
        activity.showSetupPage();
        TextView txtInstall = activity.findViewById(R.id.txtInstall);
        assertEquals(string(R.string.gcm_is_installed), txtInstall.getText().toString());
        assertEquals(Color.BLACK, txtInstall.getCurrentTextColor());
        assertEquals(string(R.string.run_gcm), ((Button) activity.findViewById(R.id.btnInstall)).getText().toString());
        click(activity, R.id.btnInstall);
        assertEquals(GCMApplication.garminAppPackage, shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void userPickOfAWatchIsSavedAndStartsTheService() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(WATCH, WATCH_NAME))));
        GCMApplication.writeStringPref("setup_page", "5");
        MainActivity activity = launch();
        Spinner spinner = activity.findViewById(R.id.spindevices);
        // The spinner holds a blank entry at position 0 plus one entry per bonded device, and Next
        // stays disabled until a device is chosen.
        assertEquals(2, spinner.getCount());
        assertEquals("", spinner.getItemAtPosition(0));
        assertEquals(WATCH_NAME, spinner.getItemAtPosition(1));
        assertFalse(activity.findViewById(R.id.btnNext).isEnabled());
        // The queue is cleared so that the next started service is the one caused by the pick.
        shadowOf(app).clearStartedServices();

        // Picking position 1 saves the device's address and name, sets the status to the contact
        // text, starts the service with "device_selected" and enables Next.
        userPicks(spinner, 1);

        assertEquals(WATCH, pref("address"));
        assertEquals(WATCH_NAME, pref("name"));
        assertEquals(string(R.string.contact), MainActivity.statusText);
        assertEquals("device_selected", shadowOf(app).getNextStartedService().getStringExtra("Main"));
        assertTrue(activity.findViewById(R.id.btnNext).isEnabled());

        // Picking the blank entry clears the saved address to "", shows the no-device text and
        // disables Next again.
        userPicks(spinner, 0);
        assertEquals("", pref("address"));
        assertEquals(string(R.string.nodevicesel), MainActivity.statusText);
        assertFalse(activity.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void savedWatchIsSelectedAgainAndPicksByCodeAreNotSaved() {
        pairedWatch();
        // The saved watch now reports the name "Renamed", and a second device has a null name. The
        // spinner still selects the saved watch under WATCH_NAME and shows "(Unknown name)" for
        // the other device. The order of a HashSet is not fixed, so the test accepts either
        // position.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(WATCH, "Renamed"),
                device("AA:BB:CC:DD:EE:02", null))));
        GCMApplication.writeStringPref("setup_page", "5");
        MainActivity activity = launch();
        Spinner spinner = activity.findViewById(R.id.spindevices);
        assertEquals(3, spinner.getCount());
        assertEquals(WATCH_NAME, spinner.getSelectedItem());
        assertTrue(Arrays.asList(spinner.getItemAtPosition(1), spinner.getItemAtPosition(2)).contains("(Unknown name)"));

        // The selection moves to the other device by code, with no touch, so the saved address
        // must stay WATCH.
        spinner.setSelection(spinner.getSelectedItemPosition() == 1 ? 2 : 1);
        idle(0);
        assertEquals(WATCH, pref("address"));
    }
}
