// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.room.track;

public class Track {
    private final String name;
    /** Null until the track is published. */
    private String sid;

    public Track(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
