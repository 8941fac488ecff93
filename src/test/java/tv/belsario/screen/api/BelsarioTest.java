/*
 * Robolectric tests of the SDK singleton's setup and of its adapter chain, a linked list walked
 * from getPlayerAdapter through getNext. Before each test, the singleton is cleared by reflection
 * and the controller by assignment. The tests check how init handles bad arguments, and the order
 * the links take as player, ad, video, remote and extra adapters are set and removed. They also
 * check that VideoInfos with one guid are equal, and that a player reporting PLAYING at 59000 of
 * 60000 gets dropped along with the session's video info.
 */
package tv.belsario.screen.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.adapter.NullAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapterWithStop;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.control.ScreenController;

@RunWith(RobolectricTestRunner.class)
public class BelsarioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BelsarioAppAdapter appAdapter = new BelsarioAppAdapter();

    /**
     * A test player that records calls to pause and reports whatever status the test sets. The
     * field is volatile so that a read on another thread sees the test's write.
     */
    static class Player extends BelsarioPlayerAdapter {
        final List<String> calls = new ArrayList<>();
        volatile VideoStatus status;
        @Override public void pause() { calls.add("pause"); }
        /**
         * Each call hands out a new VideoStatus built from status, or null while no status has
         * been set.
         */
        @Override public VideoStatus getVideoStatus() { return status == null ? null : new VideoStatus(status); }
    }

    @Before
    public void freshSdk() throws Exception {
        // The field is private, so it is cleared through reflection and each test starts with no
        // stored SDK instance.
        Field instance = Belsario.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ScreenController.instance = null;
    }

    private static List<Class<?>> chain(Belsario belsario) {
        List<Class<?>> classes = new ArrayList<>();
        // Walks from the head through getNext until null. The cast requires every link to be a
        // VZBAdapter.
        for (VZBAdapter a = (VZBAdapter) belsario.getPlayerAdapter(); a != null; a = a.getNext()) {
            classes.add(a.getClass());
        }
        return classes;
    }

    @Test
    public void initChecksItsArgumentsAndStartsTheController() {
        Belsario belsario = Belsario.getInstance();
        // Each of these four calls has one bad argument: an empty app id, a null application, a
        // null app adapter or null options. None of them stores the adapter or sets the
        // controller's lifecycle callbacks.
        belsario.init(app, "", appAdapter);
        belsario.init(null, "app-id", appAdapter);
        belsario.init(app, "app-id", null);
        belsario.init(app, "app-id", appAdapter, (BelsarioOptions) null);
        assertNull(belsario.getAppAdapter());
        assertNull(ScreenController.getInstance().lifecycleCallbacks);

        // initialize with valid arguments stores the adapter, starts the controller on this
        // application and leaves only the NullAdapter in the chain. This differs from init, which
        // also puts a remote adapter in front.
        belsario.initialize(app, "app-id", appAdapter);
        assertSame(appAdapter, belsario.getAppAdapter());
        assertNotNull(ScreenController.getInstance().lifecycleCallbacks);
        assertSame(app, ScreenController.getInstance().context);
        assertEquals(List.of(NullAdapter.class), chain(belsario));
    }

    @Test
    public void playerAdapterChainFollowsTheComments() {
        Belsario belsario = Belsario.getInstance();
        belsario.init(app, "app-id", appAdapter);
        assertEquals(List.of(PhysicalRemoteAdapterWithStop.class, NullAdapter.class), chain(belsario));

        Player player = new Player();
        // Setting a player replaces the remote link at the head.
        belsario.setPlayerAdapter(new VideoInfo("v1"), player);
        assertEquals(List.of(Player.class, NullAdapter.class), chain(belsario));

        VZBAdapter ad = new VZBAdapter();
        belsario.setAdAdapter(ad);
        VZBAdapter extension = new VZBAdapter();
        // The ad adapter is placed after the player, and addAdapter puts the extension at the
        // head. Removing the extension makes the player the head again.
        belsario.addAdapter(extension);
        assertSame(extension, belsario.getPlayerAdapter());
        assertSame(ad, player.getNext());
        belsario.removeAdapter(extension);
        assertSame(player, belsario.getPlayerAdapter());

        // A call through the head reaches the test player.
        belsario.getPlayerAdapter().pause();
        assertEquals(List.of("pause"), player.calls);

        // Removing the active adapter drops both the player and the ad link and clears the
        // session's video info.
        belsario.removeActiveAdapter();
        assertEquals(List.of(NullAdapter.class), chain(belsario));
        assertNull(ScreenController.getInstance().videoSession.getVideoInfo());
    }

    @Test
    public void videoAdapterChainKeepsTheRemoteAhead() {
        Belsario belsario = Belsario.getInstance();
        belsario.init(app, "app-id", appAdapter);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        VZBAdapter video = new VZBAdapter();
        // With a video adapter, the remote link stays at the head and holds the activity. The ad
        // adapter is then placed between the remote and the video.
        belsario.setVideoAdapter(activity, new VideoInfo("v2"), video);
        VZBAdapter ad = new VZBAdapter();
        belsario.setAdAdapter(ad);
        PhysicalRemoteAdapterWithStop remote = (PhysicalRemoteAdapterWithStop) belsario.getPlayerAdapter();
        assertSame(activity, remote.getActivity());
        assertSame(ad, remote.getNext());
        assertSame(video, ad.getNext());

        // Removing the active adapter drops the video behind the ad and releases the activity, but
        // the remote and ad links stay.
        belsario.removeActiveAdapter();
        assertSame(ad, remote.getNext());
        assertTrue(ad.getNext() instanceof NullAdapter);
        assertNull(remote.getActivity());

        // The head becomes a plain PhysicalRemoteAdapter, in front of the remaining ad link.
        belsario.setPhysicalRemoteAdapter();
        assertEquals(List.of(PhysicalRemoteAdapter.class, VZBAdapter.class, NullAdapter.class), chain(belsario));
    }

    @Test
    public void aPlayerChainSetAgainStaysWholeAndTheAdAdapterFollowsIt() {
        Belsario belsario = Belsario.getInstance();
        belsario.init(app, "app-id", appAdapter);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        belsario.setVideoAdapter(activity, new VideoInfo("v0"), new VZBAdapter());
        Player first = new Player();
        first.setNext(new Player());
        belsario.setPlayerAdapter(new VideoInfo("v1"), first);
        // Setting the same two-link player chain twice keeps each link once, and the video adapter
        // set earlier no longer appears.
        belsario.setPlayerAdapter(new VideoInfo("v2"), first);
        assertEquals(List.of(Player.class, Player.class, NullAdapter.class), chain(belsario));

        // The ad adapter goes after the last link of the player chain, not straight after its
        // head.
        belsario.setAdAdapter(new VZBAdapter());
        assertEquals(List.of(Player.class, Player.class, VZBAdapter.class, NullAdapter.class), chain(belsario));
    }

    @Test
    public void videoInfosWithOneGuidAreOneKey() {
        // Two VideoInfos with the same guid count as one key, so the set holds one element.
        assertEquals(1, new HashSet<>(List.of(new VideoInfo("v1"), new VideoInfo("v1"))).size());
    }

    @Test
    public void aFinishedVideoEndsItsSession() throws Exception {
        Belsario belsario = Belsario.getInstance();
        belsario.init(app, "app-id", appAdapter);
        Player player = new Player();
        player.status = new VideoStatus();
        player.status.mPlaybackStatus = PlaybackStatus.PLAYING;
        player.status.mPosition = 59000;
        // A status of PLAYING at 59000 of 60000 is what this test treats as a finished video.
        player.status.mDuration = 60000;

        belsario.setPlayerAdapter(new VideoInfo("v3"), player);
        // Polls up to 50 times at 100 ms each, about 5 s in all, until the SDK replaces the player
        // on its own.
        for (int i = 0; i < 50 && belsario.getPlayerAdapter() == player; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(NullAdapter.class), chain(belsario));
        assertNull(ScreenController.getInstance().videoSession.getVideoInfo());
    }
}
