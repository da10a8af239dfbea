// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
