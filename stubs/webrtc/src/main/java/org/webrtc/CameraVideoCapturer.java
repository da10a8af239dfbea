// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }
}
