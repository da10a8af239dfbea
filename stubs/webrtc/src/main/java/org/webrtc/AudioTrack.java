// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
