/*
 * Wraps another channel so filters can be stacked around it. Sends pass through beforeSend and are
 * then forwarded to the wrapped channel. This object also registers itself as a receiver of the
 * wrapped channel, and it passes incoming messages on to its own receivers only when beforeReceive
 * accepts them. Connecting, disconnecting and the channel id all defer to the wrapped channel, and
 * getBaseChannel unwraps a chain of extensions down to the innermost channel.
 */
package tv.belsario.sync.channel.extensions;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;

public abstract class BaseChannelExtension extends BaseChannel {

    protected static String BASE_TAG = BaseChannelExtension.class.getSimpleName();
    protected String LOG_TAG = getClass().getSimpleName();

    protected BaseChannel mExtendedChannel;
    
    public BaseChannelExtension(BaseChannel channel) {
        super(channel.getChannelID());
        mExtendedChannel = channel;        
        mExtendedChannel.addReceiver(this);
        // Runs inside the superclass constructor, before a subclass's field initializers have run,
        // so any field that has an initializer would overwrite what is set here.
        extent();
    }
    
    protected abstract void extent();

    @Override
    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        mExtendedChannel.connect(callback);
    }
    
    @Override
    public void disconnect() {
        mExtendedChannel.disconnect();
    }

    @Override
    public void send(SyncMessage message, ICommandCallback<Boolean> commandCallback) {
        if (beforeSend(message)) {
            mExtendedChannel.send(message, commandCallback);
        } else {
            // A dropped message never reaches the command callback, so the caller gets no result
            // for it.
            log("DROP", message);
        }
    }
    
    /*
     * Implementers should over-ride this
     */
    protected boolean beforeSend(SyncMessage message) {
        return true;
    }

    @Override
    public void onReceive(SyncMessage message) {
        if (beforeReceive(message)) {
            super.onReceive(message);
        }
        else {
            log("DROP", message);
        }
    }
    
    /*
     * Implementers should over-ride this
     */
    protected boolean beforeReceive(SyncMessage message) {
        return true;
    }


    public BaseChannel getBaseChannel() {
        if (mExtendedChannel instanceof BaseChannelExtension) {
            return ((BaseChannelExtension)mExtendedChannel).getBaseChannel();
        }
        return mExtendedChannel;
    }

    @Override
    public String getChannelID() {
        return mExtendedChannel.getChannelID();
    }

}
