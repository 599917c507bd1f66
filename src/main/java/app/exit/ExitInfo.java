/*
 * An exit record of reason, status, timestamp and a nullable description, all final, with equals,
 * hashCode and toString built from exactly those four fields.
 */
package app.exit;

import kotlin.jvm.internal.Intrinsics;

public final class ExitInfo {
    public final int reason;
    public final int status;
    public final long timestamp;
    public final String description;

    public ExitInfo(int reason, int status, long timestamp, String description) {
        this.reason = reason;
        this.status = status;
        this.timestamp = timestamp;
        this.description = description;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExitInfo)) {
            return false;
        }
        ExitInfo exitInfo = (ExitInfo) obj;
        if (this.reason != exitInfo.reason) {
            return false;
        }
        if (this.status != exitInfo.status) {
            return false;
        }
        if (this.timestamp != exitInfo.timestamp) {
            return false;
        }
        if (!Intrinsics.areEqual(this.description, exitInfo.description)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is ((reason*31 + status)*31 + Long.hashCode(timestamp))*31 + the description
        // hash, with 0 for null; for example, reason 1, status 0, timestamp 0 and no description
        // give ((31 + 0)*31 + 0)*31 = 29791.
        int reasonHash = Integer.hashCode(this.reason) * 31;
        int statusHash = (Integer.hashCode(this.status) + reasonHash) * 31;
        int timestampHash = (Long.hashCode(this.timestamp) + statusHash) * 31;
        String str = this.description;
        return timestampHash + (str == null ? 0 : str.hashCode());
    }

    @Override
    public final String toString() {
        return "Exit(reason=" + this.reason + ", status=" + this.status + ", timestamp=" + this.timestamp + ", description=" + this.description + ")";
    }
}
