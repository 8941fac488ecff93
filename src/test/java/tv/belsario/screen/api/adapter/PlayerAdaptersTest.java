/*
 * Checks three player adapters against fakes: one turns commands into media key events on an
 * activity while still passing them to a wrapped adapter, one reads and drives the media session
 * attached to an activity, and one works over a MediaPlayerControl. Each fake records only what
 * reaches it, as strings. Each test issues a series of commands and then asserts the exact order
 * of the keys or calls that came through.
 */
package tv.belsario.screen.api.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.MediaController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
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

    /**
     * Records each key event as "code down" or "code up" and returns true to consume it, so no
     * event goes on to the activity's default key handling.
     */
    public static class KeyActivity extends Activity {
        final List<String> keys = new ArrayList<>();

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            keys.add(event.getKeyCode() + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
            return true;
        }
    }

    /**
     * Records which command reached the wrapped adapter; only these five overrides are recorded,
     * any other call leaves calls unchanged.
     */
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
        // The WithStop variant is expected to send BACK on stop as a full press, a down then an up
        // event, while every other command sends only a down event.
        PhysicalRemoteAdapterWithStop remote = new PhysicalRemoteAdapterWithStop(player);
        remote.setActivity(activity);

        remote.pause();
        remote.play();
        remote.skipNext();
        remote.skipPrev();
        remote.stop();
        // Idling the main looper runs any key dispatch posted to it, so the key list is complete
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // pause and play both map to the single PLAY_PAUSE key, so the same down event appears
        // twice; skipNext and skipPrev map to FAST_FORWARD and REWIND.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE + " down", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE + " down",
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD + " down", KeyEvent.KEYCODE_MEDIA_REWIND + " down",
                KeyEvent.KEYCODE_BACK + " down", KeyEvent.KEYCODE_BACK + " up"), activity.keys);
        assertEquals(List.of("pause", "play", "skipNext", "skipPrev", "stop"), player.calls);
        remote.removeActivity();
        remote.stop();
        // Calls 0 to 4 come from the first round, so the sublist from index 5 holds only what the
        // stop after removeActivity added: with no activity the command is still passed on.
        assertEquals(List.of("stop"), player.calls.subList(5, player.calls.size()));

        activity.keys.clear();
        PhysicalRemoteAdapter plain = new PhysicalRemoteAdapter(player);
        plain.setActivity(activity);
        plain.pause();
        plain.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // The plain adapter injects PLAY_PAUSE for pause but no key at all for stop, though stop
        // still reaches the wrapped adapter.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE + " down"), activity.keys);
        assertEquals("stop", player.calls.get(player.calls.size() - 1));
    }

    /**
     * Robolectric's media sessions do not pass transport controls on, so the controller's link to
     * the session (the system's binder on a device) is replaced by one that records the commands.
     */
    private static List<String> recordSessionCommands(MediaControllerCompat controller) throws Exception {
        List<String> calls = new ArrayList<>();
        // The field belongs to the platform MediaController that the compat controller wraps,
        // which is why it is reached through getMediaController().
        Field binder = android.media.session.MediaController.class.getDeclaredField("mSessionBinder");
        binder.setAccessible(true);
        binder.set(controller.getMediaController(), Proxy.newProxyInstance(binder.getType().getClassLoader(),
                new Class<?>[] {binder.getType()}, (proxy, method, args) -> {
                    // Records the method name, plus the second argument when there are at least
                    // two: seekTo yields "seekTo 7000", while calls with one argument or none
                    // record the bare name. Null is returned for every method.
                    calls.add(method.getName() + (args != null && args.length > 1 ? " " + args[1] : ""));
                    return null;
                }));
        return calls;
    }

    @Test
    public void mediaControllerAdapterReadsAndDrivesTheActivitysMediaSession() throws Exception {
        MediaSessionCompat session = new MediaSessionCompat(RuntimeEnvironment.getApplication(), "test");
        Bundle extras = new Bundle();
        // The duration travels in the playback state's extras under the metadata duration key; no
        // metadata is set on the session, so the 60000 asserted below can only come from here.
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 60000);
        // Paused at 5000 ms with speed 0, so the reported position cannot move on between here and
        // the read below.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 5000, 0f).setExtras(extras).build());
        MediaControllerCompat controller = session.getController();
        List<String> calls = recordSessionCommands(controller);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter gets the session only through the activity it is given, so the controller
        // must be attached to that activity first.
        MediaControllerCompat.setMediaController(activity, controller);
        MediaControllerPlayerAdapter adapter = new MediaControllerPlayerAdapter();
        adapter.setActivity(activity);

        VideoStatus status = adapter.getVideoStatus();
        assertEquals(PlaybackStatus.PAUSED_BY_USER, status.mPlaybackStatus);
        assertEquals(5000, status.mPosition);
        assertEquals(60000, status.mDuration);

        adapter.play();
        adapter.pause();
        adapter.seek(7000);
        adapter.skipNext();
        // stop takes an int, but only a plain "stop" reaches the session; skipNext arrives there
        // as "next".
        adapter.stop(101);
        assertEquals(List.of("play", "pause", "seekTo 7000", "next", "stop"), calls);
    }

    /**
     * Reports a fixed 60000 ms duration and whatever playing flag and position the test sets; only
     * start, pause and seekTo are recorded.
     */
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
        // A control that is not playing gives no reason for it, so the adapter reports
        // PAUSED_BY_UNKNOWN rather than PAUSED_BY_USER; position and duration still come through
        // unchanged.
        assertEquals(PlaybackStatus.PAUSED_BY_UNKNOWN, status.mPlaybackStatus);
        assertEquals(5000, status.mPosition);
        assertEquals(60000, status.mDuration);

        // play maps to start on the control, the only way MediaPlayerControl has to resume.
        adapter.play();
        adapter.pause();
        adapter.seek(9000);
        assertEquals(List.of("start", "pause", "seek 9000"), control.calls);
    }
}
