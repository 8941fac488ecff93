package tv.belsario.screen;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.launcher.AmazonCapabilityBroadcaster;

/**
 * The play target that AmazonCapabilityBroadcaster advertises to the launcher: the video named by
 * the "guid" extra is started through the app adapter, as a remote's start_video would be.
 */
public class BelsarioActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String guid = getIntent().getStringExtra(AmazonCapabilityBroadcaster.GUID_EXTRA_NAME);
        // A missing or empty guid starts nothing; a given one plays from position 0.
        if (!TextUtils.isEmpty(guid)) {
            ScreenController.getInstance().startPlayback(new VideoInfo(guid), 0);
        }
        // Finished in every case; the activity only forwards the request and sets no content.
        finish();
    }
}
