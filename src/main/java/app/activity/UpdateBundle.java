/*
 * Holds an UpdateManifest together with a PlayerStateOps; both fields are final and set once by the
 * constructor.
 */
package app.activity;

import app.installer.UpdateManifest;
import app.state.PlayerStateOps;

public final class UpdateBundle {
    public final UpdateManifest manifest;
    public final PlayerStateOps config;

    public UpdateBundle(UpdateManifest manifest, PlayerStateOps config) {
        this.manifest = manifest;
        this.config = config;
    }
}
