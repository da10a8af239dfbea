/*
 * Maps car-mode and disconnect broadcasts onto the parking monitor. Entering car mode marks
 * connected, while leaving car mode, a power disconnect or a Bluetooth link drop marks
 * disconnected, each with its own reason tag; any other action asks the monitor to check for a
 * transition itself.
 */
package org.jalnorix.messenger;

import android.app.UiModeManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;

public class CarModeReceiver extends BroadcastReceiver {
    @Override public void onReceive(android.content.Context context, Intent intent) {
        if (context == null || intent == null) return;
        // The application context is passed on so the monitor does not hold the receiver's
        // short-lived context.
        android.content.Context appContext = context.getApplicationContext();
        String action = intent.getAction();
        if (UiModeManager.ACTION_ENTER_CAR_MODE.equals(action)) {
            AndroidAutoParkingMonitor.markConnected(appContext, "enter_car_mode");
        } else if (UiModeManager.ACTION_EXIT_CAR_MODE.equals(action)) {
            AndroidAutoParkingMonitor.markDisconnected(appContext, "exit_car_mode");
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            AndroidAutoParkingMonitor.markDisconnected(appContext, "power_disconnected");
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            AndroidAutoParkingMonitor.markDisconnected(appContext, "bluetooth_disconnected");
        } else {
            AndroidAutoParkingMonitor.checkAndHandleTransition(appContext);
        }
    }
}
