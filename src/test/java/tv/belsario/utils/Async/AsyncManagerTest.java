/*
 * Checks that AsyncManager.runInBackground still runs new work while three earlier tasks are
 * blocked. It also checks that an HTTP POST to a server that never answers ends within the long
 * read timeout plus 20 s.
 */
package tv.belsario.utils.Async;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncManagerTest {

    @Test
    public void backgroundWorkRunsBesideThreeEndlessLoops() throws Exception {
        final CountDownLatch stopLoops = new CountDownLatch(1);
        // Three tasks block on stopLoops; a fourth must still run within 5 s, so the background
        // pool cannot be limited to the three threads these occupy.
        for (int i = 0; i < 3; i++) {
            AsyncManager.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        stopLoops.await();
                    } catch (InterruptedException e) {
                        // stopped
                    }
                }
            });
        }
        final CountDownLatch done = new CountDownLatch(1);
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Releases the blocked tasks so that they do not linger after the test.
        stopLoops.countDown();
    }

    @Test
    public void postToAServerThatNeverAnswersEndsAfterTheReadTimeout() throws Exception {
        // Port 0 picks a free port; the socket is never accepted from or written to, so a
        // connection can complete but no response ever comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // get throws a TimeoutException, which fails the test, if the post has not ended 20 s
            // after the read timeout.
            new HttpUrlConnectionHttpClient().post("http://127.0.0.1:" + silent.getLocalPort() + "/", null, null)
                    .get(HttpUrlConnectionHttpClient.LONG_READ_TIMEOUT + 20000, TimeUnit.MILLISECONDS);
        }
    }
}
