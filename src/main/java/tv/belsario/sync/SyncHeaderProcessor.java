package tv.belsario.sync;


import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Adds a TXID and session header to outgoing bodies, drops stale incoming messages for each sender
 * and session, and withholds routine status messages while no senders are present.
 */
public class SyncHeaderProcessor implements IChannelProvider.IChannelProcessor, SenderPresenceMonitor.WarningCheckListener {
	private static final String LOG_TAG = "SyncHeaderProcessor";

    private boolean mIsConnected = false;

    private String mChannel = "";
    
    /**
     * Starts at -1 so the first pre-incremented send uses TXID 0.
     */
    public int myTXID = -1;
    
    public String mySessionID;

    public ISyncBodyProcessor mSyncBodyProcessor;

    private IChannelProvider mChannelProvider;

    /**
     * Maps sender ID plus session ID to the last accepted TXID.
     */
    public HashMap<String, Integer> mSenderTXIDs;

    private SenderPresenceMonitor mSenderPresenceMonitor;
    
    public SyncHeaderProcessor() {
        mSenderTXIDs = new HashMap<String, Integer>();
        mSenderPresenceMonitor = new SenderPresenceMonitor();
        mChannelProvider = new PubnubChannelProvider();
    }

    /**
     * Connects the header processor by registering into the channel provider.
     * @param channel
     * @param bodyProcessor
     */
    public void connect(final String channel, ISyncBodyProcessor bodyProcessor,
    		final IChannelProvider.IChannelStatusCallback callback) {
    	
        Logger.i(LOG_TAG, "Calling registerChannelHandler");
        mSenderPresenceMonitor.addListener(this);

        mChannelProvider.registerChannelHandler(channel,this,
                new IChannelProvider.IChannelStatusCallback() {
					@Override
					public void onConnectionSuccess() {
						// State is reset only on a successful connect, so the first message
						// afterwards has TXID 0 and carries the current session ID.
						mChannel = channel;
				        myTXID = -1;
				        mSenderTXIDs.clear();
				        mySessionID = ConfigManager.getInstance().getSessionID();
				        mIsConnected = true;						
				        callback.onConnectionSuccess();
					}

					@Override
					public void onConnectionFailure(BelsarioError belsarioError) {
						callback.onConnectionFailure(belsarioError);
					}

					@Override
					public void onDisconnection(BelsarioError belsarioError) {
						callback.onDisconnection(belsarioError);
					}
        });
        
        // Messages that arrive before this assignment are dropped by the null check in
        // processChannelMsg.
        mSyncBodyProcessor = bodyProcessor;
    }
    
    /**
     * Disconnects the header processor by deregistering from channel provider.
     * @param channel
     */
    public void disconnect(final String channel) {
    	Logger.d(LOG_TAG, "Disconnecting SyncHeaderProcessor");
    	
    	// Cleared first so later sends and incoming messages are ignored.
    	mIsConnected = false;
    	mSyncBodyProcessor = null;

    	mChannelProvider.deregisterChannelHandler(channel);

        mSenderPresenceMonitor.removeListener(this);
    }

    /**
     * private method that sends body msg with extra params.
     * @param TXID
     * @param sessionID
     * @param msgBody
     * @param callback to notify of the success of the send operation
     */
    private void sendMsgWithBody (int TXID, String sessionID, JSONObject msgBody, ICommandCallback<Boolean> callback) {
    	
    	// Returns without calling the callback.
    	if (!mIsConnected) {
    		Logger.w(LOG_TAG, "Attempt to send msg when isConnected id false");
    		return;
    	}
    	
    	JSONObject header = SyncMessages.createHeader(TXID, sessionID);
    	JSONObject msg = SyncMessages.createMessage(header, msgBody);
    	
    	if (header != null && msg != null) {

            // A filtered message has already used up its TXID and never calls the callback.
            if (shouldFilterMessage(msgBody)) {
                Logger.d(LOG_TAG, "FILTERING MESSAGE: " + msgBody);
                return;
            }

            Logger.d(LOG_TAG, "sendMsgWithBody: " + msg);
    		mChannelProvider.sendMsg(mChannel, msg, callback);
    	} else {
    		Logger.d(LOG_TAG, "sendMsgWithBody: h=" + header + " b=" + msgBody);
            if (callback != null) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Sync message is null"));
            }
    	}
    }

    /**
     * public method that sends body msg.
     * @param msgBody
     * @param callback
     */
    public void sendMsgWithBody(JSONObject msgBody, ICommandCallback<Boolean> callback) {    	
    	//increment the transaction ID and call the private sendMsgWithBody
    	sendMsgWithBody (++myTXID, mySessionID, msgBody, callback);
    }
    
	/**
	 * With dupSend, the same body is sent again 2000 ms later with the same TXID and session, so a
	 * receiver applying the TXID rule below discards whichever copy arrives second.
	 */
	public void sendMsgWithBody(
		boolean dupSend, 
		final JSONObject msgBody, 
		final ICommandCallback<Boolean> callback) {
		myTXID++;
		final int txid = myTXID;
		// Captured so the duplicate keeps these values even if myTXID or the session changes
		// before the timer fires.
		final String ssid = mySessionID;
    	
    	Logger.v(LOG_TAG, " [1] Sending first command txid=" + txid + " sessionId=" + ssid);
    	sendMsgWithBody (txid, ssid, msgBody, callback);

		if (dupSend == true) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                	Logger.v(LOG_TAG, " [2] Sending duplicate command txid=" + txid + " sessionId=" + ssid);
                	sendMsgWithBody (txid, ssid, msgBody, callback);               
                	timer.cancel();
                }
            }, 2000);
		}
    }
    
    @Override
    public void processChannelMsg(Object msgObj) {

        if (mSyncBodyProcessor == null) {
            Logger.w(LOG_TAG, "Attempt to process msg with sync body processor is null!");
            return;
        }

        try {
            if (msgObj instanceof JSONObject) {
                
            	JSONObject msg = (JSONObject) msgObj;

                if (!SyncMessages.isValid(msg)) {
                    Logger.i(LOG_TAG, "Ignoring invalid message");
                    return;
                }

                String senderID = SyncMessages.getSenderID(msg);
                // Plain concatenation, e.g. "abc" and "s1" give "abcs1", so a new session from the
                // same sender starts fresh TXID tracking.
                String senderKey = senderID + SyncMessages.getSessionID(msg);

                // extract body
                JSONObject body = SyncMessages.getBody(msg);
                if (body == null) {
                    // We return as we only process body from here on
                    return;
                }
                
                String cmdName = SyncMessages.getCmdName(body);
                boolean fHelloCommand = false;

                if (cmdName != null && cmdName.equalsIgnoreCase("hello")) {
                	fHelloCommand = true;
                }
                
                // Keep track of presence
                mSenderPresenceMonitor.updateSender(senderID);
                
                // Lookup and filter out stale TXID messages
                int TXID = SyncMessages.getTXID(msg);
                // An unseen key, or TXID 0 (a reconnect) over a stored TXID above 0, counts as new
                // and overwrites the stored TXID. Otherwise hello skips the stale check and the
                // save. With 5 stored, TXID 4 or 5 is dropped and 6 is accepted and saved; with 0
                // stored, a second TXID 0 is a duplicate and is dropped.
                boolean isNewSessionID = true;

                // TXID can be 0
                if (mSenderTXIDs.containsKey(senderKey) && (TXID != 0 || mSenderTXIDs.get(senderKey) == 0)) {
                    
                	isNewSessionID = false;
                	if (fHelloCommand == false) {

	                    if (mSenderTXIDs.containsKey(senderKey) &&  TXID <= (mSenderTXIDs.get(senderKey))) {

	                        Logger.d(LOG_TAG, "Received stale message from sender=" + senderID + "| Expected TXID > " + mSenderTXIDs.get(senderKey) + " | Received TXID " + TXID);
	                        return;
	                    }

	                    // Save TXID
	                    mSenderTXIDs.put(senderKey, TXID);
                	}
                	
                } else {
                	
                	// Save TXID of first time sender
                	mSenderTXIDs.put(senderKey, TXID);
                }
                
                
                // Insert into body NEW_ID_SS indicator when a new sender gets discovered
                body.put("NEW_ID_SS", isNewSessionID);
                
                // Insert into body remoteinfo message
                JSONObject remoteInfo = SyncMessages.getSenderInfo(msg);
                if (remoteInfo != null) {
                    body.put("remoteinfo", remoteInfo);
                }
                                
                mSyncBodyProcessor.processMessageBody(body);
                
            } else if (msgObj instanceof String) {
                
            	String str = (String) msgObj;
                Logger.i(LOG_TAG, "Received str msg : " + str);
                
            } else if (msgObj instanceof JSONArray) {
            	
            	JSONArray msg = (JSONArray) msgObj;
                Logger.i(LOG_TAG, "Received json array msg : " + msg.toString());
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether or not a message should be filtered.
     *
     * A status command that is not INTERRUPTED / FAILED / FINISHED
     * is filtered out if no senders are present.
     *
     * @param msg message body to check
     * @return true if the message should not be sent
     */
    private boolean shouldFilterMessage(JSONObject msg) {

        boolean shouldFilterMessage = false;

        if (msg == null) {
            return shouldFilterMessage;
        }

        String command = SyncMessages.getCmdName(msg);

        // Extract sync status from msg
        JSONObject vizStatus = msg.optJSONObject("vstatus");
        // A missing "vstatus" gives "UNKNOWN" and a missing "st" gives an empty string. Either way
        // the message counts as routine status and can be filtered.
        String syncStatus =  (vizStatus != null) ? vizStatus.optString("st") : "UNKNOWN";

        boolean isStatusCommand = "status".equals(command);

        if (isStatusCommand) {
            // Filter out all STATUS commands except
            // - "INTERRUPTED" (stopped abruptly) OR
            // - "FAILED" being played OR
            // - "FINISHED" being played
            if ( !syncStatus.equals("INTERRUPTED") && !syncStatus.equals("FAILED") && !syncStatus.equals("FINISHED")) {
                // Filter it out for now
                shouldFilterMessage = true;
            }
        }

        // A routine status is withheld only while no senders are present.
        if (shouldFilterMessage) {
            // Is there nobody listening?
            shouldFilterMessage = !mSenderPresenceMonitor.areSendersPresent();
        }

        return shouldFilterMessage;
    }

    @Override
    public void onWarningCheck() {
        // Hands a locally built hello body straight to the body processor, skipping the header
        // checks.
        JSONObject helloBody = SyncMessages.createBodyWithCmd("video","hello", "int", ConfigManager.getInstance().getDeviceID());
        ISyncBodyProcessor bodyProcessor = mSyncBodyProcessor;
        if (bodyProcessor != null) {
            bodyProcessor.processMessageBody(helloBody);
        }
    }
}
