package tv.belsario.config.api;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

import tv.belsario.config.api.applet.AppletConfig;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.config.controller.ConfigDB;
import tv.belsario.config.controller.ConfigFetcher;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.UtilsManager;
import tv.belsario.utils.BelsarioError;

/*
This class acts as the entry point to the config API for the rest of the SDk modules
 */
public class ConfigManager {
    private static final String LOG_TAG = ConfigManager.class.getSimpleName();
    /**
     * Shared static handle; the public constructor taking a ConfigManager also writes it,
     * replacing whatever getInstance built.
     */
    private static volatile ConfigManager configManager = null; // Singleton instance returned by getInstance
    /**
     * Copy-on-write lists let callbacks be iterated and notified while other threads add or remove
     * them.
     */
    private CopyOnWriteArrayList<ICommandCallback<SDKMode>> configCallbacks = new CopyOnWriteArrayList<ICommandCallback<SDKMode>>();
    private CopyOnWriteArrayList<ICommandCallback<SDKMode>> ipV4Callbacks = new CopyOnWriteArrayList<ICommandCallback<SDKMode>>();
    private boolean isInitialised = false;
    private boolean isInitialising = false;
    private boolean isFetchingIP = false;
    public boolean mChannelDemo;
    public boolean mConfigDemo;

    private volatile ConfigMode configMode;
    private volatile SDKMode sdkMode = SDKMode.INACTIVE;

    private ConfigDB configDB = null; // The main DB that stores configuration of every form
    private NetworkUtils mNetworkUtils;

    private ConfigManager() {
        //Accessed only by the getInstance function.
    }

    /**
     * Only stores the given manager as the singleton; this new object's own fields stay at their
     * defaults.
     */
    public ConfigManager(ConfigManager manager) {
        configManager = manager;
    }

    /**
     * Injects the network helper and DB, so tests can avoid the defaults built later in init.
     */
    public ConfigManager(NetworkUtils utils, ConfigDB cache) {
        mNetworkUtils = utils;
        configDB = cache;
    }

    public void setConfig(ConfigDB config) {
        this.configDB = config;
    }

    public void resetConfig() {
        // The stored config is emptied before the reference is dropped, so other holders of the
        // same DB see no stale data. The manager then counts as not initialised: getters throw
        // until init builds a new DB and fetches again.
        configDB.setFullConfig(new JSONObject());
        configDB = null;
        isInitialised = false;
        sdkMode = SDKMode.INACTIVE;
    }

    /**
     * Return singleton ConfigAPI handle
     */
    public static ConfigManager getInstance() {
        // Double-checked locking: the outer check avoids taking the class lock once the instance
        // exists.
        if (configManager == null) {
            synchronized (ConfigManager.class) {
                if (configManager == null) {
                    configManager = new ConfigManager();
                }
            }
        }
        return configManager;
    }

    public void init(Context context, String appId, ICommandCallback<SDKMode> callback) {
        init(context, appId, false, false, callback);
    }

    /*
    If the cdemo flag sent to this method is true, then the config is not fetched from the
    config service; a cdemo config is used instead.
     */

    public void init(Context context, String appID, boolean cdemo, boolean channelDemo, ICommandCallback<SDKMode> callback) {
        Logger.d(LOG_TAG, "Initializing Config Manager");
        // Reads state through the singleton, not this, so once the shared instance is initialised,
        // later calls skip the fetch and report the current SDK mode at once.
        if (configManager.isInitialised) {
            //Config Manager has already been initialised
            if (callback != null) {
                callback.onSuccess(sdkMode);
            }
        } else {
            // A missing DB is created here, but an injected one is kept.
            UtilsManager.init(context);
            if (configDB == null) {
                configDB = new ConfigDB();
            }
            configDB.setAppId(appID);
            configDB.setContext(context);
            mChannelDemo = channelDemo;
            mConfigDemo = cdemo;
            // The fetch also runs through the singleton, so its flags and callback list are the
            // shared ones.
            configManager.fetchConfigInfo(callback);
        }
    }

    public void init(Context context, String appID, boolean cdemo, boolean channelDemo, ICommandCallback<SDKMode> callback, URLMode urlMode) {
        Logger.d(LOG_TAG, "Initializing Config Manager in URLMOde " + urlMode);
        // The URL mode is static on ConfigFetcher and set before init, so it holds for every later
        // fetch.
        ConfigFetcher.urlMode = urlMode;
        init(context, appID, cdemo, channelDemo, callback);
    }

    public void initWithoutFetch(Context context, String appID, boolean cdemo, boolean channelDemo) {
        initWithoutFetch(context, appID, cdemo, channelDemo, URLMode.PRODUCTION);
    }

    /**
     * Prepares the DB and demo flags but leaves isInitialised false and SDK mode unchanged, so
     * isActiveMode stays false until fetchConfigInfo succeeds.
     */
    public void initWithoutFetch(Context context, String appID, boolean cdemo, boolean channelDemo, URLMode urlMode) {
        Logger.v(LOG_TAG, "Initializing config manager in mode = " + urlMode.toString());
        ConfigFetcher.urlMode = urlMode;

        if (!configManager.isInitialised) {

            UtilsManager.init(context);

            if (configDB == null) {
                configDB = new ConfigDB();
            }
            configDB.setAppId(appID);
            configDB.setContext(context);
            mChannelDemo = channelDemo;
            mConfigDemo = cdemo;
        }
    }

    // Applet config fetch specific code
    public void initAppletFetch(Context context, String appID, final ICommandCallback<AppletConfig> callback) {
        // Unlike init, this runs on every call and ignores isInitialised.
        Logger.v(LOG_TAG, "Initializing config manager for applet id = " + appID);

        UtilsManager.init(context);
        if (configDB == null) {
            configDB = new ConfigDB();
        }
        configDB.setAppId(appID);
        configDB.setContext(context);
        // Cleared first so getAppletConfig returns null while the fetch is in flight or after it
        // fails.
        configDB.setAppletConfig(null);
        ConfigFetcher.fetchAppletConfig(new ICommandCallback<AppletConfig>() {
            @Override
            public void onSuccess(AppletConfig config) {
                //Here we get the config data
                configDB.setAppletConfig(config);
                // Stored before the caller is told, so the callback can read it back through
                // getAppletConfig.
                callback.onSuccess(config);
            }

            @Override
            public void onFailure(BelsarioError e) {
                callback.onFailure(e);
            }
        });
    }

    // Functionality to remove instance if needed
    public static void removeInstance() {
        // Later getInstance calls build a fresh manager with every flag reset.
        configManager = null;
    }

    public void addConfigFetchCallback(ICommandCallback<SDKMode> cb) {
        // addIfAbsent keeps a repeat registration from being notified twice.
        configCallbacks.addIfAbsent(cb);
    }

    public void removeConfigFetchCallback(ICommandCallback<SDKMode> cb) {
        configCallbacks.remove(cb);
    }

    public SDKMode getSdkMode() {
        return sdkMode;
    }

    public ConfigMode getConfigMode() {
        return configMode;
    }

    public Context getContext() {
        return configDB != null ? configDB.getContext() : null;
    }

    public String getAppID() {
        return getAppIDWithoutVersionSuffix();
    }

    // Strips everything from the first dot onwards from the stored app id
    private String getAppIDWithoutVersionSuffix() {
        // With no DB the result is the empty string, not null.
        String appID = (configDB != null) ? configDB.getAppId() : "";
        try {
            // Removes everything from the first dot on, e.g. "abc.v2.1" gives "abc"; an id with no
            // dot is returned unchanged.
            appID = appID.replaceAll("\\..*$", "");
        } catch (PatternSyntaxException ex) {
            // Syntax error in the regular expression
            Logger.e(LOG_TAG, "Error returning appID without version suffix: " + ex.getLocalizedMessage());
        }
        return appID;
    }

    public String getDeviceID() {
        return IDUtils.getMyDeviceID();
    }

    public String getDeviceType() {
        return IDUtils.getMyDeviceType();
    }

    /**
     * Any device type other than "android" counts as a screen.
     */
    public boolean isScreen() {
        // Any device type other than android is treated as a screen
        return !(IDUtils.getMyDeviceType().equals("android"));
    }

    public String getSessionID() {
        return IDUtils.getSessionID();
    }

    public AppletConfig getAppletConfig() {
        return configDB.getAppletConfig();
    }

    public boolean isConnectedToLAN() {
        return IDUtils.isConnectedToLAN();
    }

    public String getInternalIPV4Address() {
        // Without an injected helper a new NetworkUtils is built on each call.
        return ((mNetworkUtils != null) ? mNetworkUtils : new NetworkUtils()).getIPV4Address();
    }

    public String getExternalIPV4Address() throws ConfigDBException {
        // Throws while a config fetch is running, because the stored external address is not yet
        // filled in.
        if (isInitialising) {
            // If config is fetching, then external ip would not have been fetched.
            throw new ConfigDBException();
        }
        return configDB.getExternalIPV4Address();
    }

    public String getChannelIDWithMD5Hash(String publisherID, String appletID, String userID) {
        return IDUtils.getChannelIDWithMD5Hash(publisherID, appletID, userID);
    }

    public boolean isActiveMode() {
        // Active needs both a non-INACTIVE SDK mode and no fetch in progress; during a refetch the
        // getters below throw even if a mode was set earlier.
        if (sdkMode != SDKMode.INACTIVE && !isInitialising) {
            return true;
        }
        prettyPrint("isActiveMode failed! isInitialising=" + isInitialising);
        return false;
    }

    public ChannelConfig getChannelConfig() throws ConfigDBException {
        if (isActiveMode()) {
            return configDB.getChannelKeys();
        } else {
            Logger.v(LOG_TAG, "getChannelConfig failed");
            throw new ConfigDBException();
        }
    }

    public Set<String> getAllowedDeviceSet() throws ConfigDBException {
        if (isActiveMode()) {
            return configDB.getAllowedDeviceSet();
        } else {
            Logger.v(LOG_TAG, "getAllowedDeviceSet failed");
            throw new ConfigDBException();
        }
    }

    public ScreenDeviceConfig getScreenDeviceConfig(String screenDeviceType) throws ConfigDBException {
        if (isActiveMode()) {
            return configDB.getScreenDeviceConfig(screenDeviceType);
        } else {
            Logger.v(LOG_TAG, "ScreenDeviceConfig failed");
            throw new ConfigDBException();
        }
    }

    public MetricsConfig getMetricsConfig() throws ConfigDBException {

        if (isActiveMode()) {
            return new MetricsConfig(configDB.getMetricsParams());
        } else {
            Logger.v(LOG_TAG, "GetMetricsConfig failed");
            throw new ConfigDBException();
        }
    }

    /**
     * A missing key or missing DB reads as false.
     */
    public boolean getFeatureBooleanConfig(String key) {
        return getFeatureBooleanConfig(key, false /* defValue */);
    }

    public boolean getFeatureBooleanConfig(String key, boolean defValue) {
        return configDB != null ? configDB.getFeatureBooleanConfig(key, defValue) : defValue;
    }

    public int getFeatureIntegerConfig(String key, int defValue) {
        return configDB != null ? configDB.getFeatureIntegerConfig(key, defValue) : defValue;
    }

    public SystemConfig getSystemConfig() throws ConfigDBException {
        if (isActiveMode()) {
            return configDB.getSystemConfig();
        } else {
            Logger.v(LOG_TAG, "GetSystemConfig failed");
            throw new ConfigDBException();
        }
    }

    public UIConfig getUIConfig() throws ConfigDBException {
        if (isActiveMode()) {
            return configDB.getUIConfig();
        } else {
            Logger.v(LOG_TAG, "GetUIConfig failed");
            throw new ConfigDBException();
        }
    }


    public boolean isInTestMode() {
        boolean isTestMode = false;
        String internalIPV4Address = getInternalIPV4Address();

        // Test mode only when the device's current LAN address is in the configured test IP list;
        // no DB or no list means false.
        if (configDB != null && configDB.getTestIPs() != null && configDB.getTestIPs().contains(internalIPV4Address)) {
            isTestMode = true;
        } else {
            isTestMode = false;
        }

        return isTestMode;
    }

    public SyncChannelConfig getSyncChannelConfig() {
        // ConfigDB is only used as a gate here; the value comes from a static ConfigDB accessor.
        return configDB != null ? (ConfigDB.getSyncChannelConfig()) : null;
    }

    /**
     * This function is called upon the initialisation of the config.
     * It either fetches the relevant data from the config service, or uses the cdemo config
     * when cdemo is enabled
     */

    public void fetchConfigInfo(ICommandCallback<SDKMode> callback) {
        Logger.v(LOG_TAG, "In fetchConfigInfo");
        // The class lock makes the check and set of isInitialising atomic, so concurrent calls
        // queue their callbacks and only the first starts a fetch.
        synchronized (ConfigManager.class) {
            if (callback != null) {
                // Added even when a fetch is running, so every caller gets the result of the
                // single fetch in flight.
                configCallbacks.add(callback);
            }
            if (!isInitialising) {
                isInitialising = true;
                // In cdemo mode the fetch runs synchronously and success is reported at once with
                // the SDK ACTIVE; configMode is not changed on this path.
                if (mConfigDemo) {
                    Logger.v(LOG_TAG, "Sending cdemo config");
                    ConfigFetcher.fetch();
                    sdkMode = SDKMode.ACTIVE;
                    onConfigFetchSuccess();
                } else {
                    ConfigFetcher.fetch(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean fetched) {
                            // Modes are set before callbacks run, so each one receives ACTIVE.
                            configMode = ConfigMode.CONFIG_SERVICE_MODE;
                            sdkMode = SDKMode.ACTIVE;
                            prettyPrint("Finished fetching config data from config service");
                            onConfigFetchSuccess();
                        }

                        @Override
                        public void onFailure(BelsarioError e) {
                            // Both flags are reset so a later fetchConfigInfo can retry; each
                            // waiting callback is dropped, then gets the error, so one added
                            // meanwhile waits for the next fetch.
                            isInitialised = false;
                            isInitialising = false;
                            configMode = ConfigMode.NO_CONFIG_MODE;
                            sdkMode = SDKMode.INACTIVE;
                            for (ICommandCallback cb : configCallbacks) {
                                configCallbacks.remove(cb);
                                cb.onFailure(e);
                            }
                            prettyPrint("Failed fetching config data from config service");
                        }
                    });
                }
            }
        }
    }

    private void onConfigFetchSuccess() {
        Logger.v(LOG_TAG, "In onConfigFetchSuccess");
        // isInitialising is cleared before callbacks run, so isActiveMode is already true inside
        // them when a mode is set.
        isInitialised = true;
        isInitialising = false;
        // Each callback is dropped before it is told, so it fires once per fetch, and one added
        // meanwhile (a new fetch) stays for that fetch's result.
        for (ICommandCallback cb : configCallbacks) {
            configCallbacks.remove(cb);
            cb.onSuccess(sdkMode);
        }
    }

    public void fetchExternalIPV4Address(ICommandCallback<SDKMode> callback) {
        synchronized (ConfigManager.class) {
            // Same rule as the config fetch: callers arriving during a fetch only queue and share
            // its result.
            if (isFetchingIP) {
                if (callback != null) {
                    ipV4Callbacks.add(callback);
                }
            } else {
                isFetchingIP = true;
                if (callback != null) {
                    ipV4Callbacks.add(callback);
                }
                ConfigFetcher.fetchExternalIPV4Address(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean fetched) {
                        // The flag is cleared before notifying, so a callback may start a new
                        // fetch; each callback is dropped before it is told, so the new fetch's
                        // callback stays.
                        isFetchingIP = false;
                        for (ICommandCallback cb : ipV4Callbacks) {
                            ipV4Callbacks.remove(cb);
                            // Success reports the SDK mode, not the address; callers read the
                            // address through getExternalIPV4Address.
                            cb.onSuccess(sdkMode);
                        }
                    }

                    @Override
                    public void onFailure(BelsarioError e) {
                        isFetchingIP = false;
                        for (ICommandCallback cb : ipV4Callbacks) {
                            ipV4Callbacks.remove(cb);
                            cb.onFailure(e);
                        }
                    }
                });
            }
        }
    }

    private void prettyPrint(String event) {
        Logger.d(LOG_TAG, "----------------------------------------------------");
        Logger.d(LOG_TAG, event);
        Logger.d(LOG_TAG, "Config API Mode : " + configMode);
        Logger.i(LOG_TAG, "SDK Mode : " + sdkMode);
        // A new ConfigDB is logged here, not the configDB field.
        Logger.v(LOG_TAG, "Config DB : " + (new ConfigDB()));
        Logger.d(LOG_TAG, "----------------------------------------------------");
    }
}
