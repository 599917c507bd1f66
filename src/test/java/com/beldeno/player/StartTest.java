package com.beldeno.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.beldeno.player.boot.WatchdogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's PlayerApp, then KioskActivity through the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentBringsUpTheKiosk() {
        PlayerApp app = (PlayerApp) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("a launcher activity", launch);
        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class, launch).setup().get();

        WebView web = activity.webView;
        Object bridge = shadowOf(web).getJavascriptInterface("__beldenoHost__");
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("application:      " + app.getClass().getName());
        System.out.println("launcher started: " + launch.getComponent().getClassName());
        System.out.println("WebView loaded:   " + shadowOf(web).getLastLoadedUrl());
        System.out.println("bridge:           __beldenoHost__ -> " + (bridge == null ? null : bridge.getClass().getName()));
        System.out.println("service started:  " + (service == null ? null : service.getComponent().getClassName()));

        assertEquals(KioskActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("https://player.example", shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertEquals(WatchdogService.class.getName(), service.getComponent().getClassName());
    }
}
