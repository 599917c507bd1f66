/*
 * Converts UpdateManifest to and from a structured form through a fixed descriptor of seven
 * elements. childSerializers lists one serializer per element index. deserialize reads elements in whatever order the
 * decoder reports them and records which indexes arrived. serialize writes the four required fields, then
 * each optional field only when needed. Indexes 0 to 6 must stay aligned across the descriptor, childSerializers,
 * deserialize, serialize and the UpdateManifest constructor.
 */
package app.installer;

import kotlinx.serialization.descriptors.SerialDescriptor;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Decoder;

import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlin.jvm.internal.IntCompanionObject;
import kotlin.jvm.internal.LongCompanionObject;
import kotlin.jvm.internal.StringCompanionObject;

import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.UnknownFieldException;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

public final class UpdateManifestSerializer implements GeneratedSerializer {
    public static final UpdateManifestSerializer INSTANCE;
    private static final SerialDescriptor descriptor;
    private static final KSerializer STRING = BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE);
    private static final KSerializer INT = BuiltinSerializersKt.serializer(IntCompanionObject.INSTANCE);
    private static final KSerializer LONG = BuiltinSerializersKt.serializer(LongCompanionObject.INSTANCE);

    static {
        // INSTANCE is assigned before the descriptor is built because the descriptor constructor
        // receives this serializer object.
        UpdateManifestSerializer updateManifestSerializer = new UpdateManifestSerializer();
        INSTANCE = updateManifestSerializer;
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.beldeno.player.update.UpdateManifest", updateManifestSerializer, 7);
        serialDescriptor.addElement("versionName", false);
        serialDescriptor.addElement("versionCode", false);
        serialDescriptor.addElement("url", false);
        serialDescriptor.addElement("sha256", false);
        // The true flag goes to exactly notes, pubDate and size, the three fields that
        // UpdateManifest treats as optional.
        serialDescriptor.addElement("notes", true);
        serialDescriptor.addElement("pubDate", true);
        serialDescriptor.addElement("size", true);
        descriptor = serialDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Entries follow descriptor order: a string, an int, two strings, then nullable
        // serializers for notes, pubDate and size.
        KSerializer stringSerializer = STRING;
        KSerializer nullable = BuiltinSerializersKt.getNullable(stringSerializer);
        KSerializer nullable2 = BuiltinSerializersKt.getNullable(stringSerializer);
        KSerializer nullable3 = BuiltinSerializersKt.getNullable(LONG);

        KSerializer intSerializer = INT;
        return new KSerializer[]{stringSerializer, intSerializer, stringSerializer, stringSerializer, nullable, nullable2, nullable3};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor descriptor = UpdateManifestSerializer.descriptor;
        CompositeDecoder composite = decoder.beginStructure(descriptor);
        String versionName = null;
        String url = null;
        String sha256 = null;
        String notes = null;
        String pubDate = null;
        Long size = null;
        // Bit 1 << i is set when index i is read, so the required fields 0 to 3 map to bits 1, 2,
        // 4 and 8.
        int seen = 0;
        // versionCode starts at 0, but the constructor throws unless bit 2 shows it was actually
        // read.
        int versionCode = 0;
        boolean reading = true;
        while (reading) {
            int index = composite.decodeElementIndex(descriptor);
            switch (index) {
                // -1 ends the loop; any index outside 0 to 6 throws UnknownFieldException.
                case -1:
                    reading = false;
                    break;
                case 0:
                    versionName = composite.decodeStringElement(descriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    versionCode = composite.decodeIntElement(descriptor, 1);
                    seen |= 2;
                    break;
                case 2:
                    url = composite.decodeStringElement(descriptor, 2);
                    seen |= 4;
                    break;
                case 3:
                    sha256 = composite.decodeStringElement(descriptor, 3);
                    seen |= 8;
                    break;
                case 4:
                    notes = (String) composite.decodeNullableSerializableElement(descriptor, 4, STRING, notes);
                    seen |= 16;
                    break;
                case 5:
                    pubDate = (String) composite.decodeNullableSerializableElement(descriptor, 5, STRING, pubDate);
                    seen |= 32;
                    break;
                case 6:
                    size = (Long) composite.decodeNullableSerializableElement(descriptor, 6, LONG, size);
                    seen |= 64;
                    break;
                default:
                    throw new UnknownFieldException(index);
            }
        }
        composite.endStructure(descriptor);
        // Missing required fields are not checked here; the UpdateManifest constructor checks them
        // using seen.
        return new UpdateManifest(seen, versionName, versionCode, url, sha256, notes, pubDate, size);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        UpdateManifest updateManifest = (UpdateManifest) obj;
        Intrinsics.checkNotNullParameter(updateManifest, "value");
        SerialDescriptor descriptor = UpdateManifestSerializer.descriptor;
        CompositeEncoder composite = encoder.beginStructure(descriptor);
        composite.encodeStringElement(descriptor, 0, updateManifest.versionName);
        composite.encodeIntElement(descriptor, 1, updateManifest.versionCode);
        composite.encodeStringElement(descriptor, 2, updateManifest.url);
        composite.encodeStringElement(descriptor, 3, updateManifest.sha256);

        // shouldEncodeElementDefault is asked once per optional field. When it returns false, a null value is skipped
        // entirely, while a non-null value is always written.
        boolean shouldEncodeOptional = composite.shouldEncodeElementDefault(descriptor, 4);
        String notes = updateManifest.notes;
        if (shouldEncodeOptional || notes != null) {
            composite.encodeNullableSerializableElement(descriptor, 4, STRING, notes);
        }

        boolean shouldEncodeOptional2 = composite.shouldEncodeElementDefault(descriptor, 5);
        String pubDate = updateManifest.pubDate;
        if (shouldEncodeOptional2 || pubDate != null) {
            composite.encodeNullableSerializableElement(descriptor, 5, STRING, pubDate);
        }

        boolean shouldEncodeOptional3 = composite.shouldEncodeElementDefault(descriptor, 6);
        Long size = updateManifest.size;
        if (shouldEncodeOptional3 || size != null) {
            composite.encodeNullableSerializableElement(descriptor, 6, LONG, size);
        }

        // Closes the structure opened by encoder.a after all seven indexes have been considered.
        composite.endStructure(descriptor);
    }
}
