/*
 * updateSender stamps each sender with the current time, and areSendersPresent reads those stamps
 * directly. The periodic check runs only while at least one listener is registered. It prunes
 * senders past the presence timeout and decides whether to warn. Listeners are called on a
 * snapshot taken under the lock, but outside it. After the last listener is removed, stale entries
 * stay until a listener is added again.
 */
package tv.belsario.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.utils.Logger;

/**
 * Tracks when each sender was last heard. A sender counts as present for PRESENCE_TIMEOUT after its
 * last message; a check every CHECK_INTERVAL warns the listeners when a present sender has been
 * quiet for longer than WARNING_TIMEOUT, so they can probe it before it is forgotten.
 */
public class SenderPresenceMonitor {

    private static final String LOG_TAG = "SenderPresenceMonitor";

    /**
     * A sender quiet for 40 s triggers warnings at each check until its silence passes 60 s. The
     * next check after that drops it.
     */
    private static final long PRESENCE_TIMEOUT = 60 * 1000;
    private static final long WARNING_TIMEOUT = 30 * 1000;
    private static final long CHECK_INTERVAL = 15 * 1000;

    public interface WarningCheckListener {
        void onWarningCheck();
    }

    private final HashMap<String, Long> mLastSeen = new HashMap<String, Long>();
    private final ArrayList<WarningCheckListener> mListeners = new ArrayList<WarningCheckListener>();
    private Timer mTimer;

    public synchronized void addListener(WarningCheckListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        // The daemon timer does not keep the process alive. Its first check runs one interval, 15
        // s, after the first listener is added.
        if (mTimer == null) {
            mTimer = new Timer(LOG_TAG, true);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    check();
                }
            }, CHECK_INTERVAL, CHECK_INTERVAL);
        }
    }

    public synchronized void removeListener(WarningCheckListener listener) {
        mListeners.remove(listener);
        // A cancelled Timer cannot be scheduled again, so it is dropped here and the next
        // addListener builds a new one.
        if (mListeners.isEmpty() && mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public synchronized void updateSender(String senderID) {
        mLastSeen.put(senderID, System.currentTimeMillis());
    }

    public synchronized boolean areSendersPresent() {
        long now = System.currentTimeMillis();
        for (long lastSeen : mLastSeen.values()) {
            // Presence is computed from the raw timestamps, so the answer holds even when no timer
            // is pruning entries.
            if (now - lastSeen <= PRESENCE_TIMEOUT) {
                return true;
            }
        }
        return false;
    }

    private void check() {
        boolean warn = false;
        ArrayList<WarningCheckListener> listeners;
        synchronized (this) {
            long now = System.currentTimeMillis();
            Iterator<Long> it = mLastSeen.values().iterator();
            while (it.hasNext()) {
                long quiet = now - it.next();
                if (quiet > PRESENCE_TIMEOUT) {
                    // Removal has to go through the iterator; removing from mLastSeen directly
                    // while iterating would throw ConcurrentModificationException.
                    it.remove();
                } else if (quiet > WARNING_TIMEOUT) {
                    warn = true;
                }
            }
            // Copying under the lock and calling after it is released lets a listener call
            // addListener, removeListener or updateSender from its callback.
            listeners = new ArrayList<WarningCheckListener>(mListeners);
        }
        // Listeners get one warning per check, however many senders are quiet.
        if (warn) {
            Logger.d(LOG_TAG, "A sender has been quiet for " + WARNING_TIMEOUT + " ms");
            for (WarningCheckListener listener : listeners) {
                listener.onWarningCheck();
            }
        }
    }
}
