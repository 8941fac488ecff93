package tv.belsario.config.api;

/**
 * Thrown by the config getters while no fetched configuration is available.
 */
public class ConfigDBException extends Exception {

    public ConfigDBException() {
        // Fixed message with no cause attached.
        super("Config not available");
    }
}
