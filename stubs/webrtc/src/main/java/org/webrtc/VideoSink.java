// Stand-in for the native WebRTC media engine: does no real media.
package org.webrtc;

/** Something a video track can be shown on. No frames are ever delivered. */
public interface VideoSink {
}
