/*
 * Injects the same media keys as PhysicalRemoteAdapter for pause, play and the skips, using its
 * own task classes. It adds stop, which injects a back key press and release. Each command is
 * still passed to the superclass after its key task is handed to the UI thread. Without an
 * activity, only the superclass call happens.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;

public class PhysicalRemoteAdapterWithStop extends BasePhysicalRemoteAdapter {

    public PhysicalRemoteAdapterWithStop() {
        super();
    }

    public PhysicalRemoteAdapterWithStop(VZBAdapter adapterAfter) {
        super(adapterAfter);
    }

    @Override
    public void pause() {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new StopAdapterPauseTask(this, activity));
        }

        super.pause();
    }

    @Override
    public void play() {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new StopAdapterPlayTask(this, activity));
        }

        super.play();
    }

    @Override
    public void skipNext() {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new StopAdapterSkipNextTask(this, activity));
        }

        super.skipNext();
    }

    @Override
    public void skipPrev() {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new StopAdapterSkipPrevTask(this, activity));
        }

        super.skipPrev();
    }

    /**
     * Only the no-argument stop is overridden; stop with a cookie takes the superclass path and
     * injects no key.
     */
    @Override
    public void stop() {

        // Reads mActivityRef directly instead of calling getActivity; a cleared weak reference
        // yields null, the same as an unset one.
        Activity activity = null;

        if (mActivityRef != null) {
            activity = mActivityRef.get();
        }

        if (activity == null) {
            // Without an activity no key is injected, but stop still goes down the chain, as the
            // other commands do.
            super.stop();
            return;
        }

        activity.runOnUiThread(new StopKeyTask(this, activity));

        super.stop();
    }
}
