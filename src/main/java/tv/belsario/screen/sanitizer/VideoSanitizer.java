/*
 * Implementations rewrite a VideoStatus in place; a false result means it was dropped.
 */
package tv.belsario.screen.sanitizer;

import tv.belsario.screen.api.messages.VideoStatus;

public interface VideoSanitizer {

    final String TAG = VideoSanitizer.class.getSimpleName();

    boolean sanitize(VideoStatus videoStatus, boolean isAdPlaying, boolean isPlayerActive);
}
