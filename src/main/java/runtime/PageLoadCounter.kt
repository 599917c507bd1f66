/*
 * Counts the player page loads of this process; showOffline stamps the count it saw.
 */
package runtime

import java.util.concurrent.atomic.AtomicLong

object PageLoadCounter {
    @JvmField
    val count = AtomicLong(0)

    fun begin() {
        count.incrementAndGet()
    }
}
