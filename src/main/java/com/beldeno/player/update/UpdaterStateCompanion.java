/*
 * Returns the one shared UpdaterStateSerializer instance as the kotlinx.serialization serializer
 * for UpdaterState.
 */
package com.beldeno.player.update;

import installer.UpdaterStateSerializer;

import kotlinx.serialization.KSerializer;

public final class UpdaterStateCompanion {
    public final KSerializer serializer() {
        return UpdaterStateSerializer.INSTANCE;
    }
}
