// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private Builder() {
        }

        /**
         * All three setters drop their argument, where WebRTC uses it to build audio and codec
         * support.
         */
        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
    }

    /** There is no native library to load. */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    /**
     * The configuration is ignored, so its ICE servers are never used, unlike WebRTC.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void dispose() {
    }
}
