/*
 * Shows a web page over the current Unity activity's content. launch builds, on the UI thread, a
 * panel holding a WebView and a close button, inset from the display-cutout safe area by
 * percentages of the screen. setPanelLayoutParams and setButtonLayoutParams turn those insets into
 * margins and gravity. A global-layout listener reruns both when the screen size changes and pads
 * the page above an on-screen keyboard. File inputs in the page are answered through
 * ActivityResultCallback, with the pending WebView callback kept in the static uploadMessage.
 */
package com.teltetro.dml.webview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.teltetro.dml.activity_result.ActivityResultCallback;
import com.unity3d.player.UnityPlayer;

public class WebViewActivity {
    protected static final String LOGTAG = "DML_Webview";
    /**
     * Holds the WebView's file-chooser callback between onShowFileChooser and the picker result;
     * it is reset to null once answered or when the picker can't start.
     */
    public static ValueCallback<Uri[]> uploadMessage;
    protected static final int FILE_CHOOSER_REQUEST_CODE = 9;
    protected static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    private static final int COLOR_LIGHT = Color.parseColor("#FFFFFFFF");
    private static final int COLOR_DARK = Color.parseColor("#FF212121");
    /**
     * Backdrop of the inset panel, drawn around the web view; full screen uses COLOR_LIGHT or
     * COLOR_DARK instead.
     */
    private static final int COLOR_BLOCK = Color.parseColor("#CC000000");

    public static void launch(final String url, final WebViewCallback callback, int heightRatio, int widthRatio, final int buttonSize, final int buttonClosePosition, int buttonMargin) {
        final Activity context = UnityPlayer.currentActivity;
        // Converts the margin percentage of the button size into pixels, negated. For example
        // buttonMargin 50 and buttonSize 120 give -50*120/100 = -60, so the button is shifted 60
        // px outward past the web view edge.
        final int buttonMarginPixels = -buttonMargin * buttonSize / 100;

        // All view work is posted to the activity's UI thread, so launch returns before the panel
        // exists.
        context.runOnUiThread(() -> {
            boolean darkTheme;
            boolean isFullScreen;
            int currentHeight = 0;
            int currentWidth = 0;

            FrameLayout rootView = context.findViewById(android.R.id.content);

            // Only UI_MODE_NIGHT_YES picks the dark background; every other value is treated as
            // light.
            int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    darkTheme = true;
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                default:
                    darkTheme = false;
                    break;
            }


            // Both ratios zero means full screen; any non-zero ratio switches to the inset mode,
            // where a zero ratio gives no inset on that axis.
            isFullScreen = heightRatio == 0 && widthRatio == 0;

            final FrameLayout panelLayout = new FrameLayout(context);
            final FrameLayout webViewLayout = new FrameLayout(context);
            rootView.addView(panelLayout);

            final Rect safeArea = getSafeArea(context);

            if (isFullScreen) {
                panelLayout.setBackgroundColor(darkTheme ? COLOR_DARK : COLOR_LIGHT);
            } else {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Each ratio becomes the inset applied on both sides of its axis, not the panel
                // size. For example heightPixels 2000 and heightRatio 10 give 200 px at top and at
                // bottom, leaving about 1600 px for the page before safe insets.
                currentHeight = metrics.heightPixels * heightRatio / 100;
                currentWidth = metrics.widthPixels * widthRatio / 100;
                panelLayout.setBackgroundColor(COLOR_BLOCK);
            }

            // Attaches webViewLayout to panelLayout with its margins.
            setPanelLayoutParams(panelLayout, webViewLayout, currentHeight, currentWidth);

            WebView webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            webView.loadUrl(url);
            // http and https links open in an external ACTION_VIEW activity and return true so the
            // WebView doesn't load them; any other scheme returns false and stays in the WebView.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();

                    String scheme = uri.getScheme();
                    if (scheme.equals("http") || scheme.equals("https")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                        return true;
                    }
                    return false;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    Log.i(LOGTAG, "onShowFileChooser: ");

                    final ContentResolver cr = context.getContentResolver();

                    uploadMessage = filePathCallback;

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    // Together with the persistable grant, this lets takePersistableUriPermission
                    // below keep read access to the picked documents.
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.setType("*/*");

                    try {
                        ActivityResultCallback.startForResult(context, intent, (resultCode, data) -> {
                            if (uploadMessage != null) {
                                // parseResult yields null when the pick is cancelled; the null is
                                // still passed on so the page's request is answered.
                                Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);

                                if (result != null)
                                    for (Uri uri : result)
                                        cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                uploadMessage.onReceiveValue(result);
                            }
                            uploadMessage = null;
                        });

                        return true;
                    } catch (Exception e) {
                        // The callback is dropped when the picker can't be started, and false is
                        // returned so the WebView treats the chooser as not shown.
                        uploadMessage = null;
                        Log.e(LOGTAG, "onShowFileChooser: ", e);

                        return false;
                    }
                }
            });

            FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            webParams.setMargins(0, 0, 0, 0);

            webView.setLayoutParams(webParams);
            webViewLayout.addView(webView);

            Button button = new Button(context);
            button.setBackground(context.getResources().getDrawable(R.drawable.ic_action_back));
            // Closing reports the original url, then removes the whole panel, which takes the web
            // view and the button with it.
            button.setOnClickListener(v -> {
                callback.onClose(url);
                rootView.removeView(panelLayout);
            });

            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            // Initial placement; the layout listener recomputes it when size or keyboard changes.
            setButtonLayoutParams(buttonParams, buttonClosePosition, currentWidth, currentHeight, buttonMarginPixels);
            panelLayout.addView(button, buttonParams);

            // rootView is observed; panelLayout is the parent to update, and webViewLayout is both
            // the view re-laid out and the view that gets keyboard padding.
            OnGlobalLayout(rootView, webViewLayout, panelLayout, webViewLayout, currentHeight, currentWidth, button, buttonParams, buttonClosePosition, safeArea, buttonMarginPixels);
        });
    }

    /**
     * Margins of the web view layout on each side are the safe inset plus the ratio inset, and
     * gravity is TOP. The first call adds it to the panel and later calls only replace its params,
     * so repeated calls from the listener never add it twice.
     */
    private static void setPanelLayoutParams(FrameLayout panelLayout, FrameLayout webViewLayout, int currentHeight, int currentWidth) {
        final Rect safeArea = getSafeArea(UnityPlayer.currentActivity);
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webViewParams.gravity = Gravity.TOP;
        webViewParams.setMargins(
                safeArea.left + currentWidth,
                safeArea.top + currentHeight,
                safeArea.right + currentWidth,
                safeArea.bottom + currentHeight
        );

        if (panelLayout.indexOfChild(webViewLayout) == -1) {
            panelLayout.addView(webViewLayout, webViewParams);
        } else {
            webViewLayout.setLayoutParams(webViewParams);
        }
    }

    // Positions below 16 encode the side in bits 2-3 and the alignment in bits 0-1; 16-19 are the corners.
    private static void setButtonLayoutParams(FrameLayout.LayoutParams buttonParams, int buttonClosePosition, int currentWidth, int currentHeight, int buttonMarginPixels) {
        // The safe area is reread on each call so that rotation moves the button with the cutout.
        final Rect safeArea = getSafeArea(UnityPlayer.currentActivity);

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        if (buttonClosePosition < 16) {
            // For example position 6 (0b0110) gives side 1 and alignment 2: gravity BOTTOM|RIGHT,
            // bottom margin safe.bottom+currentHeight+buttonMarginPixels, right margin
            // safe.right+currentWidth without the button margin.
            int side = (buttonClosePosition & 0b1100) >> 2;
            int alignment = buttonClosePosition & 0b0011;

            switch (side) {
                case 0:
                    top = safeArea.top + currentHeight + buttonMarginPixels;
                    buttonParams.gravity = Gravity.TOP;
                    break;
                case 1:
                    bottom = safeArea.bottom + currentHeight + buttonMarginPixels;
                    buttonParams.gravity = Gravity.BOTTOM;
                    break;
                case 2:
                    left = safeArea.left + currentWidth + buttonMarginPixels;
                    buttonParams.gravity = Gravity.LEFT;
                    break;
                case 3:
                    right = safeArea.right + currentWidth + buttonMarginPixels;
                    buttonParams.gravity = Gravity.RIGHT;
                    break;
            }

            switch (alignment) {
                case 0:
                    // Sides 0 and 1 are the top and bottom edges, so alignment runs along x; sides
                    // 2 and 3 align along y.
                    if (side < 2)
                        buttonParams.gravity |= Gravity.CENTER_HORIZONTAL;
                    else
                        buttonParams.gravity |= Gravity.CENTER_VERTICAL;
                    break;
                // Only the edge-facing margin includes buttonMarginPixels; the along-edge margin
                // just clears the safe and ratio insets. Alignment 3 adds no gravity and sets no
                // along-edge margin.
                case 1:
                    if (side < 2) {
                        buttonParams.gravity |= Gravity.LEFT;
                        left = safeArea.left + currentWidth;
                    } else {
                        buttonParams.gravity |= Gravity.TOP;
                        top = safeArea.top + currentHeight;
                    }
                    break;
                case 2:
                    if (side < 2) {
                        buttonParams.gravity |= Gravity.RIGHT;
                        right = safeArea.right + currentWidth;
                    } else {
                        buttonParams.gravity |= Gravity.BOTTOM;
                        bottom = safeArea.bottom + currentHeight;
                    }
                    break;
            }
        } else {
            // Corners apply buttonMarginPixels on both axes, so the button overhangs the corner
            // diagonally.
            switch (buttonClosePosition) {
                case 16:
                    buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
                    left = safeArea.left + currentWidth + buttonMarginPixels;
                    top = safeArea.top + currentHeight + buttonMarginPixels;
                    break;
                case 17:
                    buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
                    right = safeArea.right + currentWidth + buttonMarginPixels;
                    top = safeArea.top + currentHeight + buttonMarginPixels;
                    break;
                case 18:
                    buttonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    left = safeArea.left + currentWidth + buttonMarginPixels;
                    bottom = safeArea.bottom + currentHeight + buttonMarginPixels;
                    break;
                case 19:
                    buttonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    right = safeArea.right + currentWidth + buttonMarginPixels;
                    bottom = safeArea.bottom + currentHeight + buttonMarginPixels;
                    break;
                default:
                    // Any other value returns before setMargins, leaving buttonParams as they
                    // were.
                    return;
            }
        }

        buttonParams.setMargins(left, top, right, bottom);
    }

    public static Rect getSafeArea(Activity activity) {
        Rect safeArea = new Rect();

        // DisplayCutout exists from API 28; on older devices the safe area stays all zeros.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();

            // Root insets are null while the decor view isn't attached, which also leaves zeros.
            if (insets != null) {
                DisplayCutout displayCutout = insets.getDisplayCutout();
                if (displayCutout != null)
                    safeArea.set(
                            displayCutout.getSafeInsetLeft(),
                            displayCutout.getSafeInsetTop(),
                            displayCutout.getSafeInsetRight(),
                            displayCutout.getSafeInsetBottom()
                    );
            }
        }

        return safeArea;
    }

    private static void OnGlobalLayout(View contentView, FrameLayout paddedLayout, FrameLayout panelLayout, FrameLayout webViewLayout, int currentHeight, int currentWidth, Button button, FrameLayout.LayoutParams buttonParams, int buttonClosePosition, Rect safeArea, int buttonMarginPixels) {
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Starting at -1 makes the first callback run both branches below.
            private int lastScreenWidth = -1;
            private int lastScreenHeight = -1;
            private int lastKeypadHeight = -1;

            @Override
            public void onGlobalLayout() {
                // Once the close button has removed the panel, the listener removes itself.
                if (panelLayout.getParent() == null) {
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();
                int screenWidth = contentView.getRootView().getWidth();

                // The part of the window hidden below the visible frame is taken as the keyboard
                // height.
                int keypadHeight = screenHeight - r.bottom;

                // A size change, such as rotation, can change the pixel safe insets, so panel and
                // button params are rebuilt.
                if (screenWidth != lastScreenWidth || screenHeight != lastScreenHeight){
                    lastScreenWidth = screenWidth;
                    lastScreenHeight = screenHeight;

                    setPanelLayoutParams(panelLayout, webViewLayout, currentHeight, currentWidth);
                    setButtonLayoutParams(buttonParams, buttonClosePosition, currentWidth, currentHeight, buttonMarginPixels);
                    button.setLayoutParams(buttonParams);
                }

                if (keypadHeight != lastKeypadHeight) {
                    // Differences up to 15% of the screen height, for example 300 px on a 2000 px
                    // screen, are treated as system bars and clear the padding; larger ones pad
                    // the page so inputs stay above the keyboard.
                    if (keypadHeight > screenHeight * 0.15)
                        paddedLayout.setPadding(0, 0, 0, keypadHeight);
                    else
                        paddedLayout.setPadding(0, 0, 0, 0);

                    lastKeypadHeight = keypadHeight;

                    // The layout is reapplied after a keyboard change as well, even when the
                    // screen size is unchanged.
                    setPanelLayoutParams(panelLayout, webViewLayout, currentHeight, currentWidth);
                    setButtonLayoutParams(buttonParams, buttonClosePosition, currentWidth, currentHeight, buttonMarginPixels);
                    button.setLayoutParams(buttonParams);
                }
            }
        });
    }
}
