/*
 * Runs GoogleSignInFragment against GoogleSignInService with one account registered in
 * AccountManager. Every outcome that reaches GoogleSignInNative's callback is recorded as a
 * string. The tests cover a completed sign-in whose id token is decoded and checked, a cancel, an
 * unknown account, and an app whose resources lack the web client id.
 */
package dml.googlesignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import dml.firebase.MessagingUnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.GoogleSignInService;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInFragmentTest {
    private final List<String> results = new ArrayList<>();
    private Activity activity;
    private GoogleSignInFragment fragment;

    @Before
    public void start() {
        // The fragment is cached in a static field, so it is cleared to make getInstance attach a
        // new fragment to this test's activity.
        ReflectionHelpers.setStaticField(GoogleSignInFragment.class, "fragment", null);
        // Each outcome is written as a tagged string into one list, so the tests can assert order
        // and kind together.
        GoogleSignInNative.SetCallback(new GoogleSignInNativeCallback() {
            public void OnSignInCompleted(String idToken, String authCode) { results.add("token " + idToken); }
            public void OnSignInCanceled() { results.add("cancelled"); }
            public void OnSignInFailed(String message) { results.add("failed " + message); }
        });
        activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ada@example.com", GoogleSignInService.ACCOUNT_TYPE));
        fragment = GoogleSignInFragment.getInstance(activity);
        // Attaching the fragment is expected to finish on the main looper, so the looper is
        // drained before signIn is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInCompletesWithATokenForTheClientIdThenSignsOut() throws Exception {
        fragment.signIn();
        // chooseAccount answers the pending sign-in with the named account; null is expected to
        // count as a cancel.
        GoogleSignInService.chooseAccount(activity, "ada@example.com");
        String token = results.get(0).substring("token ".length());
        // The token is a JWT. Its second dot-separated part is URL-safe base64 JSON, whose aud
        // claim must equal the app's default_web_client_id string and whose email claim must equal
        // the chosen account.
        JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals(activity.getString(activity.getResources().getIdentifier("default_web_client_id", "string", activity.getPackageName())),
                claims.getString("aud"));
        assertEquals("ada@example.com", claims.getString("email"));
        fragment.signOut();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInReportsCancelAndFailure() throws Exception {
        fragment.signIn();
        GoogleSignInService.chooseAccount(activity, null);
        fragment.signIn();
        GoogleSignInService.chooseAccount(activity, "bob@example.com");
        assertEquals("cancelled", results.get(0));
        // The whole string is passed as the assertion message, so a failure shows the text that
        // arrived. The failure text is expected to start with 12500 and the name of the missing
        // account.
        assertTrue(results.get(1), results.get(1).startsWith("failed 12500: No account bob@example.com"));
    }

    /** An app whose resources hold no default_web_client_id. */
    public static class NoClientIdActivity extends MessagingUnityPlayerActivity {
        /**
         * A different package name makes the lookup of default_web_client_id by package find
         * nothing.
         */
        @Override
        public String getPackageName() {
            return "com.example.noclientid";
        }
    }

    @Test
    public void signInWithoutAClientIdFails() {
        Activity other = Robolectric.buildActivity(NoClientIdActivity.class).setup().get();
        // Cleared again because the Before method has already cached a fragment for the first
        // activity.
        ReflectionHelpers.setStaticField(GoogleSignInFragment.class, "fragment", null);
        GoogleSignInFragment withoutClientId = GoogleSignInFragment.getInstance(other);
        shadowOf(Looper.getMainLooper()).idle();
        withoutClientId.signIn();
        withoutClientId.signOut();
        // signIn is expected to fail at once with this message, and signOut is expected to report
        // nothing.
        assertEquals(List.of("failed default_web_client_id not found"), results);
    }
}
