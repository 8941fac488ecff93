package tv.belsario.screen.api.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;

@RunWith(RobolectricTestRunner.class)
public class PlayerAdaptersTest {

    public static class KeyActivity extends Activity {
        final List<String> keys = new ArrayList<>();

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            keys.add(KeyEvent.keyCodeToString(event.getKeyCode()) + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
            return true;
        }
    }

    static class RecordingAdapter extends VZBAdapter {
        final List<String> calls = new ArrayList<>();
        @Override public void pause() { calls.add("pause"); }
        @Override public void play() { calls.add("play"); }
        @Override public void skipNext() { calls.add("skipNext"); }
        @Override public void skipPrev() { calls.add("skipPrev"); }
        @Override public void stop() { calls.add("stop"); }
    }

    @Test
    public void physicalRemoteAdaptersInjectKeysAndPassCommandsOn() {
        KeyActivity activity = Robolectric.buildActivity(KeyActivity.class).setup().get();
        RecordingAdapter player = new RecordingAdapter();
        PhysicalRemoteAdapterWithStop remote = new PhysicalRemoteAdapterWithStop(player);
        remote.setActivity(activity);

        remote.pause();
        remote.play();
        remote.skipNext();
        remote.skipPrev();
        remote.stop();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("KEYCODE_MEDIA_PLAY_PAUSE down", "KEYCODE_MEDIA_PLAY_PAUSE down",
                "KEYCODE_MEDIA_FAST_FORWARD down", "KEYCODE_MEDIA_REWIND down",
                "KEYCODE_BACK down", "KEYCODE_BACK up"), activity.keys);
        assertEquals(List.of("pause", "play", "skipNext", "skipPrev", "stop"), player.calls);

        activity.keys.clear();
        PhysicalRemoteAdapter plain = new PhysicalRemoteAdapter(player);
        plain.setActivity(activity);
        plain.pause();
        plain.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("KEYCODE_MEDIA_PLAY_PAUSE down"), activity.keys);
        assertEquals("stop", player.calls.get(player.calls.size() - 1));
    }

    @Test
    public void mediaControllerAdapterReadsAndDrivesTheActivitysMediaSession() {
        List<String> calls = new ArrayList<>();
        MediaSessionCompat session = new MediaSessionCompat(RuntimeEnvironment.getApplication(), "test");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPause() { calls.add("pause"); }
            @Override public void onPlay() { calls.add("play"); }
            @Override public void onSeekTo(long pos) { calls.add("seek " + pos); }
            @Override public void onStop() { calls.add("stop"); }
        });
        session.setActive(true);
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 5000, 1f).build());
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "guid-1")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 60000).build());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaControllerCompat.setMediaController(activity, session.getController());
        MediaControllerPlayerAdapter adapter = new MediaControllerPlayerAdapter();
        adapter.setActivity(activity);

        VideoStatus status = adapter.getVideoStatus();
        assertEquals(PlaybackStatus.PLAYING, status.mPlaybackStatus);
        assertEquals(5000, status.mPosition);
        assertEquals(60000, status.mDuration);
        assertEquals("guid-1", status.mGUID);

        adapter.pause();
        adapter.play();
        adapter.seek(7000);
        adapter.stop(101);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("pause", "play", "seek 7000", "stop"), calls);
    }

    static class FakePlayerControl implements MediaController.MediaPlayerControl {
        boolean playing;
        int position;
        final List<String> calls = new ArrayList<>();
        @Override public void start() { calls.add("start"); }
        @Override public void pause() { calls.add("pause"); }
        @Override public int getDuration() { return 60000; }
        @Override public int getCurrentPosition() { return position; }
        @Override public void seekTo(int pos) { calls.add("seek " + pos); }
        @Override public boolean isPlaying() { return playing; }
        @Override public int getBufferPercentage() { return 0; }
        @Override public boolean canPause() { return true; }
        @Override public boolean canSeekBackward() { return true; }
        @Override public boolean canSeekForward() { return true; }
        @Override public int getAudioSessionId() { return 0; }
    }

    @Test
    public void mediaPlayerControlAdapterReportsAndDrivesThePlayer() {
        FakePlayerControl control = new FakePlayerControl();
        MediaPlayerControlAdapter adapter = new MediaPlayerControlAdapter(control);

        control.playing = true;
        control.position = 5000;
        VideoStatus status = adapter.getVideoStatus();
        assertEquals(PlaybackStatus.PLAYING, status.mPlaybackStatus);
        assertEquals(5000, status.mPosition);
        assertEquals(60000, status.mDuration);

        control.playing = false;
        status = adapter.getVideoStatus();
        assertEquals(PlaybackStatus.PAUSED_BY_UNKNOWN, status.mPlaybackStatus);
        assertEquals(5000, status.mPosition);
        assertEquals(60000, status.mDuration);

        adapter.play();
        adapter.pause();
        adapter.seek(9000);
        assertEquals(List.of("start", "pause", "seek 9000"), control.calls);
    }
}
