/*
 * Robolectric tests of the app's theme and display settings. A local HTTP server echoes each
 * request's query string back as the body, so served() can give ThemePackageRepository a theme URL
 * whose download returns any JSON the test chooses. The first test checks two things: invalid
 * theme files are rejected and leave no chosen or cached theme behind, and a valid file is stored
 * under a cleaned id with per-value fallbacks. The second test checks that font-scale and locale
 * settings saved in SessionStore reach both a context wrapped by UiPrefs and an activity rebuilt
 * after the settings change.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Rules under the look: theme file validation, palette parsing, font scale and locale. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /** Answers every request with its own query text, so a test serves any theme file it likes. */
    private static final InetSocketAddress ECHO = echo();

    /**
     * Binding to port 0 lets the system pick a free port, which served() later reads back through
     * ECHO.getPort().
     */
    private static InetSocketAddress echo() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                // URI.getQuery decodes percent escapes, so the JSON that served() encoded comes
                // back as written; a '+' that URLEncoder makes from a space would stay a '+', and
                // none of the test JSON contains spaces.
                byte[] body = ex.getRequestURI().getQuery().getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            return server.getAddress();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The id "bad" is the one whose cache the first test checks after the rejected downloads.
     */
    private static ThemePackageRepository.ThemeRef served(String json) throws Exception {
        return new ThemePackageRepository.ThemeRef("bad", "Bad", "", "http://127.0.0.1:" + ECHO.getPort()
                + "/t.json?" + URLEncoder.encode(json, "UTF-8"));
    }

    @Test
    public void themeFilesNeedSchemaAndModesAndPalettesFallBackPerValue() throws Exception {
        Context app = TestBackend.app();
        SessionStore store = new SessionStore(app);
        ThemePackageRepository repo = new ThemePackageRepository(app);
        // One file has an unknown schema; the other has the right schema but a mode given as a
        // plain string instead of an object. Each must throw IllegalArgumentException, and
        // fail(bad) names the file that was wrongly accepted.
        for (String bad : new String[]{"{\"schema\":\"other.theme.v1\",\"modes\":{\"light\":{}}}",
                "{\"schema\":\"jalnorix.theme.v2\",\"modes\":{\"light\":\"#FFFFFF\"}}"}) {
            try {
                repo.downloadTheme(served(bad));
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Neither rejected download may have chosen a custom theme or cached a file under the
        // ref's id.
        assertEquals("", store.getCustomThemeId());
        assertEquals("", ThemePackageRepository.readCachedTheme(app, "bad"));

        String json = "{\"schema\":\"jalnorix.theme.v2\",\"id\":\"my/theme!\",\"modes\":{\"dark\":{\"background\":"
                + "\"#102030\",\"primary\":\"#445566\",\"secondary\":\"not-a-colour\"}},\"metrics\":{\"messageTextSize\":99}}";
        // The file's id "my/theme!" is returned as "mytheme", without the slash and the
        // exclamation mark.
        assertEquals("mytheme", repo.downloadTheme(served(json)));
        // Downloading alone does not switch the look; the palette stays null until the skin names
        // the custom theme.
        assertNull(CustomTheme.palette(app));
        store.setMessengerSkin("custom:mytheme");
        CustomTheme.Palette p = CustomTheme.palette(app);
        // the light look borrows the only mode given; a bad colour takes its fallback; metrics are clamped
        assertEquals(0xFF102030, p.screenBg);
        assertEquals(0xFF445566, p.secondary);
        // The file asks for a message text size of 99, which lands on 24.
        assertEquals(24, p.messageTextSize);
        // With the custom theme also recorded in the store, the palette's background still comes
        // from the only mode in the file.
        store.setCustomTheme("mytheme", "My theme", null);
        assertEquals(0xFF102030, CustomTheme.palette(app).background);
    }

    @Test
    public void fontStepsAndLocaleCodesReachEveryScreensConfiguration() {
        Context app = TestBackend.app();
        SessionStore store = new SessionStore(app);
        // Each pair is a stored font setting and the fontScale it must give: a named step, a
        // number far above the range (15 gives 1.82), one below it (-3 gives 0.72) and unreadable
        // text, which gives 1.12.
        String[][] steps = {{"large", "1.48"}, {"15", "1.82"}, {"-3", "0.72"}, {"junk", "1.12"}};
        for (String[] step : steps) {
            store.setFontScale(step[0]);
            // Passing step[0] as the message names the setting whose scale was wrong.
            assertEquals(step[0], Float.parseFloat(step[1]), UiPrefs.wrap(app).getResources().getConfiguration().fontScale, 0.001f);
        }
        Locale device = locale(app);
        // With no locale code saved, wrapping keeps the device locale.
        assertEquals(device, locale(UiPrefs.wrap(app)));
        store.setLocaleCode("bg_BG");
        // setup() takes the activity through to resumed, so its configuration already shows the
        // stored code; "bg_BG" must become the tag bg-BG.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity first = screen.get();
        assertEquals(Locale.forLanguageTag("bg-BG"), locale(first));
        // changed on another screen while this one was in the background
        store.setFontScaleStep(0);
        store.setLocaleCode("system");
        // A pause and resume stands in for coming back from another screen; the activity is
        // expected to rebuild itself, so the test waits until the controller holds an instance
        // other than first before reading the new settings.
        screen.pause().resume();
        TestBackend.waitFor(() -> screen.get() != first);
        assertEquals(0.72f, screen.get().getResources().getConfiguration().fontScale, 0.001f);
        assertEquals(device, locale(screen.get()));
    }

    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
