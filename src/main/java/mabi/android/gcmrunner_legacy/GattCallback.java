/*
 * Handles GATT connection and service discovery callbacks for BleManager. A connection change logs
 * the status and handles error 133 with one reconnect per connect session and a stuck-Bluetooth
 * notification. It also closes the GATT on disconnect, records BleManager.connectState and sends
 * an onConnectionStateChanged update with the address. The close happens before any reconnect
 * through BleManager.connect2. Service discovery starts only on a successful connect; its result
 * arrives in onServicesDiscovered and is sent on as an update with the service list.
 */
package mabi.android.gcmrunner_legacy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;

final class GattCallback extends BluetoothGattCallback {

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) 
    {       
        // sStatus keeps the numeric code for the log unless the status is success.
        String sStatus = Integer.toString(status);
        boolean reconnect = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            sStatus = "Success";
        } else {
            GCMApplication.setStatusMessage(GCMApplication.getInstance().getString(R.string.bterror) + " " + status );
            String sInfo = GCMApplication.appVersion + ", OS=" + GCMApplication.osVersion +
                ", " + GCMApplication.deviceModel;
            // 0x85 is status 133.
            if (status == 0x85)
            {
                Long now = System.currentTimeMillis();
                // status133Handled is a once-per-session guard: the first 133 connects again (below,
                // once this connection is closed), and later ones are only logged.
                if (BleManager.status133Handled == false) {
                    // handle only 1 error 133 event in this connect session
                    BleManager.status133Handled = true;
                    // reconnect is acted on only after the state handling below, so when newState
                    // is DISCONNECTED the failed GATT is closed before connect2 runs.
                    reconnect = true;
                    // The analytics event is limited to one per 600000 ms (10 min). With the last
                    // one at t, a 133 at t + 300000 ms logs nothing, while one at t + 700000 ms
                    // logs and restamps.
                    Long lasterror = GCMApplication.readLongPref("133 tracked", 0L);
                    if (now - lasterror > 600000L) {
                        sInfo = "status=133, " + sInfo + ", trying gatt.connect(), lastGCMactivity=" +
                                GCMApplication.readLongPref("lastGCMactivity", 0L);
                        GCMApplication.logEvent(sInfo, "BLE");
                        GCMApplication.writeLongPref("133 tracked", now);
                        GCMApplication.logMessage("Status 133, tracking gatt.connect");
                    }

                    // show notification that bluetooth could be stuck
                    Long time133 = GCMApplication.readLongPref("time133", 0L);
                    String btAddress = GCMApplication.readPref("address");
                    String laststate = "";
                    if (GCMApplication.isEmptyString(btAddress) == false) {
                        // The per-address preference holds a state text compared with
                        // "Disconnected" below; with no stored address, laststate stays empty and
                        // no timestamp is touched.
                        laststate = GCMApplication.readPref(btAddress);
                    }
                    GCMApplication.logMessage("Status 133 laststate=" + laststate);
                    if (laststate.contentEquals("Disconnected")) {
                        // only set time stamp if gcm was previously disconnected
                        if (time133 == 0L) {
                            GCMApplication.writeLongPref("time133", now);
                        } else {
                            Long diffMillis = now - time133;
                            // 20L*60L*1000L is 1200000 ms. Example: if the first handled 133 after
                            // a disconnect at t stores t, a handled 133 at t + 25 min shows the
                            // notice, and one at t + 10 min does nothing.
                            if (diffMillis >= 20L*60L*1000L) {
                                // With MAX_VALUE stored, now - time133 is negative on later 133s.
                                // The notification therefore shows once, until a non-133 failure
                                // resets time133 to 0.
                                GCMApplication.writeLongPref("time133", Long.MAX_VALUE);
                                GCMApplication.showNotification(
                                        GCMApplication.resources.getString(R.string.txt133));
                                GCMApplication.logEvent("status=133, Notification shown", "BLE");
                            }
                        }
                    }
                }
                else
                {
                    GCMApplication.logEvent("Status 133, already handled status " +
                        "133 in this connect session.", "BLE");
                    GCMApplication.logMessage(sInfo);
                }
            } else {
                // Any non-133 failure restarts the 20 minute window by clearing time133.
                GCMApplication.logEvent("status=" + status + ", " + sInfo, "BLE");
                // reset time stamp to zero
                GCMApplication.writeLongPref("time133", 0L);
            }
        }

        // States other than the four known ones stay as their number in the log.
        String NewState = Integer.toString(newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            NewState = "Connected";
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            NewState = "Disconnected";
            // close the gatt when the device disconnects
            BleManager.closeGatt("onConnectionStateChange");
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            NewState = "Disconnecting";
        }
        if (newState == BluetoothProfile.STATE_CONNECTING) {
            NewState = "Connecting";
        }

        // The name and address fall back to the text "null" when there is no gatt or device.
        String sGatt = "null";
        if (gatt != null) {
            if (gatt.getDevice() != null) {
                sGatt = gatt.getDevice().getName();
            }
        }

        GCMApplication.logMessage("BluetoothGattCallback onConnectionStateChange, status=" +
            sStatus + ", newState=" + NewState + ", gatt=" + sGatt );

        String sAddress = "null";
        if (gatt != null)
        {
            if (gatt.getDevice() != null)
            {
                sAddress = gatt.getDevice().getAddress();
            }
        }

        // update connect state
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Only CONNECTED and DISCONNECTED change connectState and send an update; CONNECTING
            // and DISCONNECTING are only logged.
            BleManager.connectState = BluetoothProfile.STATE_CONNECTED;
            BleManager.sendUpdate("onConnectionStateChanged",
                    new Object[] { sAddress, BleManager.connectState });
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            BleManager.connectState = BluetoothProfile.STATE_DISCONNECTED;
            BleManager.sendUpdate("onConnectionStateChanged",
                    new Object[] { sAddress, BleManager.connectState });
        }

        // The 133 retry makes a new connection; the failed one is closed by now
        if (reconnect)
            BleManager.connect2(sAddress);

        // start discovering in case of connect and success
        if (gatt != null && (status == BluetoothGatt.GATT_SUCCESS) &&
            (newState == BluetoothProfile.STATE_CONNECTED))
            try {
                // An exception from discoverServices ends the callback quietly; otherwise the
                // results come to onServicesDiscovered.
                gatt.discoverServices();
            } catch(Exception e) {
                return;
            }
    }

    @Override
    public final void onServicesDiscovered(final BluetoothGatt gatt, final int status)    
    {
        // sError holds the numeric status unless discovery succeeded; failures are also sent to
        // analytics.
        String sError = Integer.toString(status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            sError = "Succes";
        } else {
            GCMApplication.logEvent("onServicesDiscovered status=" + status, "BLE");
        }
        String sGatt = "null";
        if (gatt != null) {
            if (gatt.getDevice() != null) {
                sGatt = gatt.getDevice().getName();
            }
        }
        GCMApplication.logMessage("BleManager onServicesDiscovered, status=" +
            sError + ", gatt=" + sGatt);

        if (gatt != null && (status == BluetoothGatt.GATT_SUCCESS)) {
            List<BluetoothGattService> bleGattServices = gatt.getServices();

            // The update carries the device address and the discovered service list.
            BleManager.sendUpdate("onServicesDiscovered", new Object[] { gatt.getDevice().getAddress(), bleGattServices });
        }
    }

}
