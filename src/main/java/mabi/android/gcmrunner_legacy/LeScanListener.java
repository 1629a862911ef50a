/*
 * Scan callback that BleManager.startScan registers. Each result with a non-null MAC replaces any
 * earlier entry for that address in BleManager.scannedDevices, so repeated sightings do not grow
 * the map. Each such result also triggers an onScanDevices update, and exceptions are printed and
 * dropped.
 */
package mabi.android.gcmrunner_legacy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LeScanListener implements BluetoothAdapter.LeScanCallback {

    @Override
    public final void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device != null) {
            try {
                String mac = device.getAddress();
                if (mac != null) {
                    BleManager.scannedDevices.put(mac, device);
                    // Broadcast the results of our scan
                    BleManager.sendUpdate("onScanDevices", BleManager.scannedDevices);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
