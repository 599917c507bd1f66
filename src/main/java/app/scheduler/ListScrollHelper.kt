/*
 * The state DeferredAction kind 0 reads and writes while it auto-scrolls a list one animation frame
 * at a time: the animating, reset and cancel flags, and a scroller that ramps the speed up after
 * the start and down after a stop. A copy of the parts of androidx.core's AutoScrollHelper and its
 * ClampedScroller that the frame runnable uses, which the library keeps package-private.
 */
package app.scheduler

import android.view.View
import android.widget.ListView

class ListScrollHelper(val list: ListView) {
    /** The view that gets the synthetic cancel and the reposted frames: the list itself. */
    val view: View = list
    val scroller = ClampedScroller()
    var animating = false
    var needsReset = false
    var needsCancel = false

    /** Animates only while the scroller has a direction and the list can still go that way. */
    fun shouldAnimate(): Boolean {
        val direction = Math.signum(scroller.velocityY).toInt()
        return direction != 0 && list.canScrollList(direction)
    }

    class ClampedScroller {
        /** Scroll speed in pixels per millisecond; its sign is the direction. */
        var velocityY = 0f
        var rampUpDuration = 500
        var rampDownDuration = 500
        var startTime = Long.MIN_VALUE
        var stopTime = -1L
        var deltaTime = 0L
        var stopValue = 0f

        /**
         * The ramp at [time]: 0 before the start, rising to 0.5 over rampUpDuration, and after a
         * stop rising from 1 - stopValue to 1 over rampDownDuration.
         */
        fun valueAt(time: Long): Float {
            if (time < startTime) return 0f
            if (stopTime < 0 || time < stopTime) {
                return 0.5f * ((time - startTime) / rampUpDuration.toFloat()).coerceIn(0f, 1f)
            }
            val sinceStop = (time - stopTime) / rampDownDuration.toFloat()
            return (1 - stopValue) + stopValue * sinceStop.coerceIn(0f, 1f)
        }
    }
}
