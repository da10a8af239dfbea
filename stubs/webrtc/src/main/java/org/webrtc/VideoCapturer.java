// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();
}
