/*
 * A headless fragment that runs Google Sign-In for the Unity activity and reports results to
 * GoogleSignInNative. getInstance keeps one instance attached to the activity. onAttach builds the
 * sign-in client from the default_web_client_id string resource, asking for the account id,
 * profile and an ID token for that client. signIn starts the sign-in screen with request code
 * 9009. onActivityResult then turns the returned intent into OnSignInCompleted with the ID token,
 * OnSignInCanceled or OnSignInFailed.
 */
package dml.googlesignin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignInFragment extends Fragment {
    public static final String FRAGMENT_TAG = "GoogleSignIn.Fragment";
    public static final int RESULT_CODE = 9009;
    /**
     * FragmentTransaction.commit runs asynchronously, so a second getInstance call before it runs
     * finds nothing by tag. This static copy then returns the same instance instead of adding a
     * second fragment.
     */
    private static GoogleSignInFragment fragment;
    private GoogleSignInClient signInClient = null;

    public static GoogleSignInFragment getInstance(Activity activity){
        GoogleSignInFragment instance = (GoogleSignInFragment) activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if(instance == null){
            instance = fragment;
        }
        fragment = instance;

        if(instance == null){
            instance = new GoogleSignInFragment();
            fragment = instance;
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.add(instance, FRAGMENT_TAG);
            transaction.commit();
        }
        return instance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only results for request code 9009 are handled here; all others go to the base class.
        if(requestCode == GoogleSignInFragment.RESULT_CODE){
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // getResult throws ApiException for a failed task, so reaching the next line means
                // sign-in succeeded.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                GoogleSignInNative.OnSignInCompleted(account.getIdToken(), "");
                Log.d("GoogleSignIn", "onActivityResult: " + account.getDisplayName());
            }
            catch (ApiException e){
                // Both the generic cancel code and SIGN_IN_CANCELLED count as a user cancel; any
                // other status is a failure carrying the exception's message.
                if(e.getStatusCode() == CommonStatusCodes.CANCELED
                    || e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED){
                    GoogleSignInNative.OnSignInCanceled();
                }
                else{
                    GoogleSignInNative.OnSignInFailed(e.getLocalizedMessage());
                }
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        String default_web_client_id = null;
        {
            // getIdentifier returns 0 when the package has no string named default_web_client_id,
            // which leaves the id null.
            int resourceId = getActivity().getResources().getIdentifier("default_web_client_id", "string", getActivity().getPackageName());
            if(0 != resourceId){
                default_web_client_id = getActivity().getString(resourceId);
            }
        }
        if(default_web_client_id == null){
            Log.e("GoogleSignIn", "default_web_client_id not found");
            // Returning here leaves signInClient null, so signIn reports failure and signOut does
            // nothing.
            return;
        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestProfile()
                .requestIdToken(default_web_client_id)
                .build();
        signInClient = GoogleSignIn.getClient(getActivity(), gso);
    }

    public void signIn(){
        if(signInClient == null){
            GoogleSignInNative.OnSignInFailed("default_web_client_id not found");
            return;
        }
        Intent signInIntent = signInClient.getSignInIntent();
        // The result comes back through onActivityResult with this request code.
        startActivityForResult(signInIntent, GoogleSignInFragment.RESULT_CODE);
    }

    public void signOut(){
        if(signInClient == null) return;
        signInClient.signOut();
    }
}
