/*
 * Supplies System.currentTimeMillis() boxed as a Long from b(); CURRENT_TIME is the shared
 * zero-arity instance that WatchdogConfig uses as its clock.
 */
package app.watchdog;

import r0.c_2;
import r0.j_2;

// Function reference to System.currentTimeMillis().
public final class CurrentTimeFunction extends j_2 implements q0.a_2 {
    public CurrentTimeFunction(int arity, Object receiver, Class cls, String name, String signature) {
        super(arity, receiver, cls, name, signature);
    }

    @Override
    public final Object b() {
        return Long.valueOf(System.currentTimeMillis());
    }

    public static final CurrentTimeFunction CURRENT_TIME = new CurrentTimeFunction(0, c_2.a, System.class, "currentTimeMillis", "currentTimeMillis()J");
}
