/*
 * Runs the screen for a single voice or video call, carrying media over either a WebRTC mesh (one
 * PeerConnection per joined participant) or a LiveKit room engine, as chosen by the server's
 * media_backend field. onCreate and onNewIntent read the intent extras, decide between outgoing,
 * incoming and idle, and after the microphone permission either start a call through JalnoRixApi
 * or join one. applyCallPayload stores each server call object in latestCall, and that object
 * drives participants, offer roles, invite and video limits. For mesh calls, a poll chain fetches
 * signals every 900 ms and feeds handleSignal, then syncPeerConnections. API calls run in order on
 * the single io thread, while views and WebRTC objects are changed through the main-thread handler
 * ui. Audio routing goes through AudioManager directly, or through VoiceTelecomManager while
 * coreTelecomManaged is set, and cleanupRtc tears everything down.
 */
package org.jalnorix.messenger;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import io.livekit.android.renderer.SurfaceViewRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Native call screen: WebRTC mesh calls or LiveKit rooms, signaled through JalnoRixApi.
 */
public class NativeVoiceCallActivity extends BaseActivity {
    /**
     * Intent extra keys read by readIntent. The int and boolean extras fall back to the values
     * already held, so a later intent that omits them keeps the earlier call's values. The string
     * extras fall back to an empty string.
     */
    public static final String EXTRA_ACCEPT_SOURCE = "accept_source";
    public static final String EXTRA_AUTO_ACCEPT = "auto_accept";
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_CONVERSATION_ID = "conversation_id";
    public static final String EXTRA_CONVERSATION_KIND = "conversation_kind";
    public static final String EXTRA_INITIAL_ROUTE = "initial_route";
    public static final String EXTRA_OPEN_PATH = "open_path";
    public static final String EXTRA_PEER_AVATAR_URL = "peer_avatar_url";
    public static final String EXTRA_PEER_LABEL = "peer_label";
    public static final String EXTRA_TARGET_USER_ID = "target_user_id";
    public static final String EXTRA_VIDEO_CALL = "video_call";

    /**
     * Builds an intent from a deep-link path by reading its call_id query parameter. For example,
     * "/fbp/phone.php?call_id=42" yields call id 42. A null path, a missing parameter or a
     * non-numeric value leaves the call id at 0, and onCreate then shows only the idle incoming
     * text unless other extras apply.
     */
    public static Intent intentForCallPath(Context context, String path, boolean accept) {
        Intent intent = new Intent(context, NativeVoiceCallActivity.class);
        // Reuse an existing call screen instead of stacking a second one.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // 0 is the "no call" value that every callId > 0 check in this class treats as absent.
        int id = 0;
        try {
            Uri uri = Uri.parse(path == null ? "" : path);
            // Integer.parseInt throws when the parameter is missing (null) or not numeric, and the
            // catch below keeps id at 0.
            id = Integer.parseInt(uri.getQueryParameter("call_id"));
        } catch (Throwable ignored) {}
        intent.putExtra(EXTRA_CALL_ID, id);
        intent.putExtra(EXTRA_AUTO_ACCEPT, accept);
        return intent;
    }

    /**
     * Same result as intentForConversation. Both names build the identical intent.
     */
    public static Intent intentForTarget(Context context, ConversationRef ref) {
        return intentForConversation(context, ref);
    }

    /**
     * Copies the conversation identity into extras but sets no call id, because outgoing calls get
     * their id from the start-call API response. A null ref yields a bare intent that lands in
     * onCreate's idle branch.
     */
    public static Intent intentForConversation(Context context, ConversationRef ref) {
        Intent intent = new Intent(context, NativeVoiceCallActivity.class);
        if (ref != null) {
            intent.putExtra(EXTRA_CONVERSATION_KIND, ref.kind);
            intent.putExtra(EXTRA_CONVERSATION_ID, ref.id);
            intent.putExtra(EXTRA_PEER_LABEL, ref.label);
            intent.putExtra(EXTRA_PEER_AVATAR_URL, ref.senderAvatarUrl);
            // For a direct conversation the conversation id is also the peer's user id, which
            // makes onCreate take the outgoing branch through targetUserId > 0.
            if (ref.isDirect()) intent.putExtra(EXTRA_TARGET_USER_ID, ref.id);
        }
        return intent;
    }

    /**
     * Mesh calls allow video only while participantCount(), which counts this user, is at most 3.
     * LiveKit calls ignore this limit.
     */
    private static final int VIDEO_PARTICIPANT_LIMIT = 3;
    /**
     * Distinct request codes let onRequestPermissionsResult pick the pending runnable that matches
     * the prompt just answered.
     */
    private static final int REQ_MIC = 4101;
    private static final int REQ_BT = 4102;
    private static final int REQ_CAMERA = 4103;
    /**
     * Process-wide flag, because PeerConnectionFactory.initialize needs to run only once per
     * process, even across activity instances. It is read and written from ensureFactory, which
     * runs on main-thread paths.
     */
    private static boolean factoryInitialized = false;
    /**
     * Weak handle to the live call screen, so the static applyTelecom* and applyCoreTelecomManaged
     * entry points can reach it without keeping a destroyed activity alive. onCreate replaces it
     * and onDestroy clears it.
     */
    private static volatile WeakReference<NativeVoiceCallActivity> activeInstance = new WeakReference<>(null);

    /**
     * Immutable capture and encoding setting: resolution and fps go to the camera capturer, and
     * fps and bitrate go to each RTP encoding.
     */
    private static class VideoProfile {
        final String name;
        final int width;
        final int height;
        final int fps;
        final int bitrateBps;

        VideoProfile(String name, int width, int height, int fps, int bitrateBps) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrateBps = bitrateBps;
        }
    }

    /**
     * Ordered from best to worst quality, so a higher index means lower quality. Index 0 is the
     * default start and index 2 is the start and floor once the call has three or more
     * participants (see initialVideoProfileIndex). For example, index 1 captures 480×360 at 20 fps
     * and caps encoding at 600 kbps.
     */
    private static final VideoProfile[] VIDEO_PROFILES = new VideoProfile[]{
            new VideoProfile("normal", 640, 480, 24, 850_000),
            new VideoProfile("balanced", 480, 360, 20, 600_000),
            new VideoProfile("low", 352, 288, 18, 390_000),
            new VideoProfile("fallback", 320, 240, 15, 260_000)
    };

    private JalnoRixApi api;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Main-thread handler. Every view change and every WebRTC object change in this class is
     * posted here from the io thread or from WebRTC callbacks.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    // Work handed over after onDestroy's shutdownNow (a poll in flight reposting itself) is dropped.
    private final ExecutorService io = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Kept as fields so removeCallbacks can cancel the exact pending instance, and so startPolling
     * can collapse duplicate chains into one.
     */
    private final Runnable pollRunnable = new Runnable() { @Override public void run() { pollSignals(); } };
    private final Runnable videoStatsRunnable = new Runnable() { @Override public void run() { evaluateVideoQuality(); } };
    private final Runnable recordingStatusRunnable = new Runnable() { @Override public void run() { pollRecordingStatus(); } };

    private View root;
    private LinearLayout card;
    private ImageView avatar;
    private TextView peerName;
    private TextView statusText;
    private TextView participantsText;
    private TextView videoStatusText;
    private FrameLayout videoStage;
    private LinearLayout incomingActions;
    private LinearLayout activeActions;
    private LinearLayout callRouteControlsRow;
    private ImageButton acceptButton;
    private ImageButton declineButton;
    private ImageButton laterButton;
    private ImageButton muteButton;
    private ImageButton inviteButton;
    private ImageButton videoButton;
    private ImageButton switchCameraButton;
    private ImageButton recordButton;
    private ImageButton earpieceButton;
    private ImageButton speakerButton;
    private ImageButton bluetoothButton;
    private ImageButton endButton;

    /**
     * Snapshot taken by startAudioSession before switching to communication mode.
     * stopLegacyAudioSession restores it.
     */
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private boolean previousSpeaker = false;
    private boolean audioSessionActive = false;
    /**
     * Set once the user taps a route button. After that, autoRouteSpeakerForVideo no longer moves
     * audio to the speaker when video appears.
     */
    private boolean routeUserSelected = false;
    /**
     * Ensures the automatic speaker switch happens only once per stretch of visible video. It is
     * cleared when video disappears.
     */
    private boolean videoAutoSpeakerApplied = false;
    private int callId = 0;
    private int targetUserId = 0;
    private int localUserId = 0;
    private boolean autoAccept = false;
    private boolean outgoing = false;
    private boolean accepted = false;
    private boolean ended = false;
    private boolean muted = false;
    /**
     * Highest signal id seen so far, sent as the cursor in each poll so the server returns only
     * newer signals.
     */
    private int lastSignalId = 0;
    /**
     * Current audio route as one of "earpiece", "speaker" or "bluetooth". setRoute rewrites it to
     * "earpiece" when the requested route cannot be applied, so the buttons reflect what Android
     * actually routes.
     */
    private String route = "earpiece";
    private String initialRoute = "";
    private String acceptSource = "";
    /**
     * When true, audio mode and routing are requested from VoiceTelecomManager, and AudioManager
     * is left alone.
     */
    private boolean coreTelecomManaged = false;
    private boolean videoCallInvitation = false;
    private String conversationKind = "";
    private int conversationId = 0;
    /**
     * Filled in place by parseIceServers. After any parse it holds at least the two fallback STUN
     * entries.
     */
    private final List<PeerConnection.IceServer> configuredIceServers = new ArrayList<>();

    private boolean liveKitAvailable = false;
    private boolean nativeLiveKitEnabled = false;
    private String liveKitUrl = "";
    /**
     * Taken from each call payload. "livekit" (case-insensitive) selects the room engine, and any
     * other value runs the mesh path.
     */
    private String mediaBackend = "p2p";
    private NativeLiveKitCallEngine liveKitEngine;
    private SurfaceViewRenderer liveKitRemoteVideoPrimary;
    private SurfaceViewRenderer liveKitRemoteVideoSecondary;
    private SurfaceViewRenderer liveKitRemoteVideoTertiary;
    private SurfaceViewRenderer liveKitRemoteVideoQuaternary;
    private SurfaceViewRenderer liveKitLocalVideoPreview;
    private boolean liveKitRemoteVideoVisible = false;
    private boolean liveKitLocalVideoVisible = false;
    /**
     * Remote video count reported by the LiveKit engine. It can exceed the four available
     * renderers, and applyLiveKitRemoteGrid then shows an overflow note.
     */
    private int liveKitRemoteVideoCount = 0;
    private boolean recordingAvailable = false;
    private boolean recordingActive = false;
    private boolean recordingBusy = false;
    /**
     * One deferred action per permission type. A new request of the same type overwrites the
     * earlier pending action.
     */
    private Runnable pendingAfterMic;
    private Runnable pendingAfterBluetooth;
    private Runnable pendingAfterCamera;

    /**
     * Last call object from the server. It drives participant lists, the offer role in
     * shouldMakeOffer, invite visibility and the video participant limit.
     */
    private JSONObject latestCall;
    private JSONObject latestVoiceConfig;

    private PeerConnectionFactory factory;
    private EglBase eglBase;
    private SurfaceTextureHelper surfaceTextureHelper;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    /**
     * Remote user id to mesh peer state, in insertion order. Entries are added by makePeer and
     * removed by closePeer.
     */
    private final Map<Integer, PeerState> peers = new LinkedHashMap<>();

    private VideoSource videoSource;
    private VideoCapturer videoCapturer;
    private VideoTrack localVideoTrack;
    private org.webrtc.SurfaceViewRenderer remoteVideoPrimary;
    private org.webrtc.SurfaceViewRenderer remoteVideoSecondary;
    private org.webrtc.SurfaceViewRenderer localVideoPreview;
    /**
     * Mesh local video state: localVideoWanted records intent, and videoStarting covers the gap
     * between a tap and the delayed capture start (or a camera switch).
     */
    private boolean localVideoWanted = false;
    private boolean videoStarting = false;
    private boolean usingFrontCamera = true;
    /**
     * Index into VIDEO_PROFILES shared by all peers, so a stats sample from any one peer can move
     * it.
     */
    private int videoProfileIndex = 0;
    private long lastVideoProfileChangeMs = 0L;
    /**
     * Both keyed by remote user id. Tracks hold each received video track, and sinks record which
     * of the two mesh renderers that track draws into.
     */
    private final Map<Integer, VideoTrack> remoteVideoTracks = new LinkedHashMap<>();
    private final Map<Integer, org.webrtc.SurfaceViewRenderer> remoteVideoSinks = new LinkedHashMap<>();
    /**
     * Toggled by taps on the video stage: fill crops the remote video to the renderer, fit
     * letterboxes it.
     */
    private boolean remoteVideoZoomFill = false;

    /** Per-peer state for a WebRTC mesh room. */
    private static class PeerState {
        final int userId;
        PeerConnection pc;
        RtpSender videoSender;
        /**
         * makingOffer blocks a second createOffer while one is in flight. offerSent stops
         * syncPeerConnections from re-offering until renegotiateAllPeers clears it.
         * remoteDescriptionSet decides whether incoming candidates are applied or buffered.
         */
        boolean makingOffer = false;
        boolean offerSent = false;
        boolean remoteDescriptionSet = false;
        boolean tracksAdded = false;
        /**
         * -1 marks "no stats sample yet". The two sample counters count consecutive poor or good
         * samples and reset each other.
         */
        long lastVideoFramesEncoded = -1L;
        int poorVideoSamples = 0;
        int goodVideoSamples = 0;
        /**
         * Candidates that arrived before a remote description was set. flushPendingCandidates
         * applies them once it is.
         */
        final List<IceCandidate> pendingCandidates = new ArrayList<>();

        PeerState(int userId) { this.userId = userId; }
    }

    /**
     * Window flags are applied before setContentView, and views are bound before readIntent
     * because readIntent writes the peer name and avatar. Then one of three branches runs: a
     * target user or a context conversation starts an outgoing call, a call id alone shows the
     * incoming screen, and neither leaves only the incoming status text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = new WeakReference<>(this);
        prepareFullScreenCallWindow();
        setContentView(R.layout.activity_native_voice_call);
        api = new JalnoRixApi(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        bindViews();
        applyTheme();
        // Needs the views bound above, because a label or avatar extra is written straight into
        // them.
        readIntent(getIntent());
        setupButtons();
        // Depends on readIntent having set callId and coreTelecomManaged, because it pulls mute
        // and route for that call.
        applyTelecomStateToUi();
        installBackToPiPGuard();

        // Outgoing wins even when a call id is also present, because targetUserId or the
        // conversation kind is checked first.
        if (targetUserId > 0 || isContextOutgoing()) {
            outgoing = true;
            showActiveUi(getString(R.string.voice_status_calling));
            ensureMicThen(this::startOutgoingCall);
        } else if (callId > 0) {
            showIncomingUi();
            loadCallStatus();
            // Joins without waiting for the accept button. When the microphone permission is
            // missing, the join waits until the permission is granted.
            if (autoAccept) ensureMicThen(this::joinIncomingCall);
        } else {
            statusText.setText(R.string.voice_call_incoming);
        }
    }


    /**
     * Runs when the SINGLE_TOP flags reuse this screen. The reset must read the incoming extras
     * before readIntent overwrites callId, and previousCallId is captured first because the reset
     * zeroes callId.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int previousCallId = callId;
        resetForIncomingIntentIfNeeded(intent);
        setIntent(intent);
        readIntent(intent);
        // A new call on the reused screen starts from the incoming screen, as in onCreate.
        if (previousCallId > 0 && callId > 0 && callId != previousCallId) {
            showIncomingUi();
            loadCallStatus();
        }
        // Runs after the call switch above, so an auto-accepted new call joins with freshly reset
        // state, and accepted is false again.
        if (callId > 0 && autoAccept) ensureMicThen(this::joinIncomingCall);
    }


    /**
     * A new call_id arriving on a reused call screen must not piggyback onto the
     * previous call: clear all peer/media/signaling state first, then render and
     * join the new call.
     */
    private void resetForIncomingIntentIfNeeded(Intent intent) {
        // Only a real switch resets state. For example, current call 10 and incoming call 11
        // reset, while incoming 0 or 10 keep everything.
        if (intent == null) return;
        int nextCallId = intent.getIntExtra(EXTRA_CALL_ID, 0);
        if (nextCallId <= 0 || callId <= 0 || nextCallId == callId) return;

        // Stops polling and disposes all media before the ids change, so the old call's poll chain
        // and peers cannot act on the new call. localUserId, the ICE servers, mute and route are
        // kept.
        cleanupRtc();
        callId = 0;
        targetUserId = 0;
        autoAccept = false;
        outgoing = false;
        accepted = false;
        ended = false;
        latestCall = null;
        lastSignalId = 0;
        conversationKind = "";
        conversationId = 0;
        acceptSource = "";
        initialRoute = "";
        coreTelecomManaged = false;
        videoCallInvitation = false;
        // closePeer inside cleanupRtc has already emptied these maps. The clears leave them empty
        // however cleanup went.
        peers.clear();
        remoteVideoTracks.clear();
        remoteVideoSinks.clear();
    }
    /**
     * Looks up every view once. Most are used without null checks later. recordButton is the one
     * that setupButtons and updateRecordingControls check for null.
     */
    private void bindViews() {
        root = findViewById(R.id.nativeCallRoot);
        card = findViewById(R.id.callCard);
        avatar = findViewById(R.id.callAvatar);
        peerName = findViewById(R.id.callPeerName);
        statusText = findViewById(R.id.callStatusText);
        participantsText = findViewById(R.id.callParticipantsText);
        videoStatusText = findViewById(R.id.callVideoStatusText);
        incomingActions = findViewById(R.id.incomingActions);
        activeActions = findViewById(R.id.activeActions);
        callRouteControlsRow = findViewById(R.id.callRouteControlsRow);
        videoStage = findViewById(R.id.nativeVideoStage);
        remoteVideoPrimary = findViewById(R.id.remoteVideoPrimary);
        remoteVideoSecondary = findViewById(R.id.remoteVideoSecondary);
        localVideoPreview = findViewById(R.id.localVideoPreview);
        liveKitRemoteVideoPrimary = findViewById(R.id.liveKitRemoteVideoPrimary);
        liveKitRemoteVideoSecondary = findViewById(R.id.liveKitRemoteVideoSecondary);
        liveKitRemoteVideoTertiary = findViewById(R.id.liveKitRemoteVideoTertiary);
        liveKitRemoteVideoQuaternary = findViewById(R.id.liveKitRemoteVideoQuaternary);
        liveKitLocalVideoPreview = findViewById(R.id.liveKitLocalVideoPreview);
        acceptButton = findViewById(R.id.acceptButton);
        declineButton = findViewById(R.id.declineButton);
        laterButton = findViewById(R.id.laterButton);
        muteButton = findViewById(R.id.muteButton);
        inviteButton = findViewById(R.id.inviteButton);
        videoButton = findViewById(R.id.videoButton);
        switchCameraButton = findViewById(R.id.switchCameraButton);
        recordButton = findViewById(R.id.recordButton);
        earpieceButton = findViewById(R.id.earpieceButton);
        speakerButton = findViewById(R.id.speakerButton);
        bluetoothButton = findViewById(R.id.bluetoothButton);
        endButton = findViewById(R.id.endButton);
        installRemoteVideoZoomGestures();
    }

    /**
     * The int and boolean extras use the current field as their default, so omitted extras keep
     * earlier values. The string extras become "" when missing. Core-Telecom management turns on
     * when the extra says so or when VoiceTelecomManager already tracks this call id, and in that
     * case mute and route are pulled from the manager.
     */
    private void readIntent(Intent intent) {
        if (intent == null) return;
        callId = intent.getIntExtra(EXTRA_CALL_ID, callId);
        targetUserId = intent.getIntExtra(EXTRA_TARGET_USER_ID, targetUserId);
        autoAccept = intent.getBooleanExtra(EXTRA_AUTO_ACCEPT, autoAccept);
        conversationKind = trim(intent.getStringExtra(EXTRA_CONVERSATION_KIND));
        conversationId = intent.getIntExtra(EXTRA_CONVERSATION_ID, conversationId);
        initialRoute = trim(intent.getStringExtra(EXTRA_INITIAL_ROUTE));
        acceptSource = trim(intent.getStringExtra(EXTRA_ACCEPT_SOURCE));
        videoCallInvitation = intent.getBooleanExtra(EXTRA_VIDEO_CALL, videoCallInvitation);
        // getBooleanExtra defaults to the current value, so once set, this stays true across later
        // intents without the extra.
        coreTelecomManaged = intent.getBooleanExtra(VoiceTelecomManager.EXTRA_CORE_TELECOM_CALL, coreTelecomManaged) || VoiceTelecomManager.isCoreTelecomCall(callId);
        if (coreTelecomManaged) {
            muted = VoiceTelecomManager.isMuted(callId);
            String savedRoute = trim(VoiceTelecomManager.currentAudioRoute(callId));
            if (!savedRoute.isEmpty()) route = savedRoute;
        }
        String label = trim(intent.getStringExtra(EXTRA_PEER_LABEL));
        if (!label.isEmpty()) peerName.setText(label);
        String avatarUrl = trim(intent.getStringExtra(EXTRA_PEER_AVATAR_URL));
        if (!avatarUrl.isEmpty()) loadAvatar(avatarUrl);
    }

    /**
     * These three conversation kinds start a call by conversation rather than by a target user,
     * and onCreate and startOutgoingCall branch on this test.
     */
    private boolean isContextOutgoing() {
        return "fam".equals(conversationKind) || "ff".equals(conversationKind) || "gdm".equals(conversationKind);
    }

    /**
     * From API 27 the activity-level calls are used, and the legacy window flags are added on
     * every version. KEEP_SCREEN_ON holds for the life of the window. Any failure is ignored, so
     * the call screen still opens.
     */
    private void prepareFullScreenCallWindow() {
        try {
            final Window window = getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        } catch (Throwable ignored) {}
    }

    /**
     * Accepting tells the ring service and the telecom manager first, then joins once the
     * microphone is available. The Bluetooth route asks for BLUETOOTH_CONNECT first where the
     * platform needs it.
     */
    private void setupButtons() {
        acceptButton.setOnClickListener(v -> {
            VoiceCallRingService.accepted(this, callId);
            VoiceTelecomManager.markAnswered(this, callId);
            ensureMicThen(this::joinIncomingCall);
        });
        declineButton.setOnClickListener(v -> declineCall(false));
        laterButton.setOnClickListener(v -> declineCall(true));
        muteButton.setOnClickListener(v -> toggleMute());
        inviteButton.setOnClickListener(v -> showInviteDialog());
        videoButton.setOnClickListener(v -> toggleLocalVideo());
        switchCameraButton.setOnClickListener(v -> switchCamera());
        if (recordButton != null) recordButton.setOnClickListener(v -> toggleRecording());
        earpieceButton.setOnClickListener(v -> setRouteFromUser("earpiece"));
        speakerButton.setOnClickListener(v -> setRouteFromUser("speaker"));
        bluetoothButton.setOnClickListener(v -> ensureBluetoothThen(() -> setRouteFromUser("bluetooth")));
        endButton.setOnClickListener(v -> endCall());
    }

    /**
     * Runs the action at once when RECORD_AUDIO is granted. Otherwise it parks the action for
     * onRequestPermissionsResult.
     */
    private void ensureMicThen(Runnable afterGranted) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            afterGranted.run();
            return;
        }
        pendingAfterMic = afterGranted;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
    }

    /**
     * Below API 31 there is no runtime Bluetooth-connect permission, so the action runs directly.
     */
    private void ensureBluetoothThen(Runnable afterGranted) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            pendingAfterBluetooth = afterGranted;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_BT);
            return;
        }
        afterGranted.run();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Also shows a "requesting permission" status line, so the video tap gives visible feedback
     * while the system prompt is up.
     */
    private void ensureCameraThen(Runnable afterGranted) {
        if (hasCameraPermission()) {
            afterGranted.run();
            return;
        }
        pendingAfterCamera = afterGranted;
        if (videoStatusText != null) {
            videoStatusText.setVisibility(View.VISIBLE);
            videoStatusText.setText(R.string.voice_camera_permission_requesting);
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    /**
     * An empty grantResults (a cancelled prompt) counts as a denial. A microphone denial shows a
     * toast and runs nothing. A Bluetooth denial falls back to the earpiece route. A camera denial
     * shows the permission message in the status line and as a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_MIC) {
            boolean ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!ok) {
                Toast.makeText(this, R.string.voice_mic_permission, Toast.LENGTH_SHORT).show();
                return;
            }
            Runnable after = pendingAfterMic;
            pendingAfterMic = null;
            if (after != null) after.run();
            return;
        }
        if (requestCode == REQ_BT) {
            boolean ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Runnable after = pendingAfterBluetooth;
            pendingAfterBluetooth = null;
            if (ok && after != null) after.run();
            else setRoute("earpiece");
            return;
        }
        if (requestCode == REQ_CAMERA) {
            boolean ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Runnable after = pendingAfterCamera;
            pendingAfterCamera = null;
            if (ok && after != null) {
                after.run();
                return;
            }
            if (videoStatusText != null) {
                videoStatusText.setVisibility(View.VISIBLE);
                videoStatusText.setText(R.string.voice_camera_permission);
            }
            Toast.makeText(this, R.string.voice_camera_permission, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the io thread. The fetch is skipped once both a local user id and ICE servers are
     * known. Because parseIceServers always leaves at least the fallback STUN entries, only a zero
     * user_id triggers a refetch. An API exception propagates and aborts the caller, which then
     * shows the error.
     */
    private void ensureVoiceConfig() throws Exception {
        if (localUserId > 0 && !configuredIceServers.isEmpty()) return;
        JSONObject body = api.voiceConfig();
        latestVoiceConfig = body;
        localUserId = body.optInt("user_id", 0);
        parseIceServers(body.optJSONArray("ice_servers"));
        JSONObject liveKit = body.optJSONObject("livekit");
        liveKitAvailable = liveKit != null && liveKit.optBoolean("available", false);
        liveKitUrl = liveKit != null ? trim(liveKit.optString("url", "")) : "";
        JSONObject nativeMessenger = body.optJSONObject("native_messenger");
        nativeLiveKitEnabled = nativeMessenger != null && nativeMessenger.optBoolean("livekit_client_enabled", false);
        recordingAvailable = nativeMessenger != null && nativeMessenger.optBoolean("recording_ui", false);
    }

    /**
     * Accepts "urls" as an array or as a single string. Each URL becomes its own IceServer that
     * shares the entry's username and credential. For example,
     * {"urls":["turn:a","turn:b"],"username":"u"} gives two servers, both with username u. Blank
     * URLs, entries with no URL and URLs the builder rejects are skipped.
     */
    private void parseIceServers(JSONArray arr) {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                List<String> urls = new ArrayList<>();
                Object rawUrls = item.opt("urls");
                if (rawUrls instanceof JSONArray) {
                    JSONArray ja = (JSONArray) rawUrls;
                    for (int j = 0; j < ja.length(); j++) {
                        String u = trim(ja.optString(j, ""));
                        if (!u.isEmpty()) urls.add(u);
                    }
                } else {
                    String u = trim(item.optString("urls", ""));
                    if (!u.isEmpty()) urls.add(u);
                }
                if (urls.isEmpty()) continue;
                String username = trim(item.optString("username", ""));
                String credential = trim(item.optString("credential", ""));
                for (String url : urls) {
                    try {
                        PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(url);
                        if (!username.isEmpty()) b.setUsername(username);
                        if (!credential.isEmpty()) b.setPassword(credential);
                        servers.add(b.createIceServer());
                    } catch (Throwable ignored) {}
                }
            }
        }
        // With nothing usable from the server, two public STUN servers are used, so host and
        // reflexive candidates still work.
        if (servers.isEmpty()) {
            servers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
            servers.add(PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer());
        }
        // The list field is final, so it is refilled in place rather than replaced.
        configuredIceServers.clear();
        configuredIceServers.addAll(servers);
    }

    /**
     * The whole setup runs on the io thread: config, a start call by context or by target user,
     * registration with the telecom manager and the ring service, and only then media start on the
     * main thread. Any failure goes to showError and no media starts.
     */
    private void startOutgoingCall() {
        io.execute(() -> {
            try {
                ensureVoiceConfig();
                // LiveKit is requested only when the server both offers it and enables the native
                // client. Otherwise the call is a mesh call.
                String media = (nativeLiveKitEnabled && liveKitAvailable) ? "livekit" : "p2p";
                JSONObject body = isContextOutgoing()
                        ? api.voiceStartContextCall(conversationKind, conversationId, media)
                        : api.voiceStartCall(targetUserId, media);
                JSONObject call = body.optJSONObject("call");
                // The response may wrap the call in a "call" object. Either shape is accepted.
                if (call != null) body = call;
                applyCallPayload(body);
                String peer = trim(body.optString("peer_label", ""));
                if (peer.isEmpty()) peer = getString(R.string.voice_call_title);
                String avatar = trim(body.optString("peer_avatar_url", ""));
                // Video if the launching intent asked for it or the response marks the call as
                // video under either field name.
                boolean video = videoCallInvitation || body.optBoolean("is_video", false) || body.optBoolean("video", false);
                String deepLink = "/fbp/phone.php?call_id=" + callId;
                String conversationKey = conversationKind + ":" + conversationId;
                VoiceTelecomManager.addOutgoingCall(this, callId, peer, avatar, deepLink, conversationKey, video);
                VoiceCallRingService.active(this, callId, peer, avatar, deepLink, conversationKey, video);
                // Re-read after registration, because addOutgoingCall decides whether this call is
                // managed by Core-Telecom.
                coreTelecomManaged = VoiceTelecomManager.isCoreTelecomCall(callId);
                ui.post(() -> {
                    applyTelecomStateToUi();
                    showActiveUi(getString(R.string.voice_status_connecting));
                    startCallMedia();
                });
            } catch (Throwable t) {
                showError(t);
            }
        });
    }

    /**
     * accepted is set synchronously, so the accept button and an auto-accept intent cannot both
     * start a join. The join response may change mediaBackend before startCallMedia chooses a
     * path.
     */
    private void joinIncomingCall() {
        if (accepted || callId <= 0) return;
        accepted = true;
        showActiveUi(getString(R.string.voice_status_connecting));
        io.execute(() -> {
            try {
                ensureVoiceConfig();
                JSONObject body = api.voiceCallAction("join_call", callId, "");
                JSONObject call = body.optJSONObject("call");
                applyCallPayload(call != null ? call : body);
                ui.post(this::startCallMedia);
            } catch (Throwable t) {
                showError(t);
            }
        });
    }

    /**
     * Fetches status only for display: label, avatar, media backend and participants. Failures are
     * ignored, so the incoming screen keeps whatever the intent supplied.
     */
    private void loadCallStatus() {
        io.execute(() -> {
            try {
                ensureVoiceConfig();
                JSONObject body = api.voiceCallStatus(callId);
                JSONObject call = body.optJSONObject("call");
                if (call != null) applyCallPayload(call);
            } catch (Throwable ignored) {}
        });
    }

    private boolean isLiveKitCall() {
        return "livekit".equalsIgnoreCase(mediaBackend);
    }

    /**
     * Mesh calls create the local audio track, start the signal poll and build peers at once from
     * the current payload. LiveKit calls start the room, and they poll too, for call status and
     * end detection, not for signals. Recording status polling applies only to LiveKit.
     */
    private void startCallMedia() {
        if (isLiveKitCall()) {
            startLiveKitRoom();
        } else {
            startRtc();
            startPolling();
            syncPeerConnections();
            return;
        }
        startPolling();
        startRecordingStatusPolling();
    }

    /**
     * The audio session starts before the token arrives, so routing is in place when the room
     * connects. An already connected engine is left as is. The token, server URL and call payload
     * are fetched on io, then the engine is built on the main thread with the five LiveKit
     * renderers. A missing token or URL ends in a status message and a toast.
     */
    private void startLiveKitRoom() {
        if (ended || callId <= 0) return;
        startAudioSession();
        hideP2PVideoRenderersForLiveKit();
        if (liveKitEngine != null && liveKitEngine.isConnected()) return;
        io.execute(() -> {
            try {
                JSONObject response = api.voiceLiveKitToken(callId);
                JSONObject lk = response.optJSONObject("livekit");
                if (lk == null) throw new IllegalStateException("missing_livekit_token");
                // A token response without server_url falls back to the URL from the voice config.
                String url = trim(lk.optString("server_url", liveKitUrl));
                String token = trim(lk.optString("token", ""));
                if (url.isEmpty() || token.isEmpty()) throw new IllegalStateException("missing_livekit_url_or_token");
                JSONObject call = response.optJSONObject("call");
                if (call != null) applyCallPayload(call);
                // The engine is built on the main thread because it takes views. Its listener
                // callbacks are posted back to ui again, so they can arrive on any thread.
                ui.post(() -> {
                    hideP2PVideoRenderersForLiveKit();
                    liveKitEngine = new NativeLiveKitCallEngine(
                            getApplicationContext(),
                            liveKitRemoteVideoPrimary,
                            liveKitRemoteVideoSecondary,
                            liveKitRemoteVideoTertiary,
                            liveKitRemoteVideoQuaternary,
                            liveKitLocalVideoPreview,
                            new NativeLiveKitCallEngine.Listener() {
                        @Override
                        public void onLiveKitStatus(String text) {
                            ui.post(() -> { if (!ended && statusText != null) statusText.setText(text); });
                        }
                        @Override
                        public void onLiveKitRemoteVideoVisible(boolean visible) {
                            ui.post(() -> { liveKitRemoteVideoVisible = visible; updateLiveKitVideoUi(); });
                        }
                        @Override
                        public void onLiveKitRemoteVideoCount(int count) {
                            // Negative counts are clamped to 0. Remote visibility is derived from
                            // the count, so a count of 0 hides the remote grid.
                            ui.post(() -> { liveKitRemoteVideoCount = Math.max(0, count); liveKitRemoteVideoVisible = liveKitRemoteVideoCount > 0; updateLiveKitVideoUi(); });
                        }
                        @Override
                        public void onLiveKitLocalVideoVisible(boolean visible) {
                            ui.post(() -> { liveKitLocalVideoVisible = visible; updateLiveKitVideoUi(); });
                        }
                        @Override
                        public void onLiveKitDisconnected(String reason) {
                            ui.post(() -> { if (!ended && statusText != null) statusText.setText(R.string.voice_status_connecting); });
                        }
                        @Override
                        public void onLiveKitError(String message) {
                            ui.post(() -> {
                                if (videoStatusText != null) { videoStatusText.setVisibility(View.VISIBLE); videoStatusText.setText(message == null || message.trim().isEmpty() ? getString(R.string.voice_livekit_failed) : message); }
                            });
                        }
                    });
                    // Camera and microphone state chosen before the room existed carry into the
                    // connection.
                    liveKitEngine.connect(url, token, localVideoWanted, muted);
                    updateVideoControls();
                    updateRecordingControls();
                });
            } catch (Throwable t) {
                // Any failure, including the two IllegalStateExceptions above, shows its message
                // when it has one, or the generic LiveKit failure text.
                ui.post(() -> {
                    if (videoStatusText != null) { videoStatusText.setVisibility(View.VISIBLE); videoStatusText.setText(t.getMessage() == null ? getString(R.string.voice_livekit_failed) : t.getMessage()); }
                    Toast.makeText(this, R.string.voice_livekit_failed, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Idempotent: the audio source and track are created once per media lifetime, and later calls
     * only re-apply the route. The track id gets a timestamp suffix so it differs between calls.
     */
    private void startRtc() {
        if (ended) return;
        startAudioSession();
        ensureFactory();
        // The track starts enabled or disabled to match a mute chosen before media started.
        if (audioSource == null) {
            MediaConstraints constraints = new MediaConstraints();
            audioSource = factory.createAudioSource(constraints);
            localAudioTrack = factory.createAudioTrack("cc_audio_" + System.currentTimeMillis(), audioSource);
            localAudioTrack.setEnabled(!muted);
        }
        enforceRouteSoon();
    }

    /**
     * Works in three stages: initialize the library once per process, create an EGL context for
     * this media lifetime (cleanupRtc releases it and nulls the field), then initialize the
     * renderers and build the factory once. The renderer step is guarded by a tag, so repeat calls
     * are cheap.
     */
    private void ensureFactory() {
        if (!factoryInitialized) {
            PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                    .createInitializationOptions();
            PeerConnectionFactory.initialize(options);
            factoryInitialized = true;
        }
        // Video encoding, decoding and every mesh renderer share this single EGL context.
        if (eglBase == null) eglBase = EglBase.create();
        initVideoRenderers();
        if (factory != null) return;
        JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(getApplicationContext()).createAudioDeviceModule();
        DefaultVideoEncoderFactory videoEncoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
        DefaultVideoDecoderFactory videoDecoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
        factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(videoEncoderFactory)
                .setVideoDecoderFactory(videoDecoderFactory)
                .createPeerConnectionFactory();
    }

    /**
     * Returns the existing peer when it still has a connection, or builds a new one with a
     * unified-plan config and the current ICE servers. Non-positive ids and this user's own id
     * give null. Local audio is attached only if startRtc has already created it, and local video
     * only while the participant limit allows video.
     */
    private PeerState makePeer(int remoteUserId) {
        if (remoteUserId <= 0 || remoteUserId == localUserId) return null;
        PeerState existing = peers.get(remoteUserId);
        // A stored state whose connection is gone is replaced by a fresh one below rather than
        // reused.
        if (existing != null && existing.pc != null) return existing;
        ensureFactory();
        // Guards the case where a signal arrives before ensureVoiceConfig filled the list. The
        // fallback STUN servers are used then.
        if (configuredIceServers.isEmpty()) parseIceServers(null);
        PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(new ArrayList<>(configuredIceServers));
        rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        PeerState state = new PeerState(remoteUserId);
        state.pc = factory.createPeerConnection(rtc, new PeerObserver(remoteUserId));
        // createPeerConnection can return null. Nothing is stored in that case and callers skip
        // this peer.
        if (state.pc == null) return null;
        if (localAudioTrack != null) {
            state.pc.addTrack(localAudioTrack, Collections.singletonList("cc_stream"));
            state.tracksAdded = true;
        }
        // Video senders get the current profile's bitrate and fps caps right away.
        if (localVideoTrack != null && canUseVideo()) {
            state.videoSender = state.pc.addTrack(localVideoTrack, Collections.singletonList("cc_stream"));
            applyVideoSenderParams(state);
        }
        peers.put(remoteUserId, state);
        return state;
    }

    /**
     * Exactly one side offers as long as both see the same participants and creator. In calls with
     * 3+ participants, the lower user id offers, so local 5 and remote 9 means local offers. In a
     * 1:1 non-group call the creator offers, so with creator 9 and local 5 the answer is false and
     * 9 offers. Otherwise the lower id offers.
     */
    private boolean shouldMakeOffer(int remoteUserId) {
        if (localUserId <= 0 || remoteUserId <= 0) return false;
        if (participantCount() >= 3) return localUserId < remoteUserId;
        // 1:1 keeps the creator as offerer when known, with user-id tie-breaker as fallback.
        if (latestCall != null && !latestCall.optBoolean("is_group", false)) {
            int creator = latestCall.optInt("created_by_user_id", 0);
            if (creator > 0) return creator == localUserId;
        }
        return localUserId < remoteUserId;
    }

    /**
     * Skips while this user is still only invited, or before the local audio track exists, so no
     * peer is built without audio. Peers no longer joined are closed, missing peers are created,
     * and an offer goes out only where this side is the offerer and the connection is stable with
     * no offer made or in flight.
     */
    private void syncPeerConnections() {
        if (latestCall == null || ended || isIncomingForMe(latestCall)) return;
        if (localAudioTrack == null) return;

        // Applied before new peers are built, so a call that has grown past the limit creates them
        // without video.
        enforceVideoParticipantLimit();
        Set<Integer> target = joinedParticipantIds(latestCall);
        List<Integer> existing = new ArrayList<>(peers.keySet());
        for (Integer userId : existing) {
            if (!target.contains(userId)) closePeer(userId);
        }
        for (Integer userId : target) {
            PeerState state = makePeer(userId);
            if (state == null) continue;
            if (shouldMakeOffer(userId) && !state.offerSent && !state.makingOffer && state.pc != null && state.pc.signalingState() == PeerConnection.SignalingState.STABLE) {
                createOfferTo(userId);
            }
        }
    }

    /**
     * makingOffer is set before the asynchronous create. offerSent becomes true only once the
     * local description is set, and the offer is signaled then. A create or set failure clears
     * makingOffer, so the next sync pass can try again.
     */
    private void createOfferTo(int remoteUserId) {
        PeerState state = makePeer(remoteUserId);
        if (state == null || state.pc == null || state.makingOffer || state.offerSent) return;
        state.makingOffer = true;
        state.pc.createOffer(new DescObserver() {
            @Override public void onCreateSuccess(SessionDescription sdp) {
                state.pc.setLocalDescription(new DescObserver() {
                    @Override public void onSetSuccess() {
                        state.offerSent = true;
                        state.makingOffer = false;
                        sendSignal("offer", sdpJson(sdp), remoteUserId);
                    }
                    @Override public void onSetFailure(String error) { state.makingOffer = false; }
                }, sdp);
            }
            @Override public void onCreateFailure(String error) { state.makingOffer = false; }
        }, new MediaConstraints());
    }

    /**
     * Called only after the remote offer has been applied. The answer goes to the peer's user once
     * it is the local description.
     */
    private void createAnswerTo(PeerState state) {
        if (state == null || state.pc == null) return;
        state.pc.createAnswer(new DescObserver() {
            @Override public void onCreateSuccess(SessionDescription sdp) {
                state.pc.setLocalDescription(new DescObserver() {
                    @Override public void onSetSuccess() {
                        sendSignal("answer", sdpJson(sdp), state.userId);
                    }
                }, sdp);
            }
        }, new MediaConstraints());
    }

    /**
     * Produces {"type":"offer" or "answer","sdp":...}. The receiving handleSignal reads only "sdp"
     * and takes the type from the signal's own type field.
     */
    private JSONObject sdpJson(SessionDescription sdp) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", sdp.type.canonicalForm());
            json.put("sdp", sdp.description);
        } catch (Throwable ignored) {}
        return json;
    }

    /**
     * Dropped when no call, payload or recipient exists. Otherwise queued on io behind earlier API
     * work, so offers, answers and candidates leave in order. A failed send is not retried.
     */
    private void sendSignal(String type, JSONObject payload, int toUserId) {
        if (callId <= 0 || payload == null || toUserId <= 0) return;
        io.execute(() -> {
            try { api.voiceSendSignal(callId, type, payload, toUserId); } catch (Throwable ignored) {}
        });
    }

    /**
     * Removing first keeps a single poll chain even when media starts twice. The first poll runs
     * after 650 ms.
     */
    private void startPolling() {
        ui.removeCallbacks(pollRunnable);
        ui.postDelayed(pollRunnable, 650L);
    }

    /**
     * Each cycle is a ui runnable, then one io request, then signal handling and a payload update,
     * then a reschedule on ui after 900 ms. A terminal status ends the call and stops the chain by
     * returning before the reschedule. Request errors are swallowed and polling continues.
     */
    private void pollSignals() {
        if (ended || callId <= 0) return;
        io.execute(() -> {
            try {
                JSONObject body = api.voicePollSignals(callId, lastSignalId);
                // LiveKit calls use the poll only for call status, and any mesh signals in the
                // response are ignored.
                if (!isLiveKitCall()) {
                    JSONArray signals = body.optJSONArray("signals");
                    if (signals != null) {
                        for (int i = 0; i < signals.length(); i++) handleSignal(signals.optJSONObject(i));
                    }
                }
                JSONObject call = body.optJSONObject("call");
                if (call != null) {
                    applyCallPayload(call);
                    String status = call.optString("status", "");
                    // Any of these three statuses ends the call locally.
                    if ("ended".equals(status) || "declined".equals(status) || "missed".equals(status)) {
                        ui.post(this::finishEnded);
                        return;
                    }
                }
                // Membership changes from the payload just applied turn into peer creation or
                // closure on the main thread.
                if (!isLiveKitCall()) ui.post(this::syncPeerConnections);
            } catch (Throwable ignored) {}
            ui.postDelayed(pollRunnable, 900L);
        });
    }

    /**
     * Runs on the io thread. The cursor advances even for signals that are then ignored (from
     * self, from unknown users, or without payload), so they are not fetched again. A signal
     * without an id leaves the cursor unchanged. All WebRTC work is posted to ui.
     */
    private void handleSignal(JSONObject signal) {
        if (signal == null || ended) return;
        int id = signal.optInt("id", lastSignalId);
        lastSignalId = Math.max(lastSignalId, id);
        String type = signal.optString("type", "");
        int fromUserId = signal.optInt("from_user_id", 0);
        JSONObject payload = signal.optJSONObject("payload");
        if (fromUserId <= 0 || fromUserId == localUserId || payload == null) return;

        // A hangup closes only the sender's connection. The rest of the mesh is untouched.
        if ("hangup".equals(type)) {
            ui.post(() -> closePeer(fromUserId));
            return;
        }

        ui.post(() -> {
            // Makes sure local audio exists, so a connection created for an incoming offer carries
            // this user's audio in its answer.
            startRtc();
            PeerState state = makePeer(fromUserId);
            if (state == null || state.pc == null) return;
            if ("offer".equals(type)) {
                // A collision means this side is mid-offer or not stable. The side that should
                // offer ignores the incoming offer and waits for its own answer. The other side
                // discards its connection and builds a fresh one that accepts the remote offer.
                // For example, local 5 and remote 9 in a 3+ call: 5 offers, so 9's colliding offer
                // is dropped.
                boolean offerCollision = state.makingOffer || state.pc.signalingState() != PeerConnection.SignalingState.STABLE;
                boolean polite = !shouldMakeOffer(fromUserId);
                if (offerCollision && !polite) return;
                if (offerCollision) {
                    closePeer(fromUserId);
                    state = makePeer(fromUserId);
                    if (state == null || state.pc == null) return;
                }
                SessionDescription desc = new SessionDescription(SessionDescription.Type.OFFER, payload.optString("sdp", ""));
                // Effectively final copy for the anonymous observer, because state may have been
                // reassigned by the rebuild above.
                PeerState targetState = state;
                state.pc.setRemoteDescription(new DescObserver() {
                    @Override public void onSetSuccess() {
                        targetState.remoteDescriptionSet = true;
                        flushPendingCandidates(targetState);
                        createAnswerTo(targetState);
                    }
                }, desc);
            } else if ("answer".equals(type)) {
                // An answer while stable means nothing is awaiting an answer, for example a
                // repeated answer. It only marks the description ready and releases buffered
                // candidates.
                if (state.pc.signalingState() == PeerConnection.SignalingState.STABLE) {
                    state.remoteDescriptionSet = true;
                    flushPendingCandidates(state);
                    return;
                }
                SessionDescription desc = new SessionDescription(SessionDescription.Type.ANSWER, payload.optString("sdp", ""));
                PeerState targetState = state;
                state.pc.setRemoteDescription(new DescObserver() {
                    @Override public void onSetSuccess() {
                        targetState.remoteDescriptionSet = true;
                        flushPendingCandidates(targetState);
                    }
                }, desc);
            } else if ("candidate".equals(type)) {
                // A missing sdpMLineIndex defaults to 0 and a missing mid to "".
                IceCandidate candidate = new IceCandidate(payload.optString("sdpMid", ""), payload.optInt("sdpMLineIndex", 0), payload.optString("candidate", ""));
                // Candidates are buffered until a remote description exists, because WebRTC
                // applies them against the remote description.
                if (!state.remoteDescriptionSet) state.pendingCandidates.add(candidate);
                else state.pc.addIceCandidate(candidate);
            }
        });
    }

    /**
     * The list is copied and then cleared, so it ends empty even if some candidates fail. Each
     * failure is isolated and skipped.
     */
    private void flushPendingCandidates(PeerState state) {
        if (state == null || state.pc == null) return;
        List<IceCandidate> pending = new ArrayList<>(state.pendingCandidates);
        state.pendingCandidates.clear();
        for (IceCandidate candidate : pending) {
            try { state.pc.addIceCandidate(candidate); } catch (Throwable ignored) {}
        }
    }

    /**
     * Stops the ring and the telecom call, tells the server on io, then ends locally without
     * waiting for the reply.
     */
    private void endCall() {
        if (callId > 0) {
            VoiceCallRingService.stop(this, callId);
            VoiceTelecomManager.endCall(this, callId);
            io.execute(() -> {
                try { api.voiceEndCallManual(callId, "native_button"); } catch (Throwable ignored) {}
            });
        }
        finishEnded();
    }

    /**
     * Registered with the activity as owner. When no call is active it disables itself and hands
     * back to the default behavior, so back closes the screen.
     */
    private void installBackToPiPGuard() {
        try {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() {
                    // While a call is active, back enters PiP instead of closing the call screen.
                    if (isCallUiActive()) { tryEnterPiP(); return; }
                    setEnabled(false);
                    NativeVoiceCallActivity.super.onBackPressed();
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Applies the same PiP rule when back reaches the activity's own onBackPressed.
     */
    @Override
    public void onBackPressed() {
        if (isCallUiActive()) { tryEnterPiP(); return; }
        super.onBackPressed();
    }

    /**
     * Pressing Home or switching apps during an active call shrinks the screen to PiP.
     */
    @Override
    protected void onUserLeaveHint() {
        if (isCallUiActive()) tryEnterPiP();
        super.onUserLeaveHint();
    }

    /**
     * Entering PiP hides the chrome. Leaving it re-runs the layout of whichever backend is active,
     * and those layouts end in applyPiPChromeState, which shows the card again.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            applyPiPChromeState();
        } else if (isLiveKitCall()) {
            updateLiveKitVideoUi();
        } else {
            updateVideoUi();
        }
    }

    /**
     * isFinishing keeps the finish after ending or declining from opening PiP, and the PiP-mode
     * check avoids a second entry request.
     */
    @Override
    protected void onPause() {
        // Enter PiP when the screen is left while a call is active.
        if (!isFinishing() && isCallUiActive() && !isInPiPModeCompat()) tryEnterPiP();
        super.onPause();
    }

    /**
     * isInPictureInPictureMode exists only from API 24, and the O gate here also matches the PiP
     * API used elsewhere.
     */
    private boolean isInPiPModeCompat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode();
    }

    /**
     * In PiP everything but the primary remote renderer and the stage is hidden. Outside PiP this
     * only restores the card, and the hidden renderers come back when the video layout methods
     * re-run.
     */
    private void applyPiPChromeState() {
        final boolean pip = isInPiPModeCompat();
        if (card != null) card.setVisibility(pip ? View.GONE : View.VISIBLE);
        if (localVideoPreview != null && pip) localVideoPreview.setVisibility(View.GONE);
        if (remoteVideoSecondary != null && pip) remoteVideoSecondary.setVisibility(View.GONE);
        if (liveKitLocalVideoPreview != null && pip) liveKitLocalVideoPreview.setVisibility(View.GONE);
        if (liveKitRemoteVideoSecondary != null && pip) liveKitRemoteVideoSecondary.setVisibility(View.GONE);
        if (liveKitRemoteVideoTertiary != null && pip) liveKitRemoteVideoTertiary.setVisibility(View.GONE);
        if (liveKitRemoteVideoQuaternary != null && pip) liveKitRemoteVideoQuaternary.setVisibility(View.GONE);
    }

    /**
     * The call needs an id and must not be ended, and then it counts as active once accepted, once
     * placed outgoing, or whenever the active controls are shown. A ringing incoming screen is not
     * active, so back and Home leave it normally.
     */
    private boolean isCallUiActive() {
        return callId > 0 && !ended && (accepted || outgoing || (activeActions != null && activeActions.getVisibility() == View.VISIBLE));
    }

    /**
     * Returns null below API 26. A 16:9 or square ratio follows whether the video stage is
     * visible.
     */
    private PictureInPictureParams buildPiPParamsCompat() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        // Square window for audio, 16:9 while video is shown.
        builder.setAspectRatio(isVideoUiActive() ? new Rational(16, 9) : new Rational(1, 1));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the system can enter PiP by itself on a home gesture, using these
            // params.
            builder.setAutoEnterEnabled(true);
        }
        return builder.build();
    }

    /**
     * Keeps the stored params current, so auto-entry uses the right ratio. It runs whenever the
     * active controls are shown.
     */
    private void updatePictureInPictureParamsCompat() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isCallUiActive()) return;
        try {
            PictureInPictureParams params = buildPiPParamsCompat();
            if (params != null) setPictureInPictureParams(params);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns whether PiP was entered. Exceptions, such as a device without PiP support, count as
     * false.
     */
    private boolean tryEnterPiP() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isCallUiActive()) return false;
        try {
            PictureInPictureParams params = buildPiPParamsCompat();
            if (params == null) return false;
            setPictureInPictureParams(params);
            return enterPictureInPictureMode(params);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * "Later" sends call_later with a localized message, and a plain decline sends decline_call
     * with an empty message. Either way the screen ends locally without waiting for the server.
     */
    private void declineCall(boolean later) {
        if (callId > 0) {
            VoiceCallRingService.stop(this, callId);
            VoiceTelecomManager.endCall(this, callId);
            final String action = later ? "call_later" : "decline_call";
            io.execute(() -> {
                try { api.voiceCallAction(action, callId, later ? getString(R.string.voice_call_later_message) : ""); } catch (Throwable ignored) {}
            });
        }
        finishEnded();
    }

    /**
     * The ended flag makes this run once. Media is torn down at once, but finish is delayed 700 ms
     * so the "ended" status stays visible briefly.
     */
    private void finishEnded() {
        if (ended) return;
        ended = true;
        statusText.setText(R.string.voice_status_ended);
        cleanupRtc();
        if (callId > 0) {
            VoiceCallRingService.stop(this, callId);
            VoiceTelecomManager.endCall(this, callId);
        }
        ui.postDelayed(this::finish, 700L);
    }

    /**
     * Order matters. Polling stops first so no callback reaches disposed objects. Connections
     * close before the tracks they carry are disposed, the factory and the renderers are done
     * with before their EGL context is released, and the audio session is restored last. Fields
     * are nulled and renderer tags cleared, so a second call skips the disposals.
     */
    private void cleanupRtc() {
        // Both status poll chains are cancelled, so no further cycle is started on this call's
        // media.
        ui.removeCallbacks(pollRunnable);
        ui.removeCallbacks(recordingStatusRunnable);
        // Any disconnect error is ignored, and the engine reference is dropped either way.
        if (liveKitEngine != null) {
            try { liveKitEngine.disconnect(); } catch (Throwable ignored) {}
            liveKitEngine = null;
        }
        liveKitRemoteVideoVisible = false;
        liveKitLocalVideoVisible = false;
        liveKitRemoteVideoCount = 0;
        // Recording state is reset, so a later LiveKit call does not start with stale flags.
        recordingActive = false; recordingBusy = false;
        List<Integer> ids = new ArrayList<>(peers.keySet());
        // Iterates a copy of the keys, because closePeer removes from the map.
        for (Integer id : ids) closePeer(id);
        stopVideoStatsWatchdog();
        stopLocalVideoInternal(false);
        clearRemoteVideoTracks();
        // Each dispose sits in its own try, so one failure does not skip the rest.
        try { if (localAudioTrack != null) localAudioTrack.dispose(); } catch (Throwable ignored) {}
        try { if (audioSource != null) audioSource.dispose(); } catch (Throwable ignored) {}
        try { if (surfaceTextureHelper != null) surfaceTextureHelper.dispose(); } catch (Throwable ignored) {}
        try { if (factory != null) factory.dispose(); } catch (Throwable ignored) {}
        // The renderers let go of the EGL context before it is released; the cleared tag lets the
        // next call's context initialize them again.
        for (org.webrtc.SurfaceViewRenderer renderer : new org.webrtc.SurfaceViewRenderer[]{remoteVideoPrimary, remoteVideoSecondary, localVideoPreview}) {
            try { if (renderer != null && renderer.getTag() != null) { renderer.release(); renderer.setTag(null); } } catch (Throwable ignored) {}
        }
        try { if (eglBase != null) eglBase.release(); } catch (Throwable ignored) {}
        surfaceTextureHelper = null;
        localAudioTrack = null;
        audioSource = null;
        factory = null;
        eglBase = null;
        // Releases audio last, through the Core-Telecom or the AudioManager path, whichever
        // currently applies.
        stopAudioSession();
    }

    /**
     * The entry leaves the map before the connection is closed, so the CLOSED callback that
     * closing may trigger finds nothing to close again. Remote video for this user is detached
     * even when no state exists.
     */
    private void closePeer(int userId) {
        PeerState state = peers.remove(userId);
        detachRemoteVideo(userId);
        if (state == null || state.pc == null) return;
        try { state.pc.close(); state.pc.dispose(); } catch (Throwable ignored) {}
    }

    private void toggleMute() {
        setMutedState(!muted, false);
    }

    /**
     * fromTelecomCallback stops a change that came from VoiceTelecomManager from being echoed back
     * to it. The mute applies to both the LiveKit microphone and the mesh audio track, whichever
     * exists, and the icon and button colours are refreshed.
     */
    private void setMutedState(boolean nextMuted, boolean fromTelecomCallback) {
        muted = nextMuted;
        if (isLiveKitCall() && liveKitEngine != null) {
            liveKitEngine.setMicrophoneEnabled(!muted);
        }
        if (localAudioTrack != null) localAudioTrack.setEnabled(!muted);
        if (!fromTelecomCallback && coreTelecomManaged) {
            VoiceTelecomManager.noteLocalMute(callId, muted);
        }
        if (muteButton != null) {
            muteButton.setImageResource(muted ? R.drawable.ic_mic_off_24 : R.drawable.ic_mic_24);
            muteButton.setContentDescription(getString(muted ? R.string.voice_unmute : R.string.voice_mute));
        }
        styleActiveCallButtons(isVideoUiActive());
    }

    /**
     * Runs only when managed. An empty saved route keeps the current route.
     */
    private void applyTelecomStateToUi() {
        if (!coreTelecomManaged) return;
        setMutedState(VoiceTelecomManager.isMuted(callId), true);
        String savedRoute = trim(VoiceTelecomManager.currentAudioRoute(callId));
        if (!savedRoute.isEmpty()) route = savedRoute;
        updateRouteButtons();
    }

    /** Switches the active call screen between local and Core-Telecom audio management. */
    public static void applyCoreTelecomManaged(final int targetCallId, final boolean managed) {
        // Ignored when no screen is registered or the screen shows a different call. The change is
        // posted to ui because the caller may be on any thread.
        final NativeVoiceCallActivity instance = activeInstance.get();
        if (instance == null || instance.callId != targetCallId) return;
        instance.ui.post(() -> instance.setCoreTelecomManaged(managed));
    }

    /**
     * The same value only refreshes state. On a real change, a running session is released under
     * the old mode: a managed session just drops its flag, while a legacy one restores
     * AudioManager. It is then restarted under the new mode. For example, going legacy to managed
     * restores the saved mode and speaker, then adopts the manager's route.
     */
    private void setCoreTelecomManaged(boolean managed) {
        if (coreTelecomManaged == managed) {
            if (managed) applyTelecomStateToUi();
            return;
        }

        // Hand the running audio session over between the local AudioManager
        // routing and Core-Telecom.
        final boolean sessionWasActive = audioSessionActive;
        final boolean wasManaged = coreTelecomManaged;
        if (sessionWasActive) {
            if (wasManaged) {
                audioSessionActive = false;
            } else {
                stopLegacyAudioSession();
            }
        }

        coreTelecomManaged = managed;

        if (sessionWasActive) {
            startAudioSession();
        }

        if (coreTelecomManaged) {
            applyTelecomStateToUi();
        } else {
            updateRouteButtons();
        }
    }

    /** Applies a mute change made outside this screen to the given call. */
    public static void applyTelecomMute(final int targetCallId, final boolean nextMuted) {
        final NativeVoiceCallActivity instance = activeInstance.get();
        if (instance == null || instance.callId != targetCallId) return;
        instance.ui.post(() -> instance.setMutedState(nextMuted, true));
    }

    /** Applies an audio route change made outside this screen to the given call. */
    public static void applyTelecomRoute(final int targetCallId, final String nextRoute) {
        final NativeVoiceCallActivity instance = activeInstance.get();
        if (instance == null || instance.callId != targetCallId) return;
        instance.ui.post(() -> {
            // Only an empty route is rejected. Any other string is stored as given.
            String cleanRoute = trim(nextRoute);
            if (!cleanRoute.isEmpty()) instance.route = cleanRoute;
            instance.updateRouteButtons();
        });
    }

    /**
     * Fetches candidates on io and builds parallel id and name lists, so the index the dialog
     * reports maps to a user id. A family name is appended unless the label already contains it:
     * "Ann" with "Lee" becomes "Ann • Lee", while "Ann Lee" with "Lee" stays "Ann Lee". An empty
     * list shows a toast instead of a dialog.
     */
    private void showInviteDialog() {
        if (callId <= 0) return;
        io.execute(() -> {
            try {
                JSONObject body = api.voiceInviteCandidates(callId);
                JSONArray arr = body.optJSONArray("contacts");
                List<Integer> ids = new ArrayList<>();
                List<String> names = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        if (c == null) continue;
                        int id = c.optInt("id", 0);
                        if (id <= 0) continue;
                        ids.add(id);
                        String label = c.optString("label", "");
                        String fam = c.optString("family_name", "");
                        names.add(label + (fam.isEmpty() || label.contains(fam) ? "" : " • " + fam));
                    }
                }
                ui.post(() -> {
                    if (ids.isEmpty()) {
                        Toast.makeText(this, R.string.voice_no_invite_targets, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.voice_invite_title)
                            .setItems(names.toArray(new String[0]), (d, which) -> inviteUser(ids.get(which)))
                            .create();
                    dialog.setOnShowListener(d -> CustomTheme.styleNewChatDialog(dialog, null));
                    dialog.show();
                });
            } catch (Throwable t) {
                showError(t);
            }
        });
    }

    /**
     * The returned call payload is applied, so the invitee shows up in the participant line before
     * the next poll.
     */
    private void inviteUser(int userId) {
        io.execute(() -> {
            try {
                JSONObject body = api.voiceInviteToCall(callId, userId);
                JSONObject call = body.optJSONObject("call");
                if (call != null) applyCallPayload(call);
                ui.post(() -> Toast.makeText(this, R.string.voice_invited, Toast.LENGTH_SHORT).show());
            } catch (Throwable t) {
                showError(t);
            }
        });
    }

    /**
     * The button is visible only in an unended LiveKit call with recording enabled and the active
     * controls shown. It is dimmed while a start or stop request is in flight.
     */
    private void updateRecordingControls() {
        if (recordButton == null) return;
        boolean visible = isLiveKitCall() && recordingAvailable && activeActions != null && activeActions.getVisibility() == View.VISIBLE && !ended;
        recordButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        recordButton.setAlpha(recordingBusy ? 0.55f : 1.0f);
        recordButton.setContentDescription(getString(recordingActive ? R.string.voice_recording_stop : R.string.voice_recording_start));
    }

    /**
     * recordingBusy blocks further taps until the request returns. The current recordingActive
     * picks stop or start, and the response's recording object sets the new state.
     */
    private void toggleRecording() {
        if (!isLiveKitCall()) {
            Toast.makeText(this, R.string.voice_recording_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (recordingBusy || callId <= 0) return;
        recordingBusy = true;
        updateRecordingControls();
        if (videoStatusText != null) {
            videoStatusText.setVisibility(View.VISIBLE);
            videoStatusText.setText(recordingActive ? R.string.voice_recording_stop : R.string.voice_recording_starting);
        }
        io.execute(() -> {
            try {
                JSONObject body = recordingActive ? api.voiceRecordingStop(callId) : api.voiceRecordingStart(callId);
                applyRecordingPayload(body.optJSONObject("recording"));
                ui.post(() -> {
                    recordingBusy = false;
                    updateRecordingControls();
                    styleActiveCallButtons(isVideoUiActive());
                });
            } catch (Throwable t) {
                ui.post(() -> {
                    recordingBusy = false;
                    if (videoStatusText != null) {
                        videoStatusText.setVisibility(View.VISIBLE);
                        videoStatusText.setText(t.getMessage() == null ? getString(R.string.voice_recording_failed) : t.getMessage());
                    }
                    updateRecordingControls();
                });
            }
        });
    }

    /**
     * The first check runs after 2200 ms. pollRecordingStatus then re-arms every 4200 ms after
     * each response, even a failed one, until the call ends or is no longer LiveKit.
     */
    private void startRecordingStatusPolling() {
        ui.removeCallbacks(recordingStatusRunnable);
        if (!isLiveKitCall() || !recordingAvailable || callId <= 0 || ended) return;
        ui.postDelayed(recordingStatusRunnable, 2200L);
    }

    private void pollRecordingStatus() {
        if (!isLiveKitCall() || callId <= 0 || ended) return;
        io.execute(() -> {
            try {
                JSONObject body = api.voiceRecordingStatus(callId);
                applyRecordingPayload(body.optJSONObject("recording"));
            } catch (Throwable ignored) {}
            ui.postDelayed(recordingStatusRunnable, 4200L);
        });
    }

    /**
     * May run on the io thread: recordingActive is written there, and the views are updated on ui.
     * "starting", "recording" and "stopping" all count as active. "ready", "failed" and "error"
     * show their messages, and other statuses leave the status line as it was.
     */
    private void applyRecordingPayload(JSONObject recording) {
        if (recording == null) return;
        String status = recording.optString("status", "");
        recordingActive = "starting".equals(status) || "recording".equals(status) || "stopping".equals(status);
        final boolean finalActive = recordingActive;
        ui.post(() -> {
            if (videoStatusText != null && isLiveKitCall()) {
                if (finalActive) {
                    videoStatusText.setVisibility(View.VISIBLE);
                    videoStatusText.setText(R.string.voice_recording_active);
                } else if ("ready".equals(status)) {
                    videoStatusText.setVisibility(View.VISIBLE);
                    videoStatusText.setText(R.string.voice_recording_ready);
                } else if ("failed".equals(status) || "error".equals(status)) {
                    videoStatusText.setVisibility(View.VISIBLE);
                    videoStatusText.setText(R.string.voice_recording_failed);
                }
            }
            updateRecordingControls();
            styleActiveCallButtons(isVideoUiActive());
        });
    }

    /**
     * Only the three known route names are honoured. Anything else, including the empty default,
     * starts on the earpiece.
     */
    private String preferredInitialRoute() {
        String wanted = trim(initialRoute);
        if ("bluetooth".equals(wanted) || "speaker".equals(wanted) || "earpiece".equals(wanted)) return wanted;
        return "earpiece";
    }

    /**
     * Idempotent through audioSessionActive. When managed, it only marks the session active and
     * adopts the manager's route. Otherwise it saves the previous mode and speaker state, switches
     * to communication mode, unmutes the microphone, takes transient focus and applies the initial
     * route, then re-applies it on a short schedule.
     */
    private void startAudioSession() {
        if (audioSessionActive) return;
        if (coreTelecomManaged) {
            audioSessionActive = true;
            String savedRoute = trim(VoiceTelecomManager.currentAudioRoute(callId));
            if (!savedRoute.isEmpty()) route = savedRoute;
            updateRouteButtons();
            return;
        }
        if (audioManager == null) return;
        try {
            previousAudioMode = audioManager.getMode();
            previousSpeaker = audioManager.isSpeakerphoneOn();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setMicrophoneMute(false);
            requestCallAudioFocus();
            audioSessionActive = true;
            // The legacy path starts from the launch route, not from route, so a route chosen
            // before media started is replaced here.
            setRoute(preferredInitialRoute());
            enforceRouteSoon();
        } catch (Throwable ignored) {}
    }


    /**
     * A managed session only clears its flag. Audio hardware belongs to Core-Telecom there.
     */
    private void stopAudioSession() {
        if (!audioSessionActive) return;
        if (coreTelecomManaged) {
            audioSessionActive = false;
            return;
        }
        stopLegacyAudioSession();
    }

    /**
     * Reverses startAudioSession: it clears the communication device on API 31+, restores the
     * speaker state, stops SCO, restores the saved mode and gives up focus. The flag clears even
     * if AudioManager throws.
     */
    private void stopLegacyAudioSession() {
        if (!audioSessionActive) return;
        if (audioManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice();
                audioManager.setSpeakerphoneOn(previousSpeaker);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMode(previousAudioMode);
                abandonCallAudioFocus();
            } catch (Throwable ignored) {}
        }
        audioSessionActive = false;
    }

    /**
     * Transient focus for voice communication. On API 26+ the request object is kept, so
     * abandonCallAudioFocus can release that same request.
     */
    private void requestCallAudioFocus() {
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .setAcceptsDelayedFocusGain(false)
                        .build();
                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The object request is used when one was made. Otherwise the legacy null-listener form
     * matching the pre-26 request is used.
     */
    private void abandonCallAudioFocus() {
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
                audioFocusRequest = null;
            } else {
                audioManager.abandonAudioFocus(null);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Re-applies the current route at 120, 450 and 1200 ms. Each runnable reads route when it
     * runs, so a user choice made in between wins. Managed calls skip this, because the manager
     * owns routing.
     */
    private void enforceRouteSoon() {
        if (coreTelecomManaged) return;
        ui.postDelayed(() -> setRoute(route), 120L);
        ui.postDelayed(() -> setRoute(route), 450L);
        ui.postDelayed(() -> setRoute(route), 1200L);
    }


    /**
     * Types are tried in the given priority order across all available devices, and the first
     * match for the earliest type wins. For example, with (SCO, BLE, A2DP), an SCO headset beats a
     * BLE one. Returns null below API 31 or on error.
     */
    private AudioDeviceInfo findCommunicationDevice(int... types) {
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        try {
            List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
            for (int wantedType : types) {
                for (AudioDeviceInfo device : devices) {
                    if (device != null && device.getType() == wantedType) return device;
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * Marks the route as user-chosen, so video no longer switches it to the speaker.
     */
    private void setRouteFromUser(String nextRoute) {
        routeUserSelected = true;
        setRoute(nextRoute);
    }

    /**
     * Moves audio to the speaker once when video first becomes visible, unless the user has chosen
     * a route or audio is not on the earpiece. When video goes away only the flag resets, and the
     * route stays on the speaker.
     */
    private void autoRouteSpeakerForVideo(boolean videoActive) {
        if (!videoActive) {
            videoAutoSpeakerApplied = false;
            return;
        }
        if (!videoAutoSpeakerApplied && !routeUserSelected && "earpiece".equals(route)) {
            videoAutoSpeakerApplied = true;
            setRoute("speaker");
        }
    }

    /**
     * A null route means earpiece. Managed calls only forward the request and refresh the buttons.
     * The legacy path re-asserts communication mode every time, then selects the device. Speaker
     * and Bluetooth fall back to the earpiece when no device could be selected, and any exception
     * also ends on the earpiece with route rewritten to match.
     */
    private void setRoute(String nextRoute) {
        if (nextRoute == null) nextRoute = "earpiece";
        route = nextRoute;
        if (coreTelecomManaged) {
            VoiceTelecomManager.requestAudioRoute(callId, route);
            updateRouteButtons();
            return;
        }
        if (audioManager != null) {
            try {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setMicrophoneMute(false);
                if ("speaker".equals(route)) {
                    // On API 31+ the built-in speaker is made the communication device, or the
                    // choice is cleared if none is listed. setSpeakerphoneOn below still runs on
                    // every version.
                    AudioDeviceInfo speaker = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? findCommunicationDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                            : null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (speaker != null) audioManager.setCommunicationDevice(speaker);
                        else audioManager.clearCommunicationDevice();
                    }
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setSpeakerphoneOn(true);
                } else if ("bluetooth".equals(route)) {
                    boolean bluetoothSelected = false;
                    // On API 31+ success means a Bluetooth device was found and accepted. Older
                    // versions start SCO and treat that as success.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AudioDeviceInfo bluetooth = findCommunicationDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
                        bluetoothSelected = bluetooth != null && audioManager.setCommunicationDevice(bluetooth);
                    } else {
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                        bluetoothSelected = true;
                    }
                    audioManager.setSpeakerphoneOn(false);
                    if (!bluetoothSelected) {
                        // Do not leave UI and Android routing out of sync when no Bluetooth device could be selected.
                        route = "earpiece";
                        selectEarpiece();
                    }
                } else {
                    // Any other name, including unknown strings, is normalised to the earpiece.
                    route = "earpiece";
                    selectEarpiece();
                }
            } catch (Throwable ignored) {
                route = "earpiece";
                try { selectEarpiece(); } catch (Throwable ignored2) {}
            }
        }
        updateRouteButtons();
    }

    /**
     * On API 31+ it selects the built-in earpiece device, or clears the choice when none exists.
     * On every version SCO and the speakerphone are turned off.
     */
    private void selectEarpiece() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo earpiece = findCommunicationDevice(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
            if (earpiece != null) audioManager.setCommunicationDevice(earpiece);
            else audioManager.clearCommunicationDevice();
        }
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Highlights the button that matches route. An unknown route string leaves none highlighted.
     */
    private void updateRouteButtons() {
        styleRoute(earpieceButton, "earpiece".equals(route));
        styleRoute(speakerButton, "speaker".equals(route));
        styleRoute(bluetoothButton, "bluetooth".equals(route));
    }

    /**
     * The invite button is hidden while ringing. showActiveUi re-evaluates it.
     */
    private void showIncomingUi() {
        incomingActions.setVisibility(View.VISIBLE);
        activeActions.setVisibility(View.GONE);
        statusText.setText(R.string.voice_call_incoming);
        if (inviteButton != null) inviteButton.setVisibility(View.GONE);
    }

    /**
     * Also refreshes the PiP params, so auto-entry is available once the active controls appear.
     */
    private void showActiveUi(String status) {
        incomingActions.setVisibility(View.GONE);
        activeActions.setVisibility(View.VISIBLE);
        statusText.setText(status);
        updateInviteVisibility();
        updatePictureInPictureParamsCompat();
    }

    /**
     * May run on the io thread. Fields are set there, and view work is posted. A missing id keeps
     * the current call id. A missing media_backend keeps the current backend, while an empty one
     * resets it to "p2p". A group flag or more than two participants shows the group title instead
     * of the peer label.
     */
    private void applyCallPayload(JSONObject call) {
        if (call == null) return;
        latestCall = call;
        callId = call.optInt("id", callId);
        mediaBackend = trim(call.optString("media_backend", mediaBackend));
        if (mediaBackend.isEmpty()) mediaBackend = "p2p";
        String label = trim(call.optString("peer_label", ""));
        String avatarUrl = trim(call.optString("peer_avatar_url", ""));
        ui.post(() -> {
            if (call.optBoolean("is_group", false) || call.optInt("participant_count", 0) > 2) {
                peerName.setText(R.string.voice_group_call);
            } else if (!label.isEmpty()) {
                peerName.setText(label);
            }
            if (!avatarUrl.isEmpty()) loadAvatar(avatarUrl);
            // "Active" is shown and reported to the telecom manager only once the active controls
            // are visible, so a ringing screen keeps its incoming status. This repeats on every
            // poll that returns an active call.
            if ("active".equals(call.optString("status", "")) && activeActions.getVisibility() == View.VISIBLE) {
                statusText.setText(R.string.voice_status_active);
                VoiceTelecomManager.markActive(this, callId);
            }
            updateParticipantsText(call);
            updateInviteVisibility();
        });
    }

    /**
     * Hidden while video is shown, for one participant or none, and when fewer than two names
     * remain. Joined and invited users are listed, unnamed ones as "#id", and invited ones get a
     * trailing ellipsis. For example, joined Ann and invited Bob gives "Ann · Bob …".
     */
    private void updateParticipantsText(JSONObject call) {
        if (participantsText == null || call == null) return;
        if (isVideoUiActive()) {
            participantsText.setVisibility(View.GONE);
            return;
        }
        JSONArray arr = call.optJSONArray("participants");
        if (arr == null || arr.length() <= 1) {
            participantsText.setVisibility(View.GONE);
            return;
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            if (p == null) continue;
            String status = p.optString("status", "");
            if ("joined".equals(status) || "invited".equals(status)) {
                String label = trim(p.optString("label", ""));
                if (label.isEmpty()) label = "#" + p.optInt("user_id", 0);
                if ("invited".equals(status)) label = label + " …";
                parts.add(label);
            }
        }
        participantsText.setText(TextUtils.join(" · ", parts));
        participantsText.setVisibility(parts.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shown only when the server allows inviting, the active controls are visible and the call has
     * not ended. It also refreshes the video controls that depend on the same state.
     */
    private void updateInviteVisibility() {
        if (inviteButton == null) return;
        boolean show = latestCall != null && latestCall.optBoolean("can_invite", false) && activeActions.getVisibility() == View.VISIBLE && !ended;
        inviteButton.setVisibility(show ? View.VISIBLE : View.GONE);
        updateVideoControls();
    }

    /**
     * Returns the status of the first entry for this user: true only when it is "invited". Without
     * a known local user id it returns false.
     */
    private boolean isIncomingForMe(JSONObject call) {
        if (call == null || localUserId <= 0) return false;
        JSONArray arr = call.optJSONArray("participants");
        if (arr == null) return false;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            if (p != null && p.optInt("user_id", 0) == localUserId) return "invited".equals(p.optString("status", ""));
        }
        return false;
    }

    /**
     * Only "joined" entries count, excluding this user and non-positive ids. Server order is kept
     * and duplicates collapse.
     */
    private Set<Integer> joinedParticipantIds(JSONObject call) {
        Set<Integer> ids = new LinkedHashSet<>();
        if (call == null) return ids;
        JSONArray arr = call.optJSONArray("participants");
        if (arr == null) return ids;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            if (p == null || !"joined".equals(p.optString("status", ""))) continue;
            int userId = p.optInt("user_id", 0);
            if (userId > 0 && userId != localUserId) ids.add(userId);
        }
        return ids;
    }

    /**
     * Initializes only the mesh renderers. The local preview is mirrored, and the remote ones take
     * the current zoom scaling.
     */
    private void initVideoRenderers() {
        if (eglBase == null) return;
        initRenderer(remoteVideoPrimary, false);
        initRenderer(remoteVideoSecondary, false);
        initRenderer(localVideoPreview, true);
        applyRemoteVideoScaling();
    }

    /**
     * Taps on either remote renderer or on the stage toggle fit or fill.
     */
    private void installRemoteVideoZoomGestures() {
        View.OnClickListener click = v -> toggleRemoteVideoZoom();
        if (remoteVideoPrimary != null) remoteVideoPrimary.setOnClickListener(click);
        if (remoteVideoSecondary != null) remoteVideoSecondary.setOnClickListener(click);
        if (videoStage != null) videoStage.setOnClickListener(click);
    }

    /**
     * Ignored without visible video, without remote tracks, or in PiP.
     */
    private void toggleRemoteVideoZoom() {
        if (!isVideoUiActive() || remoteVideoTracks.isEmpty() || isInPiPModeCompat()) return;
        remoteVideoZoomFill = !remoteVideoZoomFill;
        applyRemoteVideoScaling();
    }

    /**
     * Each renderer is set in its own try, so one uninitialized view does not block the other.
     */
    private void applyRemoteVideoScaling() {
        RendererCommon.ScalingType scaling = remoteVideoZoomFill
                ? RendererCommon.ScalingType.SCALE_ASPECT_FILL
                : RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        try { if (remoteVideoPrimary != null) remoteVideoPrimary.setScalingType(scaling); } catch (Throwable ignored) {}
        try { if (remoteVideoSecondary != null) remoteVideoSecondary.setScalingType(scaling); } catch (Throwable ignored) {}
    }

    /**
     * The view tag marks a renderer as initialized for the current EGL context. cleanupRtc clears
     * it after release, so the next context can initialize the renderer again.
     */
    private void initRenderer(org.webrtc.SurfaceViewRenderer renderer, boolean mirror) {
        if (renderer == null || eglBase == null || renderer.getTag() != null) return;
        try {
            renderer.init(eglBase.getEglBaseContext(), null);
            // The local preview always fits, and the remote renderers follow the zoom toggle.
            if (renderer == localVideoPreview) {
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            } else {
                renderer.setScalingType(remoteVideoZoomFill ? RendererCommon.ScalingType.SCALE_ASPECT_FILL : RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            }
            renderer.setEnableHardwareScaler(true);
            renderer.setMirror(mirror);
            if (renderer == localVideoPreview) {
                renderer.setZOrderOnTop(true);
                renderer.setZOrderMediaOverlay(true);
                try { renderer.setBackgroundColor(Color.TRANSPARENT); } catch (Throwable ignored) {}
            } else if (renderer == remoteVideoSecondary) {
                // Keep the secondary stream above the primary one.
                renderer.setZOrderMediaOverlay(true);
            }
            renderer.setTag("cc_render_ready");
        } catch (Throwable ignored) {}
    }

    /**
     * Video is allowed in any unended LiveKit call, and in a mesh call only up to
     * VIDEO_PARTICIPANT_LIMIT participants.
     */
    private boolean canUseVideo() {
        return !ended && (isLiveKitCall() || participantCount() <= VIDEO_PARTICIPANT_LIMIT);
    }

    /**
     * Joined others plus this user, at least 1. For example, two joined others give 3, and a null
     * latestCall gives 1.
     */
    private int participantCount() {
        return Math.max(1, joinedParticipantIds(latestCall).size() + 1);
    }

    /**
     * Mesh only. Past the limit it stops local video with renegotiation and drops all remote
     * video. The toast appears only when some video existed, so repeated syncs stay silent.
     */
    private void enforceVideoParticipantLimit() {
        if (isLiveKitCall()) return;
        if (participantCount() <= VIDEO_PARTICIPANT_LIMIT) return;
        if (localVideoTrack == null && remoteVideoTracks.isEmpty() && !localVideoWanted) return;
        ui.post(() -> Toast.makeText(this, R.string.voice_video_group_audio_only, Toast.LENGTH_SHORT).show());
        stopLocalVideoInternal(true);
        clearRemoteVideoTracks();
    }

    /**
     * LiveKit: after camera permission, flips the engine's camera, or records the wish when no
     * engine exists yet, and connect picks it up. Mesh: a running or starting camera is stopped.
     * Otherwise the limit is checked and the front camera is started.
     */
    private void toggleLocalVideo() {
        if (isLiveKitCall()) {
            if (!canUseVideo()) {
                Toast.makeText(this, R.string.voice_video_group_audio_only, Toast.LENGTH_SHORT).show();
                updateVideoControls();
                return;
            }
            ensureCameraThen(() -> {
                boolean on = liveKitEngine == null || !liveKitEngine.isCameraEnabled();
                localVideoWanted = on;
                if (liveKitEngine != null) liveKitEngine.setCameraEnabled(on);
                updateVideoControls();
            });
            return;
        }
        if (localVideoTrack != null || videoStarting) {
            stopLocalVideoInternal(true);
            return;
        }
        if (!canUseVideo()) {
            Toast.makeText(this, R.string.voice_video_group_audio_only, Toast.LENGTH_SHORT).show();
            updateVideoControls();
            return;
        }
        ensureCameraThen(() -> startLocalVideo(true));
    }

    /**
     * Guards against double starts and ended calls, and re-requests the camera if permission was
     * lost. State is set before the 80 ms delay, so taps during it see videoStarting. The delayed
     * block builds the capturer, source and track at the profile for the current participant
     * count, attaches preview and peers with renegotiation, and starts the quality watchdog. Any
     * failure rolls back to no video and shows a message.
     */
    private void startLocalVideo(boolean frontCamera) {
        if (videoStarting || ended || localVideoTrack != null) return;
        if (!hasCameraPermission()) {
            ensureCameraThen(() -> startLocalVideo(frontCamera));
            return;
        }
        videoStarting = true;
        localVideoWanted = true;
        usingFrontCamera = frontCamera;
        if (videoStatusText != null) {
            videoStatusText.setVisibility(View.VISIBLE);
            videoStatusText.setText(R.string.voice_video_starting);
        }
        ui.postDelayed(() -> {
            try {
                ensureFactory();
                if (surfaceTextureHelper == null && eglBase != null) {
                    surfaceTextureHelper = SurfaceTextureHelper.create("ccCameraThread", eglBase.getEglBaseContext());
                }
                // The profile restarts from the participant-based start index on each start,
                // including after a camera switch.
                videoProfileIndex = initialVideoProfileIndex();
                VideoProfile profile = VIDEO_PROFILES[videoProfileIndex];
                videoCapturer = createCameraCapturer(usingFrontCamera);
                if (videoCapturer == null) throw new IllegalStateException(getString(R.string.voice_video_no_camera));
                // The false argument marks the source as a camera rather than a screencast.
                videoSource = factory.createVideoSource(false);
                videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());
                videoCapturer.startCapture(profile.width, profile.height, profile.fps);
                localVideoTrack = factory.createVideoTrack("cc_video_" + System.currentTimeMillis(), videoSource);
                localVideoTrack.setEnabled(true);
                attachLocalVideoPreview();
                // Existing senders get the new track through setTrack, missing ones are added, and
                // every peer is renegotiated.
                attachLocalVideoToPeers(true);
                videoStarting = false;
                lastVideoProfileChangeMs = System.currentTimeMillis();
                if (videoStatusText != null) {
                    videoStatusText.setText(videoProfileLabel());
                    videoStatusText.setVisibility(View.VISIBLE);
                }
                updateVideoUi();
                startVideoStatsWatchdog();
            } catch (Throwable t) {
                // Rollback clears both flags and releases whatever part of the capture chain was
                // built, without renegotiating.
                videoStarting = false;
                localVideoWanted = false;
                stopLocalVideoInternal(false);
                if (videoStatusText != null) {
                    videoStatusText.setVisibility(View.VISIBLE);
                    videoStatusText.setText(t.getMessage() == null ? getString(R.string.voice_video_failed) : t.getMessage());
                }
                Toast.makeText(this, R.string.voice_video_failed, Toast.LENGTH_SHORT).show();
                updateVideoControls();
            }
        }, 80L);
    }

    /**
     * Three or more participants start at index 2 ("low"), and smaller calls start at index 0. The
     * same value is the floor for setVideoProfile and for upgrades in handleStatsReport.
     */
    private int initialVideoProfileIndex() {
        return participantCount() >= VIDEO_PARTICIPANT_LIMIT ? 2 : 0;
    }

    /**
     * Camera2 is preferred where the device supports it. Camera1 is used with texture capture
     * disabled.
     */
    private CameraEnumerator cameraEnumerator() {
        try {
            if (Camera2Enumerator.isSupported(this)) return new Camera2Enumerator(this);
        } catch (Throwable ignored) {}
        return new Camera1Enumerator(false);
    }

    /**
     * The first pass takes the first camera facing the wanted way. The second takes any camera
     * that yields a capturer. It returns null when there are no names or none can be opened.
     */
    private VideoCapturer createCameraCapturer(boolean preferFront) {
        CameraEnumerator enumerator = cameraEnumerator();
        String[] names;
        try { names = enumerator.getDeviceNames(); } catch (Throwable t) { return null; }
        for (String name : names) {
            try {
                if ((preferFront && enumerator.isFrontFacing(name)) || (!preferFront && enumerator.isBackFacing(name))) {
                    return enumerator.createCapturer(name, null);
                }
            } catch (Throwable ignored) {}
        }
        for (String name : names) {
            try {
                CameraVideoCapturer c = enumerator.createCapturer(name, null);
                if (c != null) return c;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * LiveKit delegates to the engine. Mesh without video starts the back camera, because the
     * default start uses the front one. A running camera is released while senders keep their
     * slots (track cleared), so no renegotiation is needed, and capture restarts with the other
     * facing after 520 ms.
     */
    private void switchCamera() {
        if (isLiveKitCall()) {
            ensureCameraThen(() -> {
                if (liveKitEngine != null) liveKitEngine.switchCamera();
            });
            return;
        }
        if (localVideoTrack == null && !videoStarting) {
            ensureCameraThen(() -> startLocalVideo(false));
            return;
        }
        if (videoStarting) return;
        if (videoStatusText != null) {
            videoStatusText.setVisibility(View.VISIBLE);
            videoStatusText.setText(R.string.voice_video_releasing_camera);
        }
        final boolean nextFront = !usingFrontCamera;
        // videoStarting blocks taps during the gap and is cleared just before the restart, because
        // startLocalVideo returns early while it is set.
        videoStarting = true;
        detachLocalVideoFromPreview();
        detachVideoSendersForSwitch();
        releaseCameraCaptureOnly();
        ui.postDelayed(() -> {
            videoStarting = false;
            startLocalVideo(nextFront);
        }, 520L);
    }

    /**
     * Removing the sink before adding it prevents a duplicate sink when the preview is
     * re-attached.
     */
    private void attachLocalVideoPreview() {
        if (localVideoTrack == null || localVideoPreview == null) return;
        try {
            initRenderer(localVideoPreview, usingFrontCamera);
            localVideoPreview.setMirror(usingFrontCamera);
            localVideoPreview.setVisibility(View.VISIBLE);
            if (videoStage != null) videoStage.bringChildToFront(localVideoPreview);
            localVideoPreview.bringToFront();
            try { localVideoPreview.setZOrderOnTop(true); } catch (Throwable ignored) {}
            try { localVideoPreview.setZOrderMediaOverlay(true); } catch (Throwable ignored) {}
            localVideoTrack.removeSink(localVideoPreview);
            localVideoTrack.addSink(localVideoPreview);
        } catch (Throwable ignored) {}
    }

    private void detachLocalVideoFromPreview() {
        try { if (localVideoTrack != null && localVideoPreview != null) localVideoTrack.removeSink(localVideoPreview); } catch (Throwable ignored) {}
        if (localVideoPreview != null) {
            try { localVideoPreview.clearImage(); } catch (Throwable ignored) {}
            localVideoPreview.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing the track keeps each sender and its transceiver, so the session needs no new
     * negotiation. The false flag means the sender takes no ownership of the track.
     */
    private void detachVideoSendersForSwitch() {
        for (PeerState state : peers.values()) {
            if (state == null) continue;
            try { if (state.videoSender != null) state.videoSender.setTrack(null, false); } catch (Throwable ignored) {}
        }
    }

    /**
     * Capture is stopped before the capturer is disposed, and the track is disabled and disposed
     * before its source. All three fields are nulled even when a step throws.
     */
    private void releaseCameraCaptureOnly() {
        try { if (videoCapturer != null) videoCapturer.stopCapture(); } catch (Throwable ignored) {}
        try { if (videoCapturer != null) videoCapturer.dispose(); } catch (Throwable ignored) {}
        try { if (localVideoTrack != null) localVideoTrack.setEnabled(false); } catch (Throwable ignored) {}
        try { if (localVideoTrack != null) localVideoTrack.dispose(); } catch (Throwable ignored) {}
        try { if (videoSource != null) videoSource.dispose(); } catch (Throwable ignored) {}
        videoCapturer = null;
        videoSource = null;
        localVideoTrack = null;
    }

    /**
     * Removing the senders, rather than clearing their track, takes video out of the next
     * negotiation. Renegotiation is skipped during cleanup and failed starts.
     */
    private void stopLocalVideoInternal(boolean renegotiate) {
        localVideoWanted = false;
        videoStarting = false;
        stopVideoStatsWatchdog();
        detachLocalVideoFromPreview();
        for (PeerState state : peers.values()) {
            try {
                if (state != null && state.pc != null && state.videoSender != null) state.pc.removeTrack(state.videoSender);
            } catch (Throwable ignored) {}
            if (state != null) state.videoSender = null;
        }
        releaseCameraCaptureOnly();
        if (videoStatusText != null) videoStatusText.setVisibility(remoteVideoTracks.isEmpty() ? View.GONE : View.VISIBLE);
        updateVideoUi();
        if (renegotiate) renegotiateAllPeers();
    }

    /**
     * Reuses a sender kept by a camera switch through setTrack, or adds a new one, then applies
     * the profile caps. Peers without a connection are skipped.
     */
    private void attachLocalVideoToPeers(boolean renegotiate) {
        for (PeerState state : peers.values()) {
            if (state == null || state.pc == null || localVideoTrack == null) continue;
            try {
                if (state.videoSender != null) {
                    state.videoSender.setTrack(localVideoTrack, false);
                } else {
                    state.videoSender = state.pc.addTrack(localVideoTrack, Collections.singletonList("cc_stream"));
                }
                applyVideoSenderParams(state);
            } catch (Throwable ignored) {}
        }
        if (renegotiate) renegotiateAllPeers();
    }

    /**
     * Re-offers to every joined peer whose connection is stable and idle, whichever side made the
     * first offer. offerSent is cleared so createOfferTo does not return early.
     */
    private void renegotiateAllPeers() {
        Set<Integer> ids = joinedParticipantIds(latestCall);
        for (Integer id : ids) {
            PeerState state = peers.get(id);
            if (state == null || state.pc == null) continue;
            if (state.makingOffer || state.pc.signalingState() != PeerConnection.SignalingState.STABLE) continue;
            state.offerSent = false;
            createOfferTo(id);
        }
    }

    /**
     * Only video tracks are handled, and they are dropped while the participant limit forbids
     * video. Both observer callbacks may deliver the same track. Detaching first makes the second
     * delivery a replacement rather than a duplicate sink. A failed sink attach rolls back the
     * track entry.
     */
    private void handleRemoteTrack(final int fromUserId, final MediaStreamTrack track) {
        if (!(track instanceof VideoTrack)) return;
        ui.post(() -> {
            if (!canUseVideo()) return;
            VideoTrack remote = (VideoTrack) track;
            detachRemoteVideo(fromUserId);
            remoteVideoTracks.put(fromUserId, remote);
            org.webrtc.SurfaceViewRenderer sink = chooseRemoteSink(fromUserId);
            if (sink != null) {
                try {
                    remote.setEnabled(true);
                    remote.addSink(sink);
                    remoteVideoSinks.put(fromUserId, sink);
                    if (videoStatusText != null && localVideoTrack == null) {
                        videoStatusText.setVisibility(View.VISIBLE);
                        videoStatusText.setText(R.string.voice_video_remote_active);
                    }
                } catch (Throwable t) {
                    try { remote.removeSink(sink); } catch (Throwable ignored) {}
                    remoteVideoTracks.remove(fromUserId);
                    if (videoStatusText != null) {
                        videoStatusText.setVisibility(View.VISIBLE);
                        videoStatusText.setText(R.string.voice_video_render_failed);
                    }
                }
            }
            updateVideoUi();
        });
    }

    /**
     * The primary renderer goes to the first user who needs one. Later users get their existing
     * renderer or the secondary. With users 7, 8 and 9, 7 draws to the primary while 8 and 9 both
     * draw to the secondary.
     */
    private org.webrtc.SurfaceViewRenderer chooseRemoteSink(int userId) {
        initVideoRenderers();
        if (!remoteVideoSinks.containsValue(remoteVideoPrimary)) return remoteVideoPrimary;
        org.webrtc.SurfaceViewRenderer existing = remoteVideoSinks.get(userId);
        if (existing != null) return existing;
        return remoteVideoSecondary;
    }

    /**
     * Removes both map entries and the sink link, then refreshes the layout. It is a no-op apart
     * from the layout refresh when the user had no video.
     */
    private void detachRemoteVideo(int userId) {
        VideoTrack track = remoteVideoTracks.remove(userId);
        org.webrtc.SurfaceViewRenderer sink = remoteVideoSinks.remove(userId);
        try { if (track != null && sink != null) track.removeSink(sink); } catch (Throwable ignored) {}
        updateVideoUi();
    }

    /**
     * Detaches each user through detachRemoteVideo so sinks are unhooked before the maps are
     * emptied.
     */
    private void clearRemoteVideoTracks() {
        for (Integer id : new ArrayList<>(remoteVideoTracks.keySet())) detachRemoteVideo(id);
        remoteVideoTracks.clear();
        remoteVideoSinks.clear();
        updateVideoUi();
    }


    /**
     * The local preview shows only when the engine's camera is on and the engine reports the
     * preview visible. The stage shows when either side has video. The card is raised last, so the
     * controls stay above the video surfaces.
     */
    private void updateLiveKitVideoUi() {
        final boolean localVisible = liveKitEngine != null && liveKitEngine.isCameraEnabled() && liveKitLocalVideoVisible;
        final boolean remoteVisible = liveKitRemoteVideoVisible;
        final boolean showStage = localVisible || remoteVisible;
        hideP2PVideoRenderersForLiveKit();
        if (videoStage != null) {
            videoStage.setVisibility(showStage ? View.VISIBLE : View.GONE);
        }
        if (liveKitRemoteVideoPrimary != null) {
            liveKitRemoteVideoPrimary.setVisibility(remoteVisible ? View.VISIBLE : View.GONE);
        }
        // While remote video is visible, at least one grid cell is laid out, even if the count has
        // not arrived yet.
        applyLiveKitRemoteGrid(remoteVisible ? Math.max(1, liveKitRemoteVideoCount) : 0);
        if (liveKitLocalVideoPreview != null) {
            liveKitLocalVideoPreview.setVisibility(localVisible ? View.VISIBLE : View.GONE);
            if (localVisible) {
                if (videoStage != null) videoStage.bringChildToFront(liveKitLocalVideoPreview);
                liveKitLocalVideoPreview.bringToFront();
            }
        }
        autoRouteSpeakerForVideo(showStage);
        setCallCardVideoMode(showStage);
        if (localVisible && liveKitLocalVideoPreview != null) {
            liveKitLocalVideoPreview.bringToFront();
        }
        if (showStage && card != null) {
            card.bringToFront();
        }
        updateVideoControls();
        updateRecordingControls();
        applyPiPChromeState();
    }

    /**
     * One remote fills the stage. Two split side by side in landscape or stacked in portrait.
     * Three or four take quadrants. For example, a 1080×1920 portrait stage with two remotes gives
     * each 1080×960, top and bottom. Sizes use the stage's current measured size and never go
     * below 1 px. Counts above four show how many are not drawn, such as 2 for a count of 6.
     */
    private void applyLiveKitRemoteGrid(int count) {
        SurfaceViewRenderer[] remotes = new SurfaceViewRenderer[]{
                liveKitRemoteVideoPrimary,
                liveKitRemoteVideoSecondary,
                liveKitRemoteVideoTertiary,
                liveKitRemoteVideoQuaternary
        };
        if (videoStage == null) return;
        final int visible = Math.min(Math.max(0, count), remotes.length);
        final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        for (int i = 0; i < remotes.length; i++) {
            SurfaceViewRenderer r = remotes[i];
            if (r == null) continue;
            final boolean show = i < visible;
            r.setVisibility(show ? View.VISIBLE : View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            if (visible <= 1) {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;
            } else if (visible == 2) {
                if (landscape) {
                    lp.width = Math.max(1, videoStage.getWidth() / 2);
                    lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    lp.gravity = (i == 0 ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL;
                } else {
                    lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    lp.height = Math.max(1, videoStage.getHeight() / 2);
                    lp.gravity = (i == 0 ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
                }
            } else {
                lp.width = Math.max(1, videoStage.getWidth() / 2);
                lp.height = Math.max(1, videoStage.getHeight() / 2);
                if (i == 0) lp.gravity = Gravity.TOP | Gravity.START;
                else if (i == 1) lp.gravity = Gravity.TOP | Gravity.END;
                else if (i == 2) lp.gravity = Gravity.BOTTOM | Gravity.START;
                else lp.gravity = Gravity.BOTTOM | Gravity.END;
            }
            r.setLayoutParams(lp);
        }
        // The overflow note is shown only when the count exceeds the four renderers.
        if (videoStatusText != null && count > remotes.length) {
            videoStatusText.setVisibility(View.VISIBLE);
            videoStatusText.setText(getString(R.string.voice_video_more_participants, count - remotes.length));
        }
    }

    /**
     * Only in LiveKit calls, so the mesh renderers cannot cover the room's renderers.
     */
    private void hideP2PVideoRenderersForLiveKit() {
        if (!isLiveKitCall()) return;
        try { if (remoteVideoPrimary != null) remoteVideoPrimary.setVisibility(View.GONE); } catch (Throwable ignored) {}
        try { if (remoteVideoSecondary != null) remoteVideoSecondary.setVisibility(View.GONE); } catch (Throwable ignored) {}
        try { if (localVideoPreview != null) localVideoPreview.setVisibility(View.GONE); } catch (Throwable ignored) {}
    }

    /**
     * Called by the mesh layout every time, so stale LiveKit surfaces stay hidden.
     */
    private void hideLiveKitVideoRenderersForP2P() {
        try { if (liveKitRemoteVideoPrimary != null) liveKitRemoteVideoPrimary.setVisibility(View.GONE); } catch (Throwable ignored) {}
        try { if (liveKitRemoteVideoSecondary != null) liveKitRemoteVideoSecondary.setVisibility(View.GONE); } catch (Throwable ignored) {}
        try { if (liveKitRemoteVideoTertiary != null) liveKitRemoteVideoTertiary.setVisibility(View.GONE); } catch (Throwable ignored) {}
        try { if (liveKitRemoteVideoQuaternary != null) liveKitRemoteVideoQuaternary.setVisibility(View.GONE); } catch (Throwable ignored) {}
        try { if (liveKitLocalVideoPreview != null) liveKitLocalVideoPreview.setVisibility(View.GONE); } catch (Throwable ignored) {}
    }

    /**
     * The stage shows when local video exists or any remote track is stored. The secondary
     * renderer shows only when it is a sink and two or more remote tracks exist.
     */
    private void updateVideoUi() {
        hideLiveKitVideoRenderersForP2P();
        boolean showStage = localVideoTrack != null || !remoteVideoTracks.isEmpty();
        if (videoStage != null) videoStage.setVisibility(showStage ? View.VISIBLE : View.GONE);
        if (localVideoPreview != null) {
            localVideoPreview.setVisibility(localVideoTrack != null ? View.VISIBLE : View.GONE);
            if (localVideoTrack != null) {
                if (videoStage != null) videoStage.bringChildToFront(localVideoPreview);
                localVideoPreview.bringToFront();
            }
        }
        autoRouteSpeakerForVideo(showStage);
        if (remoteVideoPrimary != null) remoteVideoPrimary.setVisibility(remoteVideoSinks.containsValue(remoteVideoPrimary) ? View.VISIBLE : View.GONE);
        if (remoteVideoSecondary != null) remoteVideoSecondary.setVisibility(remoteVideoSinks.containsValue(remoteVideoSecondary) && remoteVideoTracks.size() > 1 ? View.VISIBLE : View.GONE);
        setCallCardVideoMode(showStage);
        if (showStage && card != null) card.bringToFront();
        updateVideoControls();
        applyPiPChromeState();
    }

    /**
     * The stage's visibility is the single test for "video mode" used by styling, PiP ratio and
     * the participant line.
     */
    private boolean isVideoUiActive() {
        return videoStage != null && videoStage.getVisibility() == View.VISIBLE;
    }

    /**
     * Video mode shrinks the card into a compact translucent bar near the bottom, hides the
     * avatar, name and status, and hides the route row. Normal mode restores the themed full-width
     * card and the participant line.
     */
    private void setCallCardVideoMode(boolean videoActive) {
        if (card == null) return;
        CustomTheme.Palette p = CustomTheme.palette(this);
        ViewGroup.LayoutParams cardLpRaw = card.getLayoutParams();
        if (cardLpRaw instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams cardLp = (FrameLayout.LayoutParams) cardLpRaw;
            cardLp.width = videoActive ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT;
            cardLp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            cardLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            // dp converts these with the display density, so margins scale across screens.
            cardLp.bottomMargin = dp(videoActive ? 72 : 34);
            cardLp.leftMargin = dp(videoActive ? 0 : 18);
            cardLp.rightMargin = dp(videoActive ? 0 : 18);
            card.setLayoutParams(cardLp);
        }
        card.setPadding(dp(videoActive ? 8 : 18), dp(videoActive ? 8 : 18), dp(videoActive ? 8 : 18), dp(videoActive ? 8 : 18));
        card.setElevation(dp(videoActive ? 16 : 8));
        if (p != null) {
            card.setBackground(videoActive
                    ? roundedStroke(Color.argb(118, 6, 8, 13), 28, Color.argb(115, 255, 255, 255), 1)
                    : roundedStroke(p.dialogBg, p.cardRadius, p.dialogBorder, Math.max(1, p.bubbleBorderWidth)));
        }
        if (avatar != null) avatar.setVisibility(videoActive ? View.GONE : View.VISIBLE);
        if (peerName != null) peerName.setVisibility(videoActive ? View.GONE : View.VISIBLE);
        if (statusText != null) statusText.setVisibility(videoActive ? View.GONE : View.VISIBLE);
        if (participantsText != null) {
            if (videoActive) {
                participantsText.setVisibility(View.GONE);
            } else {
                updateParticipantsText(latestCall);
            }
        }
        if (videoStatusText != null) {
            videoStatusText.setVisibility(videoActive ? View.VISIBLE : View.GONE);
            if (p != null) videoStatusText.setTextColor(videoActive ? Color.argb(230, 255, 255, 255) : p.dialogMuted);
        }
        if (activeActions != null) {
            ViewGroup.LayoutParams actionsLpRaw = activeActions.getLayoutParams();
            if (actionsLpRaw instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams actionsLp = (LinearLayout.LayoutParams) actionsLpRaw;
                actionsLp.topMargin = dp(videoActive ? 0 : 18);
                activeActions.setLayoutParams(actionsLp);
            }
        }
        if (callRouteControlsRow != null) callRouteControlsRow.setVisibility(videoActive ? View.GONE : View.VISIBLE);
        styleActiveCallButtons(videoActive);
    }

    /**
     * Video controls show only while video is allowed and the active controls are visible. The
     * switch button also needs a camera running or starting. Camera state comes from the engine in
     * LiveKit calls and from the local track in mesh calls.
     */
    private void updateVideoControls() {
        if (videoButton == null || switchCameraButton == null) return;
        boolean canVideo = canUseVideo() && activeActions != null && activeActions.getVisibility() == View.VISIBLE;
        boolean localActive = isLiveKitCall()
                ? (liveKitEngine != null && liveKitEngine.isCameraEnabled())
                : localVideoTrack != null;
        videoButton.setVisibility(canVideo ? View.VISIBLE : View.GONE);
        videoButton.setImageResource(localActive ? R.drawable.ic_videocam_off_24 : R.drawable.ic_videocam_24);
        videoButton.setContentDescription(getString(localActive ? R.string.voice_video_stop : R.string.voice_video_start));
        switchCameraButton.setVisibility(canVideo && (localActive || videoStarting) ? View.VISIBLE : View.GONE);
        updateRecordingControls();
        styleActiveCallButtons(isVideoUiActive());
    }

    /**
     * Video mode uses fixed translucent colours, with a light fill marking mute or camera on.
     * Normal mode uses the theme palette. An active recording is tinted red in both modes. Normal
     * mode also restyles the route buttons, because they share the palette.
     */
    private void styleActiveCallButtons(boolean videoActive) {
        CustomTheme.Palette p = CustomTheme.palette(this);
        if (p == null) return;
        if (videoActive) {
            int videoButtonBg = Color.argb(198, 8, 10, 16);
            int videoButtonIcon = Color.argb(255, 255, 255, 255);
            int videoButtonBorder = Color.argb(150, 255, 255, 255);
            int activeIcon = Color.rgb(20, 20, 20);
            int activeFill = Color.argb(235, 246, 225, 175);
            tintButton(muteButton, muted ? activeFill : videoButtonBg, muted ? activeIcon : videoButtonIcon, videoButtonBorder, p);
            tintButton(videoButton, (isLiveKitCall() ? (liveKitEngine != null && liveKitEngine.isCameraEnabled()) : localVideoTrack != null) ? activeFill : videoButtonBg, (isLiveKitCall() ? (liveKitEngine != null && liveKitEngine.isCameraEnabled()) : localVideoTrack != null) ? activeIcon : videoButtonIcon, videoButtonBorder, p);
            tintButton(switchCameraButton, videoButtonBg, videoButtonIcon, videoButtonBorder, p);
            tintButton(recordButton, recordingActive ? Color.argb(235, 176, 20, 28) : videoButtonBg, videoButtonIcon, recordingActive ? Color.argb(255,255,190,190) : videoButtonBorder, p);
            tintButton(inviteButton, videoButtonBg, videoButtonIcon, videoButtonBorder, p);
            tintButton(endButton, Color.argb(230, 205, 58, 58), Color.argb(255, 255, 255, 255), Color.argb(160, 255, 255, 255), p);
            return;
        }
        tintButton(muteButton, muted ? p.sectionActiveBg : p.buttonBg, muted ? p.sectionActiveText : p.buttonText, muted ? p.sectionBorder : p.buttonBorder, p);
        tintButton(videoButton, (isLiveKitCall() ? (liveKitEngine != null && liveKitEngine.isCameraEnabled()) : localVideoTrack != null) ? p.sectionActiveBg : p.buttonBg, (isLiveKitCall() ? (liveKitEngine != null && liveKitEngine.isCameraEnabled()) : localVideoTrack != null) ? p.sectionActiveText : p.buttonText, (isLiveKitCall() ? (liveKitEngine != null && liveKitEngine.isCameraEnabled()) : localVideoTrack != null) ? p.sectionBorder : p.buttonBorder, p);
        tintButton(switchCameraButton, p.buttonBg, p.buttonText, p.buttonBorder, p);
        tintButton(recordButton, recordingActive ? Color.argb(235, 176, 20, 28) : p.buttonBg, recordingActive ? Color.rgb(255,255,255) : p.buttonText, recordingActive ? Color.argb(255,255,190,190) : p.buttonBorder, p);
        tintButton(inviteButton, p.buttonBg, p.buttonText, p.buttonBorder, p);
        tintButton(endButton, p.sendButtonBg, p.sendButtonText, p.sendButtonBorder, p);
        updateRouteButtons();
    }

    /**
     * Caps every encoding of this sender at the current profile's bitrate and fps. For example,
     * index 1 gives 600000 bps and 20 fps. MAINTAIN_FRAMERATE tells WebRTC to lower resolution
     * rather than frame rate under pressure. Senders without encodings are left as they are.
     */
    private void applyVideoSenderParams(PeerState state) {
        if (state == null || state.videoSender == null) return;
        try {
            RtpParameters params = state.videoSender.getParameters();
            if (params == null || params.encodings == null || params.encodings.isEmpty()) return;
            // The index is clamped, so an out-of-range value still picks a valid profile.
            VideoProfile profile = VIDEO_PROFILES[Math.max(0, Math.min(videoProfileIndex, VIDEO_PROFILES.length - 1))];
            for (RtpParameters.Encoding encoding : params.encodings) {
                encoding.maxBitrateBps = profile.bitrateBps;
                encoding.maxFramerate = profile.fps;
            }
            params.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE;
            state.videoSender.setParameters(params);
        } catch (Throwable ignored) {}
    }

    private void applyVideoSenderParamsToAll() {
        for (PeerState state : peers.values()) applyVideoSenderParams(state);
    }

    /**
     * The first quality check runs 3.2 s after capture starts, and only while a local track
     * exists.
     */
    private void startVideoStatsWatchdog() {
        ui.removeCallbacks(videoStatsRunnable);
        if (localVideoTrack != null) ui.postDelayed(videoStatsRunnable, 3200L);
    }

    private void stopVideoStatsWatchdog() {
        ui.removeCallbacks(videoStatsRunnable);
    }

    /**
     * A call that has grown to three or more participants is first pushed to the lower floor.
     * Stats are then requested from each peer asynchronously, and the check re-arms every 3.2 s
     * until video stops or the call ends.
     */
    private void evaluateVideoQuality() {
        if (ended || localVideoTrack == null) return;
        if (participantCount() >= VIDEO_PARTICIPANT_LIMIT && videoProfileIndex < 2) setVideoProfile(2);
        for (PeerState state : peers.values()) collectVideoStats(state);
        ui.postDelayed(videoStatsRunnable, 3200L);
    }

    private void collectVideoStats(PeerState state) {
        if (state == null || state.pc == null) return;
        try {
            // The report arrives on a WebRTC thread and is handed to the main thread before any
            // state is touched.
            state.pc.getStats(report -> ui.post(() -> handleStatsReport(state, report)));
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the outbound video entries for frames encoded, fps and limitation reason. A sample is
     * poor when fps is below 8, one frame or fewer was encoded since the last sample, or bandwidth
     * or cpu limits quality. The first sample counts 4 new frames, so it is never poor from its
     * delta alone. Reports without frame counts are skipped.
     */
    private void handleStatsReport(PeerState state, RTCStatsReport report) {
        if (state == null || report == null || localVideoTrack == null) return;
        long framesEncoded = -1L;
        double fps = -1.0;
        String limitationReason = "";
        try {
            for (RTCStats stats : report.getStatsMap().values()) {
                if (stats == null || !"outbound-rtp".equals(stats.getType())) continue;
                Map<String, Object> members = stats.getMembers();
                // The media kind is read from "kind", or from the older "mediaType" member when
                // "kind" is absent.
                Object kind = members.containsKey("kind") ? members.get("kind") : members.get("mediaType");
                if (!"video".equalsIgnoreCase(String.valueOf(kind))) continue;
                framesEncoded = asLong(members.get("framesEncoded"), framesEncoded);
                fps = asDouble(members.get("framesPerSecond"), fps);
                Object reason = members.get("qualityLimitationReason");
                if (reason != null) limitationReason = String.valueOf(reason);
            }
        } catch (Throwable ignored) {}
        if (framesEncoded < 0L) return;
        long delta = state.lastVideoFramesEncoded < 0L ? 4L : framesEncoded - state.lastVideoFramesEncoded;
        state.lastVideoFramesEncoded = framesEncoded;
        boolean poor = (fps >= 0.0 && fps < 8.0)
                || delta <= 1L
                || "bandwidth".equals(limitationReason)
                || "cpu".equals(limitationReason);
        if (poor) {
            state.poorVideoSamples++;
            state.goodVideoSamples = 0;
        } else {
            state.goodVideoSamples++;
            state.poorVideoSamples = 0;
        }
        long now = System.currentTimeMillis();
        // Waiting time since the last change: 9 s before stepping after a poor sample, 18 s after
        // a good one. When the index is below the floor, which can happen after the call grew,
        // there is no wait at all.
        long requiredMs = videoProfileIndex >= initialVideoProfileIndex() ? (poor ? 9000L : 18000L) : 0L;
        if (now - lastVideoProfileChangeMs < requiredMs) return;
        // Three consecutive poor samples (about 9.6 s at the 3.2 s cadence) drop one step, down to
        // the last profile. Eight good ones (about 25.6 s) raise one step, but never above the
        // floor. For example, at index 0 after three poor samples, index 1 gives 480×360 at 20
        // fps.
        if (state.poorVideoSamples >= 3 && videoProfileIndex < VIDEO_PROFILES.length - 1) {
            setVideoProfile(videoProfileIndex + 1);
        } else if (state.goodVideoSamples >= 8 && videoProfileIndex > initialVideoProfileIndex()) {
            setVideoProfile(videoProfileIndex - 1);
        }
    }

    /**
     * Numbers convert directly and other values parse from their text. Unparsable or null values
     * return the fallback.
     */
    private long asLong(Object value, long fallback) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value != null) {
            try { return Long.parseLong(String.valueOf(value)); } catch (Throwable ignored) {}
        }
        return fallback;
    }

    private double asDouble(Object value, double fallback) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value != null) {
            try { return Double.parseDouble(String.valueOf(value)); } catch (Throwable ignored) {}
        }
        return fallback;
    }

    /**
     * The request is clamped between the participant floor and the last profile. For example,
     * asking for index 1 in a three-person call gives 2. The capture format and every sender's
     * caps change together, and the timestamp restarts the wait in handleStatsReport.
     */
    private void setVideoProfile(int nextIndex) {
        int min = initialVideoProfileIndex();
        nextIndex = Math.max(min, Math.min(nextIndex, VIDEO_PROFILES.length - 1));
        if (nextIndex == videoProfileIndex) return;
        videoProfileIndex = nextIndex;
        lastVideoProfileChangeMs = System.currentTimeMillis();
        VideoProfile profile = VIDEO_PROFILES[videoProfileIndex];
        try {
            if (videoCapturer != null) videoCapturer.changeCaptureFormat(profile.width, profile.height, profile.fps);
        } catch (Throwable ignored) {}
        applyVideoSenderParamsToAll();
        if (videoStatusText != null) {
            videoStatusText.setVisibility(View.VISIBLE);
            videoStatusText.setText(videoProfileLabel());
        }
    }

    /**
     * Formats as width×height and fps, for example "640×480 / 24fps".
     */
    private String videoProfileLabel() {
        VideoProfile profile = VIDEO_PROFILES[Math.max(0, Math.min(videoProfileIndex, VIDEO_PROFILES.length - 1))];
        return profile.width + "×" + profile.height + " / " + profile.fps + "fps";
    }

    /**
     * Loads into the avatar view with a circular crop and the launcher icon as placeholder. Load
     * errors are ignored.
     */
    private void loadAvatar(String url) {
        String full = resolveAvatarUrl(url);
        try {
            Glide.with(this).load(full).placeholder(R.mipmap.ic_launcher).transform(new CircleCrop()).into(avatar);
        } catch (Throwable ignored) {}
    }

    /**
     * Empty gives the default avatar, and absolute http(s) URLs pass through. Paths under /fbp/
     * are joined to the host root. Other paths are joined to the API base URL, and a "/" is added
     * when missing.
     */
    private String resolveAvatarUrl(String url) {
        url = trim(url);
        if (url.isEmpty()) return AppConfig.DEFAULT_AVATAR_URL;
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        if (url.startsWith("/fbp/")) return AppConfig.HOST_ROOT + url;
        if (url.startsWith("/")) return AppConfig.API_BASE_URL + url;
        return AppConfig.API_BASE_URL + "/" + url;
    }

    /**
     * Shows the failure text and switches to the active controls, so the end button stays
     * reachable after a failed start or join.
     */
    private void showError(Throwable error) {
        ui.post(() -> {
            statusText.setText(error == null ? "Error" : error.getMessage());
            incomingActions.setVisibility(View.GONE);
            activeActions.setVisibility(View.VISIBLE);
        });
    }

    /**
     * The earpiece button starts highlighted to match the default route. updateRouteButtons
     * corrects it once the real route is known.
     */
    private void applyTheme() {
        CustomTheme.Palette p = CustomTheme.palette(this);
        if (p == null) return;
        root.setBackgroundColor(p.screenBg);
        card.setBackground(roundedStroke(p.dialogBg, p.cardRadius, p.dialogBorder, Math.max(1, p.bubbleBorderWidth)));
        peerName.setTextColor(p.dialogText);
        statusText.setTextColor(p.dialogMuted);
        if (participantsText != null) participantsText.setTextColor(p.dialogMuted);
        if (videoStatusText != null) videoStatusText.setTextColor(p.dialogMuted);
        tintButton(laterButton, p.buttonBg, p.buttonText, p.buttonBorder, p);
        tintButton(declineButton, p.buttonBg, p.buttonText, p.buttonBorder, p);
        tintButton(acceptButton, p.sendButtonBg, p.sendButtonText, p.sendButtonBorder, p);
        tintButton(muteButton, p.buttonBg, p.buttonText, p.buttonBorder, p);
        tintButton(inviteButton, p.buttonBg, p.buttonText, p.buttonBorder, p);
        tintButton(videoButton, p.buttonBg, p.buttonText, p.buttonBorder, p);
        tintButton(switchCameraButton, p.buttonBg, p.buttonText, p.buttonBorder, p);
        tintButton(recordButton, p.buttonBg, p.buttonText, p.buttonBorder, p);
        tintButton(earpieceButton, p.sectionActiveBg, p.sectionActiveText, p.sectionBorder, p);
        tintButton(speakerButton, p.buttonBg, p.buttonText, p.buttonBorder, p);
        tintButton(bluetoothButton, p.buttonBg, p.buttonText, p.buttonBorder, p);
        tintButton(endButton, p.sendButtonBg, p.sendButtonText, p.sendButtonBorder, p);
    }

    /**
     * Active buttons use the section highlight colours, the rest use the normal button colours.
     */
    private void styleRoute(ImageButton button, boolean active) {
        CustomTheme.Palette p = CustomTheme.palette(this);
        if (p == null) return;
        tintButton(button, active ? p.sectionActiveBg : p.buttonBg, active ? p.sectionActiveText : p.buttonText, active ? p.sectionBorder : p.buttonBorder, p);
    }

    private void tintButton(ImageButton button, int fill, int content, int stroke, CustomTheme.Palette p) {
        if (button == null) return;
        button.setBackground(roundedStroke(fill, p.buttonRadius, stroke, Math.max(1, p.bubbleBorderWidth)));
        button.setColorFilter(content);
    }

    /**
     * Radius and stroke are given in dp. The stroke is at least 1 px, so it stays visible on
     * low-density screens.
     */
    private GradientDrawable roundedStroke(int fill, int radiusDp, int stroke, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(Math.max(1, dp(strokeDp)), stroke);
        return drawable;
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, 18 dp gives 49.5, which rounds to
     * 50 px.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Null-tolerant trim. Nearly every server string in this class passes through it, so a missing
     * value compares as "".
     */
    private static String trim(String s) { return s == null ? "" : s.trim(); }

    @Override
    protected void onDestroy() {
        // The static handle is cleared only if it still points here, so a newer screen created
        // first keeps its registration.
        if (activeInstance.get() == this) activeInstance = new WeakReference<>(null);
        cleanupRtc();
        // Media is torn down before the executor stops. shutdownNow interrupts a running request
        // and drops queued ones, and the discard policy drops work submitted afterwards.
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Bound to one remote user id, so every callback is attributed to that peer. Callbacks arrive
     * on WebRTC threads, which is why state changes are posted to ui or sent through io.
     */
    private final class PeerObserver implements PeerConnection.Observer {
        private final int userId;
        PeerObserver(int userId) { this.userId = userId; }

        @Override public void onSignalingChange(PeerConnection.SignalingState newState) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {}
        /**
         * Each local candidate is trickled to this peer's user at once through the ordered io
         * queue.
         */
        @Override public void onIceCandidate(IceCandidate candidate) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("sdpMid", candidate.sdpMid);
                payload.put("sdpMLineIndex", candidate.sdpMLineIndex);
                payload.put("candidate", candidate.sdp);
            } catch (Throwable ignored) {}
            sendSignal("candidate", payload, userId);
        }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream mediaStream) {}
        @Override public void onRemoveStream(MediaStream mediaStream) {}
        @Override public void onDataChannel(DataChannel dataChannel) {}
        @Override public void onRenegotiationNeeded() {}
        /**
         * Both track callbacks feed the same handler. handleRemoteTrack ignores non-video tracks
         * and replaces any earlier track from this user.
         */
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            handleRemoteTrack(userId, receiver == null ? null : receiver.track());
        }
        @Override public void onTrack(RtpTransceiver transceiver) {
            try {
                handleRemoteTrack(userId, transceiver == null || transceiver.getReceiver() == null ? null : transceiver.getReceiver().track());
            } catch (Throwable ignored) {}
        }
        /** The remote side stopped sending (its camera went off), so its stored video is taken down. */
        @Override public void onRemoveTrack(RtpReceiver receiver) {
            MediaStreamTrack track = receiver == null ? null : receiver.track();
            // The identity check keeps a late removal of an old track from detaching a newer track
            // from the same user.
            ui.post(() -> { if (track != null && remoteVideoTracks.get(userId) == track) detachRemoteVideo(userId); });
        }
        /**
         * CONNECTED shows the active status and re-applies the audio route. FAILED or CLOSED drops
         * the peer, and the next sync rebuilds it if the user is still joined.
         */
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            ui.post(() -> {
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    if (!ended) statusText.setText(R.string.voice_status_active);
                    enforceRouteSoon();
                } else if (newState == PeerConnection.PeerConnectionState.FAILED || newState == PeerConnection.PeerConnectionState.CLOSED) {
                    closePeer(userId);
                }
            });
        }
    }

    /**
     * No-op SdpObserver base, so callers override only the callbacks they need. Callbacks that are
     * not overridden have no effect.
     */
    private static class DescObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sessionDescription) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String s) {}
        @Override public void onSetFailure(String s) {}
    }
}
