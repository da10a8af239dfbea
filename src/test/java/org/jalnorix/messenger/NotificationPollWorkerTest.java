/*
 * Runs NotificationPollWorker once against the backend after Bob has sent Alice a message, checks
 * the notification it posts, then runs it again and expects nothing new. Setup logs Alice in and
 * grants the notification permission.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationPollWorkerTest {
    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        TestBackend.login("alice");
        shadowOf((Application) TestBackend.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static ListenableWorker.Result poll() {
        // The test builder creates the worker with the app context; doWork runs on the calling
        // thread and returns its result directly.
        return TestListenableWorkerBuilder.from(TestBackend.app(), NotificationPollWorker.class).build().doWork();
    }

    @Test
    public void newMessageOnTheServerIsAnnouncedOnce() throws Exception {
        // The nanoTime suffix makes the text unique, so matching it finds this message's
        // notification only.
        String text = "Are you still at work? " + System.nanoTime();
        assertTrue(new TestBackend.Peer("bob").chat(new JSONObject().put("action", "send").put("kind", "dm").put("id", 1).put("body", text)).getBoolean("ok"));
        assertEquals(ListenableWorker.Result.success(), poll());
        NotificationManager manager = TestBackend.app().getSystemService(NotificationManager.class);
        Notification found = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null" instead of throwing; if nothing
            // matches, found stays null and the title check fails the test.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) found = n;
        }
        assertEquals("Bob", found.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ccm_messages_v354", found.getChannelId());

        // Nothing new on the server: the next run stays quiet.
        manager.cancelAll();
        assertEquals(ListenableWorker.Result.success(), poll());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
