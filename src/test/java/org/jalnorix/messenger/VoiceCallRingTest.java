package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.View;
import java.time.Duration;
import java.util.ArrayList;
import org.jalnorix.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallRingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend server;
    private TestBackend.Peer bob;
    /**
     * deliver() builds a new controller when there is none or the last service stopped itself, so
     * start intents never go to a stopped instance.
     */
    private ServiceController<VoiceCallRingService> ring;

    @Before
    public void loginAlice() throws Exception {
        // TestBackend.start must run before login, so that WorkManager and the FileProvider state
        // are set up before the app's first request.
        server = TestBackend.start();
        TestBackend.login("alice");
        bob = new TestBackend.Peer("bob");
        // Granted so the app's permission check for self-managed calls passes; the Telecom tests
        // wait for the call to appear there.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS);
    }

    /** Bob calls Alice; the call push reaches NotificationHelper as the messaging service hands it over. */
    private int push(boolean withPath) {
        // Target user 1 is alice; the call id comes from the "call" object in phone_api's reply.
        int id = bob.call("start_call", "target_user_id", 1).optJSONObject("call").optInt("id");
        // withPath decides whether the push carries a phone.php path with the call id; the accept
        // test pushes without one and then finds no banner dialog.
        NotificationHelper.showPushNotification(app, "call", "Incoming call", "Bob is calling", "Bob", "", "dm:2", "",
                withPath ? "/fbp/phone.php?call_id=" + id : "", 0, String.valueOf(id), false);
        deliver();
        return id;
    }

    /** The system's part: runs the start intents the app sent to the ring service. */
    private void deliver() {
        // Idling first runs main-thread work that may still have to start the service.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (ring == null || shadowOf(ring.get()).isStoppedBySelf()) ring = Robolectric.buildService(VoiceCallRingService.class).create();
            ring.withIntent(i).startCommand(0, 0);
        }
    }

    private Notification shown(int id) {
        // The notification slot comes from the service's own call-id mapping, so the test reads
        // the same slot the service posts to.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(VoiceCallRingService.notificationIdForCall(id));
    }

    private boolean ringing() {
        // Ringing is judged by vibration alone.
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /** The system call UI taps a button of the call notification. */
    private void tap(Notification n, String key) throws Exception {
        ((PendingIntent) n.extras.getParcelable(key)).send();
        // Sending the PendingIntent may only queue a service start, so deliver() runs it before
        // any assertion.
        deliver();
    }

    /** The call screen the app opened, auto-accepting this call. */
    private Intent callScreen(int id) {
        // getNextStartedActivity consumes the intent it returns, so each call reads the next
        // activity start in order.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeVoiceCallActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("auto_accept", false));
        assertEquals(id, screen.getIntExtra("call_id", 0));
        return screen;
    }

    private void tapBanner(int label) {
        // If no view shows the label, find returns null and performClick fails the test with a
        // NullPointerException.
        find(ShadowDialog.getLatestDialog(), app.getString(label)).performClick();
        deliver();
    }

    private static View find(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    private boolean alice(int id, String state) {
        // A plain substring match on the JSON from Backend.call, so it relies on user_id and
        // status being written next to each other in that order.
        return server.call(id).contains("\"user_id\":1,\"status\":\"" + state + "\"");
    }

    @Test
    public void callPushRingsRegistersWithTelecomShowsBannerAndTimesOut() {
        Robolectric.buildActivity(MainActivity.class).setup();
        int id = push(true);
        Notification n = shown(id);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(ringing());
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        TestBackend.waitFor(() -> !telecom.getAllIncomingCalls().isEmpty());
        assertTrue(find(ShadowDialog.getLatestDialog(), "Bob").isShown());

        // Advancing the main looper by 60 seconds passes the ring timeout; after that the
        // notification must be gone and the vibration stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        deliver();
        assertNull(shown(id));
        assertFalse(ringing());
    }

    @Test
    public void acceptFromNotificationStopsRingingAndOpensCallScreenThenEndReachesServer() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        int id = push(false);
        assertNull(ShadowDialog.getLatestDialog());
        tap(shown(id), Notification.EXTRA_ANSWER_INTENT);
        assertFalse(ringing());
        Intent screen = callScreen(id);
        // The open_path extra must lead back to the same call id when turned into an intent again.
        assertEquals(id, NativeVoiceCallActivity.intentForCallPath(app, screen.getStringExtra("open_path"), true).getIntExtra("call_id", 0));
        Notification active = shown(id);
        assertEquals(app.getString(R.string.voice_status_active), active.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        tap(active, Notification.EXTRA_HANG_UP_INTENT);
        assertNull(shown(id));
        // The hang-up reaches the server from a background thread, so the test polls for Alice's
        // "left" status.
        TestBackend.waitFor(() -> alice(id, "left"));

        // A second call after the first ended checks that accepting from the banner also stops
        // ringing and opens the call screen.
        int other = push(true);
        tapBanner(R.string.voice_call_accept);
        assertFalse(ringing());
        callScreen(other);
    }

    @Test
    public void telecomAnswerStopsRingingAndOpensCallScreen() {
        int id = push(true);
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        TestBackend.waitFor(() -> !telecom.getAllIncomingCalls().isEmpty());
        // allowIncomingCall has the shadow create the app's Connection, and onAnswer stands in for
        // the system UI answering it.
        Connection connection = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        connection.onAnswer();
        deliver();
        assertFalse(ringing());
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertEquals("telecom", callScreen(id).getStringExtra("accept_source"));
    }

    @Test
    public void muteSilencesAndDeclineOrLaterReachTheServer() throws Exception {
        int first = push(true);
        Notification n = shown(first);
        // The mute action has no call-style extra key, so it is found by its title.
        for (Notification.Action a : n.actions) {
            if (app.getString(R.string.voice_call_mute).equals(a.title.toString())) a.actionIntent.send();
        }
        deliver();
        assertFalse(ringing());
        assertEquals(app.getString(R.string.voice_call_muted_body), shown(first).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Declining uses the earlier notification n, whose intents still belong to the first call.
        tap(n, Notification.EXTRA_DECLINE_INTENT);
        assertNull(shown(first));
        TestBackend.waitFor(() -> alice(first, "declined"));

        Robolectric.buildActivity(MainActivity.class).setup();
        int second = push(true);
        // "Later" must both decline on the server and send the localized later-message, which
        // server.last("call_later") records.
        tapBanner(R.string.voice_call_later);
        assertFalse(ringing());
        TestBackend.waitFor(() -> alice(second, "declined"));
        assertTrue(server.last("call_later").contains(app.getString(R.string.voice_call_later_message)));
    }
}
