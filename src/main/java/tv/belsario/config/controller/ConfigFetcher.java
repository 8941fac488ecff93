/*
 * Builds request URLs from the static urlMode and the app id held in a shared ConfigDB, runs
 * command objects with timeout and retry settings, and reports back through the caller's callback.
 * The main config response goes to ConfigResponseParser. The applet response goes to
 * AppletResponseParser and is then stored in configDB. The external IP response is stored as-is.
 * Because urlMode is read each time a URL is built, changing it affects only fetches started
 * afterwards.
 */
package tv.belsario.config.controller;

import java.util.Calendar;

import tv.belsario.config.api.URLMode;
import tv.belsario.config.api.applet.AppletConfig;
import tv.belsario.config.api.applet.AppletResponseParser;
import tv.belsario.config.controller.commands.FetchAppletConfigCommand;
import tv.belsario.config.controller.commands.FetchConfigCommand;
import tv.belsario.config.controller.commands.FetchExternalIPAddressCommand;
import tv.belsario.utils.Command;
import tv.belsario.utils.ExponentialRetriesCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Responsible for fetching configuration data from the Belsario config service
 * and handing the received data to the ConfigResponseParser for further processing.
 */
public class ConfigFetcher {
    /** Configdb instance to control where the configuration data is stored in memory **/
    private static ConfigDB configDB;
    /**
     * Set to PRODUCTION in the static block; assign it before any fetch call so it picks the base
     * URL from ConfigConstants.
     */
    public static URLMode urlMode;

    /** String to contain custom log tag to be used when writing to Logcat **/
    private static final String LOG_TAG = "ConfigFetcher";
    
    static {
        configDB = new ConfigDB();
        urlMode = URLMode.PRODUCTION;
    }


    /**
     * returns the Belsario URL that provides the configuration data for this app/sdk
     * @return the full URL from where configuration data may be fetched.
     */
    private static String buildConfigUrl() {

        String deviceTypeStr = "unknown/unknown";
        // The device type picks the path segment: "firetv" gives screen/firetv, "android" gives
        // remote/android, and anything else keeps unknown/unknown.
        if (IDUtils.getMyDeviceType() == "firetv") {
            deviceTypeStr = "screen/firetv";
        } else if (IDUtils.getMyDeviceType() == "android") {
            deviceTypeStr = "remote/android";
        }

        // The current time in milliseconds becomes the seed query value, so two calls made a
        // millisecond or more apart request different URLs.
        long millis = Calendar.getInstance().getTimeInMillis();

        // The result has the form base/apps/<appId>/screen/firetv?seed=<millis>, with the segment
        // taken from deviceTypeStr.
        return String.format("%s/apps/%s/%s?seed=%d", ConfigConstants.getBaseURLForConfig(urlMode),
              configDB.getAppId(), deviceTypeStr, millis);
    }

    private static String buildAppletConfigURL() {

        // Unlike buildConfigUrl, this URL always uses firetv whatever the device type, and it
        // carries no seed parameter.
        String deviceType = "firetv";
        return String.format("%s/apps/%s/applet/%s", ConfigConstants.getBaseURLForConfig(urlMode),
                configDB.getAppId(), deviceType);
    }

    /**
     * Kicks off server call to fetch config data from the server 
     */
    public static void fetch(final ICommandCallback<Boolean> callback) {

        String url = buildConfigUrl();

        Logger.v(LOG_TAG, "fetch url = " + url);


        Command fetchConfigCommand = new FetchConfigCommand(url);
        // Each single attempt is limited to 8000 ms, while the wrapper below holds the retry count
        // and the overall timeout.
        fetchConfigCommand.setTimeout(8000);

        ExponentialRetriesCommand retriesCommand = new ExponentialRetriesCommand(fetchConfigCommand);
        // Six retries with a 60000 ms ceiling; the trailing comment calls this the max timeout
        // across attempts.
        retriesCommand.setRetries(6).setTimeout(1000 * 60); // set retries and max timeout

        retriesCommand.execute(new ICommandCallback<String>() {

            @Override
            public void onSuccess(String response) {
                // Any parse exception is turned into onFailure with its message. This includes the
                // RuntimeException that ConfigResponseParser throws for an error object with code
                // 100, so callers handle just one failure path.
                try {
                    Logger.d(LOG_TAG, "Config fetch successful");
                    ConfigResponseParser parser = new ConfigResponseParser();
                    parser.parse(response);
                    callback.onSuccess(true);
                }
                catch (Exception e) {
                    Logger.e(LOG_TAG, "Failed parsing JSON response with a recoverable exception. Getting into recovery mode.");
                    callback.onFailure(BelsarioError.newError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                // A null error is logged as UNKNOWN but passed on to the callback unchanged, so
                // the callback may receive null.
                Logger.d(LOG_TAG, "Config fetch failed for url= " + url + " with " +
                        "error=" + (belsarioError != null ? belsarioError.getMessage() : "UNKNOWN"));

                callback.onFailure(belsarioError);
            }
        });

    }

    /**
     * Kicks off server call to fetch Applet Config data from the server
     */
    public static void fetchAppletConfig(final ICommandCallback<AppletConfig> callback) {

        String url = buildAppletConfigURL();

        Logger.d(LOG_TAG, "Fetching applet config with url = " + url);


        FetchAppletConfigCommand fetchAppletConfigCommand = new FetchAppletConfigCommand(url);
        // This command takes retries and timeout itself, with no wrapper: 60 retries and 60000 ms.
        fetchAppletConfigCommand.setRetries(60).setTimeout(1000 * 60);

        fetchAppletConfigCommand.execute(new ICommandCallback<String>() {

            @Override
            public void onSuccess(String response) {
                Logger.d(LOG_TAG, "Applet config fetch succeeded!");
                AppletResponseParser parser = new AppletResponseParser();
                // Unlike fetch, parse exceptions here are not caught inside this callback. The
                // result is stored in configDB before the callback runs, so the callback can read
                // it there.
                AppletConfig appletConfig = parser.parse(response);
                configDB.setAppletConfig(appletConfig);
                callback.onSuccess(appletConfig);
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                Logger.d(LOG_TAG, "Applet config fetch failed for url = " + url + "with " +
                        "error = " + (belsarioError != null ? belsarioError.getMessage() : "UNKNOWN"));

                callback.onFailure(belsarioError);
            }
        });

    }

    /**
     * Kicks off server call to fetch External IP address from the server
     */
    public static void fetchExternalIPV4Address(final ICommandCallback<Boolean> callback){

        String url = buildIPV4AddressUrl();

        Logger.d(LOG_TAG, "Fetching External IP config with url = " + url);


        FetchExternalIPAddressCommand fetchExternalIPAddressCommand = new FetchExternalIPAddressCommand(url);
        fetchExternalIPAddressCommand.setRetries(60).setTimeout(1000 * 60);

        fetchExternalIPAddressCommand.execute(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String externalIP) {
                Logger.d(LOG_TAG, "External IP Address fetched: " + externalIP);
                // The raw response string is stored as the IPv4 address, and the callback receives
                // only true, not the address.
                configDB.setExternalIPV4Address(externalIP);
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                Logger.d(LOG_TAG, "External IP Address fetch failed for url = " + url + "with " +
                        "error = " + (belsarioError != null ? belsarioError.getMessage() : "UNKNOWN"));
                callback.onFailure(belsarioError);
            }
        });

    }

    private static String buildIPV4AddressUrl() {
        // The URL is the base URL for urlMode followed by "/ip", with no app id or seed.
        return ConfigConstants.getBaseURLForConfig(urlMode) + "/ip";
    }

    /**
     * Loads the test configuration into the ConfigDB
     */
    public static void fetch() {
        // This overload makes no network call and takes no callback; it only loads test config
        // into the shared ConfigDB.
        configDB.loadTestConfig();
    }
    
}
