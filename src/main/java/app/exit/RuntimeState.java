/*
 * The player's persistent runtime record, kept in runtime.json: the desired and kiosk states,
 * recovery and crash bookkeeping, the last restart attempt and its boot, the restart-unsafe mark
 * and the self-restart times. Immutable: every change builds a new instance through copy, whose
 * mask keeps (set bit) or replaces (clear bit) each of the 23 fields in RuntimeStateSerializer's
 * index order.
 */
package app.exit;

import com.beldeno.player.PlayerApp;
import com.beldeno.player.runtime.RuntimeStateCompanion;

import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlin.jvm.internal.LongCompanionObject;

public final class RuntimeState {
    public final String desiredState;
    public final String kioskMode;
    public final int launchRung;
    public final boolean pageRestartUsed;
    public final long bootId;
    public final boolean askedForNotifications;
    public final boolean deactivatePending;
    public final int recoveries;
    public final boolean webDebugging;
    public final String lastCrash;
    public final long lastCrashAt;
    public final List<Long> recentCrashes;
    public final int crashVersionCode;
    public final long exitInfoSeenAt;
    public final long restartAttemptAt;
    public final long restartAttemptBoot;
    public final int restartAttemptPid;
    public final boolean restartUnsafe;
    public final int restartUnsafeVersionCode;
    public final long restartUnsafeAt;
    public final long restartAttemptShownAt;
    public final List<Long> selfRestarts;
    public final String pendingBootReason;

    public static final RuntimeStateCompanion Companion = new RuntimeStateCompanion();
    // Child serializers by field index; only the two lists of times need one.
    public static final KSerializer[] childSerializers;

    static {
        KSerializer times = BuiltinSerializersKt.ListSerializer(BuiltinSerializersKt.serializer(LongCompanionObject.INSTANCE));
        childSerializers = new KSerializer[23];
        childSerializers[11] = times;
        childSerializers[21] = times;
    }

    public RuntimeState(String desiredState, String kioskMode, int launchRung, boolean pageRestartUsed, long bootId,
            boolean askedForNotifications, boolean deactivatePending, int recoveries, boolean webDebugging,
            String lastCrash, long lastCrashAt, List recentCrashes, int crashVersionCode, long exitInfoSeenAt,
            long restartAttemptAt, long restartAttemptBoot, int restartAttemptPid, boolean restartUnsafe,
            int restartUnsafeVersionCode, long restartUnsafeAt, long restartAttemptShownAt, List selfRestarts,
            String pendingBootReason) {
        this.desiredState = desiredState;
        this.kioskMode = kioskMode;
        this.launchRung = launchRung;
        this.pageRestartUsed = pageRestartUsed;
        this.bootId = bootId;
        this.askedForNotifications = askedForNotifications;
        this.deactivatePending = deactivatePending;
        this.recoveries = recoveries;
        this.webDebugging = webDebugging;
        this.lastCrash = lastCrash;
        this.lastCrashAt = lastCrashAt;
        this.recentCrashes = recentCrashes;
        this.crashVersionCode = crashVersionCode;
        this.exitInfoSeenAt = exitInfoSeenAt;
        this.restartAttemptAt = restartAttemptAt;
        this.restartAttemptBoot = restartAttemptBoot;
        this.restartAttemptPid = restartAttemptPid;
        this.restartUnsafe = restartUnsafe;
        this.restartUnsafeVersionCode = restartUnsafeVersionCode;
        this.restartUnsafeAt = restartUnsafeAt;
        this.restartAttemptShownAt = restartAttemptShownAt;
        this.selfRestarts = selfRestarts;
        this.pendingBootReason = pendingBootReason;
    }

    /** A fresh state: running, kiosk mode off, everything else empty. */
    public RuntimeState() {
        this(0, null, null, 0, false, 0L, false, false, 0, false, null, 0L, null, 0, 0L, 0L, 0L, 0, false, 0, 0L, 0L,
                null, null);
    }

    // Deserialization constructor: bit i of seen marks field i as read; a clear bit gives the default.
    public RuntimeState(int seen, String desiredState, String kioskMode, int launchRung, boolean pageRestartUsed,
            long bootId, boolean askedForNotifications, boolean deactivatePending, int recoveries,
            boolean webDebugging, String lastCrash, long lastCrashAt, List recentCrashes, int crashVersionCode,
            long exitInfoSeenAt, long restartAttemptAt, long restartAttemptBoot, int restartAttemptPid,
            boolean restartUnsafe, int restartUnsafeVersionCode, long restartUnsafeAt, long restartAttemptShownAt,
            List selfRestarts, String pendingBootReason) {
        this((seen & 1) != 0 ? desiredState : "running",
                (seen & 2) != 0 ? kioskMode : "off",
                launchRung, pageRestartUsed, bootId, askedForNotifications, deactivatePending, recoveries,
                webDebugging, lastCrash, lastCrashAt,
                (seen & 0x800) != 0 ? recentCrashes : CollectionsKt.emptyList(),
                crashVersionCode, exitInfoSeenAt, restartAttemptAt, restartAttemptBoot, restartAttemptPid,
                restartUnsafe, restartUnsafeVersionCode, restartUnsafeAt, restartAttemptShownAt,
                (seen & 0x200000) != 0 ? selfRestarts : CollectionsKt.emptyList(),
                pendingBootReason);
    }

    /**
     * Each set bit of mask keeps the field of state; a clear bit takes the given value. Fields 6
     * (deactivatePending) and 12 (crashVersionCode) take no argument: a clear bit gives false and
     * this build's code, so a recorded crash list is stamped with the version that wrote it.
     */
    public static RuntimeState copy(RuntimeState state, String desiredState, String kioskMode, int launchRung,
            boolean pageRestartUsed, long bootId, boolean askedForNotifications, int recoveries,
            boolean webDebugging, String lastCrash, long lastCrashAt, List recentCrashes, long exitInfoSeenAt,
            long restartAttemptAt, long restartAttemptBoot, int restartAttemptPid, boolean restartUnsafe,
            int restartUnsafeVersionCode, long restartUnsafeAt, long restartAttemptShownAt, List selfRestarts,
            String pendingBootReason, int mask) {
        return new RuntimeState(
                (mask & 1) != 0 ? state.desiredState : desiredState,
                (mask & 2) != 0 ? state.kioskMode : kioskMode,
                (mask & 4) != 0 ? state.launchRung : launchRung,
                (mask & 8) != 0 ? state.pageRestartUsed : pageRestartUsed,
                (mask & 0x10) != 0 ? state.bootId : bootId,
                (mask & 0x20) != 0 ? state.askedForNotifications : askedForNotifications,
                (mask & 0x40) != 0 && state.deactivatePending,
                (mask & 0x80) != 0 ? state.recoveries : recoveries,
                (mask & 0x100) != 0 ? state.webDebugging : webDebugging,
                (mask & 0x200) != 0 ? state.lastCrash : lastCrash,
                (mask & 0x400) != 0 ? state.lastCrashAt : lastCrashAt,
                (mask & 0x800) != 0 ? state.recentCrashes : recentCrashes,
                (mask & 0x1000) != 0 ? state.crashVersionCode : PlayerApp.buildCode,
                (mask & 0x2000) != 0 ? state.exitInfoSeenAt : exitInfoSeenAt,
                (mask & 0x4000) != 0 ? state.restartAttemptAt : restartAttemptAt,
                (mask & 0x8000) != 0 ? state.restartAttemptBoot : restartAttemptBoot,
                (mask & 0x10000) != 0 ? state.restartAttemptPid : restartAttemptPid,
                (mask & 0x20000) != 0 ? state.restartUnsafe : restartUnsafe,
                (mask & 0x40000) != 0 ? state.restartUnsafeVersionCode : restartUnsafeVersionCode,
                (mask & 0x80000) != 0 ? state.restartUnsafeAt : restartUnsafeAt,
                (mask & 0x100000) != 0 ? state.restartAttemptShownAt : restartAttemptShownAt,
                (mask & 0x200000) != 0 ? state.selfRestarts : selfRestarts,
                (mask & 0x400000) != 0 ? state.pendingBootReason : pendingBootReason);
    }

    /** Marks that the player is going away on purpose for [cause], which the next start reads. */
    public RuntimeState suspendChannel(String cause) {
        return copy(this, null, null, 0, false, 0L, false, 0, false, null, 0L, null, 0L, 0L, 0L, 0, false, 0, 0L, 0L,
                null, cause, 0x3FFFFF);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RuntimeState)) return false;
        RuntimeState o = (RuntimeState) other;
        return Objects.equals(desiredState, o.desiredState) && Objects.equals(kioskMode, o.kioskMode)
                && launchRung == o.launchRung && pageRestartUsed == o.pageRestartUsed && bootId == o.bootId
                && askedForNotifications == o.askedForNotifications && deactivatePending == o.deactivatePending
                && recoveries == o.recoveries && webDebugging == o.webDebugging
                && Objects.equals(lastCrash, o.lastCrash) && lastCrashAt == o.lastCrashAt
                && Objects.equals(recentCrashes, o.recentCrashes) && crashVersionCode == o.crashVersionCode
                && exitInfoSeenAt == o.exitInfoSeenAt && restartAttemptAt == o.restartAttemptAt
                && restartAttemptBoot == o.restartAttemptBoot && restartAttemptPid == o.restartAttemptPid
                && restartUnsafe == o.restartUnsafe && restartUnsafeVersionCode == o.restartUnsafeVersionCode
                && restartUnsafeAt == o.restartUnsafeAt && restartAttemptShownAt == o.restartAttemptShownAt
                && Objects.equals(selfRestarts, o.selfRestarts)
                && Objects.equals(pendingBootReason, o.pendingBootReason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(desiredState, kioskMode, launchRung, pageRestartUsed, bootId, askedForNotifications,
                deactivatePending, recoveries, webDebugging, lastCrash, lastCrashAt, recentCrashes, crashVersionCode,
                exitInfoSeenAt, restartAttemptAt, restartAttemptBoot, restartAttemptPid, restartUnsafe,
                restartUnsafeVersionCode, restartUnsafeAt, restartAttemptShownAt, selfRestarts, pendingBootReason);
    }

    @Override
    public String toString() {
        return "RuntimeState(desiredState=" + desiredState + ", kioskMode=" + kioskMode + ", launchRung=" + launchRung
                + ", pageRestartUsed=" + pageRestartUsed + ", bootId=" + bootId + ", askedForNotifications="
                + askedForNotifications + ", deactivatePending=" + deactivatePending + ", recoveries=" + recoveries
                + ", webDebugging=" + webDebugging + ", lastCrash=" + lastCrash + ", lastCrashAt=" + lastCrashAt
                + ", recentCrashes=" + recentCrashes + ", crashVersionCode=" + crashVersionCode
                + ", exitInfoSeenAt=" + exitInfoSeenAt + ", restartAttemptAt=" + restartAttemptAt
                + ", restartAttemptBoot=" + restartAttemptBoot + ", restartAttemptPid=" + restartAttemptPid
                + ", restartUnsafe=" + restartUnsafe + ", restartUnsafeVersionCode=" + restartUnsafeVersionCode
                + ", restartUnsafeAt=" + restartUnsafeAt + ", restartAttemptShownAt=" + restartAttemptShownAt
                + ", selfRestarts=" + selfRestarts + ", pendingBootReason=" + pendingBootReason + ")";
    }
}
