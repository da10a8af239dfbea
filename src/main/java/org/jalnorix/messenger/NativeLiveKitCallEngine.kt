/*
 * Runs one LiveKit call. connect creates a room, prepares up to four remote renderers and one
 * local preview, starts collecting room events, then joins and sets the microphone, and it can
 * also turn the camera on. Each subscribed remote video track is bound to a free remote renderer
 * and recorded by key, and every attach or detach reports visibility and count to the Listener.
 * setCameraEnabled creates, previews, captures and publishes the camera track, and switchCamera
 * and disconnect drive it too. All work runs as main-thread coroutines in one scope, which
 * disconnect cancels at its end, so after that later calls launch nothing.
 */
package org.jalnorix.messenger

import android.content.Context
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoPreset43
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import livekit.org.webrtc.VideoSink

/**
 * Drives LiveKit audio/video for a call and renders remote and local video
 * into the given renderers.
 */
class NativeLiveKitCallEngine(
    private val context: Context,
    private val remotePrimary: SurfaceViewRenderer?,
    private val remoteSecondary: SurfaceViewRenderer?,
    private val remoteTertiary: SurfaceViewRenderer?,
    private val remoteQuaternary: SurfaceViewRenderer?,
    private val localPreview: SurfaceViewRenderer?,
    private val listener: Listener
) {
    /**
     * Callbacks that receive status text, error messages (the exception message or a fixed
     * fallback key), disconnect reasons and remote and local video visibility; every one is called
     * from coroutines on the main dispatcher.
     */
    interface Listener {
        fun onLiveKitStatus(status: String)
        fun onLiveKitError(message: String)
        fun onLiveKitDisconnected(reason: String)
        fun onLiveKitRemoteVideoVisible(visible: Boolean)
        fun onLiveKitRemoteVideoCount(count: Int)
        fun onLiveKitLocalVideoVisible(visible: Boolean)
    }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, such as the event
     * collector, and Main.immediate keeps every field below on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var room: Room? = null
    private var localVideoTrack: LocalVideoTrack? = null
    /**
     * Both maps are keyed by track sid, or by track name when the sid is null; remoteSinks records
     * which renderer each keyed track is drawn into.
     */
    private val remoteTracks = linkedMapOf<String, VideoTrack>()
    private val remoteSinks = linkedMapOf<String, SurfaceViewRenderer>()

    /**
     * Set only after room.connect returns, and cleared by disconnect or a Disconnected event.
     */
    private var connected = false
    private var cameraEnabled = false
    /**
     * Desired microphone state; connect overwrites it from its muted argument.
     */
    private var micEnabled = true
    /**
     * Chooses the camera position at the next track creation, and it is flipped by switchCamera
     * even when no track exists.
     */
    private var frontCamera = true

    val isConnected: Boolean get() = connected
    val isCameraEnabled: Boolean get() = cameraEnabled

    /**
     * Each setter is guarded on its own, so a failure in one does not skip the rest.
     */
    private fun configureRenderer(renderer: SurfaceViewRenderer?, mirror: Boolean, fit: Boolean = true) {
        if (renderer == null) return
        try { renderer.setMirror(mirror) } catch (_: Throwable) {}
        try { renderer.setZOrderMediaOverlay(true) } catch (_: Throwable) {}
        try { renderer.setEnableHardwareScaler(true) } catch (_: Throwable) {}
        // The scaling type is set by reflection, matching the enum constant by name, first in the
        // LiveKit renderer package and then in the org.webrtc one.
        val scalingName = if (fit) "SCALE_ASPECT_FIT" else "SCALE_ASPECT_FILL"
        try {
            val cls = Class.forName("io.livekit.android.renderer.RendererCommon\$ScalingType")
            // If the class loads but has no constant with this name, the method returns without
            // trying the second class.
            val value = cls.enumConstants?.firstOrNull { (it as? Enum<*>)?.name == scalingName } ?: return
            renderer.javaClass.getMethod("setScalingType", cls).invoke(renderer, value)
        } catch (_: Throwable) {
            try {
                val cls = Class.forName("org.webrtc.RendererCommon\$ScalingType")
                val value = cls.enumConstants?.firstOrNull { (it as? Enum<*>)?.name == scalingName } ?: return
                renderer.javaClass.getMethod("setScalingType", cls).invoke(renderer, value)
            } catch (_: Throwable) {
                // Keep default renderer behavior. No crash if SDK internals differ.
            }
        }
    }

    var isMicrophoneEnabled: Boolean
        get() = micEnabled
        set(value) {
            // The flag is stored at once, but the room call only runs if a room exists.
            micEnabled = value
            scope.launch {
                try {
                    room?.localParticipant?.setMicrophoneEnabled(value)
                } catch (e: Throwable) {
                    listener.onLiveKitError(e.message ?: "livekit_mic_failed")
                }
            }
        }

    fun connect(serverUrl: String, token: String, publishVideo: Boolean, muted: Boolean) {
        // room is assigned before the suspending connect, so a second call made while connecting
        // is ignored.
        if (connected || room != null) return
        scope.launch {
            try {
                listener.onLiveKitStatus("LiveKit свързване…")
                val newRoom = LiveKit.create(context.applicationContext)
                room = newRoom
                // Renderers are bound to the room first and configured afterwards; only the local
                // preview is mirrored.
                initRenderer(newRoom, remotePrimary)
                initRenderer(newRoom, remoteSecondary)
                initRenderer(newRoom, remoteTertiary)
                initRenderer(newRoom, remoteQuaternary)
                initRenderer(newRoom, localPreview)
                configureRenderer(remotePrimary, mirror = false, fit = true)
                configureRenderer(remoteSecondary, mirror = false, fit = true)
                configureRenderer(remoteTertiary, mirror = false, fit = true)
                configureRenderer(remoteQuaternary, mirror = false, fit = true)
                configureRenderer(localPreview, mirror = true, fit = true)

                // Collection starts as a child coroutine before joining, so track events raised
                // while connecting are still handled.
                launch {
                    newRoom.events.events.collect { event -> handleRoomEvent(event) }
                }

                newRoom.connect(serverUrl, token)
                connected = true
                // For example, muted = true gives micEnabled = false, and that is applied to the
                // local participant right after joining.
                micEnabled = !muted
                newRoom.localParticipant.setMicrophoneEnabled(micEnabled)
                listener.onLiveKitStatus("Разговор")

                if (publishVideo) {
                    setCameraEnabled(true)
                }
            } catch (e: Throwable) {
                listener.onLiveKitError(e.message ?: "livekit_connect_failed")
            }
        }
    }

    fun disconnect() {
        // The camera-off launch in setCameraEnabled starts undispatched, so it reads room before
        // room is cleared here.
        scope.launch {
            try {
                setCameraEnabled(false)
            } catch (_: Throwable) {}
            try {
                room?.disconnect()
            } catch (_: Throwable) {}
            connected = false
            room = null
            // Remote renderers are detached before the final callbacks report no video and a count
            // of zero.
            detachAllRemote()
            listener.onLiveKitLocalVideoVisible(false)
            listener.onLiveKitRemoteVideoVisible(false)
            listener.onLiveKitRemoteVideoCount(0)
            // Cancelling the scope also stops the room event collector, and any later launch on
            // this scope is cancelled before it runs.
            scope.cancel()
        }
    }

    /**
     * Starts at once on the caller's thread, so disconnect's camera-off step runs before the room
     * is dropped and the scope cancelled.
     */
    fun setCameraEnabled(enabled: Boolean) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val currentRoom = room ?: return@launch
                // Skips enabling when the camera is already on. A disable request still runs when
                // the flag is already off but a track remains, so the leftover track gets cleaned
                // up.
                if (enabled == cameraEnabled && (enabled || localVideoTrack == null)) return@launch

                if (!enabled) {
                    // Teardown order is preview renderer first, then unpublish, then stop; each
                    // step is guarded, so one failure does not skip the rest.
                    val track = localVideoTrack
                    if (track != null) {
                        try { localPreview?.let { track.removeRenderer(it) } } catch (_: Throwable) {}
                        try { currentRoom.localParticipant.unpublishTrack(track, true) } catch (_: Throwable) {}
                        try { track.stop() } catch (_: Throwable) {}
                    }
                    localVideoTrack = null
                    cameraEnabled = false
                    listener.onLiveKitLocalVideoVisible(false)
                    return@launch
                }

                val position = if (frontCamera) CameraPosition.FRONT else CameraPosition.BACK
                val createdTrack = currentRoom.localParticipant.createVideoTrack(
                    name = "camera",
                    options = LocalVideoTrackOptions(
                        position = position,
                        captureParams = VideoPreset43.H480.capture
                    )
                )
                localVideoTrack = createdTrack
                cameraEnabled = true
                val preview = localPreview
                if (preview != null) {
                    // The mirror follows the camera position: on for front, off for back.
                    configureRenderer(preview, mirror = frontCamera, fit = true)
                    // Removing before adding keeps the preview from being attached twice to the
                    // same track.
                    try { createdTrack.removeRenderer(preview) } catch (_: Throwable) {}
                    createdTrack.addRenderer(preview)
                }
                // Visibility is reported once before capture starts and again after the track is
                // published.
                listener.onLiveKitLocalVideoVisible(preview != null)
                createdTrack.startCapture()
                currentRoom.localParticipant.publishVideoTrack(createdTrack)
                listener.onLiveKitLocalVideoVisible(localPreview != null)
            } catch (e: Throwable) {
                // Any failure leaves the camera flagged off with no track held; a track already
                // created is detached from the preview and stopped.
                localVideoTrack?.let { track ->
                    try { localPreview?.let { track.removeRenderer(it) } } catch (_: Throwable) {}
                    try { track.stop() } catch (_: Throwable) {}
                }
                cameraEnabled = false
                localVideoTrack = null
                listener.onLiveKitLocalVideoVisible(false)
                listener.onLiveKitError(e.message ?: "livekit_camera_failed")
            }
        }
    }

    fun switchCamera() {
        scope.launch {
            try {
                // The position flips first, so a later enable uses the new side even if this call
                // changes no track.
                frontCamera = !frontCamera
                val position = if (frontCamera) CameraPosition.FRONT else CameraPosition.BACK
                val track = localVideoTrack
                if (track != null) {
                    // With a live track the camera switches in place, without unpublishing.
                    track.switchCamera(position = position)
                    // Only the front camera's preview is mirrored.
                    try { localPreview?.setMirror(frontCamera) } catch (_: Throwable) {}
                    return@launch
                }
                // No track but camera flagged on: restart it with the new position.
                if (cameraEnabled) {
                    setCameraEnabled(false)
                    // The disable launch runs to its end before the delay, because its steps never
                    // suspend; the pause then comes before a new track is created at the new
                    // position.
                    delay(250)
                    setCameraEnabled(true)
                }
            } catch (e: Throwable) {
                listener.onLiveKitError(e.message ?: "livekit_switch_camera_failed")
            }
        }
    }

    private fun initRenderer(r: Room, renderer: SurfaceViewRenderer?) {
        if (renderer == null) return
        try {
            // A failure here is ignored, leaving that renderer unbound.
            r.initVideoRenderer(renderer)
        } catch (_: Throwable) {
        }
    }

    private fun handleRoomEvent(event: RoomEvent) {
        when (event) {
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                // Only video tracks are routed here; audio subscription events are ignored.
                if (track is VideoTrack) attachRemoteVideo(track)
            }
            is RoomEvent.TrackUnsubscribed -> {
                val track = event.track
                if (track is VideoTrack) detachRemoteVideo(track)
            }
            is RoomEvent.Reconnecting -> listener.onLiveKitStatus("LiveKit reconnect…")
            is RoomEvent.Reconnected -> listener.onLiveKitStatus("Разговор")
            is RoomEvent.Disconnected -> {
                // Remote state is cleared here, but room is left set, and the event's string form
                // is passed on as the reason.
                connected = false
                detachAllRemote()
                listener.onLiveKitDisconnected(event.toString())
            }
            else -> Unit
        }
    }

    private fun attachRemoteVideo(track: VideoTrack) {
        // Must compute the same key as detachRemoteVideo, or entries could not be found again.
        val key = track.sid ?: track.name
        // Returns early, with no callbacks, when chooseRemoteSink yields null, which happens only
        // when all four renderers are null.
        val renderer = chooseRemoteSink(key) ?: return
        try {
            // Detaching first drops any earlier binding for this key, so a re-subscribed track is
            // not drawn twice; this step briefly reports the count without it.
            detachRemoteVideo(track)
            track.addRenderer(renderer)
            remoteTracks[key] = track
            remoteSinks[key] = renderer
            listener.onLiveKitRemoteVideoVisible(true)
            listener.onLiveKitRemoteVideoCount(remoteTracks.size)
        } catch (e: Throwable) {
            listener.onLiveKitError(e.message ?: "livekit_remote_video_failed")
        }
    }

    /**
     * A key that already has a renderer keeps it; otherwise the first renderer not in use is
     * picked. For example, with A on primary and B on secondary, unsubscribing A frees primary, so
     * a new C gets primary. When all four are taken, the track shares remotePrimary.
     */
    private fun chooseRemoteSink(key: String): SurfaceViewRenderer? {
        remoteSinks[key]?.let { return it }
        if (remotePrimary != null && remoteSinks.values.none { it === remotePrimary }) return remotePrimary
        if (remoteSecondary != null && remoteSinks.values.none { it === remoteSecondary }) return remoteSecondary
        if (remoteTertiary != null && remoteSinks.values.none { it === remoteTertiary }) return remoteTertiary
        if (remoteQuaternary != null && remoteSinks.values.none { it === remoteQuaternary }) return remoteQuaternary
        return remotePrimary
    }

    private fun detachRemoteVideo(track: VideoTrack) {
        val key = track.sid ?: track.name
        val sink = remoteSinks.remove(key)
        try { sink?.let { track.removeRenderer(it) } } catch (_: Throwable) {}
        remoteTracks.remove(key)
        // Visibility and count follow the map after removal; for example, removing one of two
        // tracks reports true and 1.
        listener.onLiveKitRemoteVideoVisible(remoteTracks.isNotEmpty())
        listener.onLiveKitRemoteVideoCount(remoteTracks.size)
    }

    private fun detachAllRemote() {
        // Iterates over a copy because detachRemoteVideo removes entries from the map while the
        // loop runs.
        for (track in remoteTracks.values.toList()) detachRemoteVideo(track)
        // Clearing afterwards leaves both maps empty even for entries whose keys no longer match.
        remoteTracks.clear()
        remoteSinks.clear()
    }
}
