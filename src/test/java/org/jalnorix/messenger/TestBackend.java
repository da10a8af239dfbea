package org.jalnorix.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import java.net.URI;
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
        return SERVER;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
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
}
