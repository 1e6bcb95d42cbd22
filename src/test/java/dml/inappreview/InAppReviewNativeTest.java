/*
 * Starts the in-app review flow twice through InAppReviewNative.StartFlow, first with no Play
 * Store package installed and then with it installed, and collects each error string handed to the
 * callback.
 */
package dml.inappreview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import dml.firebase.MessagingUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.PlayReviewService;

@RunWith(RobolectricTestRunner.class)
public class InAppReviewNativeTest {
    private final List<String> errors = new ArrayList<>();

    private void startFlow() {
        // The flow is expected to finish through the main looper, so the looper is idled before
        // errors is read.
        InAppReviewNative.StartFlow(errors::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reviewFailsWithTheErrorCodeWithoutThePlayStoreAndSucceedsSilentlyWithIt() {
        Activity activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        startFlow();
        // Without the store package installed, the flow reports the error code -1 as text.
        assertEquals(List.of("-1"), errors);

        PackageInfo playStore = new PackageInfo();
        playStore.packageName = PlayReviewService.PLAY_STORE;
        shadowOf(activity.getPackageManager()).installPackage(playStore);
        startFlow();
        // The list still holds one entry after the package is installed, so the second run
        // reported no error.
        assertEquals(List.of("-1"), errors);
    }
}
