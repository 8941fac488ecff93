/*
 * Keeps a partner ID and display name in static fields and broadcasts them to the
 * com.amazon.tv.launcher package, together with the play action, this app's package and activity
 * class, and the name of the intent extra that carries data. register stores the values and sends
 * the first broadcast. Any later sendCapabilities call resends the same values.
 */
package tv.belsario.screen.launcher;

import android.content.Context;
import android.content.Intent;

// Broadcasts the app's play capabilities to the Amazon launcher once registered.
public class AmazonCapabilityBroadcaster {

    public static final String GUID_EXTRA_NAME = "guid";
    /**
     * Shared by all callers. Only register sets it, and sendCapabilities checks it before sending.
     */
    public static boolean registered;

    public static String partnerId;
    public static String displayName;

    public static void register(Context context, String theParterId, String theDisplayName) {
        // The flag and both values are set before sendCapabilities runs, so the first broadcast
        // goes out with them.
        registered = true;
        partnerId = theParterId;
        displayName = theDisplayName;
        sendCapabilities(context);
    }

    // Does nothing until register has been called.
    public static void sendCapabilities(Context context) {
        if (registered) {
            Intent sendIntent = new Intent();
            sendIntent.setPackage("com.amazon.tv.launcher");
            sendIntent.setAction("com.amazon.device.CAPABILITIES");
            sendIntent.putExtra("amazon.intent.extra.PLAY_INTENT_ACTION", "tv.belsario.screen.PLAY");
            sendIntent.putExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE", context.getPackageName());
            sendIntent.putExtra("amazon.intent.extra.PLAY_INTENT_CLASS", "tv.belsario.screen.BelsarioActivity");
            sendIntent.putExtra("amazon.intent.extra.PARTNER_ID", partnerId);
            sendIntent.putExtra("amazon.intent.extra.DISPLAY_NAME", displayName);
            // Names the extra, "guid", in which the launcher is to put data in the play intent it
            // sends.
            sendIntent.putExtra("amazon.intent.extra.DATA_EXTRA_NAME", GUID_EXTRA_NAME);
            context.sendBroadcast(sendIntent);
        }
    }
}
