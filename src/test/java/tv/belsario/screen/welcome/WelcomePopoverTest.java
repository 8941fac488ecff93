/*
 * Checks that a signin CustomEvent handed to ScreenController shows a toast welcoming the user,
 * and that a repeat for the same login shows none. Both singletons are reset first so that no user
 * is remembered from earlier tests. The main looper is idled before each check so that posted
 * work, such as showing the toast, has run.
 */
package tv.belsario.screen.welcome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.control.ScreenController;

@RunWith(RobolectricTestRunner.class)
public class WelcomePopoverTest {

    /**
     * Builds the event JSON with the signin type and puts the user under data.authInfo.
     */
    private static CustomEvent signin(String fullName, String login) throws Exception {
        CustomEvent event = new CustomEvent();
        event.fromJSON(new JSONObject().put("type", "tv.belsario.homesign.signin").put("data",
                new JSONObject().put("authInfo", new JSONObject().put("userFullName", fullName).put("userLogin", login))));
        return event;
    }

    @Test
    public void signinShowsTheWelcomeToastOncePerUser() throws Exception {
        WelcomePopover.instance = null;
        ScreenController.instance = null;
        Belsario.getInstance().init(RuntimeEnvironment.getApplication(), "app-id", new BelsarioAppAdapter());

        ScreenController.getInstance().handleCustomEvent(signin("Jane Doe", "jane"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Welcome Jane Doe", ShadowToast.getTextOfLatestToast());

        ScreenController.getInstance().handleCustomEvent(signin("Jane Doe", "jane"));
        // The repeated jane event adds no toast, which leaves two in total. The empty full name
        // falls back to the login, so the latest toast reads Welcome bob.
        ScreenController.getInstance().handleCustomEvent(signin("", "bob"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Welcome bob", ShadowToast.getTextOfLatestToast());
    }
}
