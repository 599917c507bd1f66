/*
 * The reason of the renderer death that last led to a rebuild or restart in this process.
 */
package app.exit;

public final class BootIdCache {
    public static volatile String lastRestartReason;

    private BootIdCache() {
    }
}
