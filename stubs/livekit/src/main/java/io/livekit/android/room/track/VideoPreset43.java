// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.room.track;

public enum VideoPreset43 {
    H480(new VideoCaptureParameter(640, 480, 30));

    private final VideoCaptureParameter capture;

    VideoPreset43(VideoCaptureParameter capture) {
        this.capture = capture;
    }

    public VideoCaptureParameter getCapture() {
        return capture;
    }
}
