/*
 * Measures RetryRunner's delays by stepping Robolectric's paused main looper one millisecond at a
 * time until the posted action has run.
 */
package dml.iap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RetryRunnerTest {
    private final AtomicInteger runs = new AtomicInteger();

    /** Runs one retry and returns how many milliseconds it waited on the main looper. */
    private long waitOf(RetryRunner runner) {
        int before = runs.get();
        // Each idleFor step advances the clock by 1 ms and runs whatever has become due, so the
        // number of steps equals the delay. The delays are 100, then 200, then 400 capped to 300,
        // then 800 capped to 300.
        runner.run(runs::incrementAndGet);
        long waited = 0;
        while (runs.get() == before) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            waited++;
        }
        return waited;
    }

    @Test
    public void delayDoublesUpToTheMaxAndResets() {
        RetryRunner runner = new RetryRunner(100, 300);
        assertEquals(100, waitOf(runner));
        assertEquals(200, waitOf(runner));
        assertEquals(300, waitOf(runner));
        assertEquals(300, waitOf(runner));
        // resetAttempt sets the attempt count back to zero, so the next wait is the base 100
        // again.
        runner.resetAttempt();
        assertEquals(100, waitOf(runner));
    }
}
