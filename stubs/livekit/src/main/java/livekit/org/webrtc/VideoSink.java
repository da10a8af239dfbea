// Stand-in for the native LiveKit media engine: does no real media.
package livekit.org.webrtc;

/** Something a video track can be shown on. No frames are ever delivered. */
public interface VideoSink {
}
