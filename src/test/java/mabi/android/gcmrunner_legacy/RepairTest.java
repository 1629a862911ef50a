/*
 * Drives the repair flow from MainActivity's button, through the confirm dialog, across the whole
 * timed schedule. The test advances the main looper in steps and checks the adapter, the
 * BleManager flags, the status text, a toast and the screen wake lock at each point. A second test
 * covers the guards of startScan and repair2.
 */
package mabi.android.gcmrunner_legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class RepairTest extends AppTestBase {

    @Test
    public void repairButtonRunsTheWholeRepairSchedule() {
        BluetoothDevice watch = pairedWatch();
        startService(new Intent().putExtra("Main", "chk_settings"));
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        GCMApplication.writeStringPref("setup_page", "0");
        // setup() runs the activity through its lifecycle so the repair button exists and can be
        // clicked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btnRepair).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("unpairs the watch"));
        // Confirming the dialog starts the schedule. The elapsed times below add up to 0, 5, 25,
        // 27, 37, 49, 50 and 55 s.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        // At 0 s Bluetooth is off, pairing is set and the screen lock is held. By 5 s Bluetooth is
        // back on.
        assertFalse(adapter.isEnabled());
        assertTrue(BleManager.pairing);
        assertTrue(screen.isHeld());
        idle(5);
        assertTrue(adapter.isEnabled());
        idle(20);
        assertEquals(string(R.string.unpairing), MainActivity.statusText);
        idle(2);
        // By 27 s the scan has started: the status and a toast show it, and the repair button is
        // disabled while it runs.
        assertEquals(string(R.string.scanning), MainActivity.statusText);
        assertEquals(string(R.string.scanning), ShadowToast.getTextOfLatestToast());
        assertTrue(BleManager.scanning);
        assertFalse(activity.findViewById(R.id.btnRepair).isEnabled());
        // One scan result, with RSSI -60 and an empty record, is stored in scannedDevices under
        // its address.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(watch, -60, new byte[0]);
        assertEquals(watch, BleManager.scannedDevices.get(WATCH));

        idle(10);
        // By 37 s the scan has stopped and pairing has begun. By 49 s a companion-app check with
        // reason "repair" is requested.
        assertFalse(BleManager.scanning);
        assertEquals(string(R.string.pairing), MainActivity.statusText);
        idle(12);
        assertEquals("repair", GCMBTService.gcmCheckReason);
        idle(1);
        // By 50 s pairing is over and a "repair" connect event is pending for BtCheckRunnable. The
        // "repair" screen lock is released by 55 s.
        assertFalse(BleManager.pairing);
        assertTrue(GCMBTService.connectEventPending);
        assertEquals("repair", GCMBTService.lastConnectEvent);
        assertTrue(screen.isHeld());
        idle(5);
        assertFalse(screen.isHeld());
    }

    @Test
    public void scanIsAbortedWhileBluetoothIsOffAndNoSecondRepairWhilePairing() {
        // Bluetooth is off at this point because pairedWatch has not run yet, so the scan is
        // refused with a toast.
        BleManager.startScan(10);
        assertEquals(string(R.string.scanaborted), ShadowToast.getTextOfLatestToast());
        assertFalse(BleManager.scanning);

        pairedWatch();
        BleManager.pairing = true;
        // While pairing is set, repair2 leaves Bluetooth on. An empty address does the same once
        // pairing is cleared.
        BleManager.repair2(WATCH, false, true, true);
        assertTrue(adapter.isEnabled());
        BleManager.pairing = false;
        BleManager.repair2("", false, true, true);
        assertTrue(adapter.isEnabled());
    }
}
