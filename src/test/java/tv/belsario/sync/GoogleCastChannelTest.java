/*
 * Checks the channel that SyncChannelFactory builds for the Google Cast namespace against the Cast
 * session manager. Connecting without a session fails. A sent StartMessage reaches the receiver as
 * JSON on that namespace, and a hello from the receiver comes back as a typed HelloMessage. Sends
 * made in quick succession go out spaced apart. Each test records the channel's callbacks as
 * strings in events, and the session is ended after every test so that the next one starts without
 * one.
 */
package tv.belsario.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.extensions.BaseChannelExtension;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.StartMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** The sync channel that the factory builds for the Google Cast namespace, on a Cast session. */
@RunWith(RobolectricTestRunner.class)
public class GoogleCastChannelTest {

    private static final String NAMESPACE = SyncChannelFactory.GOOGLECAST_CUSTOM_CHANNEL_NAMESPACE;

    /**
     * Taken from the shared CastContext; the tests expect the factory's channel to see sessions
     * started through this manager.
     */
    private final SessionManager sessions = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager();
    /**
     * A copy-on-write list, so callbacks on any thread can append while the test reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void endSession() {
        sessions.endCurrentSession(true);
    }

    /**
     * Creates a channel and connects it, recording the outcome; callers assert on events right
     * after, so they expect the connect outcome to arrive without waiting.
     */
    private BaseChannel connectedChannel() {
        BaseChannel channel = SyncChannelFactory.create(NAMESPACE);
        channel.connect(new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                events.add("connected");
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                events.add("failure");
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                events.add("disconnected");
            }
        });
        return channel;
    }

    @Test
    public void connectFailsWithoutACastSession() {
        connectedChannel();
        // With no session started, failure is the only event.
        assertEquals(List.of("failure"), events);
    }

    @Test
    public void typedMessagesCrossTheCastSession() throws Exception {
        List<String> atReceiver = new CopyOnWriteArrayList<>();
        // The listener records each message the receiver gets as the namespace, a space, then the
        // message text.
        CastSession session = sessions.startSession((s, namespace, message) -> atReceiver.add(namespace + " " + message));
        BaseChannel channel = connectedChannel();
        assertEquals(List.of("connected"), events);
        // The channel's own receivers: this process is a screen, whose sender check drops a screen's hello
        List<SyncMessage> received = new CopyOnWriteArrayList<>();
        ((BaseChannelExtension) channel).getBaseChannel().addReceiver(received::add);

        StartMessage start = new StartMessage();
        start.setGUID("guid-1");
        start.setVideoURL("http://127.0.0.1/video.mp4");
        start.setParam("5");
        channel.send(start, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean sent) {
                events.add("sent");
            }

            @Override
            public void onFailure(BelsarioError error) {
                events.add("not sent");
            }
        });
        // Idling the main looper lets the send callback run before events is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("connected", "sent"), events);
        assertEquals(1, atReceiver.size());
        assertTrue(atReceiver.get(0).startsWith(NAMESPACE + " "));
        // Strips the namespace and the space so that the rest parses as the message JSON.
        JSONObject json = new JSONObject(atReceiver.get(0).substring(NAMESPACE.length() + 1));
        assertEquals("start_video", SyncMessages.getCmdName(SyncMessages.getBody(json)));
        // The first message on a new channel carries txid 0.
        assertEquals(0, SyncMessages.getTXID(json));
        assertEquals("guid-1", SyncMessages.getBody(json).getJSONObject("vinfo").getString("id"));
        assertEquals("http://127.0.0.1/video.mp4", SyncMessages.getBody(json).getJSONObject("vinfo").getString("url"));

        SyncMessages.HelloStatus hs = new SyncMessages.HelloStatus();
        hs.id = "firetv-receiver";
        hs.type = "SCREEN";
        JSONObject hello = SyncMessages.addHelloStatus(SyncMessages.createBodyWithCmd("video", "hello", "upd", hs.id), hs);
        // The hello claims to come from a SCREEN with id firetv-receiver, txid 0 and session s1,
        // and is sent from the receiver side of the session.
        session.sendFromReceiver(NAMESPACE, SyncMessages.createMessage(
                new JSONObject().put("id", hs.id).put("tx", 0).put("ss", "s1"), hello).toString());
        // Exactly one message reaches the base channel's receiver, already parsed into a
        // HelloMessage with the sender fields filled in.
        assertEquals(1, received.size());
        assertEquals("firetv-receiver", ((HelloMessage) received.get(0)).getSenderID());
        assertEquals("SCREEN", ((HelloMessage) received.get(0)).getSenderType());
    }

    @Test
    public void closeSendsGoOutTheMinimumIntervalApartAndEndTheirTimers() throws Exception {
        List<Long> sentAt = new CopyOnWriteArrayList<>();
        sessions.startSession((s, namespace, message) -> sentAt.add(System.nanoTime() / 1000000));
        BaseChannel channel = connectedChannel();
        // Snapshot of the live threads, so that timer threads started by the sends below can be
        // told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (int i = 0; i < 3; i++) { // at 0, 100 and 200 ms
            StartMessage start = new StartMessage();
            start.setGUID("guid-" + i);
            start.setVideoURL("http://127.0.0.1/video.mp4");
            channel.send(start, null);
            Thread.sleep(100);
        }
        // Waits long enough for every delayed send to go out.
        Thread.sleep(1000);
        assertEquals(3, sentAt.size());
        // Sends made 100 ms apart still go out at least 250 ms apart, as checked on the last two.
        assertTrue(sentAt.get(2) - sentAt.get(1) >= 250);
        // Every new thread named Timer must end within a second, so that no timer outlives the
        // send it served.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
