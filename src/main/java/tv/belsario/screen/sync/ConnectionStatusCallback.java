/*
 * Mirrors channel connection events into the SyncController's connected and connecting flags and
 * forwards them to its playback listener; a successful connection also announces this side with an
 * "upd" hello.
 */
package tv.belsario.screen.sync;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

class ConnectionStatusCallback implements IChannelProvider.IChannelStatusCallback {

    final SyncController controller;

    ConnectionStatusCallback(SyncController controller) {
        this.controller = controller;
    }

    @Override
    public void onConnectionFailure(BelsarioError error) {
        Logger.v("VZBSDK_SyncController", "SyncController connection failure!");
        // Failure and disconnection reset both flags the same way, so after either one the
        // controller is neither connected nor trying to connect.
        controller.connected = false;
        controller.connecting = false;
        controller.playback.onSyncDisconnected();
    }

    @Override
    public void onConnectionSuccess() {
        Logger.d("VZBSDK_SyncController", "SyncController connection Success");
        controller.connected = true;
        controller.connecting = false;
        controller.playback.onSyncConnected();
        // The hello goes out only after the flags and playback are updated, so the controller
        // already counts as connected when it is sent.
        controller.sendHello("upd");
    }

    @Override
    public void onDisconnection(BelsarioError error) {
        Logger.v("VZBSDK_SyncController", "SyncController connection failure!");
        controller.connected = false;
        controller.connecting = false;
        controller.playback.onSyncDisconnected();
    }
}
