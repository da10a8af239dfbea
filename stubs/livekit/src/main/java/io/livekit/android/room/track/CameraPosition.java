// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.room.track;

public enum CameraPosition { FRONT, BACK }
