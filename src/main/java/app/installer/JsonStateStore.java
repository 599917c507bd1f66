/*
 * Declares clearing, flushing, and loading of state, cache and settings, with each load returning
 * a JsonObject.
 */
package app.installer;

public interface JsonStateStore {
    void clear();

    void flush();

    kotlinx.serialization.json.JsonObject loadState();

    kotlinx.serialization.json.JsonObject loadCache();

    kotlinx.serialization.json.JsonObject loadSettings();
}
