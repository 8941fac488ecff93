// Stand-in for the Google Cast sender framework's CastContext (not served): the app's one context,
// holding the session manager.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {

    private static final CastContext sharedInstance = new CastContext();

    private final SessionManager sessionManager = new SessionManager();

    public static CastContext getSharedInstance(Context context) {
        // Context ignored; Cast initialises from it.
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
