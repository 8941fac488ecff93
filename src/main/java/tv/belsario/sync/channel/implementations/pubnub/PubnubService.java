package tv.belsario.sync.channel.implementations.pubnub;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.PubnubChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.codec.ISyncMessageCodec;
import tv.belsario.sync.message.codec.SyncCodecFactory;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;
import tv.belsario.utils.BelsarioError;

/**
 * The singleton service responsible for managing our connection to Pubnub
 * cloud.
 * 
 */
public class PubnubService {

	private static final String LOG_TAG = "BelsarioPubnubService";

	// Singleton pattern
	// ********************
	private static volatile PubnubService instance;
	private static Object lock = new Object();

	/**
	 * The null check is repeated inside the lock, so two threads arriving together build one
	 * service.
	 */
	public static PubnubService getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new PubnubService();
				}
			}
		}
		return instance;
	}

	// Fields
	// *********************

	// the pubnub Client we use to communicate with pubnub cloud
	private Pubnub mPubnubClient;

	// the currently subscribed Pubnub channels, keyed by channel ID
	private ConcurrentHashMap<String, PubnubChannel> mChannels;

	// Constructor
	// **********************
	public PubnubService() {
		mChannels = new ConcurrentHashMap<String, PubnubChannel>();

		ChannelConfig channelConfig = null;
		try {
			// Any failure reading the channel config leaves the service without a Pubnub client,
			// so subscribe reports a failure, and send and disconnect on that instance throw a
			// NullPointerException, until connect is called.
			channelConfig = ConfigManager.getInstance().getChannelConfig();
		} catch (Exception e) {
			Logger.w(LOG_TAG,
					"Cannot init because config is not inited!");
			return;
		}
		connect(channelConfig.mPubKey, channelConfig.mSubKey,
				channelConfig.mEncryptionKey, channelConfig.mSubTimeout);

	}

	// Interface
	// *************************
	/**
	 * Call this initialize the Pubnub connection with our keys for pub/sub and
	 * encryption.
	 * 
	 * @param pubKey
	 * @param subKey
	 * @param encryptionKey
	 * @param subTimeout subscribe timeout in seconds
	 */
	public void connect(String pubKey, String subKey, String encryptionKey,
			Integer subTimeout) {

		// Each call replaces the previous client without unsubscribing it, so channels subscribed
		// on the old client are not moved to the new one.
		mPubnubClient = new Pubnub(pubKey, subKey, encryptionKey, true);
		// set the pubnub client ID
		mPubnubClient.setUUID(IDUtils.getMyDeviceID());
		PubnubChannelProvider.setOrigin(mPubnubClient);

		// The device type must be non-null here, and subTimeout must be non-null because it is
		// unboxed for the comparison.
		if (IDUtils.getMyDeviceType().equalsIgnoreCase("firetv")
				&& subTimeout > 0) {
			// This will only be enabled for firetv
			mPubnubClient.setSubscribeTimeout(subTimeout * 1000);
		}

	}

	/**
	 * Use this to subscribe to a given Belsario Pubnub channel to receive events
	 * from the sender.
	 * 
	 * @param channel
	 */
	public void subscribe(final PubnubChannel channel, final IChannelProvider.IChannelStatusCallback callback) {
		if (mPubnubClient == null) {
			callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Config is not inited"));
			return;
		}
		Logger.d(LOG_TAG, "\n-------------------------------------");
		Logger.d(LOG_TAG, "Subscribing to Pubnub");
		Logger.d(LOG_TAG, "-------------------------------------");
		Logger.d(LOG_TAG, "Pubnub subscribe channel           = "
				+ channel.getChannelID());
		Logger.d(LOG_TAG, "Pubnub subscribe max retries       = "
				+ mPubnubClient.getMaxRetries());
		Logger.d(LOG_TAG, "Pubnub subscribe retry interval    = "
				+ mPubnubClient.getRetryInterval());
		Logger.d(LOG_TAG, "Pubnub subscribe timeout           = "
				+ mPubnubClient.getSubscribeTimeout());
		Logger.d(LOG_TAG, "Pubnub subscribe resumeOnReconnect = "
				+ mPubnubClient.getResumeOnReconnect());
		Logger.d(LOG_TAG, "-------------------------------------");
		// The channel is recorded before subscribing, so incoming messages can be routed even if
		// they arrive before the connect callback; a PubnubException removes it again.
		mChannels.put(channel.getChannelID(), channel);
		try {
			mPubnubClient.subscribe(channel.getChannelID(), new Callback() {

				public void connectCallback(String channelName, Object obj) {
					Logger.i(
							LOG_TAG,
							String.format("[%s] SUBSCRIBED %s", channelName,
									PubnubService.this.toString()));
					// The status callback must be non-null; only connect and disconnect are
					// reported to it, while reconnects and errors are logged only.
					callback.onConnectionSuccess();
				}

				public void disconnectCallback(String channelName, Object obj) {
					Logger.e(
							LOG_TAG,
							String.format("[%s] DISCONNECTED %s", channelName,
									PubnubService.this.toString()));

					callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "Disconnected from PubNub"));
				}

				public void reconnectCallback(String channelName, Object obj) {
					Logger.i(
							LOG_TAG,
							String.format("[%s] RECONNECTED %s", channelName,
									PubnubService.this.toString()));
				}

				public void successCallback(String channelName, Object message) {
					// Messages for every subscribed channel share this one path and are routed by
					// channel name in processMessage.
					processMessage(channelName, message);

				}

				public void errorCallback(String channelName,
						PubnubError error) {
					Logger.e(
							LOG_TAG,
							String.format("[%s] CONNECTION_ERROR %s",
									channelName, PubnubService.this.toString()));
				}
			});
		} catch (PubnubException e) {
			Logger.e(LOG_TAG, e.getLocalizedMessage());
			mChannels.remove(channel.getChannelID());
			callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", e.getLocalizedMessage()));
		}
	}

	/**
	 * Use this to unsubscribe to a given Belsario Pubnub channel to stop
	 * receiving sync messages from the remote app.
	 * 
	 * @param channel
	 */
	public void disconnect(PubnubChannel channel) {
		// Removing first means any message still in flight for this channel is logged as
		// UNEXPECTED_CHANNEL instead of being dispatched.
		mChannels.remove(channel.getChannelID());
		mPubnubClient.unsubscribe(channel.getChannelID());
		Logger.i(
				LOG_TAG,
				String.format("[%s] UNSUBSCRIBED %s", channel.getChannelID(),
						this.toString()));
	}

	/**
	 * Use this to send out a Sync message to the remote side using the
	 * given Belsario Pubnub channel. Every message is encrypted and published to
	 * the pubnub cloud.
	 * 
	 * @param message
	 * @param channel
	 * @param callback
	 */
	public void send(SyncMessage message, PubnubChannel channel,
			final ICommandCallback<Boolean> callback) {
		// Outgoing messages are always encoded with the V1 codec, whereas incoming ones pick their
		// codec from the payload.
		ISyncMessageCodec codec = SyncMessageCodecV1.getInstance();
		try {
			JSONObject json = codec.encode(message);
			Object[] logData = new Object[] { channel.getChannelID(),
					json.toString() };
			// The array is passed as the format varargs, filling the two placeholders with channel
			// ID and payload.
			Logger.d(LOG_TAG, String.format("[%s] SEND %s", logData));
			mPubnubClient.publish(channel.getChannelID(), json, new Callback() {

				@Override
				public void successCallback(String channel, Object response) {
					// A null callback is allowed and means fire-and-forget.
					if (callback != null)
						callback.onSuccess(true);
				}

				@Override
				public void errorCallback(String channel, PubnubError error) {
					String errMsg = error != null ? error.getErrorString()
							: "Unknown error";
					Logger.w(LOG_TAG, String.format("[%s] SEND_ERROR %s",
							channel, errMsg));
					if (callback != null)
						callback.onFailure(BelsarioError.newError(
								"GENERIC_ERROR", errMsg));
				}

			});

		} catch (JSONException e) {
			// An encoding failure is logged and reported to the callback, if any.
			Logger.e(LOG_TAG, "Sending error: " + e.getMessage());
			if (callback != null)
				callback.onFailure(BelsarioError.newError("GENERIC_ERROR", e.getMessage()));
		}
	}

	// Private Methods
	// ***********************************************************

	/**
	 * This decodes and finally dispatches this message via the given
	 * PubnubChannel.
	 * 
	 * @param channelName
	 * @param json
	 */
	private void processMessage(String channelName, Object json) {
		if (json instanceof JSONObject) {

			ISyncMessageCodec codec = SyncCodecFactory
					.getCodec((JSONObject) json);
			SyncMessage message = null;
			try {
				// A decode failure leaves message null, which falls through to the
				// UNEXPECTED_MESSAGE branch below.
				message = codec.decode((JSONObject) json);
			} catch (Exception e) {
				Logger.w(LOG_TAG, String
						.format("Error decoding message on channel = %s\nError = %s\nMessage = %s",
								channelName, e.getMessage(), json));
			}
			// First check if we can handle this message
			if (message != null) {
				// Dispatch this message to the provided channel
				PubnubChannel channel = mChannels.get(channelName);
				if (channel != null) {
					// Dispatch happens before the logging so the log level choice never delays
					// delivery.
					channel.onReceive(message);

					// A message whose header side matches this device's own side is treated as a
					// rebound of our own publish and logged only at verbose level; it is still
					// dispatched above. The header side must be non-null.
					if ((message.getHeader().ty.equalsIgnoreCase("remote") && IDUtils
							.isTypeRemote())
							|| (message.getHeader().ty
									.equalsIgnoreCase("screen") && !IDUtils
									.isTypeRemote())) {
						Logger.v(
								LOG_TAG,
								String.format("[%s] REBOUND %s", channelName,
										json.toString()));
					} else {
						Logger.d(
								LOG_TAG,
								String.format("[%s] RECV %s", channelName,
										json.toString()));
					}
				} else {
					Logger.w(LOG_TAG, String.format(
							"[%s] UNEXPECTED_CHANNEL %s", channelName,
							json.toString()));
				}
			} else {
				Logger.w(LOG_TAG, String.format("[%s] UNEXPECTED_MESSAGE %s",
						channelName, (json == null ? "NULL" : json)));
			}

		} else {
			Logger.w(
					LOG_TAG,
					String.format(
							"Pubnub threw a message that didn't resolve to a JSONObject. %s",
							(json == null ? "NULL" : json)));
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n-------------------------------\n");
		sb.append(String.format("Pubnub Service: #channels=%d\n",
				mChannels.size()));
		sb.append("-------------------------------\n");
		// Column widths match the rows below: index padded to 2, channel ID cut to 20 characters.
		sb.append(String.format("%-2s  %-20s\n", "##", "CHANNEL#"));
		int i = 1;
		for (String key : mChannels.keySet()) {
			sb.append(String.format("%-2d %-20s\n", i,
					StringUtils.subString(key, 20)));
			i++;
		}
		sb.append("-------------------------------\n");
		return sb.toString();
	}

}
