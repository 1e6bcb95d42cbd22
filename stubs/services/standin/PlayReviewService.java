/*
 * Stand-in for the Play Store's in-app review service, which can't run here: a Robolectric shadow
 * of ReviewManagerFactory. When the Play Store app is installed on the device, reviews go to the
 * review library's own FakeReviewManager, which succeeds; without it every request fails with
 * ReviewErrorCode.PLAY_STORE_NOT_FOUND, as the service does on such a device.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.model.ReviewErrorCode;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReviewManagerFactory.class, isInAndroidSdk = false)
public class PlayReviewService {
    public static final String PLAY_STORE = "com.android.vending";

    @Implementation
    protected static ReviewManager create(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            return new FakeReviewManager(context);
        } catch (PackageManager.NameNotFoundException e) {
            return new ReviewManager() {
                @Override
                public Task<ReviewInfo> requestReviewFlow() {
                    return Tasks.forException(new ReviewException(ReviewErrorCode.PLAY_STORE_NOT_FOUND));
                }

                @Override
                public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                    return Tasks.forException(new ReviewException(ReviewErrorCode.PLAY_STORE_NOT_FOUND));
                }
            };
        }
    }
}
