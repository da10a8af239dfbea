// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.room.track;

import livekit.org.webrtc.VideoSink;

public class VideoTrack extends Track {
    public VideoTrack(String name) {
        super(name);
    }

    /** No frames flow, so a renderer is neither fed nor held. */
    public void addRenderer(VideoSink renderer) {
    }

    public void removeRenderer(VideoSink renderer) {
    }
}
