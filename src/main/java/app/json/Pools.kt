/*
 * The shared pool that JsonDecoder's text buffers are taken from and recycled into, a copy of
 * kotlinx.serialization's internal CharArrayPool. Arrays go back only while the pool holds fewer
 * than PoolLimits.maxTotalChars chars in all.
 */
package app.json

object Pools {
    val charPool = CharArrayPool()
}

object PoolLimits {
    /** The library's default pool size, 2M chars. */
    const val maxTotalChars = 2 * 1024 * 1024
}

/** Recycled char arrays; callers lock on the pool while they touch buffers and totalChars. */
class CharArrayPool {
    val buffers = ArrayDeque<CharArray>()
    var totalChars = 0

    /** The most recently recycled array, or a new 128-char one when the pool is empty. */
    fun take(): CharArray {
        val recycled = synchronized(this) {
            buffers.removeLastOrNull()?.also { totalChars -= it.size }
        }
        return recycled ?: CharArray(128)
    }
}
