/*
 * Tests how RemoteNotification forwards push payloads from the activity's Intents to Unity. What
 * was sent is read back from the log lines written under the Unity tag.
 */
package dml.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
    @Before
    public void reset() {
        // Both are static fields and would carry over between tests in the same run, so they are
        // cleared along with the log.
        RemoteNotification.listener = null;
        RemoteNotification.remote_notification = null;
        ShadowLog.clear();
    }

    /**
     * Builds an Intent shaped like a tapped push: a message id, the sender, notification and
     * collapse extras, and one data pair. A null id leaves out google.message_id. Only the data
     * pair is expected in the output.
     */
    private static Intent push(String id, String key, String value) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (id != null) intent.putExtra("google.message_id", id);
        intent.putExtra("from", "sender");
        intent.putExtra("gcm.n.e", "1");
        intent.putExtra("collapse_key", "app");
        intent.putExtra(key, value);
        return intent;
    }

    /**
     * Collects the messages logged under the Unity tag, which the tests treat as what was sent to
     * Unity.
     */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void pushesBeforeSetupAreQueuedFilteredAndFlushedInOrder() {
        // The pushes from the launch Intent and from onNewIntent arrive before setup, so they are
        // expected to be held. setup then sends them in arrival order and drops the one without a
        // message id. Later pushes are sent at once.
        ActivityController<MessagingUnityPlayerActivity> controller =
                Robolectric.buildActivity(MessagingUnityPlayerActivity.class, push("m1", "a", "1")).setup();
        controller.newIntent(push(null, "ignored", "x"));
        controller.newIntent(push("m2", "b", "2"));
        assertEquals(List.of(), sent());

        RemoteNotification.setup("Listener");
        assertEquals(List.of("Listener.EventRemoteNotification({\"a\":\"1\"})",
                "Listener.EventRemoteNotification({\"b\":\"2\"})"), sent());

        controller.newIntent(push("m3", "c", "3"));
        assertEquals("Listener.EventRemoteNotification({\"c\":\"3\"})", sent().get(2));
    }

    @Test
    public void forceCrashThrowsOnTheUiThread() {
        Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup();
        // With an activity set up, ForceCrash.crash is expected to throw a RuntimeException with
        // this message rather than return.
        RuntimeException crash = assertThrows(RuntimeException.class, ForceCrash::crash);
        assertEquals("Force Crash", crash.getMessage());
    }
}
