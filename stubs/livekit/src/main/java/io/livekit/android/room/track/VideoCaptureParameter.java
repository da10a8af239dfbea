// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.room.track;

public class VideoCaptureParameter {
    public final int width;
    public final int height;
    public final int maxFps;

    public VideoCaptureParameter(int width, int height, int maxFps) {
        this.width = width;
        this.height = height;
        this.maxFps = maxFps;
    }
}
