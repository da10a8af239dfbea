package org.jalnorix.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

/**
 * The "ccm_poll" periodic work: reads the inbox and announces conversations with new unread
 * messages. What was announced is kept per conversation key as "unread|sort_ts".
 */
public class NotificationPollWorker extends Worker {
    private static final String PREFS = "ccm_poll_announced";

    public NotificationPollWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * A conversation is announced when its unread count grew or its last activity changed since
     * the last announcement. A read conversation is forgotten, so its next message is announced.
     * Without a session, or with notifications turned off, the run succeeds without work.
     */
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SessionStore store = new SessionStore(context);
        if (!store.isLoggedIn() || !store.areNotificationsEnabled()) return Result.success();
        List<ConversationRef> inbox;
        try {
            inbox = new JalnoRixApi(context).fetchInbox();
        } catch (AuthExpiredException e) {
            // Retrying cannot help until the user logs in again.
            return Result.success();
        } catch (Exception e) {
            return Result.retry();
        }
        SharedPreferences announced = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = announced.edit();
        for (ConversationRef ref : inbox) {
            String key = ref.key();
            if (ref.unread <= 0) {
                editor.remove(key);
                continue;
            }
            String previous = announced.getString(key, "");
            int bar = previous.indexOf('|');
            int previousUnread = bar > 0 ? parseInt(previous.substring(0, bar)) : 0;
            String previousSortTs = bar > 0 ? previous.substring(bar + 1) : "";
            editor.putString(key, ref.unread + "|" + ref.sortTs);
            if (!previous.isEmpty() && ref.unread <= previousUnread && ref.sortTs.equals(previousSortTs)) continue;
            String body = TextUtils.isEmpty(ref.body) ? ref.subtitle : ref.body;
            NotificationHelper.showPushNotification(context, ref.kind, ref.label, body, ref.label,
                    ref.senderAvatarUrl, key, "", "", ref.unread, "", false);
        }
        editor.apply();
        return Result.success();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
