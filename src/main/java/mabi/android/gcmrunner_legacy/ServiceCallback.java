/*
 * Handles BLE events as a BleEventListener subclass. Connection changes are logged and forwarded
 * to GCMBTService's static onDeviceConnected or onDeviceDisconnected; service discovery and scan
 * events are only logged.
 */
package mabi.android.gcmrunner_legacy;

import android.bluetooth.BluetoothProfile;

import java.util.List;

final class ServiceCallback extends BleEventListener
{
    @Override
    public final void onConnectionStateChanged(String macAddress, int state)
    {
        //Disconnected = 0, Connecting = 1, Connected = 2, Disconnecting = 3
        super.onConnectionStateChanged(macAddress, state);
        // mess starts as the numeric state and is replaced by a name only for DISCONNECTED and
        // CONNECTED, so CONNECTING logs as "1".
        String mess = "";
        mess += state;
        if (state == BluetoothProfile.STATE_DISCONNECTED)
            mess = "Disconnected";
        if (state == BluetoothProfile.STATE_CONNECTED)
            mess = "Connected";
        GCMApplication.logMessage("GCMBTService onConnectionStateChanged " + macAddress + ", status=" + mess);

        // connect with gcm
        if (state == BluetoothProfile.STATE_CONNECTED)
            GCMBTService.onDeviceConnected(macAddress, "onConnectionStateChanged");

        // disconnect from gcm
        if (state == BluetoothProfile.STATE_DISCONNECTED)
            GCMBTService.onDeviceDisconnected(macAddress, "onConnectionStateChanged");
    }

    @Override
    public final void onServicesDiscovered(String macAddress, List bleGattServices)
    {
        int cnt = 0;
        // A null list is sent to analytics and logged as count 0.
        if (bleGattServices != null)
        {
            cnt = bleGattServices.size();
        }
        else
        {
            GCMApplication.logEvent("onServicesDiscovered: bleGattServices==null", "BLE");
        }
        GCMApplication.logMessage("GCMBTService onServicesDiscovered, " + macAddress + ", count=" + cnt);

    }

    @Override
    public final void onScanDevices()
    {
        GCMApplication.logMessage("GCMBTService onScanDevices");
    }

    @Override
    public final void onScanStateChanged(int state)
    {
        // The scan state is logged as its raw number.
        GCMApplication.logMessage("GCMBTService onScanStateChanged, status=" + state);
    }

}
