/*
 * Passes the sign-in results of GoogleSignInFragment on to the callback that Unity handed in.
 * Results that arrive while no callback is set are dropped.
 */
package dml.googlesignin;

public class GoogleSignInNative {
    private static GoogleSignInNativeCallback callback;

    public static void SetCallback(GoogleSignInNativeCallback callback) {
        GoogleSignInNative.callback = callback;
    }

    public static void OnSignInCompleted(String idToken, String authCode) {
        if (callback != null) callback.OnSignInCompleted(idToken, authCode);
    }

    public static void OnSignInCanceled() {
        if (callback != null) callback.OnSignInCanceled();
    }

    public static void OnSignInFailed(String message) {
        if (callback != null) callback.OnSignInFailed(message);
    }
}
