/*
 * Robolectric tests of WebCompatActivity, which loads the URL given in EXTRA_URL into its WebView.
 * The first test checks that a backend page loads with the logged-in session cookie copied into
 * CookieManager. It also checks that the WebViewClient keeps app URLs inside the view and hands a
 * foreign link to an ACTION_VIEW intent. The second test checks that a missing or foreign URL
 * loads the assistant chat page instead.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebCompatActivityTest {
    @Before
    public void startBackend() {
        TestBackend.start();
    }

    private static WebCompatActivity open(String url) {
        Intent intent = new Intent(TestBackend.app(), WebCompatActivity.class).putExtra(WebCompatActivity.EXTRA_URL, url);
        return Robolectric.buildActivity(WebCompatActivity.class, intent).setup().get();
    }

    @Test
    public void internalPageLoadsWithSessionCookiesAndForeignLinksOpenOutside() throws Exception {
        TestBackend.login("alice");
        String page = AppConfig.API_BASE_URL + "/friends.php";
        WebCompatActivity activity = open(page);
        WebView web = activity.findViewById(R.id.compatWebView);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The session cookie is the first name=value pair of the stored Cookie header.
        String session = new SessionStore(activity).getCookieHeader().split(";")[0].trim();
        assertTrue(CookieManager.getInstance().getCookie(page).contains(session));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false lets the WebView load the map page itself, so no activity may be
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, AppConfig.LOC_MAP_URL));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/news"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/news", outside.getDataString());
    }

    @Test
    public void missingOrForeignUrlShowsTheAssistantPage() {
        // A null extra and a foreign host that reuses the app's chat path must both fall back to
        // the assistant page.
        for (String url : new String[]{null, "https://example.org/fbp/chat.php"}) {
            WebView web = open(url).findViewById(R.id.compatWebView);
            assertEquals(AppConfig.CHAT_URL + "?assistant=1", shadowOf(web).getLastLoadedUrl());
        }
    }
}
