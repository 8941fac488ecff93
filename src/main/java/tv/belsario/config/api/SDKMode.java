package tv.belsario.config.api;

/**
 * Whether the SDK runs: ACTIVE once the config service's configuration has been fetched, or the
 * cdemo config loaded.
 */
public enum SDKMode {
    /**
     * Config fetched from the service, or the cdemo config loaded.
     */
    ACTIVE,
    INACTIVE
}
