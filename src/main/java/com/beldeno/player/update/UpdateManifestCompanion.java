/*
 * Returns the one shared UpdateManifestSerializer instance as the kotlinx.serialization serializer
 * for UpdateManifest values.
 */
package com.beldeno.player.update;

import app.installer.UpdateManifestSerializer;

import kotlinx.serialization.KSerializer;

public final class UpdateManifestCompanion {
    public final KSerializer serializer() {
        return UpdateManifestSerializer.INSTANCE;
    }
}
