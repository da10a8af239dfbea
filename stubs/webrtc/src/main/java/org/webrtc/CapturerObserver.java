// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

import android.os.SystemClock;

/** Counts the frames a capturer would have delivered at its frame rate since it started. */
public class CapturerObserver {
    int framerate;
    private long startedMs;
    private long framesBefore;

    CapturerObserver() {
    }

    /** A framerate of 0 means capture stopped. */
    void onCapturerStarted(int framerate) {
        framesBefore = framesCaptured();
        startedMs = SystemClock.elapsedRealtime();
        this.framerate = framerate;
    }

    long framesCaptured() {
        return framesBefore + (SystemClock.elapsedRealtime() - startedMs) * framerate / 1000;
    }
}
