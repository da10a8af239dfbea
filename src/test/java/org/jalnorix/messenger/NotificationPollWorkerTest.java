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
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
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

    /** Bob logs in over HTTP and writes to Alice. */
    private static void bobWritesToAlice(String text) throws Exception {
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        Request login = new Request.Builder().url(AppConfig.LOGIN_URL).post(new FormBody.Builder()
                .add("email", "bob@example.test").add("password", "bob-pw").build()).build();
        String cookie;
        try (Response response = http.newCall(login).execute()) {
            cookie = response.header("Set-Cookie").split(";")[0];
        }
        String csrf = bob(http, cookie, new JSONObject().put("action", "bootstrap")).getString("csrf");
        bob(http, cookie, new JSONObject().put("action", "send").put("kind", "dm").put("id", 1)
                .put("body", text).put("csrf", csrf));
    }

    private static JSONObject bob(OkHttpClient http, String cookie, JSONObject payload) throws Exception {
        Request request = new Request.Builder().url(AppConfig.CHAT_API_URL).header("Cookie", cookie)
                .post(RequestBody.create(payload.toString(), MediaType.get("application/json"))).build();
        try (Response response = http.newCall(request).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            assertTrue(json.toString(), json.getBoolean("ok"));
            return json;
        }
    }

    private static ListenableWorker.Result poll() {
        return TestListenableWorkerBuilder.from(TestBackend.app(), NotificationPollWorker.class).build().doWork();
    }

    @Test
    public void newMessageOnTheServerIsAnnouncedOnce() throws Exception {
        String text = "Are you still at work? " + System.nanoTime();
        bobWritesToAlice(text);
        assertEquals(ListenableWorker.Result.success(), poll());
        NotificationManager manager = TestBackend.app().getSystemService(NotificationManager.class);
        Notification found = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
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
