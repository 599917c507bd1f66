package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import app.events.EventLoggerKt;
import app.exit.PageHeartbeat;
import bridge.HostBridge;
import com.beldeno.player.Kiosk;
import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;
import com.beldeno.player.kiosk.PlayerDeviceAdminReceiver;
import com.beldeno.player.update.InstallReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.UpdateServer;

/** The over-the-air update, from the start, against the stub update server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OtaUpdaterTest.CapturingSession.class)
public class OtaUpdaterTest {
    /** Keeps what an install session is given, where Robolectric's session drops it. */
    @Implements(PackageInstaller.Session.class)
    public static class CapturingSession extends ShadowPackageInstaller.ShadowSession {
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        static IntentSender committed;

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            return written;
        }

        @Override
        @Implementation
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
            super.commit(statusReceiver);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] apk = new byte[4096];
    private UpdateServer server;
    private PlayerApp app;
    private HostBridge bridge;
    private String token;

    @Before
    public void start() throws Exception {
        new Random(7).nextBytes(apk);
        CapturingSession.written.reset();
        server = new UpdateServer(folder.getRoot());
        server.start();
        System.setProperty(OtaUpdater.MANIFEST_URL_SETTING, server.url("latest.json"));
        KioskActivity activity = Kiosk.launch().get();
        app = Kiosk.app();
        bridge = (HostBridge) shadowOf(activity.webView).getJavascriptInterface("__beldenoHost__");
        token = activity.getBridgeToken();
        // A device owner with room on disk; the APK is signed like the installed app.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, PlayerDeviceAdminReceiver.class));
        freeSpace(100_000);
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) org.robolectric.shadow.api.Shadow.extract(signing)).setSignatures(new Signature[]{new Signature("0a0b")});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signingInfo = signing;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkFile(300).getAbsolutePath(), archive);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty(OtaUpdater.MANIFEST_URL_SETTING);
    }

    private void freeSpace(int blocks) {
        File updates = new File(app.getCacheDir(), "updates");
        updates.mkdirs();
        ShadowStatFs.registerStats(updates, blocks, blocks, blocks);
    }

    private File apkFile(int code) {
        return new File(new File(app.getCacheDir(), "updates"), "signage-app-" + code + ".apk");
    }

    private void publish(int code, String sha256) throws Exception {
        Files.write(new File(folder.getRoot(), "signage-app-" + code + ".apk").toPath(), apk);
        String manifest = "{\"versionName\":\"0." + code / 100 + ".0\",\"versionCode\":" + code + ",\"url\":\""
                + server.url("signage-app-" + code + ".apk") + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + apk.length
                + ",\"notes\":\"test\"}";
        Files.write(new File(folder.getRoot(), "latest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
    }

    private String sha256() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static JsonObject json(String text) {
        return JsonElementKt.getJsonObject(jsonconfig.JsonDefaults.defaultJson.parseToJsonElement(text));
    }

    private static String field(JsonObject object, String name) {
        return JsonElementKt.getJsonPrimitive(object.get(name)).getContent();
    }

    private void awaitInstall() throws InterruptedException {
        for (int i = 0; i < 3000 && app.updater.busy.get(); i++) Thread.sleep(10);
        assertFalse(app.updater.busy.get());
    }

    private UpdaterState state() {
        return app.updater.stateStore.load();
    }

    @Test
    public void aNewerVersionIsInstalledAndTheResultRecorded() throws Exception {
        publish(300, sha256());
        JsonObject result = json(bridge.checkForUpdate(token));
        assertEquals("updating", field(result, "kind"));
        assertEquals("0.3.0", field(result, "version"));
        awaitInstall();
        assertEquals("installing", state().lastResult);
        assertEquals("0.3.0", state().pendingVersion);
        assertTrue(Arrays.equals(apk, CapturingSession.written.toByteArray()));

        // The installer answers through the callback the commit gave it.
        CapturingSession.committed.sendIntent(app, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("installed", state().lastResult);
    }

    @Test
    public void theConfirmationScreenOpensOnlyWithAnOperatorPresent() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        for (boolean operator : new boolean[]{false, true}) {
            app.sendBroadcast(new Intent(app, InstallReceiver.class)
                    .putExtra(InstallReceiver.EXTRA_VERSION_CODE, 305)
                    .putExtra(InstallReceiver.EXTRA_OPERATOR_PRESENT, operator)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("awaiting-confirmation", state().lastResult);
            Intent started = Kiosk.nextStarted();
            assertEquals(operator, started != null && confirm.getAction().equals(started.getAction()));
        }
        String events = EventLoggerKt.snapshot(app.eventLog).toString();
        assertTrue(events, events.contains("install of 305: awaiting-confirmation, no operator to confirm"));
    }

    @Test
    public void theSilentInstallWaitsFor30MinutesOfQuietFromThePage() throws Exception {
        publish(300, sha256());
        new UpdateFetchTask(app.updater, 1).run();
        assertTrue(state().lastFetchAt > 0);
        PageHeartbeat.lastPageEventAt.set(PageHeartbeat.clock.invoke());
        new UpdateFetchTask(app.updater, 0).run();
        assertNull("a page event just now holds it back", state().lastResult);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        new UpdateFetchTask(app.updater, 0).run();
        assertEquals("installing", state().lastResult);
    }

    @Test
    public void anOlderOrPoisonedVersionIsUpToDate() throws Exception {
        publish(150, sha256());
        assertEquals("up-to-date", field(json(bridge.checkForUpdate(token)), "kind"));
        publish(300, sha256());
        app.updater.stateStore.save(UpdaterState.copy(state(), null, null, null, null, new ArrayList<>(Collections.singletonList(300)),
                0, 0L, null, null, 0L, null, 0, 0L, null, 0x3FEF));
        assertEquals("up-to-date", field(json(bridge.checkForUpdate(token)), "kind"));
        assertFalse(app.updater.busy.get());
    }

    @Test
    public void aWrongSha256CountsAsNetworkOnceAndAsBuildWhenItRepeats() throws Exception {
        publish(300, "00" + sha256().substring(2));
        assertEquals("updating", field(json(bridge.checkForUpdate(token)), "kind"));
        awaitInstall();
        assertEquals("error", state().lastResult);
        assertEquals(1, state().networkFailures);
        assertEquals(Integer.valueOf(300), state().shaMismatchVersionCode);
        assertTrue(state().installFailures.isEmpty());
        assertFalse(apkFile(300).exists());
        // The network backoff holds the next check back; the install itself tries again.
        assertEquals("up-to-date", field(json(bridge.checkForUpdate(token)), "kind"));
        app.updater.installUpdate(app.updater.latestManifest, false);
        assertEquals(1, state().networkFailures);
        assertEquals(Collections.singletonMap("300", 1), state().installFailures);
    }

    @Test
    public void aFullDiskRecordsAnErrorAndNoCounter() throws Exception {
        publish(300, sha256());
        freeSpace(1);
        bridge.checkForUpdate(token);
        awaitInstall();
        assertEquals("error", state().lastResult);
        assertEquals(0, state().networkFailures);
        assertTrue(state().installFailures.isEmpty());
    }

    @Test
    public void aStoppedServerRecordsTheErrorAndAfter48HoursIsUnreachable() throws Exception {
        server.stop();
        JsonObject result = json(bridge.checkForUpdate(token));
        assertEquals("unreachable", field(result, "kind"));
        assertTrue(state().lastFetchError, state().lastFetchError.contains("ConnectException"));
        JsonObject status = json(bridge.getUpdateStatus(token));
        assertEquals("true", field(status, "channelUnreachable"));
        assertEquals("unreachable", field(json(bridge.getUpdateAvailability(token)), "channel"));

        long now = System.currentTimeMillis();
        app.updater.stateStore.save(UpdaterState.copy(state(), null, null, null, null, null, 0,
                now - 47 * 3_600_000L, null, null, 0L, null, 0, 0L, null, 0x3FBF));
        assertEquals("up-to-date", field(json(bridge.checkForUpdate(token)), "kind"));
        assertFalse(json(bridge.getUpdateStatus(token)).containsKey("channelUnreachable"));
        app.updater.stateStore.save(UpdaterState.copy(state(), null, null, null, null, null, 0,
                now - 49 * 3_600_000L, null, null, 0L, null, 0, 0L, null, 0x3FBF));
        assertEquals("unreachable", field(json(bridge.checkForUpdate(token)), "kind"));
    }

    @Test
    public void thePayloadsCarryTheirFields() throws Exception {
        publish(300, sha256());
        new UpdateFetchTask(app.updater, 1).run();
        JsonObject availability = json(bridge.getUpdateAvailability(token));
        assertEquals("true", field(availability, "available"));
        assertEquals("0.2.0", field(availability, "currentVersion"));
        assertEquals("0.3.0", field(availability, "availableVersion"));
        JsonObject status = json(bridge.getUpdateStatus(token));
        assertEquals("0.2.0", field(status, "currentVersion"));
        assertEquals("false", field(status, "busy"));
        assertTrue(status.containsKey("lastFetchAt"));
    }

    @Test
    public void anUpdatedVersionIsConfirmedByThePage() {
        pendingAfterUpdate(0);
        app.onCreate();
        bridge.confirmUpdate(token);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals("up-to-date", state().lastResult);
        assertEquals(Integer.valueOf(200), state().lastGoodVersionCode);
    }

    @Test
    public void anUpdatedVersionThatKeepsRestartingIsMarkedUnhealthy() {
        pendingAfterUpdate(2);
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals("unhealthy", state().lastResult);
        assertEquals(3, state().postUpdateAttempts);
        assertEquals(Collections.singletonList(200), state().poisonedVersions);
    }

    private void pendingAfterUpdate(int attempts) {
        app.updater.stateStore.save(UpdaterState.copy(new UpdaterState(), "0.2.0", "installed", null, null, null,
                attempts, 0L, null, null, 0L, null, 0, 0L, null, 0x3FDC));
    }
}
