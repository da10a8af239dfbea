// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    /** The camera source of a local track; null for a remote one. */
    final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id, "video");
        this.source = source;
    }

    /** No frames flow, so a sink is neither fed nor held. */
    public void addSink(VideoSink sink) {
    }

    public void removeSink(VideoSink sink) {
    }
}
