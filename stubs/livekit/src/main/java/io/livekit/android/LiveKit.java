// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android;

import android.content.Context;

import io.livekit.android.room.Room;

public final class LiveKit {
    private LiveKit() {
    }

    public static Room create(Context appContext) {
        return new Room();
    }
}
