// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

import android.content.Context;

/** A camera that opens at once and "delivers" frames at the requested rate; see CapturerObserver. */
class CameraCapturer implements CameraVideoCapturer {
    private CapturerObserver observer;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        observer.onCapturerStarted(framerate);
    }

    @Override
    public void stopCapture() {
        observer.onCapturerStarted(0);
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        observer.onCapturerStarted(framerate);
    }

    @Override
    public void dispose() {
    }
}
