/*
 * Exercises WebViewActivity.launch as a panel added to the content view of the running activity.
 * The panel is launched for one url with a recording callback before each test. The tests find the
 * WebView and the close Button by walking the view tree and call the WebView's clients directly.
 * They then check the opened Intents, the url given to the callback and the views left behind. The
 * file chooser test goes through the ActivityResultCallback proxy in the same way as that class's
 * own test.
 */
package com.teltetro.dml.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.teltetro.dml.activity_result.ActivityResultCallback;

import dml.firebase.MessagingUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Every url passed to the close callback, in order; the panel test expects exactly the
     * launched url.
     */
    private final List<String> closed = new ArrayList<>();
    private Activity activity;
    private FrameLayout content;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        // The panel is expected to be the only child of this layout, so the tests assert against
        // it rather than against a separate activity.
        content = activity.findViewById(android.R.id.content);
        WebViewActivity.launch("https://example.com/page", closed::add, 10, 10, 120, 17, 50);
    }

    /**
     * Depth-first search that returns the first view of the given type, checking each child before
     * it descends into that child. It returns null when nothing matches, so a missing view fails
     * at its first use.
     */
    private <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Builds a main-frame GET request that carries only a url, so the WebView client can be called
     * without a real page load.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void panelShowsOpensOutsideLinksAndClosesWithTheUrl() {
        assertEquals(1, content.getChildCount());
        WebView webView = find(content, WebView.class);
        assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());

        // Calling the client directly simulates a navigation. A url on another host is expected to
        // leave the panel and open through an ACTION_VIEW Intent started from the activity.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://other.example.org/"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example.org/", opened.getDataString());

        Button close = find(content, Button.class);
        // The close button is expected to carry a background drawable.
        assertNotNull(close.getBackground());
        // Reads the hidden list of global layout listeners through reflection, so the test can
        // check that closing removes exactly one listener.
        Object layoutListeners = ReflectionHelpers.getField(content.getViewTreeObserver(), "mOnGlobalLayoutListeners");
        int listening = ReflectionHelpers.callInstanceMethod(layoutListeners, "size");
        close.performClick();
        // Closing is expected to finish through posted work, so the main looper is drained before
        // the callback and the child count are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("https://example.com/page"), closed);
        assertEquals(0, content.getChildCount());
        assertEquals(listening - 1, (int) ReflectionHelpers.callInstanceMethod(layoutListeners, "size"));
    }

    @Test
    public void fileChooserHandsThePickedUrisToThePage() {
        WebView webView = find(content, WebView.class);
        List<Uri[]> received = new ArrayList<>();
        // FileChooserParams is passed as null, so the panel has to build its picker without them.
        // The picker is expected to go through the ActivityResultCallback proxy as
        // ACTION_OPEN_DOCUMENT.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, null);

        Intent proxy = shadowOf(activity).getNextStartedActivity();
        ActivityController<ActivityResultCallback> picker = Robolectric.buildActivity(ActivityResultCallback.class, proxy).setup();
        Intent openDocument = shadowOf(picker.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, openDocument.getAction());
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // Only setData is filled, with no clip data. The test expects exactly that one uri to be
        // delivered once to the page's callback.
        shadowOf(picker.get()).receiveResult(openDocument, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, received.size());
        // Arrays compare by identity, so both sides are wrapped in lists to compare the uris by
        // value.
        assertEquals(List.of(picked), List.of(received.get(0)));
    }
}
