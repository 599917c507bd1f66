/*
 * The reason of the renderer death that last led to a rebuild or restart in this process.
 */
package app.exit;

public final class LastRestart {
    public static volatile String reason;

    private LastRestart() {
    }
}
