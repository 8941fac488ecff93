package tv.belsario.screen.api.adapter;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Player adapter that keeps a weak reference to the activity playing the video.
 *
 *   It is also the actual system an app developer has to extend and implement. Typically, any app
 *   must implement the pause, play, seek methods and also setup a mechanism to push current
 *   playing video position and duration, to the VZB SDK.
 */

public class BelsarioPlayerAdapter extends VZBAdapter {

    /**
     * A weak reference, so the adapter does not keep a finished activity alive; get may return
     * null at any time.
     */
    public WeakReference<Activity> mActivityRef;

    public BelsarioPlayerAdapter() {
        super();
    }

    public BelsarioPlayerAdapter(VZBAdapter adapterAfter) {
        super(adapterAfter);
    }

    public Activity getActivity() {
        return (mActivityRef != null) ? mActivityRef.get() : null;
    }

    public void removeActivity() {
        if (mActivityRef != null) {
            mActivityRef.clear();
        }
    }

    public void setActivity(Activity activity) {
        // Clears the old reference before replacing it, so a stale activity is not reachable
        // through it.
        removeActivity();
        mActivityRef = new WeakReference<>(activity);
    }
}
