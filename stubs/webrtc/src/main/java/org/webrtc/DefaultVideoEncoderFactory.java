// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
