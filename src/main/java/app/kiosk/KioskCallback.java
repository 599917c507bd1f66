/*
 * Runs one of several kiosk callbacks, chosen by the kind number given at construction, on the
 * single argument a Kotlin caller passes to invoke. When the WebView renderer dies, it prunes a
 * windowed death history and then either rebuilds the WebView after a delay or restarts the
 * player. Other kinds retry a failed main-frame load on a shrinking counter, toggle web debugging
 * and auto-recovery, capture the window as a scaled JPEG, or set the status mode or rebuild flag.
 * State is shared through the activity's fields, its rendererDeaths tracker and loadStage counter.
 * Delayed work goes onto the activity's main handler as KioskAction runnables.
 */
package app.kiosk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;

import app.events.EventLogger;
import app.exit.LastRestart;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import recovery.DeathRecord;
import recovery.PixelCopyCallback;
import recovery.RebuildRecord;
import recovery.RestartProcessEvent;
import recovery.RendererDeaths;
import app.state.PlayerStateOps;
import kotlinx.serialization.json.JsonElementKt;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class KioskCallback implements Function1 {
  /**
   * Selects the switch branch invoke runs: 0 to 6 each have a branch, and every other value sets
   * the activity's rebuilding flag.
   */
  public final int kind;
  public final KioskActivity activity;

  public KioskCallback(final KioskActivity activity, final int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  /**
   * Casts the argument to the type its branch expects, so the wrong type for the kind fails with a
   * ClassCastException; most branches return Unit, the recovery switch returns a value from
   * PlayerStateOps and the capture returns a JsonObject.
   */
  @Override
  public final Object invoke(final Object argument) {
    switch (this.kind) {
      case 0: {
        final KioskActivity activity = this.activity;
        // True means the renderer crashed, false that the system reclaimed it; the flag picks both
        // the log wording and the restart reason code.
        final boolean crashed = (Boolean) argument;
        final Context applicationContext = activity.getApplicationContext();
        final PlayerApp playerApp = applicationContext instanceof PlayerApp ? ((PlayerApp) applicationContext) : null;
        EventLogger events = null;
        if (playerApp != null) {
          final PlayerApp readyApp = playerApp.eventLogReady ? playerApp : null;
          if (readyApp != null) {
            events = readyApp.getEventLog();
          }
        }
        final String cause = crashed ? "CRASHED" : "reclaimed by the system";
        final String crashCode = crashed ? "renderer-crashed" : "renderer-killed";
        // Set before the rebuild-or-restart choice, so it is already in place on both paths.
        LastRestart.reason = crashCode;
        final RendererDeaths rendererDeaths = activity.rendererDeaths;
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        final ArrayList<DeathRecord> deathRecords = rendererDeaths.deaths;
        final long windowMs = rendererDeaths.windowMs;
        // Keep only the deaths that fall inside the tracking window.
        final int lastIndex = CollectionsKt.getLastIndex(deathRecords);
        // Compacts in place, with kept as the next write slot, so survivors slide to the front in
        // order. With windowMs 600000 and now 1000000, a death at 100000 (900000 ago) is dropped
        // and one at 900000 is kept; a timestamp later than now is dropped too.
        int kept = 0;
        if (lastIndex >= 0) {
          int index = 0;
          while (true) {
            final DeathRecord deathRecord = deathRecords.get(index);
            final long atMs = deathRecord.atMs;
            if (atMs <= elapsedRealtime && elapsedRealtime - atMs < windowMs) {
              if (kept != index) {
                deathRecords.set(kept, deathRecord);
              }
              ++kept;
            }
            if (index == lastIndex) {
              break;
            }
            ++index;
          }
        }
        if (kept < deathRecords.size()) {
          // Trims the stale tail from the end backwards, so removals never shift the elements
          // still to be removed.
          for (int removeIndex = CollectionsKt.getLastIndex(deathRecords); removeIndex >= kept; --removeIndex) {
            deathRecords.remove(removeIndex);
          }
        }
        // The new death counts against the limits, so the first death in an empty window gives
        // size 1.
        deathRecords.add(new DeathRecord(elapsedRealtime, crashed));
        int crashes;
        if (deathRecords.isEmpty()) {
          crashes = 0;
        }
        else {
          crashes = 0;
          for (final DeathRecord record : deathRecords) {
            // Only crashes count toward maxCrashes; deaths where the system reclaimed the
            // renderer count toward maxRecent only through the list size.
            if (record.crashed && ++crashes < 0) {
              throw new ArithmeticException("Count overflow has happened.");
            }
          }
        }
        Object event;
        // A rebuild is chosen only while both limits hold. For example, with maxCrashes 3 and
        // maxRecent 5, two crashes and one reclaim (size 3) still rebuild, while a third crash
        // restarts.
        if (crashes < rendererDeaths.maxCrashes && deathRecords.size() < rendererDeaths.maxRecent) {
          final int lastDeath = deathRecords.size() - 1;
          final List<Long> rebuildDelays = rendererDeaths.rebuildDelays;
          long delayMs;
          // The delay index is the death count minus one, so the first death in the window uses
          // rebuildDelays[0] and the second rebuildDelays[1]. CollectionsKt.last throws on an
          // empty list, so the schedule needs at least one entry.
          if (lastDeath >= 0 && lastDeath < rebuildDelays.size()) {
            delayMs = ((Number) rebuildDelays.get(lastDeath)).longValue();
          }
          else {
            // Past the end of the schedule the last delay repeats.
            delayMs = ((Number) CollectionsKt.last(rebuildDelays)).longValue();
          }
          event = new RebuildRecord(deathRecords.size(), delayMs);
        }
        else {
          final int size = deathRecords.size();
          // Size is read before clearing, so the event still reports how many deaths led to the
          // restart, and counting then starts from zero.
          deathRecords.clear();
          event = new RestartProcessEvent(size);
        }
        if (event instanceof RestartProcessEvent) {
          final RestartProcessEvent restartProcessEvent = (RestartProcessEvent) event;
          Log.w("KioskActivity", "renderer gone " + restartProcessEvent.recent + " times; restarting process");
          if (events != null) {
            events.log("renderer", cause + "; " + restartProcessEvent.recent + " deaths in 10 min, restarting the player");
          }
          activity.restartActivity(crashCode);
        }
        else {
          if (!(event instanceof RebuildRecord)) {
            throw new NoWhenBranchMatchedException();
          }
          final RebuildRecord rebuildRecord = (RebuildRecord) event;
          Log.w("KioskActivity", "renderer gone (" + rebuildRecord.recent + "); rebuilding in " + rebuildRecord.delayMs + "ms");
          if (events != null) {
            events.log("renderer", cause + " (" + rebuildRecord.recent + " recently); rebuilding the WebView in " + rebuildRecord.delayMs / 1000L + "s");
          }
          // A zero delay rebuilds at once on the calling thread; otherwise KioskAction kind 4
          // calls rebuildWebView after the delay.
          if (rebuildRecord.delayMs == 0L) {
            activity.rebuildWebView();
          }
          else {
            activity.getMainHandler().postDelayed(new KioskAction(activity, 4), rebuildRecord.delayMs);
          }
        }
        return Unit.INSTANCE;
      }
      case 1: {
        final String description = (String) argument;
        final KioskActivity activity = this.activity;
        activity.pageLoading = false;
        Log.w("KioskActivity", "main frame failed to load: " + description);
        activity.showOffline();
        final long[] delays = KioskActivity.backoffDelays;
        // loadStage counts the remaining retries down. At 2 the index is 0 and the wait is
        // backoffDelays[0]; at 1 the wait is backoffDelays[1]; at 0 or any other value no retry is
        // queued and the offline page stays.
        final int attempt = 2 - activity.loadStage;
        Long delay = null;
        if (attempt >= 0 && attempt < 2) {
          delay = delays[attempt];
        }
        if (delay != null) {
          // Decremented before posting, so the next failure picks the next delay; KioskAction kind
          // 2 reloads the page when it fires.
          --activity.loadStage;
          activity.getMainHandler().postDelayed(new KioskAction(activity, 2), delay);
        }
        return Unit.INSTANCE;
      }
      case 2: {
        final boolean debuggingAllowed = (Boolean) argument;
        final KioskActivity activity = this.activity;
        // Hands the change to the UI thread through WebDebugToggle rather than applying it on the
        // calling thread.
        activity.runOnUiThread(new WebDebugToggle(activity, debuggingAllowed));
        return Unit.INSTANCE;
      }
      case 3: {
        final boolean enabled = (Boolean) argument;
        final Context context = this.activity;
        // The marker file exists only while auto-recovery is switched off.
        final File file = new File(context.getFilesDir(), "recovery-off");
        // A failed write or delete is logged and swallowed, so the logging and watchdog start
        // below still happen.
        try {
          if (enabled) {
            file.delete();
          }
          else {
            FilesKt.writeText(file, "off\n", Charsets.UTF_8);
          }
        }
        catch (final Throwable t) {
          Log.w("RecoverySwitch", "could not record auto-recovery " + (enabled ? "on" : "off"), t);
        }
        final Context applicationContext = context.getApplicationContext();
        final PlayerApp playerApp = applicationContext instanceof PlayerApp ? ((PlayerApp) applicationContext) : null;
        EventLogger events = null;
        if (playerApp != null) {
          final PlayerApp readyApp = playerApp.eventLogReady ? playerApp : null;
          if (readyApp != null) {
            events = readyApp.getEventLog();
          }
        }
        if (events != null) {
          String s;
          if (enabled) {
            s = "auto-recovery switched on in the service menu";
          }
          else {
            s = "auto-recovery switched off in the service menu";
          }
          events.log("recovery", s);
        }
        // Only switching on starts the watchdog; switching off leaves any running one alone here.
        if (enabled) {
          PlayerStateOps.startWatchdog(context);
        }
        // Returns the state PlayerStateOps reads back after the change, not simply the requested
        // flag.
        return PlayerStateOps.recoveryEnabled(context);
      }
      case 4: {
        final int quality = (Integer) argument;
        final Activity activity = this.activity;
        // The PixelCopy callback is delivered through a Handler on the main looper while this
        // thread blocks on the latch, so on the main thread the wait could never end.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
          throw new IllegalStateException("capture would deadlock the main thread it waits on");
        }
        final View decorView = activity.getWindow().getDecorView();
        final int width = decorView.getWidth();
        final int height = decorView.getHeight();
        if (width <= 0 || height <= 0) {
          throw new IllegalStateException("the window has no size yet");
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final CountDownLatch latch = new CountDownLatch(1);
        try {
          final Ref.IntRef copyResult = new Ref.IntRef();
          // Starts as a non-zero code, so the result reads as success (0) only if the callback
          // actually stored it.
          copyResult.element = 1;
          final Window window = activity.getWindow();
          final PixelCopyCallback pixelCopyCallback = new PixelCopyCallback(copyResult, latch);
          final Looper mainLooper = Looper.getMainLooper();
          PixelCopy.request(window, bitmap, pixelCopyCallback, new Handler(mainLooper));
          final boolean copied;
          try {
            // Waits at most 5 seconds; the latch reaching zero is the only sign the callback has
            // run.
            copied = latch.await(5000L, TimeUnit.MILLISECONDS);
          }
          catch (final InterruptedException e) {
            throw KioskCallback.<RuntimeException>sneakyThrow(e);
          }
          if (!copied) {
            throw new IllegalStateException("PixelCopy timed out");
          }
          final int result = copyResult.element;
          if (result != 0) {
            throw new IllegalStateException("PixelCopy failed: " + result);
          }
          // Scale down so the longer side is at most 1920 pixels.
          final float min = Math.min(1.0f, 1920.0f / Math.max(width, height));
          // For 3840x2160, min is 1920/3840 = 0.5, giving 1920x1080. For 1280x720 the ratio 1.5 is
          // capped at 1.0 and the bitmap is used unscaled. The truncated sizes are also what the
          // result reports.
          final int scaledWidth = (int)(width * min);
          final int scaledHeight = (int)(height * min);
          Bitmap scaled;
          if (min < 1.0f) {
            scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
          }
          else {
            scaled = bitmap;
          }
          final ByteArrayOutputStream output = new ByteArrayOutputStream();
          try {
            final Bitmap.CompressFormat jpeg = Bitmap.CompressFormat.JPEG;
            int clampedQuality = 1;
            // Clamps quality into 1..100: 0 or a negative becomes 1, 150 becomes 100, and 80 stays
            // 80.
            if (quality >= 1) {
              clampedQuality = 100;
              if (quality <= 100) {
                clampedQuality = quality;
              }
            }
            scaled.compress(jpeg, clampedQuality, output);
          }
          finally {
            // Only a separately created scaled copy is recycled here; the source bitmap is left to
            // the outer finally.
            if (scaled != bitmap) {
              scaled.recycle();
            }
          }
          final Map<String, JsonElement> map = new LinkedHashMap<>();
          map.put("data", JsonElementKt.JsonPrimitive(Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)));
          map.put("width", JsonElementKt.JsonPrimitive(scaledWidth));
          map.put("height", JsonElementKt.JsonPrimitive(scaledHeight));
          return new JsonObject(map);
        }
        finally {
          // Only recycle the source once PixelCopy is done writing into it.
          if (latch.getCount() == 0L) {
            bitmap.recycle();
          }
        }
      }
      case 5: {
        final String mode = (String) argument;
        this.activity.getStatusStore().setMode(mode);
        return Unit.INSTANCE;
      }
      case 6: {
        final String url = (String) argument;
        StringsKt.isBlank(url);
        return Unit.INSTANCE;
      }
      default: {
        this.activity.rebuilding = (Boolean) argument;
        return Unit.INSTANCE;
      }
    }
  }

  // Rethrows a checked exception unchanged, as a Kotlin caller expects.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
