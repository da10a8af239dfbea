// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.room.track

data class LocalVideoTrackOptions(val position: CameraPosition, val captureParams: VideoCaptureParameter)
