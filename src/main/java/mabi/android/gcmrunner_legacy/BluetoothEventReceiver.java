/*
 * Turns Bluetooth broadcasts into calls on GCMBTService and shared app flags. Link connect and
 * disconnect events go to GCMBTService's static device handlers. Adapter power-on and leaving
 * power save call connectIfPaired on the service held here. Bond changes set a status message and
 * raise MainActivity.active, so ActivityUpdateRunnable reloads its device list. The action tests
 * are separate if blocks, but an intent carries one action, so at most one block acts; the
 * numbered logCrashlog calls mark how far each call got.
 */
package mabi.android.gcmrunner_legacy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

final class BluetoothEventReceiver extends BroadcastReceiver
{

    private GCMBTService service = null;

    BluetoothEventReceiver(GCMBTService bts)
    {
        this.service = bts;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // With a null intent, action stays null, every equals test below returns false, and only
        // the breadcrumb logging runs.
        String action = null;

        if (intent != null)
        {
            action = intent.getAction();
        }

        BluetoothDevice device = null;
        if (intent != null)
        {
            // Only device actions carry this extra; for an adapter state change device is null and
            // the block below is skipped.
            device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        }

        GCMApplication.logCrashlog("BroadcastReceiver 1");

        if (device != null)
        {
            // The address is the key passed to GCMBTService's connect and disconnect handlers.
            String deviceHardwareAddress = device.getAddress(); // MAC address of the device
            String sname = device.getName();
            GCMApplication.logMessage("BroadcastReceiver " + action + ", " + deviceHardwareAddress + " " + sname);

            // Disconnects are always forwarded, while connects below are forwarded only when
            // Bluetooth is enabled.
            if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action))
            {
                GCMApplication.logMessage("BroadcastReceiver: ACTION_ACL_DISCONNECTED");
                GCMApplication.logCrashlog("BroadcastReceiver 2");

                // The second argument labels which path reported the event.
                GCMBTService.onDeviceDisconnected(deviceHardwareAddress, "BroadcastReceiver ACTION_ACL_DISCONNECTED");
            }

            if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action))
            {
                GCMApplication.logMessage("BroadcastReceiver: ACTION_ACL_CONNECTED");
                GCMApplication.logCrashlog("BroadcastReceiver 3");

                // only handle connected event if BT is turned on
                if (GCMBTService.isBluetoothEnabled() == true)
                {
                    GCMBTService.onDeviceConnected(deviceHardwareAddress, "BroadcastReceiver ACTION_ACL_CONNECTED");
                }
                GCMApplication.logCrashlog("BroadcastReceiver 4");
            }
        }

        if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action))
        {
            GCMApplication.logCrashlog("BroadcastReceiver 5");

            final String BTAdapter_EXTRA_STATE = "android.bluetooth.adapter.extra.STATE";
            // The hasExtra check, together with the ERROR default, keeps a missing state out of
            // every case.
            if ( intent.hasExtra(BTAdapter_EXTRA_STATE) )
            {
                GCMApplication.logCrashlog("BroadcastReceiver 6");
                final int stateValue = intent.getIntExtra(BTAdapter_EXTRA_STATE, BluetoothAdapter.ERROR);
                // Values other than the four cases fall through the switch with no action.
                switch(stateValue)
                {
                    case BluetoothAdapter.STATE_OFF:
                    {
                        GCMApplication.logMessage("BroadcastReceiver: BT state changed: OFF");

                        break;
                    }

                    // STATE_ON is the only adapter state that acts; the others only log.
                    case BluetoothAdapter.STATE_ON:
                    {
                        GCMApplication.logMessage("BroadcastReceiver: BT state changed: ON");

                        // start connect logic to connect with gcm
                        this.service.connectIfPaired();

                        break;
                    }

                    case BluetoothAdapter.STATE_TURNING_ON:
                    {
                        GCMApplication.logMessage("BroadcastReceiver: BT state changed: Turning ON");
                        break;
                    }

                    case BluetoothAdapter.STATE_TURNING_OFF:
                    {
                        GCMApplication.logMessage("BroadcastReceiver: BT state changed: Turning OFF");
                        break;
                    }
                }
            }
        }

        GCMApplication.logCrashlog("BroadcastReceiver 7");

        if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action))
        {
            GCMApplication.logCrashlog("BroadcastReceiver 8");

            final String BTDevice_EXTRA_STATE = "android.bluetooth.device.extra.BOND_STATE";
            if ( intent.hasExtra(BTDevice_EXTRA_STATE) )
            {
                GCMApplication.logCrashlog("BroadcastReceiver 9");

                final int stateValue = intent.getIntExtra(BTDevice_EXTRA_STATE, BluetoothDevice.ERROR);

                final String BTDevice_EXTRA_PREVIOUS_STATE = "android.bluetooth.device.extra.PREVIOUS_BOND_STATE";
                // When the previous state is missing it stays ERROR, so neither transition test
                // below matches and nothing is reported.
                int prevStateValue = BluetoothDevice.ERROR;
                if ( intent.hasExtra(BTDevice_EXTRA_PREVIOUS_STATE) )
                {
                    prevStateValue = intent.getIntExtra(BTDevice_EXTRA_PREVIOUS_STATE, BluetoothDevice.ERROR);
                }

                GCMApplication.logCrashlog("BroadcastReceiver 10");

                switch(stateValue)
                {
                    case BluetoothDevice.BOND_BONDED:
                    {

                        GCMApplication.logMessage("BOND_BONDED");

                        break;
                    }

                    case BluetoothDevice.BOND_BONDING:
                    {
                        GCMApplication.logMessage("BOND_BONDING");

                        break;
                    }

                    case BluetoothDevice.BOND_NONE:
                    {
                        GCMApplication.logMessage("BOND_NONE");

                        break;
                    }
                }

                // update main activity if current state equals paired state
                if ( (stateValue == BluetoothDevice.BOND_BONDED) &&
                    (prevStateValue == BluetoothDevice.BOND_BONDING) )
                {
                    // Only BONDING to BONDED counts as a new pairing; setting active makes the
                    // activity's next tick reload the list.
                    GCMApplication.setStatusMessage(this.service.getString(R.string.paired));
                    MainActivity.active = true;
                }

                // also track unpair action
                else if ( (stateValue == BluetoothDevice.BOND_NONE) &&
                        (prevStateValue == BluetoothDevice.BOND_BONDED) )
                {
                    // Only BONDED to NONE counts as unpairing; a failed attempt, BONDING to NONE,
                    // is not reported.
                    GCMApplication.setStatusMessage(this.service.getString(R.string.unpaired));
                    MainActivity.active = true;
                }
            }
        }

        GCMApplication.logCrashlog("BroadcastReceiver 11");

        if ("android.os.action.POWER_SAVE_MODE_CHANGED".equals(action))
        {
            // isPowerSaveMode needs API level 21.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            {
                if (GCMApplication.powerManager != null)
                {
                    if (GCMApplication.powerManager.isPowerSaveMode() == false)
                    {
                        // The status message is always set, but the connect attempt below is also
                        // gated by the 120 s window.
                        GCMApplication.setStatusMessage(this.service.getString(R.string.powersaveoff));

                        // try connect if powersave turned off more than 120 sec ago
                        Long now = System.currentTimeMillis();
                        Long powerSaveTime = GCMApplication.readLongPref("powersavetime", 0L);
                        // powersavetime holds the last time this path ran, not when power saving
                        // ended, and the default 0 lets the first run pass. Example: if power save
                        // ends at t and again at t + 60000 ms, the second is skipped because 60000
                        // is not over 120000.
                        if (now - powerSaveTime > 120*1000)
                        {
                            // try connect when powersave mode is turned off
                            if (GCMBTService.isBluetoothEnabled() == true)
                            {
                                this.service.connectIfPaired();
                                GCMApplication.logEvent("Powersave mode turned off, handle_BT_turned_on", "Power");
                            }
                            else
                            {
                                GCMApplication.logEvent("Powersave mode turned off, BT is off", "Power");
                            }
                            // The time is stored whether or not Bluetooth was on, so either
                            // outcome starts a new 120 s wait.
                            GCMApplication.writeLongPref("powersavetime",now);
                        }
                    }
                    else
                    {
                        // Entering power save only updates the status message.
                        GCMApplication.setStatusMessage(this.service.getString(R.string.powersaveon));
                    }
                }
            }
        }
    }
}
