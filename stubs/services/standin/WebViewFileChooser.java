/*
 * Stand-in for the device's WebView provider (the renderer package), which is not on this host,
 * for the one call the WebView panel makes to it: WebChromeClient.FileChooserParams.parseResult
 * reads a document picker's result as the provider does, giving the picked URIs (one data URI or
 * the clip data's) on RESULT_OK and null otherwise.
 */
package standin;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class WebViewFileChooser {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip == null) return data.getData() == null ? null : new Uri[]{data.getData()};
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        return uris;
    }
}
