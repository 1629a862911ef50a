/*
 * Keeps GCMBTService's headset and a2dp fields set to the current profile proxies. Each field gets
 * the proxy when its profile connects and is set back to null when that profile disconnects, so
 * code using those fields must expect null. Other profiles are ignored.
 */
package mabi.android.gcmrunner_legacy;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

final class ProfileListener implements BluetoothProfile.ServiceListener {

    private GCMBTService service = null;

    ProfileListener(GCMBTService bts)
    {
        service = bts;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy)
    {
        if (profile == BluetoothProfile.HEADSET) {
            this.service.headset = (BluetoothHeadset) proxy;
        }

        if (profile == BluetoothProfile.A2DP) {
            this.service.a2dp = (BluetoothA2dp) proxy;
        }
    }

    @Override
    public final void onServiceDisconnected(int profile)
    {
        if (profile == BluetoothProfile.HEADSET) {
            this.service.headset = null;
        }

        if (profile == BluetoothProfile.A2DP) {
            this.service.a2dp = null;
        }
    }

}
