/*
 * Copies cookies both ways between the SessionStore cookie header and the WebView CookieManager.
 * syncSessionToWebView pushes stored cookies into the WebView, and syncWebViewToSession merges the
 * WebView's cookies back into the store.
 */
package org.jalnorix.messenger;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

/** Shares the stored session cookies between native screens and embedded WebViews. */
public final class WebCookieBridge {
    private WebCookieBridge() {}

    public static void syncSessionToWebView(Context context, WebView webView) {
        if (context == null) return;
        SessionStore store = new SessionStore(context.getApplicationContext());
        String cookieHeader = store.getCookieHeader();
        if (TextUtils.isEmpty(cookieHeader)) return;
        try {
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);
            if (webView != null) {
                manager.setAcceptThirdPartyCookies(webView, true);
            }
            // Each "name=value" from the header is set twice: on HOST_ROOT with Path=/ and on
            // API_BASE_URL with Path=/fbp. Both use HOST_ROOT's host as Domain and add Secure when
            // HOST_ROOT is https. Blank entries and those with no name before '=' are skipped.
            String[] parts = cookieHeader.split(";");
            for (String part : parts) {
                if (part == null) continue;
                String clean = part.trim();
                if (clean.length() == 0 || clean.indexOf('=') <= 0) continue;
                manager.setCookie(AppConfig.HOST_ROOT, clean + "; Path=/; Domain=" + Uri.parse(AppConfig.HOST_ROOT).getHost() + (AppConfig.HOST_ROOT.startsWith("https:") ? "; Secure" : ""));
                manager.setCookie(AppConfig.API_BASE_URL, clean + "; Path=/fbp; Domain=" + Uri.parse(AppConfig.HOST_ROOT).getHost() + (AppConfig.HOST_ROOT.startsWith("https:") ? "; Secure" : ""));
            }
            // Writes the cookies to persistent storage right away.
            manager.flush();
        } catch (Throwable ignored) {
        }
    }

    public static void syncWebViewToSession(Context context) {
        if (context == null) return;
        try {
            CookieManager manager = CookieManager.getInstance();
            // Reads the cookies visible at both URLs and merges each non-empty header into the
            // store.
            String root = manager.getCookie(AppConfig.HOST_ROOT);
            String fbp = manager.getCookie(AppConfig.API_BASE_URL);
            SessionStore store = new SessionStore(context.getApplicationContext());
            if (!TextUtils.isEmpty(root)) store.mergeCookieHeader(root);
            if (!TextUtils.isEmpty(fbp)) store.mergeCookieHeader(fbp);
        } catch (Throwable ignored) {
        }
    }
}
