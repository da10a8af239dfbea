package okhttp3

import java.io.IOException
import java.util.concurrent.CompletableFuture
import org.jsoup.UncheckedIOException

/** Small helpers that each wrap a single platform API call. */
public object HeadersBuilderApiModelOutline {
    fun unwrapIOException(e: UncheckedIOException): IOException? {
        // A null cause returns null; a cause that is not an IOException throws ClassCastException.
        return e.cause as IOException?
    }

    fun getCachedConstructor(o: ClassValue<*>, c: Class<*>): Any? {
        // ClassValue computes the value once per class and then returns the cached value.
        return o.get(c) as Any?
    }

    fun newCompletableFuture(): CompletableFuture<Any?> {
return CompletableFuture<Any?>()
}
}
