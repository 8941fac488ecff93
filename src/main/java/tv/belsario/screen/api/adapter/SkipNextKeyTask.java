/*
 * Runnable that PhysicalRemoteAdapter.skipNext posts; it dispatches a fast-forward key down to the
 * activity it holds.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

class SkipNextKeyTask implements Runnable {
    final PhysicalRemoteAdapter adapter;
    final Activity activity;

    SkipNextKeyTask(PhysicalRemoteAdapter adapter, Activity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Sending a key down only.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // The app's fast-forward key handling decides what skipping to the next item does.
        activity.dispatchKeyEvent(keyEvent);
    }
}
