/*
 * Converts RuntimeState, a record of 23 fields, to and from kotlinx.serialization form. The static
 * block builds one descriptor naming the fields in index order. childSerializers() gives one child serializer per
 * index, and deserialize() reads fields in whatever order the decoder reports them, recording arrivals in a
 * bitmask. getDescriptor() returns the descriptor, and serialize() writes fields in index order, skipping values equal
 * to the ones it compares against. A field's index must agree across the name list, its slot in
 * childSerializers(), its case in deserialize(), its write in serialize() and its position in the RuntimeState constructor call, so
 * any change touches all of them.
 */
package app.exit;

import kotlinx.serialization.descriptors.SerialDescriptor;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Decoder;

import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlin.jvm.internal.IntCompanionObject;
import kotlin.jvm.internal.LongCompanionObject;
import kotlin.jvm.internal.BooleanCompanionObject;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.StringCompanionObject;

import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Encoder;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

import kotlin.jvm.internal.Intrinsics;

public final class RuntimeStateSerializer implements GeneratedSerializer {
    /**
     * INSTANCE is created first in the static block because the descriptor is built with a
     * reference to it.
     */
    public static final RuntimeStateSerializer INSTANCE;
    private static final SerialDescriptor descriptor;
    private static final KSerializer STRING = BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE);
    private static final KSerializer INT = BuiltinSerializersKt.serializer(IntCompanionObject.INSTANCE);
    private static final KSerializer LONG = BuiltinSerializersKt.serializer(LongCompanionObject.INSTANCE);
    private static final KSerializer BOOLEAN = BuiltinSerializersKt.serializer(BooleanCompanionObject.INSTANCE);

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] childSerializers = RuntimeState.childSerializers;
        KSerializer stringSerializer = STRING;
        // Slots follow field indexes: plain strings at 0 and 1, getNullable strings at 9 and 22,
        // RuntimeState.childSerializers entries at 11 and 21, INT exactly where deserialize() reads with
        // decodeIntElement, BOOLEAN where it reads with decodeBooleanElement, and LONG where it reads
        // with decodeLongElement.
        return new KSerializer[]{stringSerializer, stringSerializer, INT, BOOLEAN, LONG, BOOLEAN, BOOLEAN, INT, BOOLEAN, BuiltinSerializersKt.getNullable(stringSerializer), LONG, childSerializers[11], INT, LONG, LONG, LONG, INT, BOOLEAN, INT, LONG, LONG, childSerializers[21], BuiltinSerializersKt.getNullable(stringSerializer)};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        // Unknown indexes throw, absent fields keep their placeholder locals, and a field reported
        // twice is read again, so the last read wins for scalar fields.
        SerialDescriptor serialDescriptor = descriptor;
        CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
        KSerializer[] childSerializers = RuntimeState.childSerializers;
        boolean reading = true;
        // Bit n of the mask marks field n as read.
        int seen = 0;
        // These placeholders (null, 0, false) are what RuntimeState receives for fields whose bit
        // stays clear; the two strings start as null, not the "running" and "off" that serialize()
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
            int index = compositeDecoder.decodeElementIndex(serialDescriptor);
            // Case -1 ends the loop and every other valid index fills exactly one field, so fields
            // may arrive in any order and any of them may be absent.
            switch (index) {
                case -1:
                    reading = false;
                    break;
                case 0:
                    // The non-null strings 0 and 1 are read with C, while the nullable ones, 9 and
                    // 22, go through p with STRING.
                    desiredState = compositeDecoder.decodeStringElement(serialDescriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    kioskMode = compositeDecoder.decodeStringElement(serialDescriptor, 1);
                    seen |= 2;
                    break;
                case 2:
                    launchRung = compositeDecoder.decodeIntElement(serialDescriptor, 2);
                    seen |= 4;
                    break;
                case 3:
                    pageRestartUsed = compositeDecoder.decodeBooleanElement(serialDescriptor, 3);
                    seen |= 8;
                    break;
                case 4:
                    // The long fields 4, 10, 13 to 15, 19 and 20 all go through u; their bits run
                    // up to 1048576 for index 20.
                    bootId = compositeDecoder.decodeLongElement(serialDescriptor, 4);
                    seen |= 16;
                    break;
                case 5:
                    askedForNotifications = compositeDecoder.decodeBooleanElement(serialDescriptor, 5);
                    seen |= 32;
                    break;
                case 6:
                    deactivatePending = compositeDecoder.decodeBooleanElement(serialDescriptor, 6);
                    seen |= 64;
                    break;
                case 7:
                    recoveries = compositeDecoder.decodeIntElement(serialDescriptor, 7);
                    seen |= 128;
                    break;
                case 8:
                    webDebugging = compositeDecoder.decodeBooleanElement(serialDescriptor, 8);
                    seen |= 256;
                    break;
                case 9:
                    // The current lastCrash is passed back in as the fourth argument, so a
                    // repeated index 9 hands over the value read before; field 22 works the same
                    // way.
                    lastCrash = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 9, STRING, lastCrash);
                    seen |= 512;
                    break;
                case 10:
                    lastCrashAt = compositeDecoder.decodeLongElement(serialDescriptor, 10);
                    seen |= 1024;
                    break;
                case 11:
                    // List fields 11 and 21 are read with the same childSerializers entries that
                    // childSerializers() and serialize() use.
                    recentCrashes = (List) compositeDecoder.decodeSerializableElement(serialDescriptor, 11, childSerializers[11], recentCrashes);
                    seen |= 2048;
                    break;
                case 12:
                    crashVersionCode = compositeDecoder.decodeIntElement(serialDescriptor, 12);
                    seen |= 4096;
                    break;
                case 13:
                    exitInfoSeenAt = compositeDecoder.decodeLongElement(serialDescriptor, 13);
                    seen |= 8192;
                    break;
                case 14:
                    restartAttemptAt = compositeDecoder.decodeLongElement(serialDescriptor, 14);
                    seen |= 16384;
                    break;
                case 15:
                    restartAttemptBoot = compositeDecoder.decodeLongElement(serialDescriptor, 15);
                    seen |= 32768;
                    break;
                case 16:
                    restartAttemptPid = compositeDecoder.decodeIntElement(serialDescriptor, 16);
                    seen |= 65536;
                    break;
                case 17:
                    restartUnsafe = compositeDecoder.decodeBooleanElement(serialDescriptor, 17);
                    seen |= 131072;
                    break;
                case 18:
                    restartUnsafeVersionCode = compositeDecoder.decodeIntElement(serialDescriptor, 18);
                    seen |= 262144;
                    break;
                case 19:
                    restartUnsafeAt = compositeDecoder.decodeLongElement(serialDescriptor, 19);
                    seen |= 524288;
                    break;
                case 20:
                    restartAttemptShownAt = compositeDecoder.decodeLongElement(serialDescriptor, 20);
                    seen |= 1048576;
                    break;
                case 21:
                    selfRestarts = (List) compositeDecoder.decodeSerializableElement(serialDescriptor, 21, childSerializers[21], selfRestarts);
                    seen |= 2097152;
                    break;
                case 22:
                    pendingBootReason = (String) compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 22, STRING, pendingBootReason);
                    seen |= 4194304;
                    break;
                default:
                    // Any index outside -1 to 22 aborts decoding with UnknownFieldException before
                    // compositeDecoder.F is reached.
                    throw new UnknownFieldException(index);
            }
        }
        // F is called only after the loop ends through case -1, and the RuntimeState is built
        // after that.
        compositeDecoder.endStructure(serialDescriptor);
        // Arguments are seen first, then the 23 field values in index order 0 through 22.
        return new RuntimeState(seen, desiredState, kioskMode, launchRung, pageRestartUsed, bootId, askedForNotifications, deactivatePending, recoveries, webDebugging, lastCrash, lastCrashAt, recentCrashes, crashVersionCode, exitInfoSeenAt, restartAttemptAt, restartAttemptBoot, restartAttemptPid, restartUnsafe, restartUnsafeVersionCode, restartUnsafeAt, restartAttemptShownAt, selfRestarts, pendingBootReason);
    }

    /**
     * deserialize() and serialize() use this same descriptor instance, so names and indexes come from one place.
     */
    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        // Each field is guarded by its own output.shouldEncodeElementDefault call and written in ascending
        // index order; the single endStructure call at the end pairs with encoder.beginStructure here.
        RuntimeState runtimeState = (RuntimeState) obj;
        SerialDescriptor serialDescriptor = descriptor;
        CompositeEncoder output = encoder.beginStructure(serialDescriptor);
        // Fields holding their default value are skipped unless defaults are encoded.
        if (output.shouldEncodeElementDefault(serialDescriptor, 0) || !Intrinsics.areEqual(runtimeState.desiredState, "running")) {
            output.encodeStringElement(serialDescriptor, 0, runtimeState.desiredState);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 1) || !Intrinsics.areEqual(runtimeState.kioskMode, "off")) {
            output.encodeStringElement(serialDescriptor, 1, runtimeState.kioskMode);
        }
        // When shouldEncodeElementDefault is false, ints and longs are skipped at 0 and booleans at false, the same values
        // the decoder's locals start from; nullable strings are skipped when null.
        if (output.shouldEncodeElementDefault(serialDescriptor, 2) || runtimeState.launchRung != 0) {
            output.encodeIntElement(serialDescriptor, 2, runtimeState.launchRung);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 3) || runtimeState.pageRestartUsed) {
            output.encodeBooleanElement(serialDescriptor, 3, runtimeState.pageRestartUsed);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 4) || runtimeState.bootId != 0) {
            output.encodeLongElement(serialDescriptor, 4, runtimeState.bootId);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 5) || runtimeState.askedForNotifications) {
            output.encodeBooleanElement(serialDescriptor, 5, runtimeState.askedForNotifications);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 6) || runtimeState.deactivatePending) {
            output.encodeBooleanElement(serialDescriptor, 6, runtimeState.deactivatePending);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 7) || runtimeState.recoveries != 0) {
            output.encodeIntElement(serialDescriptor, 7, runtimeState.recoveries);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 8) || runtimeState.webDebugging) {
            output.encodeBooleanElement(serialDescriptor, 8, runtimeState.webDebugging);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 9) || runtimeState.lastCrash != null) {
            output.encodeNullableSerializableElement(serialDescriptor, 9, STRING, runtimeState.lastCrash);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 10) || runtimeState.lastCrashAt != 0) {
            output.encodeLongElement(serialDescriptor, 10, runtimeState.lastCrashAt);
        }
        // Both list fields, 11 and 21, are checked against an empty list, then written through
        // the childSerializers entry for their index.
        if (output.shouldEncodeElementDefault(serialDescriptor, 11) || !Intrinsics.areEqual(runtimeState.recentCrashes, CollectionsKt.emptyList())) {
            output.encodeSerializableElement(serialDescriptor, 11, RuntimeState.childSerializers[11], runtimeState.recentCrashes);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 12) || runtimeState.crashVersionCode != 0) {
            output.encodeIntElement(serialDescriptor, 12, runtimeState.crashVersionCode);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 13) || runtimeState.exitInfoSeenAt != 0) {
            output.encodeLongElement(serialDescriptor, 13, runtimeState.exitInfoSeenAt);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 14) || runtimeState.restartAttemptAt != 0) {
            output.encodeLongElement(serialDescriptor, 14, runtimeState.restartAttemptAt);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 15) || runtimeState.restartAttemptBoot != 0) {
            output.encodeLongElement(serialDescriptor, 15, runtimeState.restartAttemptBoot);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 16) || runtimeState.restartAttemptPid != 0) {
            output.encodeIntElement(serialDescriptor, 16, runtimeState.restartAttemptPid);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 17) || runtimeState.restartUnsafe) {
            output.encodeBooleanElement(serialDescriptor, 17, runtimeState.restartUnsafe);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 18) || runtimeState.restartUnsafeVersionCode != 0) {
            output.encodeIntElement(serialDescriptor, 18, runtimeState.restartUnsafeVersionCode);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 19) || runtimeState.restartUnsafeAt != 0) {
            output.encodeLongElement(serialDescriptor, 19, runtimeState.restartUnsafeAt);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 20) || runtimeState.restartAttemptShownAt != 0) {
            output.encodeLongElement(serialDescriptor, 20, runtimeState.restartAttemptShownAt);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 21) || !Intrinsics.areEqual(runtimeState.selfRestarts, CollectionsKt.emptyList())) {
            output.encodeSerializableElement(serialDescriptor, 21, RuntimeState.childSerializers[21], runtimeState.selfRestarts);
        }
        if (output.shouldEncodeElementDefault(serialDescriptor, 22) || runtimeState.pendingBootReason != null) {
            output.encodeNullableSerializableElement(serialDescriptor, 22, STRING, runtimeState.pendingBootReason);
        }
        // v runs once, after field 22, whatever subset of fields was written.
        output.endStructure(serialDescriptor);
    }

    static {
        // The serializer exists before PluginGeneratedSerialDescriptor is built with a reference to it, and descriptor is
        // assigned only after all 23 names have been added.
        RuntimeStateSerializer runtimeStateSerializer = new RuntimeStateSerializer();
        INSTANCE = runtimeStateSerializer;
        // The 23 passed here must equal the number of addElement calls below and the highest index plus one
        // used in childSerializers(), deserialize() and serialize().
        PluginGeneratedSerialDescriptor generatedDescriptor = new PluginGeneratedSerialDescriptor("com.beldeno.player.runtime.RuntimeState", runtimeStateSerializer, 23);
        // The call order assigns indexes, from desiredState at 0 to pendingBootReason at 22, and
        // every field is added with true.
        generatedDescriptor.addElement("desiredState", true);
        generatedDescriptor.addElement("kioskMode", true);
        generatedDescriptor.addElement("launchRung", true);
        generatedDescriptor.addElement("pageRestartUsed", true);
        generatedDescriptor.addElement("bootId", true);
        generatedDescriptor.addElement("askedForNotifications", true);
        generatedDescriptor.addElement("deactivatePending", true);
        generatedDescriptor.addElement("recoveries", true);
        generatedDescriptor.addElement("webDebugging", true);
        generatedDescriptor.addElement("lastCrash", true);
        generatedDescriptor.addElement("lastCrashAt", true);
        generatedDescriptor.addElement("recentCrashes", true);
        generatedDescriptor.addElement("crashVersionCode", true);
        generatedDescriptor.addElement("exitInfoSeenAt", true);
        generatedDescriptor.addElement("restartAttemptAt", true);
        generatedDescriptor.addElement("restartAttemptBoot", true);
        generatedDescriptor.addElement("restartAttemptPid", true);
        generatedDescriptor.addElement("restartUnsafe", true);
        generatedDescriptor.addElement("restartUnsafeVersionCode", true);
        generatedDescriptor.addElement("restartUnsafeAt", true);
        generatedDescriptor.addElement("restartAttemptShownAt", true);
        generatedDescriptor.addElement("selfRestarts", true);
        generatedDescriptor.addElement("pendingBootReason", true);
        descriptor = generatedDescriptor;
    }
}
