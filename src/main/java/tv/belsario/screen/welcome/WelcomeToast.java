package tv.belsario.screen.welcome;

import android.widget.Toast;

import tv.belsario.screen.control.ScreenController;
import tv.belsario.utils.Logger;

/**
 * Run on the UI thread via AsyncManager; shows "Welcome <label>" as a long toast using the
 * controller's application context.
 */
class WelcomeToast implements Runnable {

    final WelcomePopover owner;
    final String userLabel;

    WelcomeToast(WelcomePopover owner, String userLabel) {
        this.owner = owner;
        this.userLabel = userLabel;
    }

    @Override
    public void run() {

        Logger.i("VZBSDK::WelcomePopover", "Showing welcome popover for " + userLabel);
        Toast.makeText(ScreenController.getInstance().context, "Welcome " + userLabel, Toast.LENGTH_LONG).show();
    }
}
