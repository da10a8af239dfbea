// Stand-in for the native LiveKit media engine: does no real media.
package io.livekit.android.events

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Events reach only collectors already subscribed; none are replayed. */
class EventListenable<T> internal constructor() {
    internal val flow = MutableSharedFlow<T>(extraBufferCapacity = 64)
    val events: SharedFlow<T> = flow.asSharedFlow()
}
