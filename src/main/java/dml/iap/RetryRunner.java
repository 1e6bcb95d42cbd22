/*
 * Runs a RetryAction later on the main looper. Each run doubles the delay of the one before,
 * starting at the base delay and capped at the max delay, until resetAttempt starts over.
 */
package dml.iap;

import android.os.Handler;
import android.os.Looper;

public class RetryRunner {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int delay;
    private final int maxDelay;
    private int attempt = 0;

    public RetryRunner(int delay, int maxDelay) {
        this.delay = delay;
        this.maxDelay = maxDelay;
    }

    public void run(RetryAction action) {
        long wait = Math.min((long) delay << Math.min(attempt, 30), maxDelay);
        attempt++;
        handler.postDelayed(action::run, wait);
    }

    public void resetAttempt() {
        attempt = 0;
    }
}
