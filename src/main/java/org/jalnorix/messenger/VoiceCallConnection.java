package org.jalnorix.messenger;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import java.util.concurrent.Executors;

/**
 * Self-managed Telecom connection for one incoming JalnoRix call on the legacy ConnectionService
 * path. Answer, reject and disconnect requests from Telecom (car, watch, headset) are mirrored to
 * the ring service, the call screen and the server.
 */
public class VoiceCallConnection extends Connection {
    private final Context context;
    final int callId;
    private final String openPath;
    private final String peerLabel;
    private final String peerAvatarUrl;
    private final boolean videoCall;

    /**
     * The extras are the call bundle built by VoiceTelecomManager.bundleForCall. The peer label
     * prefers the caller name, then body, then title, as the ring notification does.
     */
    public VoiceCallConnection(Context context, Bundle extras) {
        this.context = context;
        callId = extras.getInt("call_id", 0);
        openPath = trim(extras.getString("open_path"));
        peerLabel = firstNonEmpty(extras.getString("caller_name"), firstNonEmpty(extras.getString("body"), extras.getString("title")));
        peerAvatarUrl = trim(extras.getString("caller_avatar_url"));
        videoCall = extras.getBoolean("video_call", false);
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setAudioModeIsVoip(true);
        setAddress(Uri.fromParts("jalnorix", peerLabel, null), TelecomManager.PRESENTATION_ALLOWED);
        setCallerDisplayName(peerLabel, TelecomManager.PRESENTATION_ALLOWED);
    }

    /**
     * The ringing stops and the call screen opens already accepting; it joins the call itself.
     */
    @Override
    public void onAnswer() {
        VoiceCallRingService.accepted(context, callId);
        setActive();
        VoiceTelecomManager.openNativeCall(context, openPath, callId, true, "telecom", "auto", peerLabel, peerAvatarUrl, videoCall);
    }

    @Override
    public void onReject() {
        end(DisconnectCause.REJECTED);
        // Telecom calls back on the main thread, so the request runs on its own thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                new JalnoRixApi(context).voiceCallAction("decline_call", callId, "");
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public void onDisconnect() {
        end(DisconnectCause.LOCAL);
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                new JalnoRixApi(context).voiceEndCallManual(callId, "telecom");
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Unregisters first, so the endCall that VoiceCallRingService.stop runs finds no connection to
     * tear down a second time.
     */
    private void end(int cause) {
        VoiceTelecomManager.unregisterConnection(callId, this);
        setDisconnected(new DisconnectCause(cause));
        destroy();
        VoiceCallRingService.stop(context, callId);
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static String firstNonEmpty(String preferred, String fallback) {
        String p = trim(preferred);
        return p.isEmpty() ? trim(fallback) : p;
    }
}
