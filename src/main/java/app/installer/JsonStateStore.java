/*
 * Declares clearing, flushing, and loading of state, cache and settings, with each load returning
 * a c_2.
 */
package app.installer;

public interface JsonStateStore {
    void clear();

    void flush();

    kotlinx.serialization.json.c_2 loadState();

    kotlinx.serialization.json.c_2 loadCache();

    kotlinx.serialization.json.c_2 loadSettings();
}
