// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.renderer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import livekit.org.webrtc.VideoSink;

/** A plain SurfaceView: no frames reach it, so the display settings change nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(boolean mirror) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }
}
