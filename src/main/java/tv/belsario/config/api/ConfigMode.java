package tv.belsario.config.api;

/**
 * Config mode of operation
 */
public enum ConfigMode {
  //Config is fetched from Belsario config service
  CONFIG_SERVICE_MODE,
  /**
   * Not set anywhere in ConfigManager.
   */
  CONFIG_RECOVERY_MODE,
  //Config fetch failed and no config is available
  NO_CONFIG_MODE,
  /**
   * Not set anywhere in ConfigManager.
   */
  CONFIG_DISABLED_MODE;
}
