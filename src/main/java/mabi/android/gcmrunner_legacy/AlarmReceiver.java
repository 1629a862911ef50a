/*
 * Reacts to each broadcast it receives by starting GCMBTService with an "Alarm" extra, after
 * logging the action and extras. A Bluetooth STATE_CHANGED broadcast is the only kind that can
 * suppress the start: the service runs only when the new state is ON, and then it also gets a "BT
 * turned on" extra. Before starting, a one-second wake lock is taken through GCMApplication. When
 * startService throws on Android O or later, the start is retried as a foreground service, and any
 * failure that remains is logged as an "Exception" event.
 */
package mabi.android.gcmrunner_legacy;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Set;

/**
 * Alarm receiver.
 */
public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {

    // Null resources are read as the app being replaced, so the broadcast is dropped without
    // starting anything.
    if (context.getResources() == null) {
      GCMApplication.logMessage("getResources: Error while app is being replaced");
      return;
    }
    else {
      GCMApplication.logMessage("getResources: OK");
    }

    // Get current alarm action and extras
    String action = (intent != null ? intent.getAction() : null);
    // Each non-null extra becomes [key=value(class)], e.g. [Alarm=true(java.lang.Boolean)]; any
    // error while reading extras is swallowed, so the service start still proceeds.
    StringBuilder extras = new StringBuilder();
    try {
      Bundle bundle = (intent != null ? intent.getExtras() : null);
      if (bundle != null) {
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
          Object value = bundle.get(key);
          if (value != null) {
            extras.append("[")
                .append(key)
                .append("=")
                .append(value)
                .append("(")
                .append(value.getClass().getName())
                .append(")]");
          }
        }
      }
    } catch (Exception e) {
    }

    GCMApplication.logMessage("AlarmReceiver: onReceive, action=" + action + ", extras=" + extras);

    Intent newIntent = new Intent(context, GCMBTService.class);
    newIntent.putExtra("Alarm", true);

    boolean startService = true;

    // If the receiver is reacting to change in Bluetooth state, cancel if BT is not turned on
    if (action != null && action.contentEquals("android.bluetooth.adapter.action.STATE_CHANGED")) {
      if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state!=BluetoothAdapter.STATE_ON) {
          String message = "" + state;
          if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            message = "TURNING_OFF";
          }
          if (state == BluetoothAdapter.STATE_TURNING_ON) {
            message = "TURNING_ON";
          }
          if (state == BluetoothAdapter.STATE_OFF) {
            message = "OFF";
          }
          try {
            GCMApplication.logMessage("AlarmReceiver: Cancel due to bluetooth state " + message);
          }
          catch (Exception e) {
          }
          startService = false;
        }
        else {
          newIntent.putExtra("BT turned on", true);
          try {
            GCMApplication.logMessage("AlarmReceiver: BT turned ON, starting service");
          }
          catch (Exception e) {
          }
        }
      }
      else {
        // Without EXTRA_STATE the new state is unknown, so the start is cancelled as it is for a
        // state other than ON.
        startService = false;
      }
    }

    if (startService) {
      // Acquire lock
      GCMApplication.acquireWakeLock(1000);

      // Start service
      try {
        context.startService(newIntent);
      }
      catch (Exception e) {
        String errorMessage = e.toString();
        // The foreground retry is tried only on Android O or later; errorMessage is cleared on
        // success, so only real failures are logged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
          try {
            newIntent.putExtra("Foreground", "Y");
            context.startForegroundService(newIntent);
            errorMessage = "";
          }
          catch (Exception f) {
            errorMessage = f.toString();
          }
        }
        if (!TextUtils.isEmpty(errorMessage)) {
          GCMApplication.logEvent("AlarmReceiver: Could not start service, " + errorMessage, "Exception");
        }
      }
    }
  }
}
