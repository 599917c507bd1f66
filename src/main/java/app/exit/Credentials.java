/*
 * The shell channel's credentials: the API's base URL and its bearer token, both required. Built
 * either by the serializer, whose seen mask must flag both fields, or directly.
 */
package app.exit;

import com.beldeno.player.runtime.CredentialsCompanion;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.MissingFieldException;
import kotlinx.serialization.Serializable;

@Serializable
public final class Credentials {
    public static final CredentialsCompanion Companion = new CredentialsCompanion();
    public final String apiUrl;
    public final String token;

    public Credentials(String apiUrl, String token) {
        this.apiUrl = apiUrl;
        this.token = token;
    }

    public Credentials(int seen, String apiUrl, String token) {
        this(apiUrl, token);
        // Bits 1 and 2 flag apiUrl and token; each missing one is named.
        if ((seen & 3) != 3) {
            ArrayList<String> missing = new ArrayList<>();
            if ((seen & 1) == 0) missing.add("apiUrl");
            if ((seen & 2) == 0) missing.add("token");
            throw new MissingFieldException(missing, CredentialsSerializer.INSTANCE.getDescriptor().getSerialName());
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Credentials)) return false;
        Credentials o = (Credentials) other;
        return Intrinsics.areEqual(apiUrl, o.apiUrl) && Intrinsics.areEqual(token, o.token);
    }

    @Override
    public final int hashCode() {
        return apiUrl.hashCode() * 31 + token.hashCode();
    }

    @Override
    public final String toString() {
        return "Credentials(apiUrl=" + apiUrl + ", token=" + token + ")";
    }
}
