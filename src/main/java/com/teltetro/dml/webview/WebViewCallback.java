/*
 * Implemented by Unity: told when the user closes the WebView panel, with the url it was opened
 * with.
 */
package com.teltetro.dml.webview;

public interface WebViewCallback {
    void onClose(String url);
}
