/*
 * Runs one of several deferred jobs from a single Runnable, chosen by kind and applied to target,
 * which each branch casts to the type it expects. Several branches reschedule themselves. The list
 * autoscroll reposts on the view's next animation frame, the display and page-recovery check
 * reposts every 15 s on the activity's main handler, and the watchdog tick reposts every 10 s on
 * the service handler. The recovery branch shares state through the page recovery object and the
 * static PageHeartbeat counters, climbing a ladder of reload, rebuild, relaunch and restart while
 * the page stays unhealthy. The remaining branches are one-shot UI actions.
 */
package app.scheduler

import activities.ActivityBase
import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.beldeno.player.KioskActivity
import com.beldeno.player.PlayerApp
import com.beldeno.player.boot.WatchdogService
import jobs.BackgroundTask
import render.UpdateStateStore
import app.actions.StateAction
import recovery.ResumeTask
import app.exit.PageHeartbeat
import views.HoverListView
import app.watchdog.ProcessGuard

/**
 * Runnable that carries out one of several deferred actions on [target], picked by [kind].
 */
class DeferredAction(
    val kind: Int,
    val target: Any?,
) : Runnable {

    /**
     * Always builds kind 8, which falls through to the else branch that reads the holder's value;
     * the second argument is not stored.
     */
    constructor(holder: Lazy<*>, ignored: Int) : this(8, holder)

    /**
     * Dispatches on kind; a target of the wrong type for the kind fails with a ClassCastException
     * at the cast.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val helper = target as ListScrollHelper
                // Stops without reposting once the helper is no longer animating, which ends the
                // frame loop.
                if (!helper.animating) return
                val needsReset = helper.needsReset
                val scroller = helper.scroller
                // A pending reset restarts the ramp clock: start and delta time become now, and a
                // stopTime of -1 marks that no stop has been requested yet.
                if (needsReset) {
                    helper.needsReset = false
                    val startTime = AnimationUtils.currentAnimationTimeMillis()
                    scroller.startTime = startTime
                    scroller.stopTime = -1L
                    scroller.deltaTime = startTime
                    scroller.stopValue = 0.5f
                }
                // Ends the loop once a requested stop plus its ramp-down time has passed, or when
                // the helper reports it should no longer animate.
                if ((scroller.stopTime > 0L &&
                        AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration) ||
                    !helper.shouldAnimate()
                ) {
                    helper.animating = false
                    return
                }
                val needsCancel = helper.needsCancel
                val view = helper.view
                // Sends one synthetic cancel event per request, so the view drops the touch
                // gesture in progress before scrolling takes over.
                if (needsCancel) {
                    helper.needsCancel = false
                    val uptimeMillis = SystemClock.uptimeMillis()
                    val event = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0)
                    view.onTouchEvent(event)
                    event.recycle()
                }
                // A deltaTime of 0 means no start time was ever recorded, so there is no base to
                // measure the elapsed time from.
                if (scroller.deltaTime == 0L) {
                    throw RuntimeException("Cannot compute scroll delta before calling start()")
                }
                val currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis()
                val value = scroller.valueAt(currentAnimationTimeMillis)
                // Elapsed time since the previous frame; storing now makes the next frame measure
                // from here.
                val elapsed = currentAnimationTimeMillis - scroller.deltaTime
                scroller.deltaTime = currentAnimationTimeMillis
                // speed follows a parabola over the ramp value
                val delta = (
                    elapsed *
                        (value * 4.0f + -4.0f * value * value) *
                        scroller.velocityY
                    ).toInt()
                helper.list.scrollListBy(delta)
                // Reposts itself for the next animation frame, so the scroll continues until one
                // of the early returns above.
                view.postOnAnimation(this)
            }
            1 -> {
                val updateState = target as UpdateStateStore
                // Counts this start of the updated version; nothing is rescheduled.
                updateState.countStart(true)
            }
            2 -> {
                val activity = target as KioskActivity
                // Reads whether the device is interactive; if the power service can't be read, the
                // display is assumed on so recovery keeps running.
                val interactive = try {
                    (activity.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
                } catch (t: Throwable) {
                    Log.w("DisplayState", "could not read display state; assuming on", t)
                    true
                }
                // An active ProcessGuard also counts as display on.
                val displayOn = interactive || ProcessGuard.active.get()
                // Only a change of state logs and, when turning on, resets the timers, so repeated
                // polls in the same state do nothing here.
                if (displayOn != activity.displayOn) {
                    activity.displayOn = displayOn
                    if (displayOn) {
                        Log.i("KioskActivity", "display on: resuming page recovery")
                        val recovery = activity.pageRecovery
                        val clock = recovery.clock
                        // Turning on restarts the attempt clock and the grace window and clears
                        // the frameless beat count, so time spent with the display off is not held
                        // against the page.
                        recovery.lastAttemptAt = clock()
                        recovery.resumedAt = clock()
                        PageHeartbeat.framelessBeats.set(0)
                    } else {
                        Log.i("KioskActivity", "display off: standing down page recovery")
                    }
                }
                // Health checks run only while the display counts as on; otherwise only the 15 s
                // repost at the end happens.
                if (displayOn) {
                    val recovery = activity.pageRecovery
                    val clock = recovery.clock
                    val now = clock()
                    val lastBeat = PageHeartbeat.lastBeatAt
                    // The page counts as beating only if a beat arrived after the last recovery
                    // attempt and is under 60 s old on the heartbeat clock; a beat time of 0 is
                    // treated as infinitely old.
                    val beating = if (lastBeat.get() > recovery.lastAttemptAt) {
                        val beatAt = lastBeat.get()
                        (if (beatAt == 0L) Long.MAX_VALUE else PageHeartbeat.clock() - beatAt) < 60000L
                    } else {
                        false
                    }
                    val resumedAt = recovery.resumedAt
                    // Grace lasts 15 minutes after the display last came on and suppresses the
                    // stale-content verdict.
                    val inGrace = resumedAt > 0L && now - resumedAt < 900000L
                    // Content is stale when it hasn't changed for the expected interval plus 5
                    // minutes, clamped between 15 minutes and 4 hours. An interval of 1 minute
                    // gives 15 minutes, 1 hour gives 65 minutes, and 5 hours is capped at 4 hours.
                    val contentStale = if (PageHeartbeat.contentWatch.get()) {
                        val changedAt = PageHeartbeat.lastContentChangeAt.get()
                        (if (changedAt == 0L) Long.MAX_VALUE else PageHeartbeat.clock() - changedAt) >=
                            Math.min(
                                Math.max(900000L, Math.min(PageHeartbeat.contentInterval.get(), 14400000L) + 300000L),
                                14400000L,
                            ) && !inGrace
                    } else {
                        false
                    }
                    // Six or more beats without a drawn frame also count as unhealthy.
                    val frameless = PageHeartbeat.framelessBeats.get() >= 6
                    // A healthy page resets the ladder to rung 0, logging only if some rung had
                    // been reached.
                    if (beating && !contentStale && !frameless) {
                        val rung = recovery.rung
                        if (rung != 0) {
                            Log.i("PageRecovery", "page healthy again after rung $rung")
                            recovery.rung = 0
                        }
                    } else if (now - recovery.lastAttemptAt >= 90000L) {
                        val pageHost = recovery.pageHost
                        // While the page is still loading and has beaten within the last 3
                        // minutes, the step is deferred. The check reposts in 15 s and returns,
                        // skipping the repost at the end so only one callback is pending.
                        if (pageHost.activity.pageLoading) {
                            val beatAt = lastBeat.get()
                            if ((if (beatAt == 0L) Long.MAX_VALUE else PageHeartbeat.clock() - beatAt) < 180000L) {
                                activity.mainHandler.postDelayed(this, 15000L)
                                return
                            }
                        }
                        // The reason picks the first matching cause for the log line; a page with
                        // no recent beat always gets the no-heartbeat message.
                        val reason = if (contentStale && beating) {
                            val changedAt = PageHeartbeat.lastContentChangeAt.get()
                            "content has not changed in " + (if (changedAt == 0L) Long.MAX_VALUE
                            else PageHeartbeat.clock() - changedAt) / 1000 + "s"
                        } else if (frameless && beating) {
                            "the page beats but has drawn no frame in 6 beats"
                        } else {
                            "no heartbeat since the last recovery attempt"
                        }
                        val previousRung = recovery.rung
                        // Being at rung 4 before climbing means the log line and the app restart
                        // are skipped, so the top rung repeats quietly.
                        val wasAtTop = previousRung >= 4
                        // climb one recovery rung, capped at 4
                        recovery.rung = Math.min(previousRung + 1, 4)
                        // Records this attempt and clears the heartbeat state, so the next check
                        // judges only beats that arrive after this step.
                        recovery.lastAttemptAt = clock()
                        recovery.loadedRung = -1
                        if (!wasAtTop) {
                            Log.w("PageRecovery", "page recovery rung ${recovery.rung}: $reason")
                        }
                        PageHeartbeat.reset()
                        val rung = recovery.rung
                        // Rung 1 reloads the page, rung 2 rebuilds the web view, rung 3 relaunches
                        // the activity and rung 4 restarts the app.
                        if (rung != 1) {
                            val kiosk = pageHost.activity
                            if (rung != 2) {
                                val scheduler = recovery.scheduler
                                if (rung != 3) {
                                    if (!wasAtTop) {
                                        kiosk.restartApp()
                                    }
                                    // At rung 4 the restart happens only on first reaching it,
                                    // while a ResumeTask is scheduled after 60 s on every pass.
                                    scheduler(ResumeTask(recovery, 1), 60000L)
                                } else {
                                    val appHost = recovery.appHost
                                    val app = appHost.activity.application as? PlayerApp
                                    val state = if (app != null) app.runtimeStore.load() else null
                                    // A store state with pageRestartUsed set diverts rung 3
                                    // straight to rung 4, with an immediate app restart and a
                                    // ResumeTask after 60 s.
                                    val suppressed = state != null && state.pageRestartUsed
                                    if (!suppressed) {
                                        val currentApp = appHost.activity.application as? PlayerApp
                                        if (currentApp != null) {
                                            // When the application is a PlayerApp, dispatches
                                            // StateAction(5) to its store before relaunching.
                                            currentApp.runtimeStore.update(StateAction(5))
                                        }
                                        kiosk.relaunch(null)
                                    } else {
                                        recovery.rung = 4
                                        pageHost.activity.restartApp()
                                        scheduler(ResumeTask(recovery, 0), 60000L)
                                    }
                                }
                            } else {
                                kiosk.rebuildWebView()
                            }
                        } else {
                            pageHost.activity.reloadPage(false)
                        }
                    }
                }
                // Reposts the check every 15 s whatever the outcome, keeping the poll alive while
                // the display is off.
                activity.mainHandler.postDelayed(this, 15000L)
            }
            3 -> {
                val service = target as WatchdogService
                try {
                    // The whole tick is wrapped so a failure is only logged and the 10 s repost
                    // below still runs.
                    WatchdogService.supervise(service)
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    // At most once every 5 minutes of elapsed realtime, a shell-channel task runs
                    // on a new thread, off the handler thread.
                    if (elapsedRealtime - service.lastShellCheckAt >= 300000L) {
                        service.lastShellCheckAt = elapsedRealtime
                        val app = service.application as? PlayerApp
                        if (app != null) {
                            Thread(BackgroundTask(1, app.shellChannel)).start()
                        }
                    }
                } catch (t: Throwable) {
                    Log.w("Watchdog", "supervisor tick failed", t)
                }
                service.handler.postDelayed(this, 10000L)
            }
            4 -> {
                try {
                    // Only the IllegalStateException with exactly the onSaveInstanceState message
                    // is swallowed, so a back press after state is saved is dropped; any other
                    // exception is rethrown.
                    ActivityBase.performBackPressed(target as ActivityBase)
                } catch (e: IllegalStateException) {
                    if (!TextUtils.equals(
                            e.message,
                            "Can not perform this action after onSaveInstanceState",
                        )
                    ) {
                        throw e
                    }
                }
            }
            5 -> {
                val listView = target as HoverListView
                // Clears the pending hover check before refreshing the drawable state.
                listView.pendingHoverCheck = null
                listView.drawableStateChanged()
            }
            6 -> {
                val searchText = target as SearchView.SearchAutoComplete
                // Shows the soft keyboard for the search field. The field's own pending-request
                // flag is private, so this asks for the keyboard each time it runs.
                (searchText.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager)
                    .showSoftInput(searchText, 0)
            }
            7 -> {
                // Opens the overflow menu; a toolbar without a menu view or menu presenter yet
                // does nothing.
                (target as Toolbar).showOverflowMenu()
            }
            else -> {
                (target as Lazy<*>).value
            }
        }
    }
}
