/*
 * Keeps the device's FCM token and sends it to the server once a user is logged in.
 * maybeFetchAndRegister asks Firebase for the token, handleNewToken saves it as pending in the
 * "ccm_fcm" preferences, and registerPendingToken posts it on a background thread, recording a
 * fingerprint and time of the last success so repeats are skipped. hasRegisteredFcmToken reads
 * that record, and clearRegistrationCache wipes it so the next attempt sends again.
 */
package org.jalnorix.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Firebase/FCM token helpers.
 *
 * The pending token is registered with the server when it changes, or again once 12 hours
 * have passed since the last successful registration.
 */
public final class FirebasePushHelper {
    private static final String PREFS = "ccm_fcm";
    private static final String KEY_PENDING_TOKEN = "pending_fcm_token";
    private static final String KEY_LAST_REGISTERED_HASH = "last_registered_fcm_hash";
    private static final String KEY_LAST_REGISTERED_AT = "last_registered_fcm_at";
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private static final long REGISTER_REFRESH_MS = 12L * 60L * 60L * 1000L;

    private FirebasePushHelper() {}

    /**
     * google_app_id is looked up by name, so a build without that resource still compiles;
     * getIdentifier returns 0 when it is missing. Any exception also gives false.
     */
    public static boolean isFirebaseConfigured(Context context) {
        if (context == null) return false;
        try {
            Resources resources = context.getResources();
            int googleAppIdId = resources.getIdentifier("google_app_id", "string", context.getPackageName());
            if (googleAppIdId == 0) return false;
            String appId = resources.getString(googleAppIdId);
            return appId != null && !appId.trim().isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The token request is asynchronous; a failed task is dropped and nothing is retried here, and
     * errors thrown by Firebase are swallowed.
     */
    public static void maybeFetchAndRegister(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        if (!isFirebaseConfigured(app)) return;
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) return;
                handleNewToken(app, task.getResult());
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * The token is saved before any registration attempt, so it is kept even when no user is
     * logged in yet and can be sent by a later registerPendingToken call.
     */
    public static void handleNewToken(Context context, String token) {
        if (context == null) return;
        final String clean = token == null ? "" : token.trim();
        if (clean.isEmpty()) return;
        final Context app = context.getApplicationContext();
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_TOKEN, clean)
                .apply();
        registerPendingToken(app);
    }

    public static void registerPendingToken(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        final SessionStore session = new SessionStore(app);
        final String token = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PENDING_TOKEN, "");
        // Without a stored token or a logged-in session nothing is sent, and the token stays
        // pending.
        if (token == null || token.trim().isEmpty() || !session.isLoggedIn()) return;

        // Only this fingerprint is kept as the last-registered marker, so two tokens count as the
        // same when both their hashCode and their length match.
        final String tokenHash = Integer.toHexString(token.hashCode()) + ":" + token.length();
        final SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        final long lastAt = sp.getLong(KEY_LAST_REGISTERED_AT, 0L);
        final String lastHash = sp.getString(KEY_LAST_REGISTERED_HASH, "");
        // Skips when the same token was registered less than 12 hours ago. E.g. registered at hour
        // 0, a call at hour 11 returns here while a call at hour 13 sends again; a different token
        // always sends.
        if (tokenHash.equals(lastHash) && now - lastAt < REGISTER_REFRESH_MS) return;

        // The network calls block, so they run on a new thread, with registerDevice called before
        // registerPushToken. Only a response with ok set to true updates the record, so a failed
        // attempt leaves the next call free to retry.
        new Thread(() -> {
            try {
                JalnoRixApi api = new JalnoRixApi(app);
                api.registerDevice();
                org.json.JSONObject out = api.registerPushToken(token);
                if (out.optBoolean("ok", false)) {
                    sp.edit()
                            .putString(KEY_LAST_REGISTERED_HASH, tokenHash)
                            .putLong(KEY_LAST_REGISTERED_AT, System.currentTimeMillis())
                            .putString(KEY_PENDING_TOKEN, token)
                            .apply();
                }
            } catch (Throwable ignored) {
                // The token stays pending, so a later call can register it.
            }
        }).start();
    }

    /**
     * True only when a pending token, a last fingerprint and a positive time are all stored; it
     * does not check that the fingerprint belongs to the pending token.
     */
    public static boolean hasRegisteredFcmToken(Context context) {
        if (context == null) return false;
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String pending = sp.getString(KEY_PENDING_TOKEN, "");
        String hash = sp.getString(KEY_LAST_REGISTERED_HASH, "");
        long at = sp.getLong(KEY_LAST_REGISTERED_AT, 0L);
        return pending != null && !pending.trim().isEmpty() && hash != null && !hash.trim().isEmpty() && at > 0L;
    }

    /**
     * The pending token is kept, but with the fingerprint gone it can never match, so the next
     * registerPendingToken call always sends.
     */
    public static void clearRegistrationCache(Context context) {
        if (context == null) return;
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_LAST_REGISTERED_HASH)
                .remove(KEY_LAST_REGISTERED_AT)
                .apply();
    }
}
