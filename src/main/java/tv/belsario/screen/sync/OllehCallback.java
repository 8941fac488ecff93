/*
 * Result handler for OLLEH messages: a successful send needs no action, and a failure is only
 * logged, leaving the controller's state unchanged.
 */
package tv.belsario.screen.sync;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

class OllehCallback implements ICommandCallback<Boolean> {

    final SyncController controller;

    OllehCallback(SyncController controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess(Boolean arg) {
    }

    @Override
    public void onFailure(BelsarioError err) {
        Logger.d("VZBSDK_SyncController", "Could not send OLLEH msg");
    }
}
