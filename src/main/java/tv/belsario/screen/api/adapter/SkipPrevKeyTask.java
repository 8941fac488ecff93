/*
 * Runnable that PhysicalRemoteAdapter.skipPrev posts; it dispatches a rewind key down to the
 * activity it holds.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

class SkipPrevKeyTask implements Runnable {
    final PhysicalRemoteAdapter adapter;
    final Activity activity;

    SkipPrevKeyTask(PhysicalRemoteAdapter adapter, Activity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Sending a key down only.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND);
        // The app's rewind key handling decides what skipping to the previous item does.
        activity.dispatchKeyEvent(keyEvent);
    }
}
