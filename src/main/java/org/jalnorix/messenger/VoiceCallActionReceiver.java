package org.jalnorix.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executors;

/**
 * Handles the call notification actions (accept, decline, mute, end) and the ring timeout sent
 * by VoiceCallRingService. Requests to the server run on a background thread while goAsync keeps
 * the broadcast alive.
 */
public class VoiceCallActionReceiver extends BroadcastReceiver {
    private static final String ACTION_ACCEPT = "org.jalnorix.messenger.VOICE_CALL_ACCEPT";
    private static final String ACTION_DECLINE = "org.jalnorix.messenger.VOICE_CALL_DECLINE";
    private static final String ACTION_MUTE = "org.jalnorix.messenger.VOICE_CALL_MUTE";
    private static final String ACTION_END = "org.jalnorix.messenger.VOICE_CALL_END";
    private static final String ACTION_TIMEOUT = "org.jalnorix.messenger.VOICE_CALL_TIMEOUT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        final Context appContext = context.getApplicationContext();
        String action = trim(intent.getAction());
        final int callId = intent.getIntExtra(VoiceCallRingService.EXTRA_CALL_ID, 0);
        if (ACTION_ACCEPT.equals(action)) {
            // The ringing stops first; the call screen then joins the call itself.
            VoiceCallRingService.accepted(appContext, callId);
            VoiceTelecomManager.markAnswered(appContext, callId);
            String source = trim(intent.getStringExtra("accept_source"));
            VoiceTelecomManager.openNativeCall(appContext,
                intent.getStringExtra(VoiceCallRingService.EXTRA_OPEN_PATH),
                callId,
                true,
                source.isEmpty() ? "notification" : source,
                intent.getStringExtra("audio_route"),
                intent.getStringExtra(VoiceCallRingService.EXTRA_CALLER_NAME),
                intent.getStringExtra(VoiceCallRingService.EXTRA_CALLER_AVATAR_URL),
                intent.getBooleanExtra(VoiceCallRingService.EXTRA_VIDEO_CALL, false));
        } else if (ACTION_DECLINE.equals(action)) {
            VoiceCallRingService.stop(appContext, callId);
            sendAsync(appContext, callId, false);
        } else if (ACTION_MUTE.equals(action)) {
            VoiceCallRingService.mute(appContext, callId);
        } else if (ACTION_END.equals(action)) {
            VoiceCallRingService.stop(appContext, callId);
            sendAsync(appContext, callId, true);
        } else if (ACTION_TIMEOUT.equals(action)) {
            // An unanswered call only stops ringing here; nothing is sent.
            VoiceCallRingService.stop(appContext, callId);
        }
    }

    /**
     * Sends decline_call, or end_call marked as a manual hangup. Failures are ignored: the
     * ringing has already stopped locally.
     */
    private void sendAsync(final Context appContext, final int callId, final boolean end) {
        if (callId <= 0) return;
        final PendingResult pending = goAsync();
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                JalnoRixApi api = new JalnoRixApi(appContext);
                if (end) {
                    api.voiceEndCallManual(callId, "notification");
                } else {
                    api.voiceCallAction("decline_call", callId, "");
                }
            } catch (Exception ignored) {
            } finally {
                // goAsync gives null when onReceive is called directly rather than by a broadcast.
                if (pending != null) pending.finish();
            }
        });
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
