/*
 * Supplies the shared ResponseSerializer.INSTANCE whenever the serializer for ShellChannel
 * responses is requested.
 */
package com.beldeno.player.runtime;

import kotlinx.serialization.KSerializer;

import app.exit.ResponseSerializer;

public final class ResponseCompanion {
    
    public final KSerializer serializer() {
        return ResponseSerializer.INSTANCE;
    }
}
