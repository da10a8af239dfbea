/*
 * Posts the notifications that pushes and background polls ask for. A push with a call id is
 * handed to VoiceCallRingService and broadcast as an in-app banner. Any other push becomes a
 * message notification keyed by conversation, with tap, reply and mark-read actions.
 * showPushNotification calls ensureChannels before it posts a message, and it uses
 * refFromReplyTarget to decide whether a tap opens ChatActivity, WebCompatActivity or
 * MainActivity. Blank or null strings become "" and bad numbers become 0 through the small
 * helpers, so missing push fields do not throw here.
 */
package org.jalnorix.messenger;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Notification channels and the notifications for pushes and background polls.
 */
public final class NotificationHelper {
    /**
     * The system keeps the importance and sound of a channel id that already exists, so a change
     * to those settings below only takes effect under a new id.
     */
    private static final String CHANNEL_MESSAGES = "ccm_messages_v354";
    private static final String CHANNEL_VOICE_CALL = "ccm_voice_call_v354";

    /**
     * Only static members, so the class is never instantiated.
     */
    private NotificationHelper() {}

    /**
     * Creating an existing channel again only updates its name, so this is safe on every call.
     */
    public static void ensureChannels(Context context) {
        // Notification channels exist only from Android 8.0 on; on older versions
        // NotificationCompat ignores the channel id passed to the builder.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel messages = PlatformCalls.newNotificationChannel(CHANNEL_MESSAGES, context.getString(R.string.messages_channel), NotificationManager.IMPORTANCE_HIGH);
        // The call channel stays silent: VoiceCallRingService plays the ringtone and vibration
        // itself.
        NotificationChannel calls = PlatformCalls.newNotificationChannel(CHANNEL_VOICE_CALL, context.getString(R.string.voice_call_title), NotificationManager.IMPORTANCE_HIGH);
        calls.setSound(null, null);
        calls.enableVibration(false);
        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(calls);
    }

    /**
     * A push with a call id rings and pops the in-app banner. Any other push posts one message
     * notification per conversation, which a newer push for the same conversation replaces.
     */
    public static void showPushNotification(Context context, String kind, String title, String body, String senderName,
                                            String senderAvatarUrl, String conversationKey, String replyTarget,
                                            String openTarget, int unread, String callId, boolean callVideo) {
        if (context == null) return;
        // A non-blank callId takes the call path whatever the kind is. A non-numeric id reaches
        // the ring service as 0, because parseInt falls back to 0.
        if (!trim(callId).isEmpty()) {
            Intent ring = new Intent();
            ring.putExtra(VoiceCallRingService.EXTRA_CALL_ID, parseInt(callId));
            ring.putExtra(VoiceCallRingService.EXTRA_TITLE, trim(title));
            ring.putExtra(VoiceCallRingService.EXTRA_BODY, trim(body));
            ring.putExtra(VoiceCallRingService.EXTRA_OPEN_PATH, trim(openTarget));
            ring.putExtra(VoiceCallRingService.EXTRA_CALLER_NAME, trim(senderName));
            ring.putExtra(VoiceCallRingService.EXTRA_CALLER_AVATAR_URL, trim(senderAvatarUrl));
            ring.putExtra(VoiceCallRingService.EXTRA_CONVERSATION_KEY, trim(conversationKey));
            ring.putExtra(VoiceCallRingService.EXTRA_VIDEO_CALL, callVideo);
            VoiceCallRingService.start(context, ring);
            // Only this app receives the banner broadcast (BaseActivity, while a screen is started).
            Intent banner = new Intent("org.jalnorix.messenger.ACTION_VOICE_CALL_PUSH");
            banner.setPackage(context.getPackageName());
            banner.putExtra("title", trim(title));
            banner.putExtra("body", trim(body));
            banner.putExtra("sender_name", trim(senderName));
            banner.putExtra("sender_avatar_url", trim(senderAvatarUrl));
            banner.putExtra("open_path", trim(openTarget));
            context.sendBroadcast(banner);
            return;
        }

        // On Android 13 and up, without POST_NOTIFICATIONS the message is dropped silently. Call
        // pushes return above, before this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ensureChannels(context);
        // The grouping key falls back from conversationKey to replyTarget to title. Two pushes
        // with the same key get the same id, so the later one replaces the earlier.
        String key = !trim(conversationKey).isEmpty() ? trim(conversationKey) : !trim(replyTarget).isEmpty() ? trim(replyTarget) : trim(title);
        // Message ids stay within 100000..899999, clear of the parking id and the call ids
        // (970000 and up).
        int notificationId = 100000 + Math.abs(key.hashCode() % 800000);
        // A non-null ref makes a tap open the chat directly and is also carried in both action
        // intents.
        ConversationRef ref = refFromReplyTarget(title, conversationKey, replyTarget);

        Intent open;
        if (ref != null) {
            open = new Intent(context, ChatActivity.class);
            open.putExtra("ref", ref);
        } else if (!trim(openTarget).isEmpty()) {
            open = new Intent(context, WebCompatActivity.class);
            open.putExtra(WebCompatActivity.EXTRA_URL, trim(openTarget));
            open.putExtra(WebCompatActivity.EXTRA_TITLE, trim(title));
        } else {
            open = new Intent(context, MainActivity.class);
        }
        // NEW_TASK is needed because the caller may be a worker or receiver context rather than an
        // activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the notification id, so each conversation keeps its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras when a newer push for that
        // conversation arrives.
        PendingIntent openPending = PendingIntent.getActivity(context, notificationId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The reply intent must stay mutable so the system can add the typed text to it. Both
        // actions share the request code; their actions keep them apart.
        Intent reply = actionIntent(context, "org.jalnorix.messenger.ACTION_REPLY", replyTarget, notificationId, ref);
        PendingIntent replyPending = PendingIntent.getBroadcast(context, notificationId, reply, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Intent markRead = actionIntent(context, "org.jalnorix.messenger.ACTION_MARK_READ", replyTarget, notificationId, ref);
        PendingIntent markReadPending = PendingIntent.getBroadcast(context, notificationId, markRead, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // "ccm_reply" is the key under which the system stores the typed text in the reply
        // intent's results.
        RemoteInput remoteInput = new RemoteInput.Builder("ccm_reply")
                .setLabel(context.getString(R.string.notification_reply))
                .build();
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send, context.getString(R.string.notification_reply), replyPending)
                .addRemoteInput(remoteInput)
                .build();
        NotificationCompat.Action markReadAction = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_view, context.getString(R.string.notification_mark_read), markReadPending)
                .setShowsUserInterface(false)
                .build();

        // The sender is named in the text when it is not already the title (group rooms).
        String text = trim(body);
        // Title "Team", sender "Ann", body "hi" gives "Ann: hi". In a direct chat the title equals
        // the sender, so the text stays "hi".
        if (!trim(senderName).isEmpty() && !trim(senderName).equals(trim(title))) text = trim(senderName) + ": " + text;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(trim(title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setNumber(Math.max(0, unread))
                .setContentIntent(openPending)
                .addAction(replyAction)
                .addAction(markReadAction)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        // If posting fails, the push is dropped instead of failing the caller, which may be the
        // poll worker.
        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds an explicit intent to NotificationReplyReceiver carrying the trimmed reply target and
     * the notification id; the ref is added only when one was found.
     */
    private static Intent actionIntent(Context context, String action, String replyTarget, int notificationId, ConversationRef ref) {
        Intent intent = new Intent(context, NotificationReplyReceiver.class);
        intent.setAction(action);
        intent.putExtra("reply_target", trim(replyTarget));
        intent.putExtra("notification_id", notificationId);
        if (ref != null) intent.putExtra("ref", ref);
        return intent;
    }

    /**
     * The reply target JSON ({"kind","id","label"}) comes first. What it lacks is taken from a
     * conversation key such as "dm:42" and from the title. Returns null when no kind and positive
     * id can be found.
     */
    public static ConversationRef refFromReplyTarget(String title, String conversationKey, String replyTarget) {
        String kind = "";
        int id = 0;
        String label = trim(title);
        try {
            // A blank or non-JSON reply target throws here and is ignored, leaving kind "", id 0
            // and the title as label.
            JSONObject target = new JSONObject(trim(replyTarget));
            kind = trim(target.optString("kind", ""));
            // optInt returns 0 when "id" is missing or not numeric, which lets the conversation
            // key supply it below.
            id = target.optInt("id", 0);
            if (!trim(target.optString("label", "")).isEmpty()) label = trim(target.optString("label", ""));
        } catch (Throwable ignored) {
        }
        String key = trim(conversationKey);
        int colon = key.indexOf(':');
        // colon > 0 requires a non-empty prefix, so ":42" is skipped. With key "dm:42" and no
        // JSON, kind becomes "dm" and id becomes 42. With "dm:abc", id stays 0 and null is
        // returned.
        if (colon > 0) {
            if (kind.isEmpty()) kind = key.substring(0, colon);
            if (id <= 0) id = parseInt(key.substring(colon + 1));
        }
        if (kind.isEmpty() || id <= 0) return null;
        ConversationRef ref = new ConversationRef();
        ref.kind = kind;
        ref.id = id;
        ref.label = label;
        return ref;
    }

    /**
     * getPackageInfo throws when the package is not installed, and every throwable is read as not
     * installed.
     */
    public static boolean isWrapperInstalled(Context context) {
        if (context == null) return false;
        try {
            context.getPackageManager().getPackageInfo(AppConfig.WRAPPER_PACKAGE_NAME, 0);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null or non-numeric input gives 0, and surrounding spaces are trimmed first, so " 7 " gives
     * 7.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(trim(value));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Turns null into "" so callers can call isEmpty, equals and putExtra without null checks.
     */
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
