/*
 * Converts UpdaterState to and from kotlinx.serialization form, written the way
 * UpdateManifestSerializer is: one descriptor of fourteen optional elements in UpdaterState's field
 * order, read in any order into a presence mask for the deserialization constructor, and written
 * in index order, skipping fields that hold their default unless defaults are encoded.
 */
package installer;

import app.installer.UpdaterState;

import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.BooleanCompanionObject;
import kotlin.jvm.internal.IntCompanionObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.LongCompanionObject;
import kotlin.jvm.internal.StringCompanionObject;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class UpdaterStateSerializer implements GeneratedSerializer {
    public static final UpdaterStateSerializer INSTANCE;
    private static final SerialDescriptor descriptor;
    private static final KSerializer STRING = BuiltinSerializersKt.getNullable(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE));
    private static final KSerializer INT = BuiltinSerializersKt.serializer(IntCompanionObject.INSTANCE);
    private static final KSerializer NULLABLE_INT = BuiltinSerializersKt.getNullable(INT);
    private static final KSerializer LONG = BuiltinSerializersKt.serializer(LongCompanionObject.INSTANCE);
    private static final KSerializer NULLABLE_BOOLEAN = BuiltinSerializersKt.getNullable(BuiltinSerializersKt.serializer(BooleanCompanionObject.INSTANCE));
    private static final String[] NAMES = {"pendingVersion", "lastResult", "rolledBack", "lastGoodVersionCode",
            "poisonedVersions", "postUpdateAttempts", "lastFetchAt", "lastFetchError", "installFailures",
            "lastInstallAttemptAt", "bootVersionCode", "networkFailures", "lastNetworkFailureAt", "shaMismatchVersionCode"};

    static {
        UpdaterStateSerializer serializer = new UpdaterStateSerializer();
        INSTANCE = serializer;
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.beldeno.player.update.UpdaterState", serializer, NAMES.length);
        // Every field has a default, so every element is optional.
        for (String name : NAMES) {
            serialDescriptor.addElement(name, true);
        }
        descriptor = serialDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] serializers = UpdaterState.serializers;
        return new KSerializer[]{STRING, STRING, NULLABLE_BOOLEAN, NULLABLE_INT, serializers[4], INT, LONG, STRING,
                serializers[8], LONG, NULLABLE_INT, INT, LONG, NULLABLE_INT};
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder in = decoder.beginStructure(desc);
        KSerializer[] children = childSerializers();
        // Reads nullable and structured fields as objects, the rest with their primitive calls;
        // bit i of seen marks field i as present.
        Object[] values = new Object[NAMES.length];
        int postUpdateAttempts = 0;
        long lastFetchAt = 0L;
        long lastInstallAttemptAt = 0L;
        int networkFailures = 0;
        long lastNetworkFailureAt = 0L;
        int seen = 0;
        while (true) {
            int index = in.decodeElementIndex(desc);
            if (index == CompositeDecoder.DECODE_DONE) {
                break;
            }
            switch (index) {
                case 5:
                    postUpdateAttempts = in.decodeIntElement(desc, 5);
                    break;
                case 6:
                    lastFetchAt = in.decodeLongElement(desc, 6);
                    break;
                case 9:
                    lastInstallAttemptAt = in.decodeLongElement(desc, 9);
                    break;
                case 11:
                    networkFailures = in.decodeIntElement(desc, 11);
                    break;
                case 12:
                    lastNetworkFailureAt = in.decodeLongElement(desc, 12);
                    break;
                case 4:
                case 8:
                    values[index] = in.decodeSerializableElement(desc, index, children[index], values[index]);
                    break;
                default:
                    if (index < 0 || index >= NAMES.length) {
                        throw new UnknownFieldException(index);
                    }
                    values[index] = in.decodeNullableSerializableElement(desc, index, children[index], values[index]);
            }
            seen |= 1 << index;
        }
        in.endStructure(desc);
        return new UpdaterState(seen, (String) values[0], (String) values[1], (Boolean) values[2], (Integer) values[3],
                (List) values[4], postUpdateAttempts, lastFetchAt, (String) values[7], (Map) values[8],
                lastInstallAttemptAt, (Integer) values[10], networkFailures, lastNetworkFailureAt, (Integer) values[13]);
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        UpdaterState state = (UpdaterState) obj;
        Intrinsics.checkNotNullParameter(state, "value");
        SerialDescriptor desc = descriptor;
        CompositeEncoder out = encoder.beginStructure(desc);
        KSerializer[] children = childSerializers();
        Object[] nullable = {state.pendingVersion, state.lastResult, state.rolledBack, state.lastGoodVersionCode};
        for (int i = 0; i < nullable.length; i++) {
            if (out.shouldEncodeElementDefault(desc, i) || nullable[i] != null) {
                out.encodeNullableSerializableElement(desc, i, children[i], nullable[i]);
            }
        }
        if (out.shouldEncodeElementDefault(desc, 4) || !Intrinsics.areEqual(state.poisonedVersions, CollectionsKt.emptyList())) {
            out.encodeSerializableElement(desc, 4, children[4], state.poisonedVersions);
        }
        if (out.shouldEncodeElementDefault(desc, 5) || state.postUpdateAttempts != 0) {
            out.encodeIntElement(desc, 5, state.postUpdateAttempts);
        }
        if (out.shouldEncodeElementDefault(desc, 6) || state.lastFetchAt != 0L) {
            out.encodeLongElement(desc, 6, state.lastFetchAt);
        }
        if (out.shouldEncodeElementDefault(desc, 7) || state.lastFetchError != null) {
            out.encodeNullableSerializableElement(desc, 7, STRING, state.lastFetchError);
        }
        if (out.shouldEncodeElementDefault(desc, 8) || !Intrinsics.areEqual(state.installFailures, MapsKt.emptyMap())) {
            out.encodeSerializableElement(desc, 8, children[8], state.installFailures);
        }
        if (out.shouldEncodeElementDefault(desc, 9) || state.lastInstallAttemptAt != 0L) {
            out.encodeLongElement(desc, 9, state.lastInstallAttemptAt);
        }
        if (out.shouldEncodeElementDefault(desc, 10) || state.bootVersionCode != null) {
            out.encodeNullableSerializableElement(desc, 10, NULLABLE_INT, state.bootVersionCode);
        }
        if (out.shouldEncodeElementDefault(desc, 11) || state.networkFailures != 0) {
            out.encodeIntElement(desc, 11, state.networkFailures);
        }
        if (out.shouldEncodeElementDefault(desc, 12) || state.lastNetworkFailureAt != 0L) {
            out.encodeLongElement(desc, 12, state.lastNetworkFailureAt);
        }
        if (out.shouldEncodeElementDefault(desc, 13) || state.shaMismatchVersionCode != null) {
            out.encodeNullableSerializableElement(desc, 13, NULLABLE_INT, state.shaMismatchVersionCode);
        }
        out.endStructure(desc);
    }
}
