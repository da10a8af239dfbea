/*
 * Tracks whether a car session is connected and, when a car disconnects while auto parking is
 * enabled, asks ParkingLocationHelper to schedule parking handling. State lives in a SessionStore
 * created fresh on each call from the application context, so the methods share only what that
 * store keeps. Callers can report a connection directly, or the system UI mode can reveal it: car
 * mode marks the session connected under the "ui_mode" source. Every public method returns early,
 * or returns false, on a null context.
 */
package org.jalnorix.messenger;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public final class AndroidAutoParkingMonitor {
    private AndroidAutoParkingMonitor() {}

    public static void markConnected(Context context) {
        markConnected(context, "car_app");
    }

    public static void markConnected(Context context, String source) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        new SessionStore(appContext).markCarSessionConnected(source);
    }

    public static void markDisconnected(Context context, String source) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        SessionStore store = new SessionStore(appContext);
        // The earlier state is read before the disconnect is recorded, because recording it may
        // change what the store reports; reading it afterwards could skip parking.
        boolean wasConnected = store.wasCarModeConnected() || store.isCarSessionActive();
        store.markCarSessionDisconnected(source);
        if (wasConnected && store.isAutoParkingEnabled()) {
            ParkingLocationHelper.scheduleParkingAfterCarDisconnect(appContext, source);
        }
    }

    public static void checkAndHandleTransition(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        SessionStore store = new SessionStore(appContext);
        boolean carMode = isCarMode(appContext);
        // The earlier state is read before any update, for the same reason as in markDisconnected.
        boolean wasConnected = store.wasCarModeConnected() || store.isCarSessionActive();
        // While in car mode, the method only refreshes the connection and returns, so no
        // disconnect handling runs.
        if (carMode) {
            store.markCarSessionConnected("ui_mode");
            return;
        }
        if (wasConnected) {
            store.markCarSessionDisconnected("transition");
            if (store.isAutoParkingEnabled()) {
                ParkingLocationHelper.scheduleParkingAfterCarDisconnect(appContext, "transition");
            }
        }
    }

    public static boolean isCarSessionActive(Context context) {
        if (context == null) {
            return false;
        }
        Context appContext = context.getApplicationContext();
        if (isCarMode(appContext)) {
            new SessionStore(appContext).markCarSessionConnected("ui_mode");
            return true;
        }
        return new SessionStore(appContext).isCarSessionActive();
    }

    /**
     * Any failure while looking up the UI mode service counts as not being in car mode.
     */
    private static boolean isCarMode(Context context) {
        try {
            UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
