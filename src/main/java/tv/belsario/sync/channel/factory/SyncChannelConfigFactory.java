/*
 * Builds channel configs from JSON and rewrites their channel ids from per-device data. The static
 * create methods put a type and an optional options map into a JSON object and hand it to
 * SyncChannelConfig.deserialize. getEnrichedSyncChannelConfig handles pubnub and sender_test
 * configs, given directly or inside a dual config's channels option. For each one it swaps every
 * colon-separated token of the id option for its value in the provider's map, then sets the
 * channel id to ConfigManager's MD5-based id built from app id, device type and that enriched id.
 * The config passed in is changed in place and returned.
 */
package tv.belsario.sync.channel.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.utils.Logger;

public class SyncChannelConfigFactory {

	private static String LOG_TAG = SyncChannelConfigFactory.class.getSimpleName();

	// Google Cast Custom Channel Namespace
	public static final String GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE = "urn:x-cast:tv.belsario.sync";

	/**
	 * getData is called once for each config that is enriched, so a dual config calls it once per
	 * inner channel.
	 */
	public interface ChannelConfigDataProvider {
		HashMap<String, String> getData();
	}

	public static SyncChannelConfig createPubnubChannelConfig(String id) {
		HashMap<String, String> optionDataMap = new HashMap<String, String>();
		optionDataMap.put("id", id);
		return (SyncChannelConfigFactory.createChannelConfig("pubnub",
				optionDataMap));
	}

	public static SyncChannelConfig createSenderTestChannelConfig(String id) {
		HashMap<String, String> optionDataMap = new HashMap<String, String>();
		optionDataMap.put("id", id);
		return (SyncChannelConfigFactory.createChannelConfig("sender_test",
				optionDataMap));
	}	
	
	public static SyncChannelConfig createGoogleCastChannelConfig() {
		// Passing null leaves the options object out entirely, and the namespace is set as the
		// channel id afterwards.
		SyncChannelConfig config = createChannelConfig("google_cast", null);
		config.setChannelId(GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE);
		return config;
	}

	private static SyncChannelConfig createChannelConfig(String type,
			HashMap<String, String> optionDataMap) {
		JSONObject configAsJson = new JSONObject();
		// Any JSON failure is swallowed, so deserialize may get an object with only some keys set.
		try {
			configAsJson.put("type", type);
			if (optionDataMap != null) {
			    JSONObject optionsAsJson = new JSONObject();
			    for (String key:optionDataMap.keySet()) {
			    	optionsAsJson.put(key,optionDataMap.get(key));
			    }
			    configAsJson.put("options", optionsAsJson);
			}
		} catch (Exception ignored) {
		}
		return SyncChannelConfig.deserialize(configAsJson);
	}

	public static final String DEVICE_TYPE = "device_type";
	public static final String DEVICE_ID = "device_id";
	public static final String SESSION_ID = "session_id";
	public static final String APP_ID = "app_id";
	public static final String EXT_IP = "ext_ip";
	public static final String INT_IP = "int_ip";
	public static final String SERIAL_NUMBER = "serial_number";
	public static final String FRIENDLY_NAME = "friendly_name";

	public SyncChannelConfigFactory() {
	}

	/*
	 * Enriches the pubnub id of pubnub and sender_test configs (directly, or nested
	 * inside dual_preferred / dual_redundant configs) into the final channel id with MD5.
	 */
	public SyncChannelConfig getEnrichedSyncChannelConfig(
			SyncChannelConfig channelConfig,
			ChannelConfigDataProvider dataProvider) {

		String channelType = channelConfig.getChannelType();
		
		if (channelType != null) {
			// Other types come back unchanged. This match is case-sensitive, while
			// enrichSyncChannelConfig compares ignoring case.
			switch(channelType) {
			case "dual_preferred":
			case "dual_redundant":
				// Reset the channel id of the dual config before enriching its channels
				channelConfig.setChannelId("");
				// Gets the list stored in the options itself, so enriching its entries changes the
				// dual config in place.
				List<SyncChannelConfig> channels = getDualChannelsConfig(channelConfig);
				if (channels != null) {
					for (SyncChannelConfig config: channels) {
						enrichSyncChannelConfig(config, dataProvider.getData());
					}
				}
				break;
			case "pubnub":
			case "sender_test":				
				enrichSyncChannelConfig(channelConfig, dataProvider.getData());
				break;
			}
		}
		return channelConfig;
	}

	private void enrichSyncChannelConfig(SyncChannelConfig syncChannelConfig,
			HashMap<String, String> dataMap) {

		String channelType = syncChannelConfig.getChannelType();
		if (channelType.equalsIgnoreCase("pubnub") || channelType.equalsIgnoreCase("sender_test")) {
				String enrichedPnId = getEnrichedPubnubId(syncChannelConfig,
						dataMap);				
				setChannelId(syncChannelConfig, enrichedPnId, dataMap);				
		}
	}

	String getEnrichedPubnubId(SyncChannelConfig syncChannelConfig,
			HashMap<String, String> dataMap) {

		String pubnubId = "";

		ConcurrentHashMap<String, Object> optionsMap = syncChannelConfig.getOptions();

		if (optionsMap != null) {
			// Without an id option the id stays empty, and the enriched id is then empty too.
			if (optionsMap.containsKey("id")) {
				pubnubId = (String) optionsMap.get("id");
			}
		}
		return enrichPubnubId(pubnubId, dataMap);
	}

	private String enrichPubnubId(String pubnubId, HashMap<String, String> dataMap) {

		Logger.i(LOG_TAG, "enrichPubnubId");
		String enrichedId = "";
		// With a null or empty data map the result is empty, not the original id. For example, the
		// id "device_id:app_id:live" with device_id=X1 and app_id=A gives "X1:A:live", because a
		// token with no entry stays as written.
		if (dataMap != null && dataMap.size() > 0) {
			String[] idTokens = pubnubId.split(":");
			for (String idToken : idTokens) {
				if (enrichedId.length() > 0) {
					enrichedId += ":";
				}
				enrichedId += dataMap.get(idToken) != null ? dataMap
						.get(idToken) : idToken;
			}
			Logger.d(LOG_TAG, "dataMap:" + dataMap.toString());
		}
		Logger.d(LOG_TAG, "id        : " + pubnubId + "\n" + "enrichedId: " + enrichedId);
		return enrichedId;
	}
	
	private void setChannelId(SyncChannelConfig syncChannelConfig, String enrichedPubnubId, HashMap<String, String> dataMap) {
		// Overriding the channel ID with a hash of the enriched ID
		if (dataMap != null) {
			
			// Without a data map the channel id is left as it was, and a missing app id or device
			// type becomes an empty string.
			String appId = dataMap.containsKey(APP_ID) ? dataMap.get(APP_ID) : "";
			String deviceType = dataMap.containsKey(DEVICE_TYPE) ? dataMap.get(DEVICE_TYPE) : "";
			
			String channelIDWithMD5Hash = ConfigManager.getInstance().getChannelIDWithMD5Hash(appId, deviceType, enrichedPubnubId);
			syncChannelConfig.setChannelId(channelIDWithMD5Hash);
			Logger.d(LOG_TAG, "channelId : " + channelIDWithMD5Hash);
		}		
	}

	public static List<SyncChannelConfig> getDualChannelsConfig(
			SyncChannelConfig channelConfig) {
		List<SyncChannelConfig> noChannels = new ArrayList<SyncChannelConfig>();

		ConcurrentHashMap<String, Object> optionsMap = channelConfig
				.getOptions();

		if (optionsMap != null) {
			if (optionsMap.containsKey("channels")) {
				// Returns the stored list. If there is no options map or no channels key, a new
				// empty list is returned instead, so the result is never null.
				return (ArrayList<SyncChannelConfig>) optionsMap
						.get("channels");
			}
		}
		return noChannels;
	}
}
