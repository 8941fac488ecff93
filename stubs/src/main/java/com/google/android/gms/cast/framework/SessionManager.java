// Stand-in for the Google Cast sender framework's SessionManager (not served): the current Cast
// session, which a run or test starts with the receiver that plays the Cast device's app, as a user
// picking a device would, and ends.
package com.google.android.gms.cast.framework;

public class SessionManager {

    private volatile CastSession currentSession;

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Stand-in only: starts a session on a device whose receiver app is the one given. */
    public CastSession startSession(CastSession.Receiver receiver) {
        currentSession = new CastSession(receiver);
        return currentSession;
    }

    public void endCurrentSession(boolean stopCasting) {
        // stopCasting ignored; Cast ends the session asynchronously.
        currentSession = null;
    }
}
