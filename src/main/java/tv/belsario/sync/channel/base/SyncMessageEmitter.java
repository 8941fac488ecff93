package tv.belsario.sync.channel.base;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.sync.message.SyncMessage;

/**
 * Hands each emitted message to every receiver added, in the order they were added.
 */
public class SyncMessageEmitter {

    public interface SyncMessageReceiver {
        void onReceive(SyncMessage message);
    }

    private final CopyOnWriteArrayList<SyncMessageReceiver> mReceivers = new CopyOnWriteArrayList<SyncMessageReceiver>();

    public void addReceiver(SyncMessageReceiver receiver) {
        // A receiver added twice still gets each message once.
        mReceivers.addIfAbsent(receiver);
    }

    protected void emit(SyncMessage message) {
        // The list is iterated as a snapshot, so a receiver added during emit gets only later
        // messages.
        for (SyncMessageReceiver receiver : mReceivers) {
            receiver.onReceive(message);
        }
    }
}
