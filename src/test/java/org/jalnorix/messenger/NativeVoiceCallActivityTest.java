/*
 * Robolectric tests that drive NativeVoiceCallActivity against the test backend, with Alice logged
 * in on the device and Bob acting as the remote side through his own server calls. Each test opens
 * the screen for a conversation (Alice calls out) or for a call path (Alice receives a call).
 * Offers, answers and candidates then travel through the server's signal queue, and the test
 * checks the screen's views, the audio routing and the server's call record. tick advances the
 * main looper's clock while it waits, so the activity's polls and delayed steps run; toBob reads
 * the signal queue and bobSends writes to it.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import io.livekit.android.LiveKit;
import io.livekit.android.room.Room;
import io.livekit.android.room.track.CameraPosition;
import io.livekit.android.room.track.LocalVideoTrackOptions;
import io.livekit.android.room.track.VideoPreset43;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import org.jalnorix.backend.Backend;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeVoiceCallActivityTest {
    /**
     * The Robolectric application, used to build intents, read strings and inspect started
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can read the backend's recorded requests and call state, and lock it to stall
     * requests.
     */
    private Backend server;
    private TestBackend.Peer bob;
    /**
     * Set by call() or directly by a test; view() and text() read through it.
     */
    private NativeVoiceCallActivity screen;
    /**
     * Kept so a test can deliver a new intent or drive pause, stop and destroy.
     */
    private ActivityController<NativeVoiceCallActivity> controller;

    /** Like TestBackend.waitFor, but the main looper's clock moves on too, so polls and delays run. */
    static void tick(BooleanSupplier condition) {
        // Each check first moves the looper clock 300 ms, so a condition that needs, for example,
        // three polling rounds turns true within a few checks; waitFor decides how long to keep
        // trying.
        TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return condition.getAsBoolean();
        });
    }

    /**
     * Runs before every test: a fresh backend, Alice's session on the device, Bob as a separate
     * peer, and the three permissions the call screen uses granted to the app up front.
     */
    @Before
    public void loginAlice() throws Exception {
        server = TestBackend.start();
        TestBackend.login("alice");
        bob = new TestBackend.Peer("bob");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Opens an outgoing call for a conversation ref; setup() takes the activity through create,
     * start and resume.
     */
    private NativeVoiceCallActivity call(String kind, int id) {
        ConversationRef ref = new ConversationRef();
        ref.kind = kind;
        ref.id = id;
        controller = Robolectric.buildActivity(NativeVoiceCallActivity.class, NativeVoiceCallActivity.intentForConversation(app, ref)).setup();
        screen = controller.get();
        // The call screen asks the ring service for the ongoing-call notification, with the new call id.
        tick(() -> shadowOf(app).peekNextStartedService() != null);
        return screen;
    }

    private int startedCallId() {
        // getNextStartedService removes the entry that call() only peeked at, so each test reads
        // the call id once; 0 comes back if the extra is missing.
        return shadowOf(app).getNextStartedService().getIntExtra("call_id", 0);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Waits for the nth signal of this type that Alice sent Bob and returns its payload. */
    private JSONObject toBob(int callId, String type, int nth) {
        // A one-slot array, because the lambda below can't assign a local variable.
        JSONObject[] found = new JSONObject[1];
        tick(() -> {
            // Always asks from after_id 0, so the whole history is scanned on every check and
            // "nth" counts from the call's first signal; toBob(id, "offer", 2) skips the first
            // offer.
            JSONArray all = bob.call("poll_signals", "call_id", callId, "after_id", 0).optJSONArray("signals");
            // seen counts only signals of the wanted type, and the loop stops as soon as the nth
            // one is found.
            for (int i = 0, seen = 0; i < all.length() && found[0] == null; i++) {
                if (type.equals(all.optJSONObject(i).optString("type")) && ++seen == nth) found[0] = all.optJSONObject(i).optJSONObject("payload");
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Bob signals Alice; returns once her app has fetched the signal. */
    private void bobSends(int callId, String type, String sdp) throws Exception {
        // Targets user 1, the id Bob's start_call uses to reach Alice; signal_count is the queue
        // length after this signal.
        int n = bob.call("send_signal", "call_id", callId, "type", type, "to_user_id", 1, "payload", new JSONObject().put("type", type).put("sdp", sdp)).optInt("signal_count");
        // Waits until Alice's latest poll_signals request carries after_id equal to that count,
        // which means she has fetched up to Bob's signal: with a count of 3 the request must
        // contain "after_id":"3". String.valueOf keeps the check working before any poll has been
        // recorded.
        tick(() -> String.valueOf(server.last("poll_signals")).contains("\"after_id\":\"" + n + "\""));
    }

    @Test
    public void callPathGivesTheCallId() {
        String[] paths = {"/fbp/phone.php?call_id=42", AppConfig.API_BASE_URL + "/phone.php?x=1&call_id=7", "/fbp/phone.php?call_id=abc", "/fbp/phone.php", null};
        int[] ids = {42, 7, 0, 0, 0};
        for (int i = 0; i < paths.length; i++) {
            assertEquals(paths[i], ids[i], NativeVoiceCallActivity.intentForCallPath(app, paths[i], true).getIntExtra("call_id", -1));
        }
    }

    @Test
    public void incomingCallAutoAcceptsAnswersBobsOfferAndEnds() throws Exception {
        int id = bob.call("start_call", "target_user_id", 1).optJSONObject("call").optInt("id");
        screen = Robolectric.buildActivity(NativeVoiceCallActivity.class,
                NativeVoiceCallActivity.intentForCallPath(app, "/fbp/phone.php?call_id=" + id, true)).setup().get();
        tick(() -> server.call(id).contains("\"status\":\"active\""));
        // A minimal audio offer with mid 0: the answer must carry an audio line and the first
        // candidate must name mid "0".
        bobSends(id, "offer", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=sendrecv\r\n");
        assertTrue(toBob(id, "answer", 1).getString("sdp").contains("m=audio"));
        assertEquals("0", toBob(id, "candidate", 1).getString("sdpMid"));
        tick(() -> text(R.id.callStatusText).equals(app.getString(R.string.voice_status_active)));

        // Ending shows the ended status at once, while the server update and finishing follow
        // asynchronously.
        view(R.id.endButton).performClick();
        assertEquals(app.getString(R.string.voice_status_ended), text(R.id.callStatusText));
        tick(() -> server.call(id).contains("\"status\":\"ended\"") && screen.isFinishing());
    }

    /** Carol's call reaches the screen that still shows Bob's answered call: it turns to her incoming call. */
    @Test
    public void aNewCallOnTheOpenScreenShowsItsIncomingScreen() throws Exception {
        int first = bob.call("start_call", "target_user_id", 1).optJSONObject("call").optInt("id");
        controller = Robolectric.buildActivity(NativeVoiceCallActivity.class,
                NativeVoiceCallActivity.intentForCallPath(app, "/fbp/phone.php?call_id=" + first, true)).setup();
        screen = controller.get();
        tick(() -> server.call(first).contains("\"status\":\"active\""));
        int second = new TestBackend.Peer("carol").call("start_call", "target_user_id", 1).optJSONObject("call").optInt("id");
        controller.newIntent(NativeVoiceCallActivity.intentForCallPath(app, "/fbp/phone.php?call_id=" + second, false));
        assertTrue(view(R.id.incomingActions).isShown());
        assertFalse(view(R.id.activeActions).isShown());
    }

    @Test
    public void inCallControlsMuteRouteVideoCameraInviteAndPip() throws Exception {
        call("dm", 2);
        int id = startedCallId();
        bob.call("join_call", "call_id", id);
        JSONObject offer = toBob(id, "offer", 1);
        bobSends(id, "answer", offer.getString("sdp"));

        // Muting flips the button's content description to the unmute label.
        view(R.id.muteButton).performClick();
        assertEquals(app.getString(R.string.voice_unmute), view(R.id.muteButton).getContentDescription());
        AudioManager audio = screen.getSystemService(AudioManager.class);
        view(R.id.speakerButton).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        // With no Bluetooth device available, the Bluetooth button turns the speaker off and
        // leaves no communication device set.
        view(R.id.bluetoothButton).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(null, audio.getCommunicationDevice());
        // Once a Bluetooth SCO device is listed, the same button routes audio to it, still with
        // the speaker off.
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        shadowOf(audio).addAvailableCommunicationDevice(headset, false);
        view(R.id.bluetoothButton).performClick();
        assertEquals(headset, audio.getCommunicationDevice());
        assertFalse(audio.isSpeakerphoneOn());

        // Turning video on renegotiates: the second offer must add a video line.
        view(R.id.videoButton).performClick();
        tick(() -> view(R.id.localVideoPreview).isShown());
        offer = toBob(id, "offer", 2);
        assertTrue(offer.getString("sdp").contains("m=video"));
        bobSends(id, "answer", offer.getString("sdp"));
        tick(() -> view(R.id.remoteVideoPrimary).isShown());
        // Switching camera shows the releasing-camera status immediately, and the local preview
        // returns once the switch completes.
        view(R.id.switchCameraButton).performClick();
        assertEquals(app.getString(R.string.voice_video_releasing_camera), text(R.id.callVideoStatusText));
        tick(() -> view(R.id.localVideoPreview).isShown());
        view(R.id.videoButton).performClick();
        assertFalse(view(R.id.localVideoPreview).isShown());
        // Bob answers the camera switch's offer with his camera off: his video tile goes.
        toBob(id, "offer", 3);
        bobSends(id, "answer", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=sendrecv\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=recvonly\r\n");
        tick(() -> !view(R.id.remoteVideoPrimary).isShown());

        // Picks the first entry of the invite dialog; the server must then list user 3 as invited
        // to this call.
        view(R.id.inviteButton).performClick();
        tick(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        tick(() -> server.call(id).contains("\"user_id\":3,\"status\":\"invited\""));

        // Back during a call enters picture-in-picture instead of closing the screen.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isInPictureInPictureMode());
    }

    /** The system closes the picture-in-picture window while a poll waits on the server. */
    @Test
    public void closingTheScreenWithAPollInFlightHandsNoWorkOn() throws Exception {
        // No assertion: the test passes as long as nothing throws while the stalled poll completes
        // after the activity is destroyed.
        call("dm", 2);
        int id = startedCallId();
        bob.call("join_call", "call_id", id);
        bobSends(id, "answer", toBob(id, "offer", 1).getString("sdp"));
        screen.getOnBackPressedDispatcher().onBackPressed();
        // Destroying inside the lock means the poll can't return before the activity is gone.
        synchronized (server) {
            // The next poll starts and waits for the server, which this lock holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            controller.pause().stop().destroy();
        }
        // Real time for the released poll's thread to finish, then three seconds of looper time to
        // run anything it posts back to the main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void groupCallJoinsLiveKitRoomShowsVideoTilesAndRecords() throws Exception {
        call("gdm", 1);
        int id = startedCallId();
        // The LiveKit engine's own status text for a connected room.
        tick(() -> text(R.id.callStatusText).equals("Разговор"));
        bob.call("join_call", "call_id", id);
        JSONObject lk = bob.call("livekit_token", "call_id", id).getJSONObject("livekit");
        Room room = LiveKit.create(app);
        // runBlocking bridges Java to the suspending connect: the lambda passes the coroutine
        // continuation c straight through.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (Function2<CoroutineScope, Continuation<? super Unit>, Object>)
                (scope, c) -> room.connect(lk.optString("server_url"), lk.optString("token"), c));
        // Bob publishes a front-camera track, which must appear as Alice's primary remote tile.
        room.getLocalParticipant().publishVideoTrack(room.getLocalParticipant().createVideoTrack("camera",
                new LocalVideoTrackOptions(CameraPosition.FRONT, VideoPreset43.H480.getCapture())));
        tick(() -> view(R.id.liveKitRemoteVideoPrimary).isShown());
        view(R.id.videoButton).performClick();
        tick(() -> view(R.id.liveKitLocalVideoPreview).isShown());
        // Back from picture-in-picture, the room's video shows again at once.
        screen.onPictureInPictureModeChanged(false, screen.getResources().getConfiguration());
        assertTrue(view(R.id.liveKitRemoteVideoPrimary).isShown());

        // Recording toggles: the first click shows the active status, the second shows ready, and
        // the stop request carries the call id as a string.
        view(R.id.recordButton).performClick();
        tick(() -> text(R.id.callVideoStatusText).equals(app.getString(R.string.voice_recording_active)));
        view(R.id.recordButton).performClick();
        tick(() -> text(R.id.callVideoStatusText).equals(app.getString(R.string.voice_recording_ready)));
        assertTrue(server.last("recording_stop").contains("\"call_id\":\"" + id + "\""));
        // Disconnects Bob's room so it doesn't outlive the test.
        room.disconnect();
    }
}
