package tv.belsario.sync.channel.implementations.googlecast;

import tv.belsario.sync.channel.base.BaseChannel;

/**
 * The sync channel over a Google Cast custom namespace. The Cast SDK is not part of this build and
 * nothing selects this channel, so it is only the channel the factory builds for the namespace;
 * connect, send and disconnect are BaseChannel's.
 */
public class GCCustomChannel extends BaseChannel {

    public GCCustomChannel(String namespace) {
        super(namespace);
    }
}
