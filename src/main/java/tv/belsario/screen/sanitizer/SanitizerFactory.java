/*
 * Returns a new sanitizer on each call, live or on-demand as videoInfo.isLive() reports, so each
 * created instance starts with fresh state.
 */
package tv.belsario.screen.sanitizer;

import tv.belsario.screen.api.messages.VideoInfo;

public class SanitizerFactory {

    public static VideoSanitizer create(VideoInfo videoInfo) {

        if (videoInfo.isLive()) {
            return new LiveVideoSanitizer();
        }

        return new VodVideoSanitizer();
    }
}
