// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    /** Nothing to free: no texture or thread is made. */
    public void dispose() {
    }
}
