/*
 * Value object for one render death: when it happened and whether it crashed, with value equality.
 */
package recovery;

public final class DeathRecord {
	public final long atMs;
	public final boolean crashed;

    public DeathRecord(long atMs, boolean crashed) {
		this.atMs = atMs;
		this.crashed = crashed;
	}

	@Override
    public String toString() {
        return "Death(at=" + this.atMs + ", crashed=" + this.crashed + ')';
    }

	@Override
    public int hashCode() {
        int result = Long.hashCode(this.atMs);
        // Combines both fields with the usual 31 multiplier, which matches equals comparing both
        // fields.
        return result * 31 + Boolean.hashCode(this.crashed);
    }

	@Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DeathRecord)) return false;
        DeathRecord o = (DeathRecord) other;
        // Two records are equal only when both the time and the flag match.
        if (this.atMs != o.atMs) return false;
        return this.crashed == o.crashed;
    }
}
