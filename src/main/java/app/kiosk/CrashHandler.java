/*
 * Wraps the previously installed uncaught exception handler. PlayerApp records the crash first,
 * and any error from that step is logged and swallowed, so the crash still reaches the previous
 * handler. The thread and throwable are then passed on whenever a previous handler was given.
 */
package app.kiosk;

import android.util.Log;

import com.beldeno.player.PlayerApp;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

  public final PlayerApp app;
  public final Thread.UncaughtExceptionHandler defaultHandler;

  public CrashHandler(PlayerApp app, Thread.UncaughtExceptionHandler defaultHandler) {
    this.app = app;
    this.defaultHandler = defaultHandler;
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable throwable) {
    final PlayerApp playerApp = app;
    try {
      kotlin.jvm.internal.Intrinsics.checkNotNull(throwable);
      playerApp.recordCrash(throwable);
    } catch (Throwable handlerError) {
      Log.w("PlayerApp", "crash handler failed", handlerError);
    }
    // With a null previous handler, nothing runs after recording.
    final Thread.UncaughtExceptionHandler handler = defaultHandler;
    if (handler != null) {
      handler.uncaughtException(thread, throwable);
    }
  }
}
