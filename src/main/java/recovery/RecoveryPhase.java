/*
 * Three recovery phases, in declaration order.
 */
package recovery;

public enum RecoveryPhase {
	STARTED,
	WAITING,
	TERMINATE
}
