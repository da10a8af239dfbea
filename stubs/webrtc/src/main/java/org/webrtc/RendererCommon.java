// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
