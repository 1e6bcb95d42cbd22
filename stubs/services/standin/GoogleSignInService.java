/*
 * Stand-in for the Google sign-in service (the Play services account picker), which can't run
 * here. It answers the sign-in intent that an activity or its fragment started for a result, as
 * the service's result intent does, so the real GoogleSignIn library reads the answer: the chosen
 * account signed in with an id token made for the requested client id, a cancel when no account is
 * chosen, or a failure when the chosen account is not on the device.
 */
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.UUID;

public class GoogleSignInService {
    public static final String ACCOUNT_TYPE = "com.google";

    /** Answers the activity's pending sign-in with the account of this email; null cancels. */
    public static void chooseAccount(Activity activity, String email) throws JSONException {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent request = shadow.peekNextStartedActivityForResult().intent;
        Bundle config = request.getBundleExtra("config");
        SignInConfiguration configuration = config == null ? request.getParcelableExtra("config") : config.getParcelable("config");
        String clientId = configuration.zba().getServerClientId(); // zba(): the requested options
        Intent answer = new Intent();
        int resultCode = Activity.RESULT_OK;
        if (email == null) {
            resultCode = Activity.RESULT_CANCELED;
            answer.putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign in cancelled by the user."));
        } else if (!onDevice(activity, email)) {
            answer.putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED, "No account " + email + " on this device."));
        } else {
            String id = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
            // zaa(id, idToken, email, displayName, givenName, familyName, photoUrl, expiry, obfuscatedId, scopes)
            answer.putExtra("googleSignInAccount", GoogleSignInAccount.zaa(id, idToken(clientId, id, email), email,
                    email.substring(0, email.indexOf('@')), null, null, null, System.currentTimeMillis() / 1000 + 3600, id, new HashSet<>()));
        }
        shadow.receiveResult(request, resultCode, answer);
    }

    private static boolean onDevice(Activity activity, String email) {
        for (Account account : AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(email)) return true;
        }
        return false;
    }

    /** An unsigned JWT naming the client it was issued to and the account. */
    static String idToken(String clientId, String id, String email) throws JSONException {
        return part(new JSONObject().put("alg", "none").put("typ", "JWT")) + "."
                + part(new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId).put("sub", id).put("email", email)) + ".";
    }

    private static String part(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
