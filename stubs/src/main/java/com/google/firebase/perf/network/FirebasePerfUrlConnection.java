// Stand-in for Firebase Performance Monitoring's URL connection wrapper (firebase-perf is not
// served): no performance tracing here, the connection is handed back as it is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object urlConnection) {
        return urlConnection;
    }
}
