/*
 * Handles two notification actions: a mark-read action and a direct reply. Mark-read cancels the
 * notification at once, then on a background thread finds the highest message id in the
 * conversation and marks the conversation read up to it. Any other action is treated as a reply:
 * the typed text is sent as a push quick reply when a reply target exists, otherwise as a normal
 * message to the conversation, and the notification is cancelled after sending. Both paths resolve
 * the conversation from a serialized "ref" extra, falling back to one built from the reply target.
 */
package org.jalnorix.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * Handles notification direct replies and mark-as-read actions.
 * Replies are posted directly through the API on a background thread.
 */
public class NotificationReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (context == null || intent == null) return;
        // A null action becomes "" and so takes the reply path.
        String action = trim(intent.getAction());
        if ("org.jalnorix.messenger.ACTION_MARK_READ".equals(action)) {
            handleMarkRead(context.getApplicationContext(), intent);
            return;
        }
        // Any action other than mark-read, including none, lands here; handleReply returns without
        // effect when the intent carries no remote-input results.
        handleReply(context.getApplicationContext(), intent);
    }

    private void handleReply(final Context appContext, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results == null) return;
        CharSequence reply = results.getCharSequence("ccm_reply");
        if (reply == null) return;
        // Whitespace-only replies are dropped before any network work starts.
        final String text = reply.toString().trim();
        if (text.isEmpty()) return;

        final String target = trim(intent.getStringExtra("reply_target"));
        // 0 is the "no notification" value; it suppresses the later cancel.
        final int notificationId = intent.getIntExtra("notification_id", 0);
        final ConversationRef ref = extractRef(intent, target);

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                JalnoRixApi api = new JalnoRixApi(appContext);
                // A non-empty reply target takes precedence over the conversation ref, so a ref is
                // only used when the target is absent.
                if (!target.isEmpty()) {
                    api.sendPushQuickReply(target, text);
                } else if (ref != null) {
                    api.sendMessage(ref, text);
                } else {
                    return;
                }
                // Reached only when a send call returned without throwing; if it throws, the catch
                // below skips this and the notification stays visible.
                if (notificationId != 0) NotificationManagerCompat.from(appContext).cancel(notificationId);
            } catch (Exception ignored) {
            }
        });
    }


    private void handleMarkRead(final Context appContext, Intent intent) {
        String target = trim(intent.getStringExtra("reply_target"));
        int notificationId = intent.getIntExtra("notification_id", 0);
        final ConversationRef ref = extractRef(intent, target);
        // The notification is cancelled before any network work and even when no conversation can
        // be resolved.
        if (notificationId != 0) {
            NotificationManagerCompat.from(appContext).cancel(notificationId);
        }
        if (ref == null) return;
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                JalnoRixApi api = new JalnoRixApi(appContext);
                int latest = 0;
                // The highest id is taken over all non-null returned messages, not from list
                // order, so the result does not depend on sorting.
                List<ChatMessage> messages = api.listMessages(ref, 0, 0, true);
                if (messages != null) {
                    for (ChatMessage m : messages) {
                        if (m != null && m.id > latest) latest = m.id;
                    }
                }
                // An empty or null list, or ids all at most 0, leaves latest at 0 and nothing is
                // marked.
                if (latest > 0) api.markRead(ref, latest);
            } catch (Exception ignored) {
            }
        });
    }

    private static ConversationRef extractRef(Intent intent, String target) {
        ConversationRef ref = null;
        try {
            // A missing extra or a value of another type, whose cast throws, both fall through to
            // the reply-target lookup.
            ref = (ConversationRef) intent.getSerializableExtra("ref");
        } catch (Throwable ignored) {
        }
        if (ref != null) return ref;
        return NotificationHelper.refFromReplyTarget("", "", target);
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
