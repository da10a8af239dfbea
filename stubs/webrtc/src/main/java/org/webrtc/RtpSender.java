// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

import java.util.List;

public class RtpSender {
    MediaStreamTrack track;
    List<String> streamIds;
    private RtpParameters parameters = new RtpParameters();

    RtpSender() {
    }

    /**
     * takeOwnership is ignored, where WebRTC then disposes the track with the sender.
     */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public RtpParameters getParameters() {
        return parameters;
    }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
