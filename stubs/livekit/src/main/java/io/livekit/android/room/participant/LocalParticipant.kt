// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions

class LocalParticipant internal constructor(private val room: Room) {
    private var microphoneEnabled = false
    internal val published = mutableListOf<LocalVideoTrack>()

    fun isMicrophoneEnabled(): Boolean = microphoneEnabled

    /** True while a camera track is published. */
    fun isCameraEnabled(): Boolean = published.isNotEmpty()

    /**
     * Only records the flag, publishing no audio track, unlike the LiveKit SDK, which publishes a
     * microphone track when enabled.
     */
    fun setMicrophoneEnabled(enabled: Boolean) {
        microphoneEnabled = enabled
    }

    fun createVideoTrack(name: String, options: LocalVideoTrackOptions): LocalVideoTrack = LocalVideoTrack(name, options)

    fun publishVideoTrack(track: LocalVideoTrack) {
        track.sid = "TR_" + ++publishCount
        published.add(track)
        room.tellOthers(track, true)
    }

    fun unpublishTrack(track: LocalVideoTrack, stopOnUnpublish: Boolean = true) {
        if (!published.remove(track)) return
        room.tellOthers(track, false)
        if (stopOnUnpublish) track.stop()
    }

    private companion object {
        var publishCount = 0
    }
}
