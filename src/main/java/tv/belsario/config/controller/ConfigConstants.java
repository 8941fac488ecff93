package tv.belsario.config.controller;

import java.util.Locale;

import tv.belsario.config.api.URLMode;

/**
 * Constants of the config service. Its base URLs are settings: the system properties
 * "belsario.config.url.production" and "belsario.config.url.staging", e.g. "http://host:port".
 */
public class ConfigConstants {

    public static final String CONFIG_URL_PROPERTY = "belsario.config.url.";

    private static final String PREFERENCES_KEY_PREFIX = "tv.belsario.config.";

    /**
     * @return the base URL of the config service for the given mode, without a trailing slash
     */
    public static String getBaseURLForConfig(URLMode mode) {
        // Locale.US keeps "STAGING" mapping to "staging" in every locale; an unset property gives
        // null.
        return System.getProperty(CONFIG_URL_PROPERTY + mode.name().toLowerCase(Locale.US));
    }

    public static String getPreferencesKey(String name) {
        // E.g. "appId" becomes "tv.belsario.config.appId".
        return PREFERENCES_KEY_PREFIX + name;
    }
}
