/*
 * Value object pairing a rebuild delay with a recent-event count, compared field by field.
 */
package recovery;

public final class RebuildRecord {
	public final long delayMs;
	public final int recent;

    /**
     * The arguments come in the order recent then delayMs, the reverse of the fields and toString,
     * so the order matters when calling this constructor.
     */
    public RebuildRecord(int recent, long delayMs) {
		this.delayMs = delayMs;
		this.recent = recent;
	}

	@Override
    public String toString() {
        return "Rebuild(delayMs=" + this.delayMs + ", recent=" + this.recent + ')';
    }

	@Override
    public int hashCode() {
        int result = Long.hashCode(this.delayMs);
        // Both fields feed the hash, which matches equals.
        return result * 31 + Integer.hashCode(this.recent);
    }

	@Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RebuildRecord)) return false;
        RebuildRecord o = (RebuildRecord) other;
        if (this.delayMs != o.delayMs) return false;
        return this.recent == o.recent;
    }
}
