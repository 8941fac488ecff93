/*
 * Checks that ExponentialRetriesCommand reruns a failing Command until it succeeds, waits between
 * attempts and calls the outer callback once, with the success.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExponentialRetriesCommandTest {

    @Test
    public void failedAttemptsAreRunAgainUntilOneSucceeds() throws Exception {
        final AtomicInteger attempts = new AtomicInteger();
        Command<String> flaky = new Command<String>() {
            @Override
            protected void action(ICommandCallback<String> callback) {
                // Attempts 1 and 2 fail and attempt 3 succeeds.
                if (attempts.incrementAndGet() < 3) {
                    callback.onFailure(BelsarioError.newError("down"));
                } else {
                    callback.onSuccess("up");
                }
            }
        };
        final List<Object> results = new CopyOnWriteArrayList<>();
        ICommandCallback<String> callback = new ICommandCallback<String>() {
            @Override
            public void onSuccess(String result) {
                results.add(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                results.add(error);
            }
        };

        long start = System.currentTimeMillis();
        // Six retries and a 10 s timeout leave room for the three attempts needed.
        new ExponentialRetriesCommand(flaky).setRetries(6).setTimeout(10000).execute(callback);
        // Polls every 20 ms until a result arrives or 10 s pass, because execute may return before
        // the callback runs.
        while (results.isEmpty() && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(20);
        }

        assertEquals(3, attempts.get());
        // The two failures never reach the outer callback; only the final success does.
        assertEquals(1, results.size());
        assertEquals("up", results.get(0));
        // 0.5 s before the second attempt, 1 s before the third
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }
}
