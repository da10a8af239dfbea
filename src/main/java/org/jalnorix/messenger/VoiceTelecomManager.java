/*
 * Connects the app's voice and video calls to Android Telecom. An incoming call goes to
 * CoreTelecomCallBridge first, and only when the bridge declines does the legacy path register a
 * self-managed phone account and pass a bundle of call details to TelecomManager. Outgoing calls
 * go only through the bridge. Connections from the legacy path are kept in a static map keyed by
 * call id, so answer, activate and end can reach either the bridge call or the legacy connection.
 * The class also launches NativeVoiceCallActivity with the call details and a flag saying whether
 * the bridge holds the call.
 */
package org.jalnorix.messenger;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ConcurrentHashMap;

/** Small Telecom adapter for native JalnoRix calls. */
public final class VoiceTelecomManager {
    /**
     * Combined with the VoiceCallConnectionService component to form the account handle, so it
     * must stay the same between registration and every incoming-call request.
     */
    public static final String PHONE_ACCOUNT_ID = "jalnorix_messenger_voice";
    /**
     * Set to true in every bundle built by bundleForCall, marking it as built by this class.
     */
    public static final String EXTRA_TELECOM_CALL = "ccm_telecom_call";
    public static final String EXTRA_CORE_TELECOM_CALL = "ccm_core_telecom_call";

    /**
     * Legacy connections keyed by positive call id. The concurrent map lets register, lookup and
     * remove run without extra locking.
     */
    private static final ConcurrentHashMap<Integer, VoiceCallConnection> CONNECTIONS = new ConcurrentHashMap<>();

    private VoiceTelecomManager() {}

    /**
     * Self-managed phone accounts and MANAGE_OWN_CALLS exist only from API 26 (O), so older
     * devices never use Telecom here.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean canUse(Context context) {
        if (context == null || !isSupported()) return false;
        // Any exception from the permission check counts as not granted.
        try {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.MANAGE_OWN_CALLS)
                == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static PhoneAccountHandle phoneAccountHandle(Context context) {
        return new PhoneAccountHandle(
            new ComponentName(context, VoiceCallConnectionService.class),
            PHONE_ACCOUNT_ID
        );
    }

    public static boolean registerPhoneAccount(Context context) {
        if (context == null || !canUse(context)) return false;
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) return false;
            // Uses the application context so the handle's component and the string lookups do not
            // depend on the caller's activity.
            Context app = app(context);
            // A self-managed account draws its own call UI. The "jalnorix" scheme is listed
            // because the legacy incoming path addresses calls with it.
            PhoneAccount account = PhoneAccount.builder(phoneAccountHandle(app), app.getString(R.string.app_name))
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setShortDescription(app.getString(R.string.voice_call_phone_account_label))
                .addSupportedUriScheme("jalnorix")
                .addSupportedUriScheme("tel")
                .build();
            // Registering the same handle again replaces the earlier account, so this can run
            // before every legacy incoming call.
            telecomManager.registerPhoneAccount(account);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean addIncomingCall(Context context, int callId, String title, String body,
        String callerName, String callerAvatarUrl, String openPath, String conversationKey) {
        return addIncomingCall(context, callId, title, body, callerName, callerAvatarUrl, openPath, conversationKey, false);
    }

    public static boolean addIncomingCall(Context context, int callId, String title, String body,
        String callerName, String callerAvatarUrl, String openPath, String conversationKey, boolean videoCall) {
        // Only positive ids are accepted, which matches registerConnection and
        // unregisterConnection ignoring ids of 0 or below.
        if (context == null || callId <= 0) return false;
        Context app = app(context);
        String display = telecomDisplayName(title, body, callerName);
        // The bridge is tried first, and the legacy path runs only when it returns false.
        if (CoreTelecomCallBridge.addIncomingCall(app, callId, display, openPath, callerName, callerAvatarUrl, conversationKey, videoCall)) {
            return true;
        }
        return addIncomingCallLegacy(app, callId, title, body, callerName, callerAvatarUrl, openPath, conversationKey, videoCall);
    }

    static boolean addIncomingCallLegacy(Context context, int callId, String title, String body,
        String callerName, String callerAvatarUrl, String openPath, String conversationKey, boolean videoCall) {
        // Registers the account on each call so it exists before addNewIncomingCall. This fails
        // fast when MANAGE_OWN_CALLS is missing.
        if (context == null || callId <= 0 || !registerPhoneAccount(context)) return false;
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) return false;
            Bundle extras = bundleForCall(callId, title, body, callerName, callerAvatarUrl, openPath, conversationKey, videoCall);
            // Copies the bundle because the original is nested inside this one. Telecom later
            // hands the nested bundle back, and effectiveExtras unwraps it.
            Bundle incomingExtras = new Bundle(extras);
            // The address uses the "jalnorix" scheme that registerPhoneAccount declares, with the
            // display name as its body. For example, a caller name of "  Caller 7 " becomes
            // jalnorix:Caller 7.
            incomingExtras.putParcelable(
                TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts("jalnorix", telecomDisplayName(title, body, callerName), null)
            );
            incomingExtras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras);
            telecomManager.addNewIncomingCall(phoneAccountHandle(context), incomingExtras);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Has no legacy fallback, so the result is whatever the bridge returns. Every string is
     * trimmed, and callerName is passed before body.
     */
    public static boolean addOutgoingCall(Context context, int callId, String title, String body, String callerName, String callerAvatarUrl, boolean videoCall) {
        if (context == null || callId <= 0) return false;
        Context app = app(context);
        return CoreTelecomCallBridge.addOutgoingCall(app, callId, safe(title), safe(callerName), safe(body), safe(callerAvatarUrl), videoCall);
    }

    public static Bundle bundleForCall(int callId, String title, String body, String callerName,
        String callerAvatarUrl, String openPath, String conversationKey) {
        return bundleForCall(callId, title, body, callerName, callerAvatarUrl, openPath, conversationKey, false);
    }

    /**
     * Each string is stored trimmed, with null stored as "", so readers never meet null text.
     */
    public static Bundle bundleForCall(int callId, String title, String body, String callerName,
        String callerAvatarUrl, String openPath, String conversationKey, boolean videoCall) {
        Bundle extras = new Bundle();
        extras.putInt("call_id", callId);
        extras.putString("title", safe(title));
        extras.putString("body", safe(body));
        extras.putString("caller_name", safe(callerName));
        extras.putString("caller_avatar_url", safe(callerAvatarUrl));
        extras.putString("open_path", safe(openPath));
        extras.putString("conversation_key", safe(conversationKey));
        extras.putBoolean("video_call", videoCall);
        extras.putBoolean(EXTRA_TELECOM_CALL, true);
        return extras;
    }

    /**
     * Returns the nested EXTRA_INCOMING_CALL_EXTRAS bundle when the legacy path wrapped one,
     * otherwise the raw bundle. A null input gives an empty bundle, so the result is never null.
     */
    public static Bundle effectiveExtras(Bundle rawExtras) {
        if (rawExtras == null) return new Bundle();
        try {
            Bundle incoming = rawExtras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
            if (incoming != null) return incoming;
        } catch (Throwable ignored) {
        }
        return rawExtras;
    }

    /**
     * A later registration under the same id replaces the earlier connection.
     */
    public static void registerConnection(int callId, VoiceCallConnection connection) {
        if (callId <= 0 || connection == null) return;
        CONNECTIONS.put(callId, connection);
    }

    /**
     * With a connection given, the entry is removed only if it still maps to that connection, so
     * an older connection cannot drop a newer one registered under the same id. Passing null
     * removes the entry whatever it holds.
     */
    public static void unregisterConnection(int callId, VoiceCallConnection connection) {
        if (callId <= 0) return;
        if (connection == null) {
            CONNECTIONS.remove(callId);
        } else {
            CONNECTIONS.remove(callId, connection);
        }
    }


    /**
     * When the bridge reports that it answered the call, the legacy map is not consulted.
     * Otherwise a legacy connection for the id, if any, becomes active.
     */
    public static void markAnswered(Context context, int callId) {
        if (CoreTelecomCallBridge.answer(callId)) {
            return;
        }
        VoiceCallConnection connection = CONNECTIONS.get(callId);
        if (connection != null) {
            try {
                connection.setActive();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void markActive(Context context, int callId) {
        if (CoreTelecomCallBridge.setActive(callId)) {
            return;
        }
        VoiceCallConnection connection = CONNECTIONS.get(callId);
        if (connection != null) {
            try {
                connection.setActive();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Unlike answer and activate, this always runs both paths. The bridge is told to disconnect,
     * then any legacy connection is removed from the map, marked disconnected and destroyed.
     */
    public static void endCall(Context context, int callId) {
        CoreTelecomCallBridge.disconnect(callId, DisconnectCause.LOCAL);
        VoiceCallConnection connection = CONNECTIONS.remove(callId);
        if (connection != null) {
            // Separate try blocks, so a failing setDisconnected still lets destroy run.
            try {
                connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            } catch (Throwable ignored) {
            }
            try {
                connection.destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean isCoreTelecomCall(int callId) {
        return CoreTelecomCallBridge.hasCall(callId);
    }

    public static boolean isMuted(int callId) {
        return CoreTelecomCallBridge.isMuted(callId);
    }

    public static String currentAudioRoute(int callId) {
        return CoreTelecomCallBridge.currentRoute(callId);
    }

    public static boolean requestAudioRoute(int callId, String route) {
        return CoreTelecomCallBridge.requestRoute(callId, route);
    }

    public static void noteLocalMute(int callId, boolean muted) {
        CoreTelecomCallBridge.noteLocalMute(callId, muted);
    }

    public static void openNativeCall(Context context, String openPath, int callId, boolean autoAccept,
        String acceptSource, String initialRoute, String peerLabel, String peerAvatarUrl) {
        openNativeCall(context, openPath, callId, autoAccept, acceptSource, initialRoute, peerLabel, peerAvatarUrl, false);
    }

    public static void openNativeCall(Context context, String openPath, int callId, boolean autoAccept,
        String acceptSource, String initialRoute, String peerLabel, String peerAvatarUrl, boolean videoCall) {
        if (context == null) return;
        Intent intent = new Intent(context, NativeVoiceCallActivity.class);
        // NEW_TASK allows starting from a non-activity context. SINGLE_TOP and CLEAR_TOP reuse an
        // existing call screen instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("call_id", callId);
        intent.putExtra("auto_accept", autoAccept);
        intent.putExtra("peer_label", safe(peerLabel));
        intent.putExtra("peer_avatar_url", safe(peerAvatarUrl));
        intent.putExtra("accept_source", safe(acceptSource));
        intent.putExtra("initial_route", safe(initialRoute));
        intent.putExtra("open_path", safe(openPath));
        intent.putExtra("video_call", videoCall);
        // Lets the call screen know whether the bridge owns this call or a legacy connection does.
        intent.putExtra(EXTRA_CORE_TELECOM_CALL, isCoreTelecomCall(callId));
        try {
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Picks the first non-blank of caller name, body and title, falling back to the app name. For
     * example, null, " Hi ", "Call" gives "Hi".
     */
    private static String telecomDisplayName(String title, String body, String callerName) {
        String caller = safe(callerName);
        if (!caller.isEmpty()) return caller;
        String fromBody = safe(body);
        if (!fromBody.isEmpty()) return fromBody;
        String fromTitle = safe(title);
        return fromTitle.isEmpty() ? "JalnoRix Messenger" : fromTitle;
    }

    private static Context app(Context context) {
        // getApplicationContext can return null for some contexts, so the given context is used
        // then.
        Context app = context.getApplicationContext();
        return app == null ? context : app;
    }

    private static String safe(String value) {
        // Trimming means a whitespace-only value counts as empty in isEmpty checks.
        return value == null ? "" : value.trim();
    }
}
