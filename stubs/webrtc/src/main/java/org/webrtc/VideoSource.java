// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver();

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
