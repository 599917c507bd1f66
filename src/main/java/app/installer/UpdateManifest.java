/*
 * Immutable release description, built either by the serializer or directly. The constructor takes
 * a seen bitmask. If any of the four required fields is not flagged, it throws
 * MissingFieldException naming the missing ones. Each optional field left unflagged becomes null,
 * whatever argument was passed.
 */
package app.installer;

import com.beldeno.player.update.UpdateManifestCompanion;

import kotlinx.serialization.MissingFieldException;
import kotlinx.serialization.Serializable;

import java.util.ArrayList;

@Serializable
public final class UpdateManifest {
    public static final UpdateManifestCompanion Companion = new UpdateManifestCompanion();
    public final String notes;
    public final String pubDate;
    public final String sha256;
    public final Long size;
    public final String url;
    public final String versionName;
    public final int versionCode;

    public UpdateManifest(int seen, String versionName, int versionCode, String url, String sha256, String notes, String pubDate, Long size) {

        // 15 covers bits 1, 2, 4 and 8, for versionName, versionCode, url and sha256.
        if (15 == (seen & 15)) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.url = url;
            this.sha256 = sha256;
            // An unflagged optional argument is ignored even if non-null, so a caller must set its
            // bit to keep it.
            if ((seen & 16) == 0) {
                this.notes = null;
            } else {
                this.notes = notes;
            }

            if ((seen & 32) == 0) {
                this.pubDate = null;
            } else {
                this.pubDate = pubDate;
            }

            if ((seen & 64) == 0) {
                this.size = null;
            } else {
                this.size = size;
            }
        } else {
            kotlinx.serialization.descriptors.SerialDescriptor serialDescriptor = UpdateManifestSerializer.INSTANCE.getDescriptor();
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(serialDescriptor, "descriptor");
            ArrayList missing = new ArrayList();
            // Inverting seen and keeping the low four bits leaves one set bit per missing required
            // field. Example: seen 5 gives bits 10, binary 1010, so indexes 1 and 3 are reported.
            int bits = ~seen & 15;
            int step = 0;
            int index = 0;
            // All 32 steps run, but only the first four can meet a set bit because of the mask.
            while (step < 32) {
                int bit = bits & 1;
                if (bit != 0) {
                    missing.add(serialDescriptor.getElementName(index));
                }

                step++;
                index++;
                bits >>>= 1;
            }

            String serialName = serialDescriptor.getSerialName();
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(serialName, "serialName");
            // One missing field gives the singular message; two or more give the plural one, which
            // lists them all.
            throw new MissingFieldException(missing, missing.size() == 1 ? "Field '" + ((String) missing.get(0)) + "' is required for type with serial name '" + serialName + "', but it was missing" : "Fields " + missing + " are required for type with serial name '" + serialName + "', but they were missing", (Throwable) null);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UpdateManifest)) return false;
        UpdateManifest manifest = (UpdateManifest) other;
        { if (!kotlin.jvm.internal.Intrinsics.areEqual(versionName, manifest.versionName)) { return false; } if (versionCode != manifest.versionCode) { return false; } if (!kotlin.jvm.internal.Intrinsics.areEqual(url, manifest.url)) { return false; } if (!kotlin.jvm.internal.Intrinsics.areEqual(sha256, manifest.sha256)) { return false; } if (!kotlin.jvm.internal.Intrinsics.areEqual(notes, manifest.notes)) { return false; } if (!kotlin.jvm.internal.Intrinsics.areEqual(pubDate, manifest.pubDate)) { return false; } if (!kotlin.jvm.internal.Intrinsics.areEqual(size, manifest.size)) { return false; } return true; }
    }

    @Override
    public final int hashCode() {
        // Each field is folded in declaration order with the usual multiply-by-31 chain; a null
        // optional field contributes 0.
        int versionNameHash = versionName.hashCode() * 31;
        int versionCodeHash = (Integer.hashCode(versionCode) + versionNameHash) * 31;
        int urlHash = (url.hashCode() + versionCodeHash) * 31;
        int sha256Hash = (sha256.hashCode() + urlHash) * 31;
        String notes = this.notes;
        int notesHash = (sha256Hash + (notes == null ? 0 : notes.hashCode())) * 31;
        String pubDate = this.pubDate;
        int pubDateHash = (notesHash + (pubDate == null ? 0 : pubDate.hashCode())) * 31;
        Long size = this.size;
        return pubDateHash + (size != null ? size.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "UpdateManifest(versionName=" + versionName + ", versionCode=" + versionCode + ", url=" + url + ", sha256=" + sha256 + ", notes=" + notes + ", pubDate=" + pubDate + ", size=" + size + ")";
    }
}
