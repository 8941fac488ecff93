/*
 * Runnable that PhysicalRemoteAdapterWithStop.stop posts; it presses and releases the back key on
 * the activity it holds.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

class StopKeyTask implements Runnable {

    final PhysicalRemoteAdapterWithStop adapter;
    final Activity activity;

    StopKeyTask(PhysicalRemoteAdapterWithStop adapter, Activity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Both down and up are sent because the activity's default back handling fires on the key
        // up that follows a tracked key down.
        KeyEvent keyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(keyDownEvent);

        KeyEvent keyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(keyUpEvent);
    }
}
