/*
 * Supplies System.currentTimeMillis() boxed as a Long from invoke(); CURRENT_TIME is the shared
 * zero-arity instance that WatchdogConfig uses as its clock.
 */
package app.watchdog;

import kotlin.jvm.functions.Function0;

// Function reference to System.currentTimeMillis().
// The compiler's FunctionReferenceImpl implements the raw Function type, which javac cannot
// combine with Function0<Long>, so this class stands in for it.
public final class CurrentTimeFunction implements Function0<Long> {
    @Override
    public final Long invoke() {
        return Long.valueOf(System.currentTimeMillis());
    }

    public static final CurrentTimeFunction CURRENT_TIME = new CurrentTimeFunction();
}
