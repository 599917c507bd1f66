/*
 * Bundles one watchdog's fixed settings (5000 ms timeoutMs, 3000 ms intervalMs, maxRetries 5) with
 * its KioskTask host, the CURRENT_TIME wall clock, a pending e_2, two i_2 instances and a handler,
 * all created once in the constructor. Its enabled, tripped and paused flags start false.
 */
package app.watchdog;

import B0.h;

import E0.l_2;

import G.s;

import f0.i_2;

import g0.e_2;

import app.kiosk.KioskTask;

public final class WatchdogConfig {
    public final long timeoutMs = 5000;
    public final int maxRetries = 5;
    public final long intervalMs = 3000;
    public final q0.a_2 clock = CurrentTimeFunction.CURRENT_TIME;
    public final KioskTask host;
    public final e_2 pending = new e_2();
    public final i_2 channelA;
    public final i_2 channelB;
    public final s handler;
    public boolean enabled;
    public boolean tripped;
    public boolean paused;

    public WatchdogConfig(KioskTask host) {
        this.host = host;
        final l_2 policy = new l_2(8);
        this.channelA = new i_2(policy);
        this.channelB = new i_2(new h(3, this));
        this.handler = new s(5, this);
    }
}
