/*
 * Three constants whose ordinals follow declaration order: NETWORK 0, ENVIRONMENT 1, BUILD 2.
 */
package app.installer;

public enum FailureCause {
    NETWORK,
    ENVIRONMENT,
    BUILD,
}
