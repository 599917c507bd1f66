package app.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.WebView;

import app.watchdog.ProcessGuard;
import bridge.HostBridge;
import com.beldeno.player.Kiosk;
import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;
import com.beldeno.player.boot.WatchdogService;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Keys, the escape dialog, exit and reset, from the start. */
@RunWith(RobolectricTestRunner.class)
public class KioskKeysTest {
    private PlayerApp app;
    private KioskActivity activity;

    @Before
    public void start() {
        activity = Kiosk.launch().get();
        app = Kiosk.app();
    }

    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void backPresses(int count, long gapMs) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            if (i > 0) Thread.sleep(gapMs);
            press(KeyEvent.KEYCODE_BACK);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enoughBackPressesInsideTheWindowShowTheDialogOnce() throws InterruptedException {
        int count = activity.getKeyGestures().backPressCount;
        backPresses(count - 1, 0);
        assertNull(ShadowAlertDialog.getLatestDialog());
        backPresses(1, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(0x7f0d0028), shadowOf(dialog).getTitle().toString());
        // A second burst while it shows stacks no second dialog.
        backPresses(count, 0);
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void pressesSpreadWiderThanTheWindowShowNothing() throws InterruptedException {
        int count = activity.getKeyGestures().backPressCount;
        long window = activity.getKeyGestures().backPressWindowMs;
        backPresses(count, window / (count - 1) + 20);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void confirmingTheDialogClosesTheKiosk() throws InterruptedException {
        backPresses(activity.getKeyGestures().backPressCount, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ProcessGuard.suspended.get());
        assertFalse(ProcessGuard.enabledFlag.get());
        assertEquals("stopped", app.runtimeStore.load().desiredState);
        assertEquals(WatchdogService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theVolumeChordFiresOnceWhenHeld() {
        long hold = activity.getKeyGestures().chordHoldMs;
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // Key repeats while held arm nothing more.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold * 2));
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void releasingTheChordEarlyCancelsIt() {
        long hold = activity.getKeyGestures().chordHoldMs;
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold - 1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void dpadUpOpensTheServicePanelAndBackClosesIt() {
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals("window.__beldenoService?.open?.()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        activity.rebuilding = true;
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.__beldenoService?.close?.()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resetRemovesTheSettingsAndCredentialsAndLeavesAFreshWebView() throws Exception {
        HostBridge bridge = (HostBridge) shadowOf(activity.webView).getJavascriptInterface("__beldenoHost__");
        String token = activity.getBridgeToken();
        bridge.saveSettings(token, "{\"screen\":1}");
        bridge.setChannelCredentials(token, "https://api.example", "secret");
        File settings = new File(app.getFilesDir(), "device.json");
        assertTrue(settings.exists() && app.shellChannel.file.exists());
        WebView before = activity.webView;

        // Recovery is off, so reset wipes the web data instead of restarting.
        assertFalse(bridge.setAutoRecovery(token, false));
        bridge.reset(token);
        assertFalse(settings.exists());
        assertFalse(app.shellChannel.file.exists());
        assertNull(app.shellChannel.current());
        assertNull(activity.webView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(activity.webView);
        assertNotEquals(before, activity.webView);
        assertEquals("https://player.example", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
