/*
 * Keeps static BLE client state that the whole app shares: the current BluetoothGatt, a MAC-keyed
 * map of scan results, scan and pairing flags, and a map of BleEventListener callbacks. A scan
 * runs from startScan until stopScan, which ScanTimeoutTask calls after 10000 ms. Meanwhile
 * LeScanListener fills scannedDevices, and each change goes out to listeners through sendUpdate.
 * connect2 closes any old GATT client and opens a new one, but refuses while a scan or repair is
 * running. repair2 instead queues a timed chain of runnables on the shared handler that toggles
 * Bluetooth, unpairs, scans and pairs again.
 */
package mabi.android.gcmrunner_legacy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the BLE connection, scanning and re-pairing. Maintains several global variables for storing ble service variables.
 */
@SuppressWarnings({"deprecation", "unchecked"})
final class BleManager {

    // Starts at 999 and becomes 1 in connect2 once a connection attempt has been made, whether or
    // not a BluetoothGatt came back.
    static int connectState = 999;
    // The one open GATT client; closeGatt closes and nulls it, and connect2 replaces it.
    private static BluetoothGatt bluetoothGatt;
    // Scan results keyed by MAC address and filled by LeScanListener; a device seen again replaces
    // its earlier entry.
    static HashMap scannedDevices = new HashMap<String, BluetoothDevice>();
    // True from startScan until stopScan; connect2 refuses to connect while it is set.
    static boolean scanning = false;
    // Set by repair2 for the length of a repair; repair2 and connect2 both return early while it
    // is true.
    static boolean pairing = false;
    // Created when the class loads, so it is bound to that thread's Looper; the scan timeout and
    // every repair step are posted here.
    static Handler handler = new Handler();
    // Pending scan timeout, kept so that stopScan can cancel it with removeCallbacks.
    static Runnable stopScanTask = null;
    // Listeners keyed by their toString(); the map stays null until the first addListener call.
    private static HashMap listeners = null;
    // Re-entry guards for connect2 and closeGatt; each is reset in a finally block, so an early
    // return or an exception cannot leave it set.
    private static boolean connecting = false;
    private static boolean closing = false;
    // One shared instance, because stopLeScan only stops a scan when it is given the same callback
    // that startLeScan registered.
    static BluetoothAdapter.LeScanCallback leScanCallback = new LeScanListener();
    static boolean status133Handled = false;

    // The same callback object serves every connection that connect2 opens.
    private final static BluetoothGattCallback gattCallback = new GattCallback();

    /* Initializes the BLE manager. */
    static void init() {
        GCMApplication.logMessage("initBleManager");
        // Only logs: a missing bluetoothManager is reported as a BLE event but does not stop
        // startup.
        if (GCMApplication.bluetoothManager == null) {
            GCMApplication.logEvent(GCMApplication.getDeviceInfo() + "initBleManager: bluetoothManager==null", "BLE");
        }
    }

    /* Register a Listener. If it's already registered no changes are made. */
    static void addListener(final BleEventListener listener) {
        GCMApplication.logMessage("addListener");
        if (listeners == null) {
            listeners = new HashMap<String, BleEventListener>();
        }
        if (listener != null) {
            // The key is toString(), so two listeners whose toString() results match count as one;
            // Object's default includes the class name and hash code.
            String s = listener.toString();
            if (s == null) {
                GCMApplication.logMessage("ERROR addListener: s==null");
                return;
            }
            if (!listeners.containsKey(s)) {
                listeners.put(s, listener);
                GCMApplication.logMessage("Add listener to callbacks: " + s);
            }
            else {
                GCMApplication.logMessage("Listener already contains callback: " + s);
            }
        }
        else {
            GCMApplication.logMessage("ERROR addListener: listener==null");
        }
    }

    /* Unregister a Listener */
    static void removeListener(final BleEventListener listener) {
        GCMApplication.logMessage("removeListener");
        // A null or empty map, or a null listener, makes this a no-op.
        if (!(listeners == null || listeners.isEmpty() || listener == null)) {
            String s = listener.toString();
            if (s != null) {
                listeners.remove(s);
                GCMApplication.logMessage("Remove Listener: " + s);
            }
        }
    }

    /* Send messages to all listeners that the action has been preformed. */
    static void sendUpdate(final String action, Object... args) {

        GCMApplication.logMessage("BleManager sendUpdate: " + action);

        // send actions to all registered listeners
        HashMap bleCallbacks = (HashMap) listeners.clone();

        // Iterating over a clone lets a callback add or remove listeners without a
        // ConcurrentModificationException. addListener must have run first, because clone on the
        // still-null map throws NullPointerException.
        for (Map.Entry entry : (Set<Map.Entry>) bleCallbacks.entrySet()) {
            BleEventListener callback = (BleEventListener) entry.getValue();
            if (callback != null) {

                // send the update the right method
                switch (action) {
                    // args are positional. onServicesDiscovered takes an address and a service
                    // list, onConnectionStateChanged an address and an Integer state, and
                    // onScanStateChanged one Integer (1 started, 0 stopped). onScanDevices ignores
                    // its args, and an unknown action reaches no listener.
                    case "onServicesDiscovered":
                        callback.onServicesDiscovered((String) args[0], (List) args[1]);
                        break;
                    case "onConnectionStateChanged":
                        callback.onConnectionStateChanged((String) args[0], (int) args[1]);
                        break;
                    case "onScanDevices":
                        callback.onScanDevices();
                        break;
                    case "onScanStateChanged":
                        callback.onScanStateChanged((int) args[0]);
                        break;
                }

            }
            else {
                GCMApplication.logMessage("ERROR sendUpdate: callback==null");
            }
        }
    }

    static void connect2(final String address) {

        // A call made while another connect2 is still running returns at once.
        if (connecting) return;
        connecting = true;
        try {
            GCMApplication.logMessage("connect started");
            // These early returns still pass through finally, which clears connecting.
            if (pairing) {
                GCMApplication.logMessage("connect: isPairing, connect cancelled");
                return;
            }
            if (scanning) {
                GCMApplication.logMessage("connect: isScanning, connect cancelled");
                return;
            }
            if (GCMApplication.bluetoothAdapter == null || address == null) {
                GCMApplication.logMessage("connect: BluetoothAdapter not initialized or unspecified address.");
                return;
            }
            closeGatt("connect()"); // We want to connect to another device, make sure we are disconnected to current

            BluetoothDevice device = GCMApplication.bluetoothAdapter.getRemoteDevice(address);

            GCMApplication.bluetoothAdapter.cancelDiscovery();

            GCMApplication.logMessage("connect: Making new BluetoothGatt.");
            boolean API23_hack = false;

            // From API 23 (M), connectGatt is looked up by reflection with a transport argument,
            // so TRANSPORT_LE asks for a low-energy link. Any lookup or invoke failure leaves
            // API23_hack false and falls back to the three-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Method connectGattMethod = null;
                try {
                    connectGattMethod = device.getClass().getMethod("connectGatt", Context.class, Boolean.TYPE, BluetoothGattCallback.class,
                            Integer.TYPE);
                }
                catch (NoSuchMethodException e) {
                    GCMApplication.logEvent("BluetoothGatt API>=23 failed " + e.toString(), "BLE");
                }
                if (connectGattMethod != null) {
                    try {
                        // autoConnect is false, so a direct connection is attempted right away
                        // rather than waiting for the device to appear.
                        bluetoothGatt = (BluetoothGatt) connectGattMethod.invoke(device, GCMApplication.getInstance(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        API23_hack = true;
                    }
                    catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        GCMApplication.logEvent("BluetoothGatt API>=23 failed " + e.toString(), "BLE");
                    }
                }

            }

            if (!API23_hack) {
                GCMApplication.logMessage("connect: API23_hack not OK");
                if (device != null) {
                    bluetoothGatt = device.connectGatt(GCMApplication.getInstance(), false, gattCallback);
                }
            }
            else {
                GCMApplication.logMessage("connect: API23_hack OK");
            }
            // Set on every path that reaches here, even when bluetoothGatt is null; that case is
            // only logged.
            connectState = 1;
            if (bluetoothGatt == null) GCMApplication.logMessage("connect: bluetoothGatt is null");
        }
        finally {
            connecting = false;
        }
    }

    /* Close any available connections.*/
    static void closeGatt(String fromwhere) {
        // A nested call made during a close returns without doing anything.
        if (closing) return;
        closing = true;
        try {
            if (bluetoothGatt != null) {
                GCMApplication.logMessage("close connection");
                bluetoothGatt.close();
                GCMApplication.logMessage("bluetoothGatt closed");
            }
            // Nulled even when it was already null, so no earlier client object can be reached
            // after this call.
            bluetoothGatt = null;
            GCMApplication.logMessage("bluetoothGatt destroyed" + ", fromwhere=" + fromwhere);
        }
        finally {
            closing = false;
        }
    }

    // Schedules the repair steps on handler. Example, justturnedon=false, unpair=true,
    // toggle=true: enable at 5001 ms, unpair 25001, scan 27001, pair 37001, set-repair 49001,
    // repair 49501, RepairWakeupReleaseRunnable 54501, wake lock 55501 ms.
    static void repair2(String address, boolean justturnedon, boolean unpair, boolean toggle) {
        GCMApplication.logMessage(
                "repair started, isPairing=" + pairing + ", address=" + address + ", justturnedon=" + justturnedon + ", unpair=" + unpair + ", toogle=" + toggle
        );
        // The screen wake lock and the listener registration happen before the guard below, so
        // they also run when the repair is refused.
        GCMBTService.acquireScreenWakeLock("repair");
        GCMBTService.registerBleListener();
        // Refused when the adapter is missing, the address is null or empty, or a repair is
        // already running.
        if (!(GCMApplication.bluetoothAdapter == null || address == null || address.contentEquals("") || pairing)) {
            pairing = true;
            GCMApplication.logMessage("Pairing started, address=" + address);
            GCMApplication.logEvent("repair(): justturnedon=" + justturnedon + ", unpair=" + unpair + ", toggle=" + toggle, "BLE");
            // Each step below is scheduled after the previous one; t accumulates the delays in ms
            int t = 1, t2 = 0, t3 = 20000;
            boolean btDisabled = false;
            if (!justturnedon) {
                if (toggle) {
                    GCMApplication.logMessage("Disabling BT");
                    GCMApplication.bluetoothAdapter.disable();
                    btDisabled = true;
                }
                t2 = 5000;
            }
            // t3 is dropped to 0 only when Bluetooth was on and nothing was switched off here.
            // Example: justturnedon=false, toggle=false, adapter enabled gives t2=5000 and t3=0,
            // so enable runs at 5001 ms and the next step also at 5001 ms.
            if (!(justturnedon || !GCMApplication.bluetoothAdapter.isEnabled() || btDisabled)) t3 = 0;
            // With justturnedon=true no enable step is queued. For example, unpair=false gives
            // scan at 20001, pair at 30001, wake-lock release at 42001 and a 43001 ms wake lock.
            if (!justturnedon) {
                handler.postDelayed(new EnableBtRunnable(), t + t2);
            }

            t = t + t2 + t3;
            BluetoothDevice device = GCMApplication.bluetoothAdapter.getRemoteDevice(address);

            if (unpair) {
                handler.postDelayed(new UnpairRunnable(device), t);
                t = t + 2000;
            }

            handler.postDelayed(new ScanRunnable(), t);

            t = t + 10000;
            handler.postDelayed(new PairRunnable(device), t);
            t += 12000;
            
            if (unpair) {
                handler.postDelayed(new SetRepairRunnable(), t);
                t = t + 500;
                handler.postDelayed(new RepairRunnable(), t);
                t = t + 5000;
            }
            else {
                // Without an unpair step, pairing is cleared now while the queued scan and pair
                // still run; with one, it stays true past this call.
                pairing = false;
            }

            handler.postDelayed(new RepairWakeupReleaseRunnable(), t);
            t = t + 1000;
            // The wake lock lasts for the whole chain plus 1000 ms.
            GCMApplication.acquireWakeLock(t);

        }
    }

    static void stopScan() {
        GCMApplication.logMessage("stopScan");
        scanning = false;
        // stopLeScan is skipped when the adapter is off or missing, but scanning is still cleared
        // and listeners still get state 0.
        if (GCMApplication.bluetoothAdapter != null && GCMApplication.bluetoothAdapter.isEnabled() && leScanCallback != null) {
            GCMApplication.bluetoothAdapter.stopLeScan(leScanCallback);
        }
        // Cancels the pending ScanTimeoutTask, so a manual stop is not followed by a second
        // stopScan.
        if (stopScanTask != null) {
            GCMApplication.logMessage("Remove delayed stopScan task");
            handler.removeCallbacks(stopScanTask);
        }
        sendUpdate("onScanStateChanged", 0);
    }

    /* Clears the cached services of the connection through the hidden refresh() method. */
    static void refreshGatt(BluetoothGatt gatt) {
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod == null) {
                GCMApplication.logMessage("refresh gatt function is null");
                return;
            }
            // A missing method or a null result lands in the catch below and is only logged;
            // callers get no outcome.
            GCMApplication.logMessage("refresh gatt result: " + ((Boolean) refreshMethod.invoke(gatt)).booleanValue());
        }
        catch (Exception e) {
            GCMApplication.logMessage("refresh gatt exception, " + e.toString());
        }
    }

    static void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is invoked by reflection; its result is ignored and any failure is logged
            // as an Exception event.
            device.getClass().getMethod("removeBond").invoke(device);
        }
        catch (Exception e) {
            e.printStackTrace();
            GCMApplication.logEvent("unpairDevice did not work, " + e.toString(), "Exception");
        }
    }

    static void startScan(int scanMode) {
        GCMApplication.showToast(GCMApplication.getInstance().getString(R.string.scanning));
        // An adapter that exists but is disabled aborts with a toast. A null adapter does not
        // abort, so scanning is still set and the timeout still runs.
        if (GCMApplication.bluetoothAdapter != null && !GCMApplication.bluetoothAdapter.isEnabled()) {
            GCMApplication.showToast(GCMApplication.getInstance().getString(R.string.scanaborted));
            return;
        }
        scanning = true;
        if (GCMApplication.bluetoothAdapter != null) {
            GCMApplication.bluetoothAdapter.startLeScan(leScanCallback);
        }
        else {
            GCMApplication.logMessage("startScan: BLE_bluetoothAdapter==null");
        }
        // The scan ends after 10000 ms through ScanTimeoutTask, unless stopScan runs first and
        // removes it.
        stopScanTask = new ScanTimeoutTask();
        handler.postDelayed(stopScanTask, 10000);
        sendUpdate("onScanStateChanged", 1);
    }

    static void pairDevice(BluetoothDevice device) {
        try {
            // createBond is invoked by reflection; its result is ignored and any failure is logged
            // as an Exception event.
            device.getClass().getMethod("createBond").invoke(device);
        }
        catch (Exception e) {
            e.printStackTrace();
            GCMApplication.logEvent("pairDevice did not work, " + e.toString(), "Exception");
        }
    }

}
