/*
 * Opens another activity on behalf of a caller that only holds an Activity and not a result hook.
 * startForResult stores the listener in a static field and starts this activity, which forwards
 * the wrapped intent with startActivityForResult and relays the outcome to the listener.
 */
package com.teltetro.dml.activity_result;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Objects;

public class ActivityResultCallback extends Activity {
    public static final String LOGTAG = "ActivityResultCallback";
    /**
     * Static, so only the listener from the latest startForResult call is kept and one request is
     * served at a time.
     */
    private static OnResultListener resultListener;

    public interface OnResultListener {
        void onResult(int resultCode, Intent data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "onCreateBundle");

        Intent originIntent = getIntent();
        // A recreated proxy already started the intent and only waits for its result.
        if (savedInstanceState == null && originIntent != null && originIntent.hasExtra("intent")) {
            Intent intent = originIntent.getParcelableExtra("intent");
            if (intent != null) {
                try {
                    // The request code is fixed and never checked in onActivityResult.
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    Log.e(LOGTAG, Objects.requireNonNull(e.getLocalizedMessage()));
                    onActivityResult(1, RESULT_CANCELED, null);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener, if any is left, gets the result once; the activity finishes either way.
        OnResultListener listener = resultListener;
        resultListener = null;
        if (listener != null) {
            listener.onResult(resultCode, data);
        }
        finish();
    }

    public static void startForResult(Activity ctx, Intent intent, OnResultListener callback) {
        Intent originIntent = new Intent(ctx, ActivityResultCallback.class);
        originIntent.putExtra("intent", intent);

        resultListener = callback;
        ctx.startActivity(originIntent);
    }
}
