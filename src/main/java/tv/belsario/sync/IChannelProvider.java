package tv.belsario.sync;

import org.json.JSONObject;

import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * A transport for sync messages: subscribe a processor to a channel, publish to it, and leave it.
 */
public interface IChannelProvider {

    /**
     * Receives every payload that arrives on a subscribed channel.
     */
    interface IChannelProcessor {
        /**
         * Given as Object, so the processor must check the payload's type before casting.
         */
        void processChannelMsg(Object msg);
    }

    /**
     * Told when the subscription connects, fails to connect or drops.
     */
    interface IChannelStatusCallback {
        void onConnectionSuccess();

        void onConnectionFailure(BelsarioError error);

        void onDisconnection(BelsarioError error);
    }

    void sendMsg(String channel, JSONObject msg, ICommandCallback<Boolean> callback);

    /**
     * deregisterChannelHandler takes only the channel name, so a handler is identified by its
     * channel, not its processor.
     */
    void registerChannelHandler(String channel, IChannelProcessor processor, IChannelStatusCallback callback);

    void deregisterChannelHandler(String channel);
}
