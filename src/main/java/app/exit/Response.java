/*
 * The API's answer to a shell-channel check-in: whether it took the report. Required.
 */
package app.exit;

import com.beldeno.player.runtime.ResponseCompanion;

import java.util.Collections;

import kotlinx.serialization.MissingFieldException;
import kotlinx.serialization.Serializable;

@Serializable
public final class Response {
    public static final ResponseCompanion Companion = new ResponseCompanion();
    public final boolean ok;

    public Response(boolean ok) {
        this.ok = ok;
    }

    public Response(int seen, boolean ok) {
        this(ok);
        if ((seen & 1) == 0) {
            throw new MissingFieldException(Collections.singletonList("ok"), ResponseSerializer.INSTANCE.getDescriptor().getSerialName());
        }
    }

    @Override
    public final boolean equals(Object other) {
        return this == other || other instanceof Response && ok == ((Response) other).ok;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(ok);
    }

    @Override
    public final String toString() {
        return "Response(ok=" + ok + ")";
    }
}
