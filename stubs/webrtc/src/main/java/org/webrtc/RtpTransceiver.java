// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

/** One m= line: a sender and a receiver of one kind. */
public class RtpTransceiver {
    final String kind;
    /** Null until the line is first offered or matched to a remote line. */
    String mid;
    /** Whether the remote side sends on this line. */
    boolean receiving;
    final RtpSender sender = new RtpSender();
    private final RtpReceiver receiver;

    RtpTransceiver(String kind) {
        this.kind = kind;
        String id = "remote_" + kind + "_" + System.identityHashCode(this);
        receiver = new RtpReceiver("video".equals(kind) ? new VideoTrack(id, null) : new AudioTrack(id));
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
