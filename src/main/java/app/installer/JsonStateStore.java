/*
 * The update commands the page reaches through the bridge: confirming the running version,
 * raising the checking flag, and the status, availability and check payloads as JsonObjects.
 */
package app.installer;

public interface JsonStateStore {
    void confirmUpdate();

    void setUpdateChecking();

    kotlinx.serialization.json.JsonObject updateStatus();

    kotlinx.serialization.json.JsonObject updateAvailability();

    kotlinx.serialization.json.JsonObject checkForUpdate();
}
