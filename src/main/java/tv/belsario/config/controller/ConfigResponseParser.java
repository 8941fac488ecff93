package tv.belsario.config.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.config.api.SystemConfig;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.utils.JSONUtils;
import tv.belsario.utils.Logger;

/**
 * responsible for parsing the JSON data from the configuration data and storing it in the 
 * ConfigDB for further processing.
 */
public class ConfigResponseParser {
	
    /** String to contain custom log tag to be used when writing to Logcat **/
    private static final String LOG_TAG = "ConfigResponseParser";

  /** instance of ConfigDB to dump the all the configuration data parsed from the data that the class works on **/
  private ConfigDB configDB;
	
	public ConfigResponseParser() {
		super();
		// Each parser writes into its own new ConfigDB, while ConfigFetcher reads its own
		// ConfigDB. Whether the two share data depends on ConfigDB.
		configDB = new ConfigDB();
	}

  /**
   * Parses the given string as JSON and returns the configDb instance for further processing.
   * @param json the JSON string which requires parsing
   * @return the configDB instance that holds the parsed data
   * @throws JSONException
   */
    public ConfigDB parse(String json) throws JSONException {
        try {
      JSONObject response = new JSONObject(json);
        // An error response with code 100 stops parsing with a RuntimeException, which is not a
        // JSONException and so passes the catch below.
        if (isErrorResponse(response)) {
            throw new RuntimeException("JSON response contains a non recoverable error !! Stopping " +
                        "SDK from proceeding further !!");
        }
        return parse(response);
        }
        catch(JSONException e) {
            Logger.e(LOG_TAG, "Failed parsing JSON response with error : " + e.getMessage());
            throw e;
        }
    }

  /**
   * Parses the configuration data instance of the JSON object
   * @param configResponse JSONObject that needs to be parsed till the last node for retrieval of channelKeys
   * @return the parsed data in configDB instance
   * @throws JSONException is thrown when a node that is supposed to exist is missing in the JSON data, or is empty
   */
  public ConfigDB parse(JSONObject configResponse) throws JSONException {

      try {
          Logger.v(LOG_TAG, "Started ");

          // The full response is stored before any field is validated, so a response that fails
          // later is still kept as the full config.
          configDB.setFullConfig(configResponse);

          // getString throws when "externalIpAddress" is missing, so that key is required for a
          // parse to succeed.
          configDB.setExternalIPV4Address(configResponse.getString("externalIpAddress"));

      //the top level object that contains the config data. 
      JSONObject data = configResponse.getJSONObject("data");
      configDB.setKind(data.getString("kind"));
      configDB.setUpdated(data.getString("updated"));

      //getting the items array
      JSONArray itemsArr = data.getJSONArray("items");
      // getJSONArray never returns null; it throws when "items" is absent. In practice this check
      // only catches an empty array.
      if (itemsArr != null && itemsArr.length()>0 ) {
            // Only the first element of "items" is parsed; any further elements are ignored.
            parseItems(itemsArr.getJSONObject(0));
      } else {
                Logger.e(LOG_TAG, "Items element missing in JSON response !! ");
                throw new JSONException("missing \"Items\" element in JSON response");
            }
      }            
        catch (JSONException e) 
        {
            Logger.e(LOG_TAG, "Failed parsing ITEMS from JSON response with error : " + e.getMessage());
            throw e;
        }
    	return configDB;
    }
    
    protected void parseItems(JSONObject items) throws JSONException {
        
        //getting the the allowed screen devices data 
    	Logger.v(LOG_TAG, "parseItems: start parsing screen devices");
        // "allowedScreenDevices" is optional. After it, "metricsParams", "channelKeys" and
        // "features" are required and throw when missing. The remaining sections are optional and
        // are skipped when null.
        if(items.has("allowedScreenDevices")) {
            parseAllowedScreenDevices(items.getJSONArray("allowedScreenDevices"));
        }
    	Logger.v(LOG_TAG, "parseItems: finished parsing screen devices");
        
        //getting the metrics params data 
        parseMetricsConfig(items.getJSONObject("metricsParams"));
         
        //getting the channel keys data 
        parseChannelConfig(items.getJSONObject("channelKeys"));

        //getting the features data
        parseFeatures(items.getJSONObject("features"));

      //getting the system config data
      parseSystemConfig(items.optJSONObject("systemConfig"));
      
      //getting the UI config data
      parseUIConfig(items.optJSONObject("uiConfig"));

      // The "tips" array is stored through setTestIPs.
      parseTipsConfig(items.optJSONArray("tips"));

      //syncInfo
      parseSyncInfo(items.optJSONObject("syncInfo"));

    }
    
    protected void parseAllowedScreenDevices(JSONArray screenDevices) throws JSONException {
    	
      int max = screenDevices.length();
        try {
            for (int i = 0; i < max; i++) {
                JSONObject screenDevice = screenDevices.getJSONObject(i);
                Logger.v(LOG_TAG, "screen device " + i + " - " + screenDevice );
                // Each entry is serialized to a string again before ScreenDeviceConfig.deserialize
                // reads it.
                ScreenDeviceConfig deviceFromJson = ScreenDeviceConfig.deserialize(screenDevice.toString());
                // Devices are added to whatever is already in ConfigDB; this method does not clear
                // earlier entries.
                configDB.addAllowedScreenDevices(deviceFromJson);
            }
            Logger.d(LOG_TAG, "Finished parsing allowed screen devices : " + configDB.getAllowedDeviceSet());
        } catch (JSONException e) {
            Logger.d(LOG_TAG, "Error while parsing Allowed Screen Devices, switching to recovery mode");
            throw e;
        }
    }
    
    protected void parseFeatures(JSONObject features) {

        HashMap<String, String> featureMap = JSONUtils.deserialize(features.toString());
        configDB.setFeatures(new ConcurrentHashMap<String, String>(featureMap));
        Logger.d(LOG_TAG, "Finished parsing features : " + configDB.getFeatures());
    }
    
    protected void parseMetricsConfig(JSONObject metricsParams) {
     
        HashMap<String, String> paramMap = JSONUtils.deserialize(metricsParams.toString());
        configDB.setMetricsParams(new ConcurrentHashMap<String, String>(paramMap));
        Logger.d(LOG_TAG, "Finished parsing metrics config : " + configDB.getMetricsParams());
    }
    
    protected void parseChannelConfig(JSONObject channelKeys) throws JSONException {
        ChannelConfig channelConfig = ChannelConfig.deserialize(channelKeys.toString());
        // Incomplete channel keys are rejected before they are stored, so ConfigDB keeps its
        // previous channel keys in that case.
        if(channelConfig.isIncomplete()) {
            Logger.e(LOG_TAG, "Channel keys missing in JSON response for config API");
            throw new JSONException("Channel Keys not available");
        }
        configDB.setChannelKeys(channelConfig);
        Logger.d(LOG_TAG, "Finished parsing Channel Keys : " + configDB.getChannelKeys());
    }

    protected void parseSystemConfig(JSONObject systemConfig)  {

        if (systemConfig != null) {
            configDB.setSystemConfig(new SystemConfig(systemConfig));
        }
    }

    protected void parseUIConfig(JSONObject uiConfig) {

        if (uiConfig != null) {
            configDB.setUIConfig(new UIConfig(uiConfig));
        }

    }

  protected void parseTipsConfig(JSONArray tipsArray) throws JSONException {

    if (tipsArray != null) {
      List<String> tipsList = new ArrayList<String>();
      int len = tipsArray.length();
      for (int i = 0; i < len; i++) {
        // getString turns non-string entries into strings, for example 5 becomes "5". A null entry
        // throws a JSONException.
        tipsList.add(tipsArray.getString(i));
      }

      configDB.setTestIPs(tipsList);
    }
  }

  void parseSyncInfo(JSONObject syncInfo) {

      if (syncInfo != null) {
          // Channel Sync Config
          JSONObject channelSyncInfo = syncInfo.optJSONObject("channel");
          if (channelSyncInfo != null) {
              configDB.setSyncChannelConfig(SyncChannelConfig.deserialize(channelSyncInfo));
          }
      }
  }

    /**
     * Verifies if a particular JSONObject as an error object within it
     * @param json the json response that may contain an error node in it
     * @return true if the given JSON contains an error node with code 100, false otherwise
     * @throws JSONException is thrown for when an error is encountered during the parsing of JSON data while looking for an
     * error node
     */
    public boolean isErrorResponse(JSONObject json) throws JSONException {
        Logger.d(LOG_TAG, "Verifying if JSON response has error object ");
        try {
            if (!json.has("error")) {
                return false;
            }
            JSONObject errorObject = json.getJSONObject("error");
            // getInt throws when "code" is missing, so an "error" object without a code is
            // reported as a JSONException rather than returning false. Codes other than 100 count
            // as no error.
            if (errorObject != null && errorObject.getInt("code") == 100) {
                // getString throws when "message" is missing, even though the code was 100.
                Logger.e(LOG_TAG, "JSON response has ERROR object " + errorObject.getString("message"));
                return true;
            }
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "JSON Parse exception while validating error : " + e.getMessage());
            throw e;
        }
        Logger.d(LOG_TAG, "JSON response does not contain error object");
        return false;
    }

}
