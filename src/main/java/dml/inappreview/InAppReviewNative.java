/*
 * Starts the Play in-app review flow for the current Unity activity. It requests review info and
 * launches the flow when that request succeeds. It reports to the callback only when the request
 * fails, passing either the review error code or the exception text.
 */
package dml.inappreview;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

public class InAppReviewNative {

    public static void StartFlow(final InAppReviewNativeCallback callback){
        final ReviewManager manager = ReviewManagerFactory.create(UnityPlayer.currentActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // Both the request and the launch are asynchronous, so `StartFlow` returns before any
        // review UI appears.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                // A successful launch never calls `callback`, so the caller cannot tell whether
                // the review was shown.
                Task<Void> flow = manager.launchReviewFlow(UnityPlayer.currentActivity, reviewInfo);
                flow.addOnCompleteListener(flowTask -> {
                    // The result of the review flow is ignored.
                });
            } else {
                Exception exception = task.getException();
                // `ReviewException` failures are reported as their numeric error code in text
                // form. Any other failure is reported as the exception's string form.
                if (exception instanceof ReviewException)
                {
                    ReviewException reviewException = (ReviewException) exception;
                    callback.OnError(Integer.toString(reviewException.getErrorCode()));
                }
                else
                    callback.OnError(exception.toString());
            }
        });
    }
}
