// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

/** Holds no GL state; the context only stands for one. */
public class EglBase {
    public static class Context {
    }

    private Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    /** Null once released. */
    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
