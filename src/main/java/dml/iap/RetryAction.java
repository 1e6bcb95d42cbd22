/*
 * The work that RetryRunner runs again after a delay.
 */
package dml.iap;

public interface RetryAction {
    void run();
}
