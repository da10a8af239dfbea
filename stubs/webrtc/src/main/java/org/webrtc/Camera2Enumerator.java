// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

import android.content.Context;

/** Reports camera "0" facing back and camera "1" facing front. */
public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        return true;
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{"0", "1"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return "0".equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer();
    }
}
