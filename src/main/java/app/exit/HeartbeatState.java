/*
 * Three named states, declared in the order PING, WAIT, STUCK.
 */
package app.exit;

public enum HeartbeatState {
    PING,
    WAIT,
    STUCK
}
