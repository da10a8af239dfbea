// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.events;

import io.livekit.android.room.track.Track;

public abstract class RoomEvent {
    private RoomEvent() {
    }

    public static class TrackSubscribed extends RoomEvent {
        private final Track track;

        public TrackSubscribed(Track track) {
            this.track = track;
        }

        public Track getTrack() {
            return track;
        }
    }

    public static class TrackUnsubscribed extends RoomEvent {
        private final Track track;

        public TrackUnsubscribed(Track track) {
            this.track = track;
        }

        public Track getTrack() {
            return track;
        }
    }

    /** Never raised: with no network the connection is not lost. */
    public static class Reconnecting extends RoomEvent {
    }

    /** Never raised: with no network the connection is not lost. */
    public static class Reconnected extends RoomEvent {
    }

    public static class Disconnected extends RoomEvent {
        private final String reason;

        public Disconnected(String reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "Disconnected(" + reason + ")";
        }
    }
}
