package tv.belsario.config.api;

/**
 * Which config service the SDK fetches from.
 */
public enum URLMode {
    /**
     * Each name, lower-cased, completes the base URL property, e.g. belsario.config.url.staging.
     */
    PRODUCTION,
    STAGING
}
