// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.room.track

/** Opens no camera; switching only records the new position in [options]. */
class LocalVideoTrack internal constructor(name: String, var options: LocalVideoTrackOptions) : VideoTrack(name) {
    fun startCapture() {
    }

    fun stop() {
    }

    fun switchCamera(position: CameraPosition) {
        options = options.copy(position = position)
    }
}
