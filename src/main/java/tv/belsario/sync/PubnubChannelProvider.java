/*
 * Lazily builds a single PubNub client, held in a static field and shared by every instance and by
 * getInstance, from ConfigManager's channel config and device ID. sendMsg, registerChannelHandler
 * and getInstance call init while the client is null. If reading the config throws, init leaves
 * the client null, so the next call tries again. sendMsg publishes JSON and reports the outcome to
 * an ICommandCallback. registerChannelHandler subscribes, hands each received message to the
 * processor and reports connect, disconnect and subscribe failures to the status callback.
 * deregisterChannelHandler unsubscribes only when a client exists.
 */
package tv.belsario.sync;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import org.json.JSONObject;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Implementation of IChannelProvider for Pubnub.
 */
public class PubnubChannelProvider implements IChannelProvider {
    private static final String LOG_TAG = "BelsarioPubnub";

    public static final String ORIGIN_PROPERTY = "belsario.pubnub.origin";

    /**
     * Null until init succeeds. After that it is kept and reused for every call.
     */
    private static Pubnub mPubnub;
    
    /**
     * Can still return null when the channel config cannot be read.
     */
    public static Pubnub getInstance() {
    	if (mPubnub == null) {
    		init();
    	}
    	return mPubnub;
    }
    
    private static void init() {
    	ChannelConfig channelConfig;
    	try {
    		// If the config is not ready this throws, and the early return keeps mPubnub null so a
    		// later call retries init.
    		channelConfig = ConfigManager.getInstance().getChannelConfig();
    	} catch (Exception e) {
    		Logger.d(LOG_TAG, "Cannot init because config is not inited!");
    		return;
    	}
    	mPubnub = new Pubnub(channelConfig.mPubKey, channelConfig.mSubKey, channelConfig.mEncryptionKey, true);
    	// Identifies this client to PubNub by the configured device ID.
    	mPubnub.setUUID(ConfigManager.getInstance().getDeviceID());
    	setOrigin(mPubnub);
    			
    	// Only Fire TV devices get a custom subscribe timeout, and only when the configured value
    	// is positive. The value is multiplied by 1000, so 30 becomes 30000.
    	if(IDUtils.getMyDeviceType().equalsIgnoreCase("firetv")) {
    		if (channelConfig.mSubTimeout > 0) {
    			mPubnub.setSubscribeTimeout(channelConfig.mSubTimeout * 1000);
    		}
    	}
    }

    /**
     * Points the client at the origin in the system property "belsario.pubnub.origin"
     * ("host:port", e.g. a PubNub relay on this machine) instead of PubNub's own. The client's host
     * is origin + "." + domain, so the setting is split at its first dot, and the cache-busting
     * suffix ("-1") is turned off.
     */
    public static void setOrigin(Pubnub pubnub) {
        String origin = System.getProperty(ORIGIN_PROPERTY);
        // indexOf > 0 needs at least one character before the first dot. For "a.b:80" the origin
        // is "a" and the domain is "b:80". A null value, a value with no dot, or one that starts
        // with a dot leaves the client's defaults in place.
        if (origin != null && origin.indexOf('.') > 0) {
            pubnub.setCacheBusting(false);
            pubnub.setOrigin(origin.substring(0, origin.indexOf('.')));
            pubnub.setDomain(origin.substring(origin.indexOf('.') + 1));
        }
    }

    /**
     * Creates the client on demand. A null channel returns without calling the callback, so the
     * caller gets neither success nor failure.
     */
    @Override
    public void sendMsg(final String channel, JSONObject msg, final ICommandCallback<Boolean> callback) {
    	if (mPubnub == null) {
    		init();
    	}
        if (channel == null) {
            return;
        }
        Logger.d(LOG_TAG, String.format("[%s] SEND %s", channel, 	msg.toString()));
        mPubnub.publish(channel, msg, new Callback() {
            @Override
            public void successCallback(String channelName, Object response) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void errorCallback(String channelName, PubnubError pubnubError) {
                // Used when PubNub passes no error object.
                String errorMsg = "PubNub send failed";
                if (pubnubError != null) {
                    errorMsg = pubnubError.getErrorString();
                }
                Logger.w(LOG_TAG, String.format("[%s] SEND_ERROR %s", channelName, errorMsg));
                if (callback != null) {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorMsg));
                }
            }
        });
    }

    @Override
    public void deregisterChannelHandler(String channel) {
        // Unlike the other methods this does not call init. With no client it returns without
        // logging.
        if (mPubnub == null) {
            return;
        }
        mPubnub.unsubscribe(channel);
        Logger.i(LOG_TAG, String.format("[%s] UNSUBSCRIBED", channel));
    }

    @Override
    public void registerChannelHandler(final String channel, final IChannelProcessor processor,
                                       final IChannelStatusCallback callback) {
    	// Retries init, then the check below catches a config that is still unavailable.
    	if (mPubnub == null) {
    		init();
    	}
        // Without the config there is no client to subscribe with.
        if (mPubnub == null) {
            if (callback != null) {
                callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Config is not inited"));
            }
            return;
        }

        // Logs the client's retry, timeout and resume settings before each subscribe.
        Logger.d(LOG_TAG, "\n-------------------------------------");
        Logger.d(LOG_TAG, "Subscribing to Pubnub");
        Logger.d(LOG_TAG, "-------------------------------------");
        Logger.d(LOG_TAG, "Pubnub subscribe channel           = " + channel);
        Logger.d(LOG_TAG, "Pubnub subscribe max retries       =" + mPubnub.getMaxRetries());
        Logger.d(LOG_TAG, "Pubnub subscribe retry interval    =" + mPubnub.getRetryInterval());
        Logger.d(LOG_TAG, "Pubnub subscribe timeout           =" + mPubnub.getSubscribeTimeout());
        Logger.d(LOG_TAG, "Pubnub subscribe resumeOnReconnect =" +  mPubnub.getResumeOnReconnect());
        Logger.d(LOG_TAG, "-------------------------------------");

        try {

            // An exception thrown by subscribe is reported to the status callback as a failure.
            mPubnub.subscribe(channel, new Callback() {
                @Override
                public void connectCallback(String channelName, Object obj) {
                    Logger.i(LOG_TAG, String.format("[%s] SUBSCRIBED", channelName));
                    if (callback != null) {
                        callback.onConnectionSuccess();
                    }
                }

                @Override
                public void disconnectCallback(String channelName, Object obj) {
                    Logger.e(LOG_TAG, String.format("[%s] DISCONNECTED", channelName));
                    if (callback != null) {
                        callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "Disconnected from PubNub"));
                    }
                }

                @Override
                public void reconnectCallback(String channelName, Object obj) {
                    Logger.i(LOG_TAG, String.format("[%s] RECONNECTED", channelName));
                }

                @Override
                public void successCallback(String channelName, Object message) {
                    processor.processChannelMsg(message);
                }

                @Override
                public void errorCallback(String channelName, PubnubError pubnubError) {
                    String errorMsg = "PubNub error callback";
                    if (pubnubError != null) {
                        errorMsg = pubnubError.getErrorString();
                    }
                    Logger.e(LOG_TAG, String.format("[%s] CONNECTION_ERROR %s", channelName, errorMsg));
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                // The failure's message is the exception's message, which may be null.
                callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", e.getMessage()));
            }
        }
    }

}
