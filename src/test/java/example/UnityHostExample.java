/*
 * Runs as one Robolectric test that plays the Unity side against the app's Android plugins. It
 * builds MessagingUnityPlayerActivity from a push-notification intent, then calls the in-app
 * purchase, review, Google sign-in, gallery, web view, activity-result and crash entry points in
 * turn, printing what each callback answers. The steps share that one activity and the main
 * looper, and the looper must be idled after calls that post work before their callbacks can run.
 * Some steps depend on the step before them: sign-in needs its account added first, and the
 * gallery save needs the media provider registered first.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltetro.dml.activity_result.ActivityResultCallback;
import com.teltetro.dml.webview.WebViewActivity;

import dml.Gallery;
import dml.firebase.ForceCrash;
import dml.firebase.MessagingUnityPlayerActivity;
import dml.firebase.RemoteNotification;
import dml.googlesignin.GoogleSignInFragment;
import dml.googlesignin.GoogleSignInNative;
import dml.googlesignin.GoogleSignInNativeCallback;
import dml.iap.Plugin;
import dml.inappreview.InAppReviewNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;

import standin.GoogleSignInService;
import standin.MediaStoreProvider;

/**
 * Does Unity's part with Robolectric as the Android host: starts the app from a tapped push
 * notification, then calls each job's entry point and prints what comes back. Not part of the
 * test suite; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The prefix keeps this run's lines apart from the "UnitySendMessage" lines that the
     * UnityPlayer class under stubs prints for each message sent to Unity.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Under Robolectric's paused looper, tasks posted to the main thread only run when the looper
     * is idled, so callbacks that plugins post there would otherwise never fire.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // google.message_id and from are the extras a tapped Firebase Cloud Messaging notification
        // puts in the launch intent; reward and campaign stand as the message's data payload.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "0:1703").putExtra("from", "1234")
                .putExtra("reward", "gems").putExtra("campaign", "winter");
        // setup() takes the activity through create, start and resume before any plugin is called.
        Activity activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class, push).setup().get();
        RemoteNotification.setup("NotificationListener");

        // A freshly generated RSA public key, X.509-encoded and Base64 without line breaks, gives
        // the key the form of a Play licence key; its private half is discarded.
        String appKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        Plugin.setup(appKey, (code, message, data) -> print("IAP setup: " + code + " " + data),
                (code, message, data) -> print("IAP purchase: code " + code + " " + message + " " + data));
        // The PlayBillingService shadow leaves out any id missing from its catalogue rather than
        // failing the request.
        Plugin.requestProductData(new String[]{"coins_100", "coins_1200", "no_ads"},
                (code, message, data) -> print("IAP products: " + code + " " + data));
        Plugin.requestOwnPurchase(ids -> print("IAP owned: " + String.join(",", ids)));
        // No PlayBillingService.purchaseFlow is set, so the shadow answers this purchase with
        // USER_CANCELED and the purchase callback prints that code.
        Plugin.purchase("coins_100", "player-1");
        Plugin.consume("coins_100");
        Plugin.acknowledge("no_ads");
        print("IAP consume and acknowledge sent (nothing owned, so only logged)");

        // No package com.android.vending is installed on this device, so the PlayReviewService
        // shadow fails the request with PLAY_STORE_NOT_FOUND; the task's listener runs only once
        // the looper is idled on the next line.
        InAppReviewNative.StartFlow(error -> print("review error: " + error));
        idle();

        GoogleSignInNative.SetCallback(new GoogleSignInNativeCallback() {
            public void OnSignInCompleted(String idToken, String authCode) { print("sign-in token: " + idToken); }
            public void OnSignInCanceled() { print("sign-in cancelled"); }
            public void OnSignInFailed(String message) { print("sign-in failed: " + message); }
        });
        // Idling on the next line lets any work this call posted to the main thread finish before
        // signIn is called.
        GoogleSignInFragment signIn = GoogleSignInFragment.getInstance(activity);
        idle();
        // The device's Google account, which the sign-in service stand-in offers.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", GoogleSignInService.ACCOUNT_TYPE));
        // chooseAccount must come after signIn, because it answers the result request that signIn
        // leaves pending on the activity; an email not added through AccountManager above would
        // make it report SIGN_IN_FAILED instead.
        signIn.signIn();
        GoogleSignInService.chooseAccount(activity, "player@example.com");
        signIn.signOut();
        print("signed out");

        // The provider must be registered under the "media" authority before the gallery save, or
        // content resolver calls to that authority would find no provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // An 8 by 8 blue PNG written as snapshot.png in the app's external files directory, named
        // to match the "snapshot" passed to saveToGallery below.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "snapshot.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.saveToGallery("snapshot", "DmlExample");
        // The MediaStoreProvider shadow returns every row whose IS_PENDING is not 1, so an item
        // still marked pending is not printed.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            while (row.moveToNext()) {
                File saved = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // RELATIVE_PATH ends with "/", so joining it to DISPLAY_NAME gives the item's
                // path, for example "Pictures/" + "snapshot.png"; the length is read from the file
                // at DATA.
                print("gallery: " + row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                        + row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)) + " at " + saved + ", " + saved.length() + " bytes");
            }
        }

        ViewGroup content = activity.findViewById(android.R.id.content);
        WebViewActivity.launch("https://example.com/", url -> print("web view closed: " + url), 10, 10, 120, 17, 50);
        // The panel is expected as the single child of the activity's content view, so a count of
        // 1 shows it was added.
        print("web view panel shown: " + (content.getChildCount() == 1));
        // Clicking the panel's first button closes it, which fires the close callback and leaves
        // the content view empty.
        findButton(content).performClick();
        print("web view panel removed: " + (content.getChildCount() == 0));

        ActivityResultCallback.startForResult(activity, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                (resultCode, data) -> print("activity result: " + resultCode + " " + data.getData()));
        // Robolectric records started activities without launching them, so the proxy activity is
        // built here from the intent startForResult sent.
        Activity proxy = Robolectric.buildActivity(ActivityResultCallback.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The picker the proxy started answers with one image.
        shadowOf(proxy).receiveResult(shadowOf(proxy).peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));

        // Only RuntimeException is caught, so any other throwable from crash would end the run
        // with a failure.
        try {
            ForceCrash.crash();
        } catch (RuntimeException crash) {
            print("force crash threw: " + crash.getMessage());
        }
    }

    /**
     * Searches depth first in child order and returns the first Button found, or null when there
     * is none, in which case the performClick call above throws NullPointerException.
     */
    private static Button findButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) return (Button) child;
            Button found = child instanceof ViewGroup ? findButton((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }
}
