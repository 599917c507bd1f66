/*
 * Handles a WebView's console output and default video poster.
 */
package recovery;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * Routes WebView console warnings and errors to logcat with a simple rate limiter:
 * at most 20 messages per 10-second window, the rest are counted and reported as suppressed.
 */
public final class ConsoleLogClient extends WebChromeClient {
    /**
     * Messages logged in the current window; it resets to zero on rollover.
     */
    public int messageCount;
    /**
     * Messages dropped in the current window; the count is logged once, at the next rollover.
     */
    public int suppressedCount;
    /**
     * Zero at first, so the first error or warning after ten seconds of uptime opens a fresh
     * window.
     */
    public long windowStartMs;

        public static final Lazy<Bitmap> defaultPoster;

        static {
             Function0<Bitmap> posterFactory = () -> Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
             defaultPoster = LazyKt.lazy(posterFactory);
        }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // A 1x1 transparent bitmap, made on first use, stands in for WebView's grey play-button
        // poster while a video loads.
        Object poster = defaultPoster.getValue();
         return (Bitmap)poster;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks the message as handled, so WebView does no console logging of its
        // own for nulls or filtered levels.
        if (consoleMessage == null) {
             return true;
        } else {
             ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
             if (level == null) {
                 return true;
            } else {
                 // Other levels are dropped without touching the counters.
                 if (level != ConsoleMessage.MessageLevel.ERROR && level != ConsoleMessage.MessageLevel.WARNING) {
                     return true;
                }

                 long now = android.os.SystemClock.elapsedRealtime();
                 // Example: window at 5000 and now at 15001 gives a gap of 10001, so a rollover
                 // happens; a gap of exactly 10000 does not.
                 if (now - this.windowStartMs > (long) 10000) {
                     if (this.suppressedCount > 0) {
                        Log.w("PlayerWeb", "suppressed " + this.suppressedCount + " further console messages");
                    }

                     this.windowStartMs = now;
                     this.messageCount = 0;
                     this.suppressedCount = 0;
                }

                 // The 21st and later messages in a window are only counted.
                 if (this.messageCount >= 20) {
                     ++this.suppressedCount;
                     return true;
                } else {
                     ++this.messageCount;
                     // Text is "message @source:line", logged under the same tag for both levels.
                     String text = consoleMessage.message() + " @" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber();
                     if (level == ConsoleMessage.MessageLevel.ERROR) {
                        Log.e("PlayerWeb", text);
                    } else {
                        Log.w("PlayerWeb", text);
                    }

                     return true;
                }
            }
        }
    }

}
