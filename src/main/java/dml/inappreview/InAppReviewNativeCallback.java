/*
 * Implemented by Unity: told why the in-app review flow could not start.
 */
package dml.inappreview;

public interface InAppReviewNativeCallback {
    void OnError(String error);
}
