// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Negotiates in SDP text but sends nothing. Each track is one m= line (unified plan). Every
 * callback, SdpObserver and Observer alike, fires synchronously on the calling thread. The
 * connection counts as connected once a local and a remote description are both set.
 */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CONNECTED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(String url, String username, String password) {
            this.urls = Collections.singletonList(url);
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);

        default void onRemoveTrack(RtpReceiver receiver) {
        }

        void onConnectionChange(PeerConnectionState newState);
    }

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    /** The mids of the last remote description, in its m= line order; an answer follows it. */
    private final List<String> remoteMids = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private boolean gathered = false;
    private boolean connected = false;
    private int sdpVersion = 0;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    /** Reuses a line of the same kind that sends nothing, else adds a line. */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpTransceiver line = null;
        for (RtpTransceiver t : transceivers) {
            if (t.kind.equals(track.kind) && t.sender.track == null) {
                line = t;
                break;
            }
        }
        if (line == null) {
            line = new RtpTransceiver(track.kind);
            transceivers.add(line);
        }
        line.sender.track = track;
        line.sender.streamIds = streamIds;
        return line.sender;
    }

    /** The line stays and is offered as receive-only. */
    public boolean removeTrack(RtpSender sender) {
        sender.track = null;
        return true;
    }

    /**
     * The constraints argument is ignored, where WebRTC passes it on to the native engine.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        for (RtpTransceiver t : transceivers) {
            if (t.mid == null) t.mid = freeMid();
        }
        sdpObserver.onCreateSuccess(describe(SessionDescription.Type.OFFER, transceivers));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("createAnswer needs a remote offer, state is " + signalingState);
            return;
        }
        List<RtpTransceiver> lines = new ArrayList<>();
        for (String mid : remoteMids) lines.add(find(mid));
        sdpObserver.onCreateSuccess(describe(SessionDescription.Type.ANSWER, lines));
    }

    /** The first local description also gathers one host candidate for the first m= line. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = nextState(sdp.type, SignalingState.HAVE_LOCAL_OFFER);
        if (next == null) {
            sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
            return;
        }
        localDescription = sdp;
        setSignalingState(next);
        sdpObserver.onSetSuccess();
        List<String[]> lines = parse(sdp.description);
        if (!gathered && !lines.isEmpty()) {
            gathered = true;
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // The only candidate is this fixed loopback host one, where WebRTC gathers candidates
            // from the device's network interfaces.
            observer.onIceCandidate(new IceCandidate(lines.get(0)[1], 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        checkConnected();
    }

    /**
     * Each remote m= line is matched by mid, else to a local line of its kind with no mid yet,
     * else becomes a new line. A line whose remote side starts sending reports its track, one
     * whose remote side stops sending reports its receiver removed.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = nextState(sdp.type, SignalingState.HAVE_REMOTE_OFFER);
        if (next == null) {
            sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
            return;
        }
        remoteDescription = sdp;
        remoteMids.clear();
        List<RtpTransceiver> started = new ArrayList<>();
        List<RtpTransceiver> stopped = new ArrayList<>();
        for (String[] line : parse(sdp.description)) {
            RtpTransceiver t = find(line[1]);
            for (int i = 0; t == null && i < transceivers.size(); i++) {
                RtpTransceiver candidate = transceivers.get(i);
                if (candidate.mid == null && candidate.kind.equals(line[0])) t = candidate;
            }
            if (t == null) {
                t = new RtpTransceiver(line[0]);
                transceivers.add(t);
            }
            t.mid = line[1];
            remoteMids.add(line[1]);
            boolean sending = line[2] != null;
            if (sending && !t.receiving) started.add(t);
            if (!sending && t.receiving) stopped.add(t);
            t.receiving = sending;
        }
        setSignalingState(next);
        for (RtpTransceiver t : started) observer.onTrack(t);
        for (RtpTransceiver t : stopped) observer.onRemoveTrack(t.getReceiver());
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    /** Accepted once a remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && signalingState != SignalingState.CLOSED;
    }

    /** Reports an "outbound-rtp" entry for each line that sends a track. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // Only outbound-rtp entries are built, where WebRTC also reports inbound-rtp, transport,
        // codec and other stats types.
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (RtpTransceiver t : transceivers) {
            MediaStreamTrack track = t.sender.track;
            if (track == null) continue;
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("kind", track.kind);
            if (track instanceof VideoTrack && ((VideoTrack) track).source != null) {
                CapturerObserver capture = ((VideoTrack) track).source.getCapturerObserver();
                members.put("framesEncoded", capture.framesCaptured());
                members.put("framesPerSecond", (double) capture.framerate);
                // This is a fixed "none", where WebRTC reports what limits the stream, such as cpu
                // or bandwidth.
                members.put("qualityLimitationReason", "none");
            }
            stats.put("OT" + track.id, new RTCStats("outbound-rtp", members));
        }
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    /** Closing fires no callbacks. */
    public void close() {
        signalingState = SignalingState.CLOSED;
    }

    /**
     * The signaling state stays as it was and no callback fires, whereas WebRTC's dispose first
     * closes the connection and then frees the native peer connection.
     */
    public void dispose() {
        transceivers.clear();
    }

    /** An offer needs STABLE; an answer needs the other side's offer pending and ends in STABLE. */
    private SignalingState nextState(SessionDescription.Type type, SignalingState offerState) {
        if (type == SessionDescription.Type.OFFER) {
            return signalingState == SignalingState.STABLE ? offerState : null;
        }
        SignalingState pending = offerState == SignalingState.HAVE_LOCAL_OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        return signalingState == pending ? SignalingState.STABLE : null;
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void checkConnected() {
        if (connected || localDescription == null || remoteDescription == null) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    private RtpTransceiver find(String mid) {
        for (RtpTransceiver t : transceivers) {
            if (mid.equals(t.mid)) return t;
        }
        return null;
    }

    private String freeMid() {
        for (int i = 0; ; i++) {
            if (find(String.valueOf(i)) == null) return String.valueOf(i);
        }
    }

    private SessionDescription describe(SessionDescription.Type type, List<RtpTransceiver> lines) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " " + (++sdpVersion)
                + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (RtpTransceiver t : lines) {
            // Each line holds only payload type 96, a mid, a direction and an msid, with no
            // a=rtpmap, ICE credentials or fingerprint, which WebRTC's descriptions carry.
            sdp.append("m=").append(t.kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(t.mid).append("\r\n");
            MediaStreamTrack track = t.sender.track;
            if (track == null) {
                sdp.append("a=recvonly\r\n");
            } else {
                String stream = t.sender.streamIds.isEmpty() ? "-" : t.sender.streamIds.get(0);
                sdp.append("a=sendrecv\r\na=msid:").append(stream).append(' ').append(track.id).append("\r\n");
            }
        }
        return new SessionDescription(type, sdp.toString());
    }

    /** Each m= line as {kind, mid, non-null when the line sends}; a line without a=mid gets its index. */
    private static List<String[]> parse(String sdp) {
        List<String[]> lines = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                lines.add(new String[]{line.substring(2).split(" ")[0], String.valueOf(lines.size()), "send"});
            } else if (lines.isEmpty()) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                lines.get(lines.size() - 1)[1] = line.substring(6);
            } else if (line.equals("a=recvonly") || line.equals("a=inactive")) {
                lines.get(lines.size() - 1)[2] = null;
            }
        }
        return lines;
    }
}
