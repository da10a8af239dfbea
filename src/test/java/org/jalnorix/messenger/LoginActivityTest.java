/*
 * Tests the login screen against TestBackend. A right password saves the session and csrf,
 * schedules the "ccm_poll" work and opens MainActivity. A wrong one shows the failure text and
 * stores nothing. A stored session skips the form and toasts any "reason" extra.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import androidx.work.WorkManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void startBackend() {
        TestBackend.start();
    }

    /**
     * Fills the form and clicks; login goes on asynchronously, so callers wait for its effects.
     */
    private LoginActivity submit(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.emailInput)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void loginSavesSessionSchedulesPollingAndOpensMain() throws Exception {
        LoginActivity activity = submit("alice@example.test", "alice-pw");
        TestBackend.started(activity, MainActivity.class);
        // The login screen finishes so it is not left under the main screen.
        assertTrue(activity.isFinishing());
        SessionStore store = new SessionStore(activity);
        assertTrue(store.isLoggedIn());
        assertFalse(store.getCsrf().isEmpty());
        // Exactly one unique work named "ccm_poll" is enqueued, so logging in does not schedule
        // polling twice.
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("ccm_poll").get().size());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        LoginActivity activity = submit("alice@example.test", "wrong");
        String failed = activity.getString(R.string.login_failed);
        // The failure text appears only after the server answers, so the test waits for it.
        TestBackend.waitFor(() -> TestBackend.shows(activity, failed));
        assertFalse(new SessionStore(activity).isLoggedIn());
    }

    @Test
    public void existingSessionSkipsTheFormAndReasonIsToasted() {
        // A stored cookie and email count as logged in before the screen is even built.
        new SessionStore(TestBackend.app()).saveLogin("sid=1", "alice@example.test");
        Intent intent = new Intent(TestBackend.app(), LoginActivity.class).putExtra("reason", "Session expired");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The "reason" extra is toasted while the form is skipped.
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
        TestBackend.started(activity, MainActivity.class);
    }
}
