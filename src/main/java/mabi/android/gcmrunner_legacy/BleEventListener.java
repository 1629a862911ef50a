/*
 * Base for BLE event callbacks with empty default bodies; BleManager.sendUpdate calls them, so a
 * subclass overrides only the events it needs.
 */
package mabi.android.gcmrunner_legacy;

import java.util.List;

abstract class BleEventListener {

    void onScanDevices() {
    }

    void onScanStateChanged(int state) {
    }

    public void onConnectionStateChanged(String address, int newState) {
    }

    public void onServicesDiscovered(String address, List gattServices) {
    }

}
