/*
 * Turns a RuntimeState into a copy stamped with the timestamp given at construction; e casts its
 * argument, so any other type throws ClassCastException.
 */
package app.installer;

import app.exit.RuntimeState;

/** Copies the runtime state with the given timestamp. */
public final class StateTimestampUpdater implements kotlin.jvm.functions.Function1 {
    public final long timestamp;

    public StateTimestampUpdater(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Object invoke(Object o) {
        RuntimeState it = (RuntimeState) o;
        return RuntimeState.copy(it, null, null, 0, false, timestamp,
                false, 0, false, null, 0, null, 0, 0, 0, 0, false,
                0, 0, 0, null, null, 8388591);
    }
}
