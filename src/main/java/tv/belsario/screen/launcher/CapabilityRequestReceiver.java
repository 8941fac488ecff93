package tv.belsario.screen.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives capability requests and answers them by resending the app's capabilities
// to the Amazon launcher.
public class CapabilityRequestReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "CapabilityRequestReceiver";

    /**
     * Every request gets the same answer; before register has run, sendCapabilities sends nothing.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        AmazonCapabilityBroadcaster.sendCapabilities(context);
    }
}
