// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

/** Reports one camera facing back and one facing front. */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{"Camera 0, Facing back", "Camera 1, Facing front"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.endsWith("front");
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return deviceName.endsWith("back");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer();
    }
}
