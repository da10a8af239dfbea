// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.room

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.Base64
import kotlinx.coroutines.yield
import org.json.JSONObject

/**
 * There is no server: the rooms of this process connected to the same URL with a token for the
 * same room (the token's video.room claim) make up one room. A
 * video track one of them publishes reaches the others as TrackSubscribed, and unpublishing or
 * leaving as TrackUnsubscribed. Every room is used from one thread, the main one in the app.
 */
class Room internal constructor() {
    val events = EventListenable<RoomEvent>()
    val localParticipant = LocalParticipant(this)
    private var roomKey: String? = null

    /**
     * Joining takes one turn of the caller's dispatcher, as a network handshake would, so a
     * collector started just before it sees the tracks already published in the room.
     */
    suspend fun connect(url: String, token: String) {
        yield()
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1])))
        val key = url + "#" + claims.optJSONObject("video")?.optString("room")
        for (other in rooms) {
            if (other.roomKey == key) other.localParticipant.published.forEach { receive(it, true) }
        }
        roomKey = key
        rooms.add(this)
    }

    /** Unpublishes the local tracks, then raises Disconnected. */
    fun disconnect() {
        if (roomKey == null) return
        localParticipant.published.toList().forEach { localParticipant.unpublishTrack(it) }
        rooms.remove(this)
        roomKey = null
        events.flow.tryEmit(RoomEvent.Disconnected("CLIENT_INITIATED"))
    }

    /** Nothing to set up: renderers draw nothing. */
    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {
    }

    internal fun tellOthers(track: Track, subscribed: Boolean) {
        for (other in rooms) {
            if (other !== this && other.roomKey == roomKey) other.receive(track, subscribed)
        }
    }

    /** Each receiving room gets its own remote copy of the track, with the same name and sid. */
    private fun receive(track: Track, subscribed: Boolean) {
        val remote = VideoTrack(track.name).apply { sid = track.sid }
        events.flow.tryEmit(if (subscribed) RoomEvent.TrackSubscribed(remote) else RoomEvent.TrackUnsubscribed(remote))
    }

    private companion object {
        val rooms = mutableListOf<Room>()
    }
}
