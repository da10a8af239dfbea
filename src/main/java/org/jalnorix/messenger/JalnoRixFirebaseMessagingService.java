/*
 * Receives FCM callbacks for the app. New tokens go to FirebasePushHelper for storage and
 * registration; each incoming message has its data fields trimmed, missing values filled from the
 * notification part or defaults, and is handed to NotificationHelper.showPushNotification for
 * display.
 */
package org.jalnorix.messenger;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

public class JalnoRixFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        FirebasePushHelper.handleNewToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Every data field passes through trim, so an absent key becomes an empty string rather
        // than null.
        String kind = trim(message.getData().get("kind"));
        String title = trim(message.getData().get("title"));
        String body = trim(message.getData().get("body"));
        String senderName = trim(message.getData().get("sender_name"));
        String senderAvatarUrl = trim(message.getData().get("sender_avatar_url"));
        String conversationKey = trim(message.getData().get("conversation_key"));
        String replyTarget = trim(message.getData().get("reply_target"));
        String openPath = trim(message.getData().get("open_path"));
        // open_path wins over url, and below, call_id wins over voice_call_id.
        String openTarget = openPath.isEmpty() ? trim(message.getData().get("url")) : openPath;
        String callId = trim(message.getData().get("call_id"));
        if (callId.isEmpty()) callId = trim(message.getData().get("voice_call_id"));
        // A missing or non-numeric count parses to 0 and is raised to 1 further down.
        int unread = parseInt(message.getData().get("unread"));
        // The call counts as video if any one of these four fields holds an accepted value.
        boolean callVideo = isVideoCallPayload(
                message.getData().get("call_type"),
                message.getData().get("media_type"),
                message.getData().get("is_video"),
                message.getData().get("video")
        );

        // Data fields win; the notification's own title and body are used only when the data
        // payload lacks them.
        if (title.isEmpty() && message.getNotification() != null) {
            title = trim(message.getNotification().getTitle());
        }
        if (body.isEmpty() && message.getNotification() != null) {
            body = trim(message.getNotification().getBody());
        }

        // Defaults: the app name for the title, a fixed text for the body, and an unread count of
        // at least 1.
        if (title.isEmpty()) title = getString(R.string.app_name);
        if (body.isEmpty()) body = "Ново съобщение.";
        if (unread <= 0) unread = 1;

        Log.d("JalnoRixFCM", "received kind=" + kind + " key=" + conversationKey + " title=" + title);
        NotificationHelper.showPushNotification(
                getApplicationContext(),
                kind,
                title,
                body,
                senderName,
                senderAvatarUrl,
                conversationKey,
                replyTarget,
                openTarget,
                unread,
                callId,
                callVideo
        );
    }

    /**
     * Returns 0 for null, blank or non-numeric input: "3 " gives 3, "x" gives 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (Throwable ignored) {
            return 0;
        }
    }


    /**
     * Matching is case-insensitive after trimming: "Video", " TRUE" and "1" count as video, while
     * null, "0" or "audio" do not.
     */
    private static boolean isVideoCallPayload(String... values) {
        if (values == null) return false;
        for (String value : values) {
            String normalized = trim(value).toLowerCase(Locale.ROOT);
            if ("video".equals(normalized) || "video_call".equals(normalized) || "videocall".equals(normalized)
                    || "1".equals(normalized) || "true".equals(normalized) || "yes".equals(normalized)) return true;
        }
        return false;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
