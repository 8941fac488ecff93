/*
 * Decides whether a sign-in should show a welcome toast. It picks a label from the full name or,
 * failing that, the login. It applies displayMode, using the time the popover was last shown,
 * overall or per label, compared against the controller's foregroundSinceMs. A popover can show
 * again when the app came to the foreground after the last showing.
 */
package tv.belsario.screen.welcome;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.HashMap;

import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class WelcomePopover {

    private static final String TAG = "VZBSDK::WelcomePopover";

    /**
     * Starts at -1, so in SHOW_ONCE mode the first check against any non-negative foreground time
     * passes.
     */
    private long lastShownTime = -1;

    public static WelcomePopover instance;

    public DisplayMode displayMode = DisplayMode.SHOW_ONCE_PER_USER;

    /**
     * Keyed by label, so two users with the same full name share one entry.
     */
    private HashMap<String, Long> shownUsers = new HashMap<>();

    public enum DisplayMode {
        SHOW_ONCE,
        SHOW_ONCE_PER_USER,
        SHOW_ALWAYS
    }

    public static WelcomePopover getInstance() {
        if (instance == null) {
            instance = new WelcomePopover();
        }
        return instance;
    }

    private WelcomePopover() {

    }

    /**
     * The time is recorded before the toast is posted to the UI thread, so a quick second sign-in
     * already sees it.
     */
    private void showPopover(String userLabel) {
        lastShownTime = Calendar.getInstance().getTimeInMillis();
        shownUsers.put(userLabel, lastShownTime);

        AsyncManager.runOnUI(new WelcomeToast(this, userLabel));
    }

    public void onSignIn(SigninEvent signinData) {

        if (signinData == null) {
            return;
        }

        Logger.v(TAG, "Signin event = " + signinData.toString());

        String userLabel = signinData.getUserFullName();
        String userLogin = signinData.getUserLogin();

        if (TextUtils.isEmpty(userLabel)) {
            userLabel = userLogin;
        }

        if (TextUtils.isEmpty(userLabel)) {
            Logger.d(TAG, "Empty user label");
            return;
        }

        Logger.v(TAG, "User label = " + userLabel);

        if (displayMode == DisplayMode.SHOW_ALWAYS) {
            showPopover(userLabel);
        } else if (displayMode == DisplayMode.SHOW_ONCE) {
            // For example, if the popover was shown at 1000 and foregroundSinceMs is still 500,
            // nothing shows. After the app returns to the foreground at 5000, it shows again.
            if (ScreenController.getInstance().lifecycleCallbacks.foregroundSinceMs > lastShownTime) {
                showPopover(userLabel);
            }
        } else if (displayMode == DisplayMode.SHOW_ONCE_PER_USER) {

            if (!shownUsers.containsKey(userLabel)) {
                showPopover(userLabel);
            } else {
                long shownTime = shownUsers.get(userLabel);

                // The same foreground test as SHOW_ONCE, applied to the last time this label was
                // shown.
                if (ScreenController.getInstance().lifecycleCallbacks.foregroundSinceMs > shownTime) {
                    showPopover(userLabel);
                }

            }

        }

    }

}
