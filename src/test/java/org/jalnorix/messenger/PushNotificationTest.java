/*
 * Tests the Firebase messaging service and FirebasePushHelper against the backend. A new token is
 * stored in the "ccm_fcm" preferences and registered, and the same token is uploaded again only
 * when it changes or twelve hours have passed. A data push becomes a notification with reply and
 * mark-read actions and an intent that opens the chat, and both actions reach the server. Each
 * test starts the backend, logs Alice in and grants the notification permission.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 60L * 60L * 1000L;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        TestBackend.login("alice");
        shadowOf((Application) TestBackend.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = TestBackend.app().getSystemService(NotificationManager.class);
    }

    private static JalnoRixFirebaseMessagingService service() {
        // create() runs onCreate, so each call returns a freshly created service instance.
        return Robolectric.buildService(JalnoRixFirebaseMessagingService.class).create().get();
    }

    private static SharedPreferences fcm() {
        return TestBackend.app().getSharedPreferences("ccm_fcm", 0);
    }

    /** Runs the call on a thread of its own group and waits until the (non-daemon) threads it starts end. */
    private static void settled(Runnable call) throws InterruptedException {
        // New threads join their creator's group, so enumerate() lists only threads the call
        // started, directly or through other threads in the group.
        ThreadGroup group = new ThreadGroup("push");
        Thread thread = new Thread(group, call);
        thread.start();
        thread.join();
        // At most 16 threads are looked at; the wait ends once every one still alive is a daemon,
        // including when none are left.
        Thread[] left = new Thread[16];
        TestBackend.waitFor(() -> Arrays.stream(left, 0, group.enumerate(left)).allMatch(Thread::isDaemon));
    }

    /** A message push from Bob, as Firebase hands it to the service. */
    private Notification pushFromBob(String body) {
        // The fields a message push carries; reply_target is itself a JSON string naming the
        // conversation.
        Map<String, String> data = new HashMap<>();
        data.put("kind", "dm");
        data.put("title", "Bob");
        data.put("body", body);
        data.put("sender_name", "Bob");
        data.put("conversation_key", "dm:2");
        data.put("reply_target", "{\"kind\":\"dm\",\"id\":2,\"label\":\"Bob\"}");
        data.put("unread", "2");
        service().onMessageReceived(new RemoteMessage.Builder("push@fcm.example").setData(data).build());
        Notification[] shown = shadowOf(notifications).getAllNotifications().toArray(new Notification[0]);
        // Exactly one notification must be showing, so the manager has to be empty before each
        // call.
        assertEquals(1, shown.length);
        return shown[0];
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithTheServer() {
        String token = "token-" + System.nanoTime();
        service().onNewToken(token);
        // The pending token is saved before the upload, which happens in the background; hence the
        // waits below.
        assertEquals(token, fcm().getString("pending_fcm_token", ""));
        TestBackend.waitFor(() -> token.equals(TestBackend.SERVER.lastPushToken()));
        String installId = new SessionStore(TestBackend.app()).getOrCreateInstallId();
        assertTrue(TestBackend.SERVER.last("register_device").contains(installId));
        // Set only once the server has accepted the token.
        TestBackend.waitFor(() -> FirebasePushHelper.hasRegisteredFcmToken(TestBackend.app()));
    }

    @Test
    public void tokenIsUploadedAgainOnlyWhenChangedOrAfterTwelveHours() throws Exception {
        JalnoRixFirebaseMessagingService service = service();
        String token = "token-" + System.nanoTime();
        settled(() -> service.onNewToken(token));
        assertEquals(token, TestBackend.SERVER.lastPushToken());

        // Eleven hours and fifty-nine minutes ago: still inside the window, so the same token is
        // not uploaded again and the timestamp stays as written.
        long almost = System.currentTimeMillis() - 12 * HOUR + 60_000L;
        fcm().edit().putLong("last_registered_fcm_at", almost).commit();
        settled(() -> service.onNewToken(token));
        assertEquals(almost, fcm().getLong("last_registered_fcm_at", 0L));

        // Exactly twelve hours ago counts as due: registerPendingToken uploads and writes a newer
        // time.
        long due = System.currentTimeMillis() - 12 * HOUR;
        fcm().edit().putLong("last_registered_fcm_at", due).commit();
        settled(() -> FirebasePushHelper.registerPendingToken(service));
        assertTrue(fcm().getLong("last_registered_fcm_at", 0L) > due);

        String changed = token + "-new";
        // A changed token is uploaded at once, whatever the timestamp.
        settled(() -> service.onNewToken(changed));
        assertEquals(changed, TestBackend.SERVER.lastPushToken());
        // A blank token is ignored and the pending token stays the changed one.
        settled(() -> service.onNewToken("  "));
        assertEquals(changed, fcm().getString("pending_fcm_token", ""));
    }

    @Test
    public void messagePushShowsNotificationWithReplyAndMarkRead() {
        Notification shown = pushFromBob("Dinner at eight?");
        assertEquals("ccm_messages_v354", shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel("ccm_messages_v354"));
        assertEquals("Bob", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dinner at eight?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Action 0 is the reply, with remote input key "ccm_reply"; action 1 broadcasts mark-read.
        assertEquals("ccm_reply", shown.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals("org.jalnorix.messenger.ACTION_MARK_READ",
                shadowOf(shown.actions[1].actionIntent).getSavedIntent().getAction());
        // Tapping the notification opens ChatActivity with a ConversationRef whose key equals the
        // push's conversation_key.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("dm:2", ((ConversationRef) open.getSerializableExtra("ref")).key());

        // A push without title or body still names the app and shows some text.
        notifications.cancelAll();
        // Only a conversation key: the title falls back to the app name.
        Map<String, String> bare = new HashMap<>();
        bare.put("conversation_key", "dm:3");
        service().onMessageReceived(new RemoteMessage.Builder("push@fcm.example").setData(bare).build());
        Notification plain = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(TestBackend.app().getString(R.string.app_name), plain.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(plain.extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0);
    }

    @Test
    public void replyAndMarkReadFromTheNotificationReachTheServer() throws Exception {
        String text = "On my way " + System.nanoTime();
        Notification.Action reply = pushFromBob("Where are you?").actions[0];
        // Builds the fill-in intent a typed reply would produce; send() merges it into the reply
        // PendingIntent.
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("ccm_reply", text);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(TestBackend.app(), 0, typed);
        TestBackend.waitFor(() -> String.valueOf(TestBackend.SERVER.last("push_quick_reply")).contains(text));
        assertTrue(TestBackend.SERVER.last("push_quick_reply").contains("\"id\":2"));
        // A successful reply also removes the notification.
        TestBackend.waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());

        pushFromBob("Hurry up").actions[1].actionIntent.send();
        // Runs the main looper so the mark-read broadcast is handled before the empty check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The mark-read request must carry the session's CSRF token and conversation id 2.
        String csrf = new SessionStore(TestBackend.app()).getCsrf();
        TestBackend.waitFor(() -> String.valueOf(TestBackend.SERVER.last("mark_read")).contains(csrf));
        assertTrue(TestBackend.SERVER.last("mark_read").contains("\"id\":2"));
    }
}
