/*
 * Holds a ManifestEntry together with a PlayerStateOps; both fields are final and set once by the
 * constructor.
 */
package app.activity;

import release.ManifestEntry;
import state.PlayerStateOps;

public final class UpdateBundle {
    public final ManifestEntry manifest;
    public final PlayerStateOps config;

    public UpdateBundle(ManifestEntry manifest, PlayerStateOps config) {
        this.manifest = manifest;
        this.config = config;
    }
}
