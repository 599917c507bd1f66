/*
 * Converts Response to and from kotlinx.serialization form through a descriptor of one required
 * boolean element, ok.
 */
package app.exit;

import kotlin.jvm.internal.BooleanCompanionObject;
import kotlin.jvm.internal.Intrinsics;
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

public final class ResponseSerializer implements GeneratedSerializer {
    public static final ResponseSerializer INSTANCE;
    private static final SerialDescriptor descriptor;
    private static final KSerializer BOOLEAN = BuiltinSerializersKt.serializer(BooleanCompanionObject.INSTANCE);

    static {
        INSTANCE = new ResponseSerializer();
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.beldeno.player.runtime.ShellChannel.Response", INSTANCE, 1);
        serialDescriptor.addElement("ok", false);
        descriptor = serialDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{BOOLEAN};
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder in = decoder.beginStructure(desc);
        boolean ok = false;
        int seen = 0;
        while (true) {
            int index = in.decodeElementIndex(desc);
            if (index == CompositeDecoder.DECODE_DONE) {
                break;
            } else if (index == 0) {
                ok = in.decodeBooleanElement(desc, 0);
                seen |= 1;
            } else {
                throw new UnknownFieldException(index);
            }
        }
        in.endStructure(desc);
        return new Response(seen, ok);
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        Response response = (Response) obj;
        Intrinsics.checkNotNullParameter(response, "value");
        CompositeEncoder out = encoder.beginStructure(descriptor);
        out.encodeBooleanElement(descriptor, 0, response.ok);
        out.endStructure(descriptor);
    }
}
