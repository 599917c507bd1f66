/*
 * Converts Credentials to and from kotlinx.serialization form through a descriptor of two required
 * string elements, apiUrl (0) and token (1), read in any order into a seen mask for the
 * Credentials constructor, which names the missing ones.
 */
package app.exit;

import kotlin.jvm.internal.Intrinsics;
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

public final class CredentialsSerializer implements GeneratedSerializer {
    public static final CredentialsSerializer INSTANCE;
    private static final SerialDescriptor descriptor;
    private static final KSerializer STRING = BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE);

    static {
        INSTANCE = new CredentialsSerializer();
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.beldeno.player.runtime.ShellChannel.Credentials", INSTANCE, 2);
        serialDescriptor.addElement("apiUrl", false);
        serialDescriptor.addElement("token", false);
        descriptor = serialDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{STRING, STRING};
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder in = decoder.beginStructure(desc);
        String apiUrl = null;
        String token = null;
        int seen = 0;
        while (true) {
            int index = in.decodeElementIndex(desc);
            if (index == CompositeDecoder.DECODE_DONE) {
                break;
            } else if (index == 0) {
                apiUrl = in.decodeStringElement(desc, 0);
                seen |= 1;
            } else if (index == 1) {
                token = in.decodeStringElement(desc, 1);
                seen |= 2;
            } else {
                throw new UnknownFieldException(index);
            }
        }
        in.endStructure(desc);
        return new Credentials(seen, apiUrl, token);
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        Credentials credentials = (Credentials) obj;
        Intrinsics.checkNotNullParameter(credentials, "value");
        CompositeEncoder out = encoder.beginStructure(descriptor);
        out.encodeStringElement(descriptor, 0, credentials.apiUrl);
        out.encodeStringElement(descriptor, 1, credentials.token);
        out.endStructure(descriptor);
    }
}
