/*
 * Drives ActivityResultCallback under Robolectric. startForResult on a running activity launches a
 * proxy activity; the test builds that proxy from the launched Intent, then checks what the proxy
 * started and how its result reaches the lambda. The first test follows a successful pick. The
 * second follows an Intent that no activity resolves, then recreates a proxy and counts how often
 * the target Intent is started.
 */
package com.teltetro.dml.activity_result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import dml.firebase.MessagingUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultCallbackTest {
    @Test
    public void proxyStartsTheIntentAndDeliversItsResultThenFinishes() {
        // A launched activity is needed because startForResult starts the proxy from it, and the
        // test reads that start back from its shadow.
        Activity activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        List<String> results = new ArrayList<>();
        Intent pick = new Intent(Intent.ACTION_PICK);
        ActivityResultCallback.startForResult(activity, pick,
                (resultCode, data) -> results.add(resultCode + " " + data.getStringExtra("picked")));

        // Robolectric does not run started activities by itself, so the proxy Intent is captured
        // here and built by hand below, carrying whatever startForResult put into it.
        Intent proxy = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityResultCallback.class.getName(), proxy.getComponent().getClassName());
        ActivityResultCallback callback = Robolectric.buildActivity(ActivityResultCallback.class, proxy).setup().get();
        Intent started = shadowOf(callback).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, started.getAction());
        // Feeding the result to the proxy is what calls the lambda. The "picked" extra is read
        // back, so the test checks that both the code and the data arrive unchanged.
        shadowOf(callback).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("picked", "item-3"));

        assertEquals(List.of(Activity.RESULT_OK + " item-3"), results);
        assertTrue(callback.isFinishing());
    }

    @Test
    public void intentThatCannotStartIsAnsweredAsCancelledAndRecreationDoesNotStartItAgain() {
        Activity activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        List<Integer> results = new ArrayList<>();
        ActivityResultCallback.startForResult(activity, new Intent("dml.NOTHING_HANDLES_THIS"), (resultCode, data) -> results.add(resultCode));
        Intent proxy = shadowOf(activity).getNextStartedActivity();
        // With checkActivities on, Robolectric throws when an Intent that nothing resolves is
        // started. The proxy's start of the unknown action fails, and the test expects that
        // failure to reach the lambda as RESULT_CANCELED.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityResultCallback callback = Robolectric.buildActivity(ActivityResultCallback.class, proxy).setup().get();
        assertEquals(List.of(Activity.RESULT_CANCELED), results);
        assertTrue(callback.isFinishing());

        // Turned off again so the start succeeds. recreate runs onCreate a second time, and the
        // loop counts every recorded start of the unknown action; exactly one means the recreated
        // proxy did not start the target again.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        ActivityController<ActivityResultCallback> open = Robolectric.buildActivity(ActivityResultCallback.class, proxy).setup();
        open.recreate();
        int started = 0;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(open.get()).getNextStartedActivityForResult()) != null; )
            if ("dml.NOTHING_HANDLES_THIS".equals(next.intent.getAction())) started++;
        assertEquals(1, started);
    }
}
