/*
 * The app's launcher activity: Unity's activity that also hands each launch Intent and each new
 * Intent, such as a tapped push notification, to RemoteNotification.
 */
package dml.firebase;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoteNotification.fireNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        RemoteNotification.fireNotification(intent);
    }
}
