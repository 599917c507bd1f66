/*
 * Supplies the shared CredentialsSerializer.INSTANCE whenever the serializer for ShellChannel
 * credentials is requested.
 */
package com.beldeno.player.runtime;

import kotlinx.serialization.KSerializer;

import app.exit.CredentialsSerializer;

public final class CredentialsCompanion {
    
    public final KSerializer serializer() {
        return CredentialsSerializer.INSTANCE;
    }
}
