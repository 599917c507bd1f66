/*
 * Converts RuntimeState, a record of 23 fields, to and from kotlinx.serialization form. The static
 * block builds one descriptor naming the fields in index order. a() gives one child serializer per
 * index, and b() reads fields in whatever order the decoder reports them, recording arrivals in a
 * bitmask. c() returns the descriptor, and d() writes fields in index order, skipping values equal
 * to the ones it compares against. A field's index must agree across the name list, its slot in
 * a(), its case in b(), its write in d() and its position in the RuntimeState constructor call, so
 * any change touches all of them.
 */
package app.exit;

import B0.g_2;

import C0.a_2;
import C0.b_2;

import D0.F_2;
import D0.M_2;
import D0.S_2;
import D0.f0_2;
import D0.f_2;
import D0.q0_2;

import F0.n_2;
import F0.z_2;

import g0.o_2;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

import r0.l_2;

public final class RuntimeStateSerializer implements F_2 {
    /**
     * INSTANCE is created first in the static block because the descriptor is built with a
     * reference to it.
     */
    public static final RuntimeStateSerializer INSTANCE;
    private static final g_2 descriptor;

    @Override
    public final KSerializer[] a() {
        KSerializer[] childSerializers = RuntimeState.childSerializers;
        q0_2 stringSerializer = q0_2.a;
        // Slots follow field indexes: plain strings at 0 and 1, getNullable strings at 9 and 22,
        // RuntimeState.childSerializers entries at 11 and 21, M_2.a exactly where b() reads with
        // g, f_2.a where it reads with e, and S_2.a where it reads with u.
        return new KSerializer[]{stringSerializer, stringSerializer, M_2.a, f_2.a, S_2.a, f_2.a, f_2.a, M_2.a, f_2.a, BuiltinSerializersKt.getNullable(stringSerializer), S_2.a, childSerializers[11], M_2.a, S_2.a, S_2.a, S_2.a, M_2.a, f_2.a, M_2.a, S_2.a, S_2.a, childSerializers[21], BuiltinSerializersKt.getNullable(stringSerializer)};
    }

    @Override
    public final Object b(b_2 decoder) {
        // Unknown indexes throw, absent fields keep their placeholder locals, and a field reported
        // twice is read again, so the last read wins for scalar fields.
        g_2 serialDescriptor = descriptor;
        a_2 compositeDecoder = decoder.w(serialDescriptor);
        KSerializer[] childSerializers = RuntimeState.childSerializers;
        boolean reading = true;
        // Bit n of the mask marks field n as read.
        int seen = 0;
        // These placeholders (null, 0, false) are what RuntimeState receives for fields whose bit
        // stays clear; the two strings start as null, not the "running" and "off" that d()
        // compares against.
        String desiredState = null;
        String kioskMode = null;
        long bootId = 0;
        long lastCrashAt = 0;
        long exitInfoSeenAt = 0;
        long restartAttemptAt = 0;
        long restartAttemptBoot = 0;
        long restartUnsafeAt = 0;
        long restartAttemptShownAt = 0;
        int launchRung = 0;
        int recoveries = 0;
        int crashVersionCode = 0;
        int restartAttemptPid = 0;
        boolean pageRestartUsed = false;
        boolean askedForNotifications = false;
        boolean deactivatePending = false;
        boolean webDebugging = false;
        boolean restartUnsafe = false;
        int restartUnsafeVersionCode = 0;
        List recentCrashes = null;
        List selfRestarts = null;
        String pendingBootReason = null;
        String lastCrash = null;
        // Example: if only fields 0 and 11 arrive, seen ends as 1 + 2048 = 2049; field 22 alone
        // would give 4194304, that is 1 << 22.
        while (reading) {
            int index = compositeDecoder.j(serialDescriptor);
            // Case -1 ends the loop and every other valid index fills exactly one field, so fields
            // may arrive in any order and any of them may be absent.
            switch (index) {
                case -1:
                    reading = false;
                    break;
                case 0:
                    // The non-null strings 0 and 1 are read with C, while the nullable ones, 9 and
                    // 22, go through p with q0_2.a.
                    desiredState = compositeDecoder.C(serialDescriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    kioskMode = compositeDecoder.C(serialDescriptor, 1);
                    seen |= 2;
                    break;
                case 2:
                    launchRung = compositeDecoder.g(serialDescriptor, 2);
                    seen |= 4;
                    break;
                case 3:
                    pageRestartUsed = compositeDecoder.e(serialDescriptor, 3);
                    seen |= 8;
                    break;
                case 4:
                    // The long fields 4, 10, 13 to 15, 19 and 20 all go through u; their bits run
                    // up to 1048576 for index 20.
                    bootId = compositeDecoder.u(serialDescriptor, 4);
                    seen |= 16;
                    break;
                case 5:
                    askedForNotifications = compositeDecoder.e(serialDescriptor, 5);
                    seen |= 32;
                    break;
                case 6:
                    deactivatePending = compositeDecoder.e(serialDescriptor, 6);
                    seen |= 64;
                    break;
                case 7:
                    recoveries = compositeDecoder.g(serialDescriptor, 7);
                    seen |= 128;
                    break;
                case 8:
                    webDebugging = compositeDecoder.e(serialDescriptor, 8);
                    seen |= 256;
                    break;
                case 9:
                    // The current lastCrash is passed back in as the fourth argument, so a
                    // repeated index 9 hands over the value read before; field 22 works the same
                    // way.
                    lastCrash = (String) compositeDecoder.p(serialDescriptor, 9, q0_2.a, lastCrash);
                    seen |= 512;
                    break;
                case 10:
                    lastCrashAt = compositeDecoder.u(serialDescriptor, 10);
                    seen |= 1024;
                    break;
                case 11:
                    // List fields 11 and 21 are read with the same childSerializers entries that
                    // a() and d() use.
                    recentCrashes = (List) compositeDecoder.c(serialDescriptor, 11, childSerializers[11], recentCrashes);
                    seen |= 2048;
                    break;
                case 12:
                    crashVersionCode = compositeDecoder.g(serialDescriptor, 12);
                    seen |= 4096;
                    break;
                case 13:
                    exitInfoSeenAt = compositeDecoder.u(serialDescriptor, 13);
                    seen |= 8192;
                    break;
                case 14:
                    restartAttemptAt = compositeDecoder.u(serialDescriptor, 14);
                    seen |= 16384;
                    break;
                case 15:
                    restartAttemptBoot = compositeDecoder.u(serialDescriptor, 15);
                    seen |= 32768;
                    break;
                case 16:
                    restartAttemptPid = compositeDecoder.g(serialDescriptor, 16);
                    seen |= 65536;
                    break;
                case 17:
                    restartUnsafe = compositeDecoder.e(serialDescriptor, 17);
                    seen |= 131072;
                    break;
                case 18:
                    restartUnsafeVersionCode = compositeDecoder.g(serialDescriptor, 18);
                    seen |= 262144;
                    break;
                case 19:
                    restartUnsafeAt = compositeDecoder.u(serialDescriptor, 19);
                    seen |= 524288;
                    break;
                case 20:
                    restartAttemptShownAt = compositeDecoder.u(serialDescriptor, 20);
                    seen |= 1048576;
                    break;
                case 21:
                    selfRestarts = (List) compositeDecoder.c(serialDescriptor, 21, childSerializers[21], selfRestarts);
                    seen |= 2097152;
                    break;
                case 22:
                    pendingBootReason = (String) compositeDecoder.p(serialDescriptor, 22, q0_2.a, pendingBootReason);
                    seen |= 4194304;
                    break;
                default:
                    // Any index outside -1 to 22 aborts decoding with n_2 before
                    // compositeDecoder.F is reached.
                    throw new n_2(index);
            }
        }
        // F is called only after the loop ends through case -1, and the RuntimeState is built
        // after that.
        compositeDecoder.F(serialDescriptor);
        // Arguments are seen first, then the 23 field values in index order 0 through 22.
        return new RuntimeState(seen, desiredState, kioskMode, launchRung, pageRestartUsed, bootId, askedForNotifications, deactivatePending, recoveries, webDebugging, lastCrash, lastCrashAt, recentCrashes, crashVersionCode, exitInfoSeenAt, restartAttemptAt, restartAttemptBoot, restartAttemptPid, restartUnsafe, restartUnsafeVersionCode, restartUnsafeAt, restartAttemptShownAt, selfRestarts, pendingBootReason);
    }

    /**
     * b() and d() use this same descriptor instance, so names and indexes come from one place.
     */
    @Override
    public final g_2 c() {
        return descriptor;
    }

    @Override
    public final void d(z_2 encoder, Object obj) {
        // Each field is guarded by its own output.x(descriptor) call and written in ascending
        // index order; the single v call at the end pairs with encoder.a here.
        RuntimeState runtimeState = (RuntimeState) obj;
        g_2 serialDescriptor = descriptor;
        z_2 output = encoder.a(serialDescriptor);
        // Fields holding their default value are skipped unless defaults are encoded.
        if (output.x(serialDescriptor) || !l_2.a(runtimeState.desiredState, "running")) {
            output.u(serialDescriptor, 0, runtimeState.desiredState);
        }
        if (output.x(serialDescriptor) || !l_2.a(runtimeState.kioskMode, "off")) {
            output.u(serialDescriptor, 1, runtimeState.kioskMode);
        }
        // When x is false, ints and longs are skipped at 0 and booleans at false, the same values
        // the decoder's locals start from; nullable strings are skipped when null.
        if (output.x(serialDescriptor) || runtimeState.launchRung != 0) {
            output.l(serialDescriptor, 2, runtimeState.launchRung);
        }
        if (output.x(serialDescriptor) || runtimeState.pageRestartUsed) {
            output.c(serialDescriptor, 3, runtimeState.pageRestartUsed);
        }
        if (output.x(serialDescriptor) || runtimeState.bootId != 0) {
            output.n(serialDescriptor, 4, runtimeState.bootId);
        }
        if (output.x(serialDescriptor) || runtimeState.askedForNotifications) {
            output.c(serialDescriptor, 5, runtimeState.askedForNotifications);
        }
        if (output.x(serialDescriptor) || runtimeState.deactivatePending) {
            output.c(serialDescriptor, 6, runtimeState.deactivatePending);
        }
        if (output.x(serialDescriptor) || runtimeState.recoveries != 0) {
            output.l(serialDescriptor, 7, runtimeState.recoveries);
        }
        if (output.x(serialDescriptor) || runtimeState.webDebugging) {
            output.c(serialDescriptor, 8, runtimeState.webDebugging);
        }
        if (output.x(serialDescriptor) || runtimeState.lastCrash != null) {
            output.p(serialDescriptor, 9, q0_2.a, runtimeState.lastCrash);
        }
        if (output.x(serialDescriptor) || runtimeState.lastCrashAt != 0) {
            output.n(serialDescriptor, 10, runtimeState.lastCrashAt);
        }
        // Both list fields, 11 and 21, are checked against o_2.a with l_2.a, then written through
        // the childSerializers entry for their index.
        if (output.x(serialDescriptor) || !l_2.a(runtimeState.recentCrashes, o_2.a)) {
            output.q(serialDescriptor, 11, RuntimeState.childSerializers[11], runtimeState.recentCrashes);
        }
        if (output.x(serialDescriptor) || runtimeState.crashVersionCode != 0) {
            output.l(serialDescriptor, 12, runtimeState.crashVersionCode);
        }
        if (output.x(serialDescriptor) || runtimeState.exitInfoSeenAt != 0) {
            output.n(serialDescriptor, 13, runtimeState.exitInfoSeenAt);
        }
        if (output.x(serialDescriptor) || runtimeState.restartAttemptAt != 0) {
            output.n(serialDescriptor, 14, runtimeState.restartAttemptAt);
        }
        if (output.x(serialDescriptor) || runtimeState.restartAttemptBoot != 0) {
            output.n(serialDescriptor, 15, runtimeState.restartAttemptBoot);
        }
        if (output.x(serialDescriptor) || runtimeState.restartAttemptPid != 0) {
            output.l(serialDescriptor, 16, runtimeState.restartAttemptPid);
        }
        if (output.x(serialDescriptor) || runtimeState.restartUnsafe) {
            output.c(serialDescriptor, 17, runtimeState.restartUnsafe);
        }
        if (output.x(serialDescriptor) || runtimeState.restartUnsafeVersionCode != 0) {
            output.l(serialDescriptor, 18, runtimeState.restartUnsafeVersionCode);
        }
        if (output.x(serialDescriptor) || runtimeState.restartUnsafeAt != 0) {
            output.n(serialDescriptor, 19, runtimeState.restartUnsafeAt);
        }
        if (output.x(serialDescriptor) || runtimeState.restartAttemptShownAt != 0) {
            output.n(serialDescriptor, 20, runtimeState.restartAttemptShownAt);
        }
        if (output.x(serialDescriptor) || !l_2.a(runtimeState.selfRestarts, o_2.a)) {
            output.q(serialDescriptor, 21, RuntimeState.childSerializers[21], runtimeState.selfRestarts);
        }
        if (output.x(serialDescriptor) || runtimeState.pendingBootReason != null) {
            output.p(serialDescriptor, 22, q0_2.a, runtimeState.pendingBootReason);
        }
        // v runs once, after field 22, whatever subset of fields was written.
        output.v(serialDescriptor);
    }

    static {
        // The serializer exists before f0_2 is built with a reference to it, and descriptor is
        // assigned only after all 23 names have been added.
        RuntimeStateSerializer runtimeStateSerializer = new RuntimeStateSerializer();
        INSTANCE = runtimeStateSerializer;
        // The 23 passed here must equal the number of m calls below and the highest index plus one
        // used in a(), b() and d().
        f0_2 generatedDescriptor = new f0_2("com.beldeno.player.runtime.RuntimeState", runtimeStateSerializer, 23);
        // The call order assigns indexes, from desiredState at 0 to pendingBootReason at 22, and
        // every field is added with true.
        generatedDescriptor.m("desiredState", true);
        generatedDescriptor.m("kioskMode", true);
        generatedDescriptor.m("launchRung", true);
        generatedDescriptor.m("pageRestartUsed", true);
        generatedDescriptor.m("bootId", true);
        generatedDescriptor.m("askedForNotifications", true);
        generatedDescriptor.m("deactivatePending", true);
        generatedDescriptor.m("recoveries", true);
        generatedDescriptor.m("webDebugging", true);
        generatedDescriptor.m("lastCrash", true);
        generatedDescriptor.m("lastCrashAt", true);
        generatedDescriptor.m("recentCrashes", true);
        generatedDescriptor.m("crashVersionCode", true);
        generatedDescriptor.m("exitInfoSeenAt", true);
        generatedDescriptor.m("restartAttemptAt", true);
        generatedDescriptor.m("restartAttemptBoot", true);
        generatedDescriptor.m("restartAttemptPid", true);
        generatedDescriptor.m("restartUnsafe", true);
        generatedDescriptor.m("restartUnsafeVersionCode", true);
        generatedDescriptor.m("restartUnsafeAt", true);
        generatedDescriptor.m("restartAttemptShownAt", true);
        generatedDescriptor.m("selfRestarts", true);
        generatedDescriptor.m("pendingBootReason", true);
        descriptor = generatedDescriptor;
    }
}
