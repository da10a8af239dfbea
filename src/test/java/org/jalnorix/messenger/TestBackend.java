package org.jalnorix.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import java.util.function.BooleanSupplier;
import org.jalnorix.backend.Backend;
import org.robolectric.RuntimeEnvironment;

/** The stand-in backend at AppConfig.HOST_ROOT, and the waits that tests share. */
final class TestBackend {
    static final Backend SERVER = launch();

    private TestBackend() {
    }

    private static Backend launch() {
        try {
            return Backend.start(URI.create(AppConfig.HOST_ROOT).getPort());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes sure the backend runs and gives the test app the WorkManager that the manifest's
     * startup initializer makes on a device; call it before the app's first request.
     */
    static Backend start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // A device's process dies before its data dir moves; here each test gets a new one, so the
        // FileProvider's roots, which it keeps in a static map, are read afresh.
        try {
            java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return SERVER;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A file in the app's cache, as the FileProvider's content:// URI that a picker, camera or share hands over. */
    static Uri content(String name, byte[] data) throws java.io.IOException {
        File file = new File(app().getCacheDir(), name);
        Files.write(file.toPath(), data);
        return FileProvider.getUriForFile(app(), app().getPackageName() + ".fileprovider", file);
    }

    /** Logs the app in as a seeded user, as LoginActivity does. */
    static JalnoRixApi login(String name) throws Exception {
        JalnoRixApi api = new JalnoRixApi(app());
        if (!api.login(name + "@example.test", name + "-pw")) {
            throw new AssertionError("login failed for " + name);
        }
        return api;
    }

    /** Whether a visible TextView under the activity's window shows this text (a Snackbar, say). */
    static boolean shows(android.app.Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown()
                && text.equals(((android.widget.TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the activity to start the given one (skipping other intents) and returns that intent. */
    static android.content.Intent started(android.app.Activity from, Class<?> target) {
        android.content.Intent[] found = new android.content.Intent[1];
        waitFor(() -> {
            android.content.Intent next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Another user of the backend, talking HTTP as that user's own app would. */
    static final class Peer {
        private final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        private final String cookie;
        private final String csrf;

        Peer(String name) throws Exception {
            try (Response r = http.newCall(new Request.Builder().url(AppConfig.LOGIN_URL).post(new FormBody.Builder()
                    .add("email", name + "@example.test").add("password", name + "-pw").build()).build()).execute()) {
                cookie = r.header("Set-Cookie").split(";")[0];
            }
            csrf = post(AppConfig.CHAT_API_URL, RequestBody.create("{\"action\":\"bootstrap\"}", MediaType.get("application/json"))).getString("csrf");
        }

        /** A chat_api call, as JSON with the session's csrf. */
        JSONObject chat(JSONObject call) throws Exception {
            return post(AppConfig.CHAT_API_URL, RequestBody.create(call.put("csrf", csrf).toString(), MediaType.get("application/json")));
        }

        /** A phone_api action with name/value pairs. */
        JSONObject call(String action, Object... fields) {
            FormBody.Builder form = new FormBody.Builder().add("action", action).add("csrf", csrf);
            for (int i = 0; i < fields.length; i += 2) form.add((String) fields[i], String.valueOf(fields[i + 1]));
            try {
                return post(AppConfig.PHONE_API_URL, form.build());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private JSONObject post(String url, RequestBody body) throws Exception {
            try (Response r = http.newCall(new Request.Builder().url(url).header("Cookie", cookie).post(body).build()).execute()) {
                return new JSONObject(r.body().string());
            }
        }
    }
}
