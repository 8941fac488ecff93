/*
 * Drives the two VideoSanitizer kinds, which SanitizerFactory picks by the VideoInfo live flag,
 * through sequences of statuses. Each case checks how sanitize rewrites status, position and
 * duration in place and what it returns. Within a test the same instance is reused, so later cases
 * depend on what earlier ones left behind, such as the last good position and duration, or whether
 * a live stream has played yet. As the assertions show, the second argument set to true gives
 * PAUSED_BY_AD and the third gives BUFFERING.
 */
package tv.belsario.screen.sanitizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;

@RunWith(RobolectricTestRunner.class)
public class VideoSanitizerTest {

    /**
     * Builds a VideoStatus with only status, position and duration set; sanitize changes it in
     * place, so each case needs a fresh one.
     */
    private static VideoStatus status(PlaybackStatus st, int position, int duration) {
        VideoStatus s = new VideoStatus();
        s.mPlaybackStatus = st;
        s.mPosition = position;
        s.mDuration = duration;
        return s;
    }

    @Test
    public void vodFillsMissingValuesAndEndsNearTheEnd() {
        VideoSanitizer vod = SanitizerFactory.create(new VideoInfo("v", false));
        assertTrue(vod instanceof VodVideoSanitizer);

        // Before anything has played, an INTERRUPTED status at 0 of 0 makes sanitize return false.
        assertFalse(vod.sanitize(status(PlaybackStatus.INTERRUPTED, 0, 0), false, false));

        VideoStatus s = status(PlaybackStatus.UNKNOWN, 1000, 60000);
        // UNKNOWN with a real position becomes PLAYING and sanitize returns true.
        assertTrue(vod.sanitize(s, false, false));
        assertEquals(PlaybackStatus.PLAYING, s.mPlaybackStatus);

        // A zero position and a -1 duration are replaced by the last values seen, 1000 and 60000
        // from the case above.
        s = status(PlaybackStatus.PLAYING, 0, -1);
        vod.sanitize(s, false, false);
        assertEquals(1000, s.mPosition);
        assertEquals(60000, s.mDuration);

        s = status(PlaybackStatus.PAUSED_BY_UNKNOWN, 2000, 60000);
        vod.sanitize(s, false, false);
        assertEquals(PlaybackStatus.PAUSED_BY_USER, s.mPlaybackStatus);

        // 58500 of 60000 is 1.5 s from the end and comes out FINISHED.
        s = status(PlaybackStatus.PLAYING, 58500, 60000);
        vod.sanitize(s, false, false);
        assertEquals(PlaybackStatus.FINISHED, s.mPlaybackStatus);

        // After a FINISHED, a PLAYING status becomes ZOMBIED, yet sanitize still returns true.
        s = status(PlaybackStatus.PLAYING, 30000, 60000);
        assertTrue(vod.sanitize(s, false, false));
        assertEquals(PlaybackStatus.ZOMBIED, s.mPlaybackStatus);
    }

    @Test
    public void vodReportsLoadingAdsPodsAndFinishesInterruptsNearTheEnd() {
        // A new instance, so nothing is carried over from the previous test.
        VideoSanitizer vod = new VodVideoSanitizer();

        // A position of 70000, past the 60000 duration, is reported as LOADING with the position
        // set to -1.
        VideoStatus s = status(PlaybackStatus.PLAYING, 70000, 60000);
        vod.sanitize(s, false, false);
        assertEquals(PlaybackStatus.LOADING, s.mPlaybackStatus);
        assertEquals(-1, s.mPosition);

        s = status(PlaybackStatus.PLAYING, 10000, 60000);
        vod.sanitize(s, true, false);
        assertEquals(PlaybackStatus.PAUSED_BY_AD, s.mPlaybackStatus);

        s = status(PlaybackStatus.PLAYING, 11000, 60000);
        vod.sanitize(s, false, true);
        assertEquals(PlaybackStatus.BUFFERING, s.mPlaybackStatus);

        // INTERRUPTED at 50000 of 60000, 10 s from the end, is turned into FINISHED and sanitize
        // returns true.
        s = status(PlaybackStatus.INTERRUPTED, 50000, 60000);
        assertTrue(vod.sanitize(s, false, false));
        assertEquals(PlaybackStatus.FINISHED, s.mPlaybackStatus);
    }

    @Test
    public void liveLoadsUntilFirstPlayAndHidesPositions() {
        VideoSanitizer live = SanitizerFactory.create(new VideoInfo("l", true));
        assertTrue(live instanceof LiveVideoSanitizer);

        // FINISHED before any playback makes sanitize return false.
        assertFalse(live.sanitize(status(PlaybackStatus.FINISHED, 0, 0), false, false));

        // Until the first PLAYING, a live stream reports LOADING, and its position and duration
        // are zeroed.
        VideoStatus s = status(PlaybackStatus.BUFFERING, 5000, 9000);
        live.sanitize(s, false, false);
        assertEquals(PlaybackStatus.LOADING, s.mPlaybackStatus);
        assertEquals(0, s.mPosition);
        assertEquals(0, s.mDuration);

        s = status(PlaybackStatus.PLAYING, 6000, 9000);
        live.sanitize(s, false, false);
        assertEquals(PlaybackStatus.PLAYING, s.mPlaybackStatus);

        // Once PLAYING has been seen, BUFFERING passes through unchanged.
        s = status(PlaybackStatus.BUFFERING, 6000, 9000);
        live.sanitize(s, false, false);
        assertEquals(PlaybackStatus.BUFFERING, s.mPlaybackStatus);

        s = status(PlaybackStatus.PLAYING, 6000, 9000);
        live.sanitize(s, true, false);
        assertEquals(PlaybackStatus.PAUSED_BY_AD, s.mPlaybackStatus);

        // INTERRUPTED after playback is reported and kept as it is.
        s = status(PlaybackStatus.INTERRUPTED, 0, 0);
        assertTrue(live.sanitize(s, false, false));
        assertEquals(PlaybackStatus.INTERRUPTED, s.mPlaybackStatus);

        // After the INTERRUPTED, a PLAYING status becomes ZOMBIED.
        s = status(PlaybackStatus.PLAYING, 0, 0);
        live.sanitize(s, false, false);
        assertEquals(PlaybackStatus.ZOMBIED, s.mPlaybackStatus);
    }
}
