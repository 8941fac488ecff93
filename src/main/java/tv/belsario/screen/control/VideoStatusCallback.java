/*
 * A callback that sendStatus receives from the status task; it keeps a reference to that task and
 * does nothing on success or failure.
 */
package tv.belsario.screen.control;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/*
 * Ignores the result of sending a video status.
 */

final class VideoStatusCallback implements ICommandCallback<Boolean> {
    final ScreenController.StatusTimerTask statusTask;

    VideoStatusCallback(ScreenController.StatusTimerTask statusTimerTask) {
        this.statusTask = statusTimerTask;
    }

    @Override
    public void onSuccess(Boolean result) {

    }

    @Override
    public void onFailure(BelsarioError error) {
    }
}
