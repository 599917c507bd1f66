/*
 * Supplies the shared RuntimeStateSerializer.INSTANCE whenever RuntimeState's serializer is
 * requested.
 */
package com.beldeno.player.runtime;

import kotlinx.serialization.KSerializer;

import app.exit.RuntimeStateSerializer;

public final class RuntimeStateCompanion {
    
    public final KSerializer serializer() {
        return RuntimeStateSerializer.INSTANCE;
    }
}
