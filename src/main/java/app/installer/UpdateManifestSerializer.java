/*
 * Converts UpdateManifest to and from a structured form through a fixed descriptor of seven
 * elements. a lists one serializer per element index. b reads elements in whatever order the
 * decoder reports them and records which indexes arrived. d writes the four required fields, then
 * each optional field only when needed. Indexes 0 to 6 must stay aligned across the descriptor, a,
 * b, d and the UpdateManifest constructor.
 */
package app.installer;

import B0.g_2;

import C0.a_2;
import C0.b_2;

import D0.F_2;
import D0.M_2;
import D0.S_2;
import D0.f0_2;
import D0.q0_2;

import F0.z_2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

public final class UpdateManifestSerializer implements F_2 {
    public static final UpdateManifestSerializer INSTANCE;
    private static final g_2 descriptor;

    static {
        // INSTANCE is assigned before the descriptor is built because the descriptor constructor
        // receives this serializer object.
        UpdateManifestSerializer updateManifestSerializer = new UpdateManifestSerializer();
        INSTANCE = updateManifestSerializer;
        f0_2 serialDescriptor = new f0_2("com.beldeno.player.update.UpdateManifest", updateManifestSerializer, 7);
        serialDescriptor.m("versionName", false);
        serialDescriptor.m("versionCode", false);
        serialDescriptor.m("url", false);
        serialDescriptor.m("sha256", false);
        // The true flag goes to exactly notes, pubDate and size, the three fields that
        // UpdateManifest treats as optional.
        serialDescriptor.m("notes", true);
        serialDescriptor.m("pubDate", true);
        serialDescriptor.m("size", true);
        descriptor = serialDescriptor;
    }

    @Override
    public final KSerializer[] a() {
        // Entries follow descriptor order: a string, an int, two strings, then nullable
        // serializers for notes, pubDate and size.
        q0_2 stringSerializer = q0_2.a;
        KSerializer nullable = BuiltinSerializersKt.getNullable(stringSerializer);
        KSerializer nullable2 = BuiltinSerializersKt.getNullable(stringSerializer);
        KSerializer nullable3 = BuiltinSerializersKt.getNullable(S_2.a);

        M_2 intSerializer = M_2.a;
        return new KSerializer[]{stringSerializer, intSerializer, stringSerializer, stringSerializer, nullable, nullable2, nullable3};
    }

    @Override
    public final Object b(b_2 decoder) {
        g_2 descriptor = UpdateManifestSerializer.descriptor;
        a_2 beginStructure = decoder.w(descriptor);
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
            int decodeElementIndex = beginStructure.j(descriptor);
            switch (decodeElementIndex) {
                // -1 ends the loop; any index outside 0 to 6 throws F0.n_2.
                case -1:
                    reading = false;
                    break;
                case 0:
                    versionName = beginStructure.C(descriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    versionCode = beginStructure.g(descriptor, 1);
                    seen |= 2;
                    break;
                case 2:
                    url = beginStructure.C(descriptor, 2);
                    seen |= 4;
                    break;
                case 3:
                    sha256 = beginStructure.C(descriptor, 3);
                    seen |= 8;
                    break;
                case 4:
                    notes = (String) beginStructure.p(descriptor, 4, q0_2.a, notes);
                    seen |= 16;
                    break;
                case 5:
                    pubDate = (String) beginStructure.p(descriptor, 5, q0_2.a, pubDate);
                    seen |= 32;
                    break;
                case 6:
                    size = (Long) beginStructure.p(descriptor, 6, S_2.a, size);
                    seen |= 64;
                    break;
                default:
                    throw new F0.n_2(decodeElementIndex);
            }
        }
        beginStructure.F(descriptor);
        // Missing required fields are not checked here; the UpdateManifest constructor checks them
        // using seen.
        return new UpdateManifest(seen, versionName, versionCode, url, sha256, notes, pubDate, size);
    }

    @Override
    public final g_2 c() {
        return descriptor;
    }

    @Override
    public final void d(z_2 encoder, Object obj) {
        UpdateManifest updateManifest = (UpdateManifest) obj;
        r0.l_2.e(updateManifest, "value");
        g_2 descriptor = UpdateManifestSerializer.descriptor;
        z_2 beginStructure = encoder.a(descriptor);
        beginStructure.u(descriptor, 0, updateManifest.versionName);
        beginStructure.l(descriptor, 1, updateManifest.versionCode);
        beginStructure.u(descriptor, 2, updateManifest.url);
        beginStructure.u(descriptor, 3, updateManifest.sha256);

        // x is asked once per optional field. When it returns false, a null value is skipped
        // entirely, while a non-null value is always written.
        boolean shouldEncodeOptional = beginStructure.x(descriptor);
        String notes = updateManifest.notes;
        if (shouldEncodeOptional || notes != null) {
            beginStructure.p(descriptor, 4, q0_2.a, notes);
        }

        boolean shouldEncodeOptional2 = beginStructure.x(descriptor);
        String pubDate = updateManifest.pubDate;
        if (shouldEncodeOptional2 || pubDate != null) {
            beginStructure.p(descriptor, 5, q0_2.a, pubDate);
        }

        boolean shouldEncodeOptional3 = beginStructure.x(descriptor);
        Long size = updateManifest.size;
        if (shouldEncodeOptional3 || size != null) {
            beginStructure.p(descriptor, 6, S_2.a, size);
        }

        // Closes the structure opened by encoder.a after all seven indexes have been considered.
        beginStructure.v(descriptor);
    }
}
