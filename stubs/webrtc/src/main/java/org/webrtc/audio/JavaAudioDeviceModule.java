// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    private JavaAudioDeviceModule() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}
