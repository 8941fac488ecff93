/*
 * Checks that CapabilityRequestReceiver answers a capability request with a broadcast only once
 * AmazonCapabilityBroadcaster.register has been called, and that the answer carries the launcher
 * package, the capabilities action and the play-intent extras.
 */
package tv.belsario.screen.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CapabilityBroadcastTest {

    @Test
    public void receiverAnswersWithTheRegisteredCapabilitiesOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // Sizes are read from this list after each later step, so the assertions expect it to
        // reflect broadcasts sent after this call.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();

        new CapabilityRequestReceiver().onReceive(app, new Intent());
        // With nothing registered, the receiver sends no answer.
        assertEquals(0, sent.size());

        AmazonCapabilityBroadcaster.register(app, "partner", "Shows");
        new CapabilityRequestReceiver().onReceive(app, new Intent());
        // Register and the second request together account for two broadcasts; the test takes the
        // later one, at index 1, as the receiver's answer.
        assertEquals(2, sent.size());
        Intent answer = sent.get(1);
        assertEquals("com.amazon.tv.launcher", answer.getPackage());
        assertEquals("com.amazon.device.CAPABILITIES", answer.getAction());
        assertEquals("tv.belsario.screen.BelsarioActivity", answer.getStringExtra("amazon.intent.extra.PLAY_INTENT_CLASS"));
        assertEquals(app.getPackageName(), answer.getStringExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE"));
        assertEquals("partner", answer.getStringExtra("amazon.intent.extra.PARTNER_ID"));
        // The data extra name is the fixed key guid, not one of the registered values.
        assertEquals("guid", answer.getStringExtra("amazon.intent.extra.DATA_EXTRA_NAME"));
    }
}
