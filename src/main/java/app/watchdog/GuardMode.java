/*
 * The three values held by ProcessGuard.mode, which starts at OFF.
 */
package app.watchdog;

public enum GuardMode {
    OFF,
    SOFT,
    HARD
}
