/*
 * Tests SettingsActivity: appearance choices recreate the screen with the new theme, font scale or
 * language; a server theme can be listed, applied and remembered; switches send preferences to the
 * server and ask for permissions; and logout ends the session. recreated() waits until the
 * controller holds a new instance, so each appearance change is followed by it before views are
 * read.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.Spinner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Kept so recreated() can compare the current instance with the previous one.
     */
    private ActivityController<SettingsActivity> screen;

    @Before
    public void startBackend() {
        TestBackend.start();
    }

    private SettingsActivity open() {
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        return screen.get();
    }

    /** Waits for the screen to recreate itself and returns the new instance. */
    private SettingsActivity recreated() {
        SettingsActivity old = screen.get();
        // Compares by identity: after recreation the controller returns a different activity
        // object.
        TestBackend.waitFor(() -> screen.get() != old);
        return screen.get();
    }

    private static int bg(SettingsActivity a) {
        TypedValue value = new TypedValue();
        // resolveRefs true makes data hold the final colour even when the attribute points at
        // another resource.
        a.getTheme().resolveAttribute(R.attr.ccBgColor, value, true);
        return value.data;
    }

    @Test
    public void themeSkinFontAndLanguageRecreateTheScreenWithTheNewLook() {
        open().findViewById(R.id.themeDark).performClick();
        SettingsActivity a = recreated();
        assertEquals(0xFF0F172A, bg(a));
        ((Spinner) a.findViewById(R.id.skinSpinner)).setSelection(3);
        a = recreated();
        assertEquals(0xFF1C1410, bg(a));
        SeekBar seek = a.findViewById(R.id.fontSeek);
        // Setting progress alone doesn't trigger the change here; the test also calls
        // onStopTrackingTouch, as the end of a drag would.
        seek.setProgress(9);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        a = recreated();
        assertEquals(1.64f, a.getResources().getConfiguration().fontScale, 0.001f);
        ((Spinner) a.findViewById(R.id.languageSpinner)).setSelection(3);
        a = recreated();
        assertEquals("de", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The skin picked earlier survives the language change.
        assertEquals(0xFF1C1410, bg(a));
    }

    @Test
    public void serverThemeIsListedDownloadedAndPaintsTheScreen() {
        SettingsActivity a = open();
        a.findViewById(R.id.themeRefreshButton).performClick();
        TestBackend.waitFor(() -> TestBackend.shows(a, a.getString(R.string.remote_theme_loaded)));
        Spinner themes = a.findViewById(R.id.remoteThemeSpinner);
        // The downloaded theme appears at position 1.
        assertEquals("Forest green", themes.getItemAtPosition(1));
        themes.setSelection(1);
        a.findViewById(R.id.themeApplyButton).performClick();
        SettingsActivity b = recreated();
        // The chosen server theme is stored as "custom:" followed by its id.
        assertEquals("custom:forest_green", new SessionStore(b).getMessengerSkin());
        // forest_green's light background (#2E8B57 mixed into white) paints the whole screen
        assertEquals(0xFFEEF5F1, ((ColorDrawable) b.findViewById(android.R.id.content).getBackground()).getColor());
        Spinner reloaded = b.findViewById(R.id.remoteThemeSpinner);
        // After recreation the list reloads from the server and keeps the choice selected.
        TestBackend.waitFor(() -> reloaded.getCount() == 2 && reloaded.getSelectedItemPosition() == 1);
    }

    @Test
    public void switchesReachTheServerAskPermissionsAndLogoutEndsTheSession() throws Exception {
        TestBackend.login("alice");
        SessionStore store = new SessionStore(TestBackend.app());
        // Off beforehand, so the click turns notifications on, which asks for the permission.
        store.setNotificationsEnabled(false);
        SettingsActivity a = open();
        // The JSON fragment each request must carry for this install.
        String install = "\"install_id\":\"" + store.getOrCreateInstallId() + "\"";
        a.findViewById(R.id.notificationsSwitch).performClick();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Turning notifications on both registers the device and saves the preference, each with
        // the install id.
        TestBackend.waitFor(() -> sent("register_device", install) && sent("save_app_prefs", install, "\"notifications_enabled\":true"));
        a.findViewById(R.id.voiceHandlerSwitch).performClick();
        TestBackend.waitFor(() -> sent("save_app_prefs", install, "\"voice_call_handler\":\"wrapper\""));
        a.findViewById(R.id.autoParkingSwitch).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(store.isAutoParkingEnabled());
        // Logout starts LoginActivity, clears the session and finishes the screen.
        a.findViewById(R.id.settingsLogoutButton).performClick();
        TestBackend.started(a, LoginActivity.class);
        assertFalse(store.isLoggedIn());
        assertTrue(a.isFinishing());
    }

    /**
     * False when no request for the action has been recorded or any part is missing; with no parts
     * it returns true.
     */
    private static boolean sent(String action, String... parts) {
        String json = TestBackend.SERVER.last(action);
        for (String part : parts) {
            if (json == null || !json.contains(part)) return false;
        }
        return true;
    }
}
