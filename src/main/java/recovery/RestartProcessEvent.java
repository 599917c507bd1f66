/*
 * Value object carrying the recent count that went with a process restart, with value equality.
 */
package recovery;

public final class RestartProcessEvent {
	public final int recent;

    public RestartProcessEvent(int recent) {
		this.recent = recent;
	}

	@Override
    public String toString() {
        return "RestartProcess(recent=" + this.recent + ')';
    }

	@Override
    public int hashCode() {
        // Hashes only the count, so events with equal counts share a hash and compare equal.
        return Integer.hashCode(this.recent);
    }

	@Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RestartProcessEvent)) return false;
        RestartProcessEvent o = (RestartProcessEvent) other;
        return this.recent == o.recent;
    }
}
