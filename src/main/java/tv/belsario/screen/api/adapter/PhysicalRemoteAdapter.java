/*
 * Turns pause, play, skip-next and skip-prev commands into media key events on the current
 * activity, then passes each command to the superclass. Key tasks go through runOnUiThread, which
 * runs them at once when called on the UI thread and queues them otherwise. Off the UI thread, the
 * superclass may handle the command before the key is dispatched. Without an activity, only the
 * superclass call happens.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;

public class PhysicalRemoteAdapter extends BasePhysicalRemoteAdapter {

    public PhysicalRemoteAdapter() {
        super();
    }

    public PhysicalRemoteAdapter(VZBAdapter adapterAfter) {
        super(adapterAfter);
    }

    @Override
    public void pause() {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new PauseKeyTask(this, activity));
        }

        super.pause();
    }

    @Override
    public void play() {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new PlayKeyTask(this, activity));
        }

        super.play();
    }

    @Override
    public void skipNext() {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new SkipNextKeyTask(this, activity));
        }

        super.skipNext();
    }

    @Override
    public void skipPrev() {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new SkipPrevKeyTask(this, activity));
        }

        super.skipPrev();
    }
}
