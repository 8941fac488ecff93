package tv.belsario.sync.channel.factory;

import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.extensions.BaseChannelExtension;
import tv.belsario.sync.channel.extensions.DuplicateCheckExtension;
import tv.belsario.sync.channel.extensions.SendDelayExtension;
import tv.belsario.sync.channel.extensions.SenderCheckExtension;
import tv.belsario.sync.channel.extensions.SenderTesterCheckExtension;
import tv.belsario.sync.channel.implementations.googlecast.GCCustomChannel;
import tv.belsario.sync.channel.implementations.pubnub.PubnubChannel;

public class SyncChannelFactory {

	// Google Cast Custom Channel Namespace
	public static final String GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE = "urn:x-cast:tv.belsario.sync";
	
    /**
     * Builds base → sender check → duplicate check → send delay and returns the outermost. Sends
     * pass the delay first; received messages pass the sender check first.
     */
    public static BaseChannel create(String channelID) {     
		BaseChannelExtension channel;
        
        // If Google Cast Custom Channel Namespace create an instance of the Google Cast Channel 
        if (GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE.equals(channelID)) {
            GCCustomChannel gccCustomChannel = new GCCustomChannel(channelID);
            channel = new SenderCheckExtension(gccCustomChannel);
        }
        else {
        	PubnubChannel pubnubChannel = createPubnubChannel(channelID);
        	// Sender test channels use their own check extension
        	if (channelID.endsWith("_sendertest")) {
                channel = new SenderTesterCheckExtension(pubnubChannel);
        	}
        	else {
                channel = new SenderCheckExtension(pubnubChannel);	            
        	}
        }
        
        DuplicateCheckExtension dup = new DuplicateCheckExtension(channel);
        
        return new SendDelayExtension(dup);
    }
        
	private static PubnubChannel createPubnubChannel(String channelID) {
		// Only for channels other than Google Cast; the part before the first "_" is the publish channel id
		String publishChannelID = channelID.contains("_") ? channelID.substring(0, channelID.indexOf("_")) : channelID;

		return new PubnubChannel(publishChannelID);
	}
}
