// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

public abstract class MediaStreamTrack {
    final String id;
    /** "audio" or "video", as in SDP m= lines. */
    final String kind;
    private boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /** Nothing native to free. */
    public void dispose() {
    }
}
