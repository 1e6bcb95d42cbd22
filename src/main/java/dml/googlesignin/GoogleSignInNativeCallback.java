/*
 * Implemented by Unity and handed in through GoogleSignInNative.SetCallback: receives the outcome
 * of GoogleSignInFragment.signIn.
 */
package dml.googlesignin;

public interface GoogleSignInNativeCallback {
    void OnSignInCompleted(String idToken, String authCode);

    void OnSignInCanceled();

    void OnSignInFailed(String message);
}
