package example;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * The embedding app's app adapter: on a start request it opens a pretend player for the video
 * and hands it to the SDK, as an app's player screen would; it prints every call.
 */
class ExampleAppAdapter extends BelsarioAppAdapter {

    @Override
    public void onStart(VideoInfo videoInfo, int position) {
        ScreenExample.print("app", "onStart(" + videoInfo.getGUID() + " \"" + videoInfo.getTitle() + "\", " + position + ")");
        // Each start request builds a new player at the requested position and registers it for
        // that video, so the SDK's status polls and commands then go to that player.
        Belsario.getInstance().setPlayerAdapter(videoInfo, new PretendPlayer(videoInfo, position));
    }

    @Override
    public void onEvent(CustomEvent customEvent) {
        ScreenExample.print("app", "onEvent(" + customEvent.getEventType() + " " + customEvent.getEventData() + ")");
    }
}
