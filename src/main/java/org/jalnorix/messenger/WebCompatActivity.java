/*
 * Shows JalnoRix pages under /fbp/ in a WebView with JavaScript, DOM storage, geolocation and
 * microphone access, the last two tied to Android runtime permissions. The start URL from the
 * intent is used only if it is internal; otherwise the default assistant chat URL loads. Session
 * cookies are copied into the WebView before the first load and before each internal navigation,
 * and copied back after each page finishes. Links leaving the internal host or path are handed to
 * other apps. Geolocation and microphone prompts are parked in fields until the matching
 * permission launcher returns.
 */
package org.jalnorix.messenger;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/** Compatibility WebView for assistant pages that need browser behaviours. */
public class WebCompatActivity extends BaseActivity {
    public static final String EXTRA_URL = "org.jalnorix.messenger.EXTRA_URL";
    public static final String EXTRA_TITLE = "org.jalnorix.messenger.EXTRA_TITLE";

    private WebView webView;
    /**
     * Hold the WebView's pending prompt while the system permission dialog is shown. The result
     * lambdas read them and then clear them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    private PermissionRequest pendingMediaPermissionRequest;

    /**
     * Launchers are created as field initializers because activity-result registration must happen
     * before the activity starts.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            // Either fine or coarse location is enough, and a null result counts as denied.
            boolean allowed = result != null
                && (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))
                || Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION)));
            GeolocationPermissions.Callback cb = pendingGeoCallback;
            String origin = pendingGeoOrigin;
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            // retain is false, so the WebView asks again on the next request instead of
            // remembering the answer.
            if (cb != null) cb.invoke(origin, allowed, false);
        });

    private final ActivityResultLauncher<String[]> mediaPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            // Only the microphone matters here, because onPermissionRequest forwards only requests
            // that include audio capture.
            boolean allowed = result != null && (Boolean.TRUE.equals(result.get(Manifest.permission.RECORD_AUDIO)));
            PermissionRequest request = pendingMediaPermissionRequest;
            pendingMediaPermissionRequest = null;
            if (request != null) {
                try {
                    if (allowed) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        request.deny();
                    }
                } catch (Throwable ignored) {
                }
            }
        });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_web_compat);

        webView = findViewById(R.id.compatWebView);
        TextView title = findViewById(R.id.webTitle);
        findViewById(R.id.webBackButton).setOnClickListener(v -> {
            if (webView != null && webView.canGoBack()) webView.goBack();
            else finish();
        });

        Intent intent = getIntent();
        // A non-internal or empty extra becomes "" and falls through to the default. For example,
        // "/fbp/chat" normalizes to HOST_ROOT + "/fbp/chat" and is kept.
        String url = safeJalnoRixUrl(intent == null ? "" : intent.getStringExtra(EXTRA_URL));
        if (TextUtils.isEmpty(url)) {
            url = AppConfig.CHAT_URL + "?assistant=1";
        }
        // Uses "JalnoRix" when the extra is missing or empty. onPageFinished may later replace it
        // with the page title.
        title.setText(intent == null || TextUtils.isEmpty(intent.getStringExtra(EXTRA_TITLE)) ? "JalnoRix" : intent.getStringExtra(EXTRA_TITLE));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Lets pages start audio or video without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Must come before loadUrl so the first request already carries the stored session.
        WebCookieBridge.syncSessionToWebView(this, webView);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // If either location permission is already granted, the origin is allowed at once
                // without a dialog.
                if (ContextCompat.checkSelfPermission(WebCompatActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(WebCompatActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                pendingGeoOrigin = origin;
                pendingGeoCallback = callback;
                locationPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (request == null) return;
                // Only audio capture is considered. A request without it is denied, and a request
                // for audio and video gets just audio.
                boolean audioRequested = false;
                try {
                    String[] resources = request.getResources();
                    if (resources != null) {
                        for (String resource : resources) {
                            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                                audioRequested = true;
                                break;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                if (!audioRequested) {
                    try { request.deny(); } catch (Throwable ignored) {}
                    return;
                }
                if (ContextCompat.checkSelfPermission(WebCompatActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    try { request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); } catch (Throwable ignored) {}
                    return;
                }
                pendingMediaPermissionRequest = request;
                mediaPermissionLauncher.launch(new String[]{Manifest.permission.RECORD_AUDIO});
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or URL maps to "", which handleUrl treats as "let the WebView
                // load".
                return handleUrl(request == null || request.getUrl() == null ? "" : request.getUrl().toString());
            }

            // Older WebView versions call this String form instead of the request form.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Copies cookies the page set back into the session so native code sees them.
                WebCookieBridge.syncWebViewToSession(WebCompatActivity.this);
                if (!TextUtils.isEmpty(view.getTitle())) title.setText(view.getTitle());
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Steps back through WebView history before leaving the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Returns false to let the WebView load the URL and true when the URL is handed elsewhere.
     * about:, data: and javascript: stay in the WebView; internal URLs get a cookie resync first;
     * everything else opens externally.
     */
    private boolean handleUrl(String url) {
        String clean = normalizeUrl(url);
        if (TextUtils.isEmpty(clean)) return false;
        String lower = clean.toLowerCase(Locale.ROOT);
        if (lower.startsWith("about:") || lower.startsWith("data:") || lower.startsWith("javascript:")) return false;
        if (isJalnoRixInternalUrl(clean)) {
            WebCookieBridge.syncSessionToWebView(this, webView);
            return false;
        }
        openExternal(clean);
        return true;
    }

    private String safeJalnoRixUrl(String raw) {
        String clean = normalizeUrl(raw);
        return isJalnoRixInternalUrl(clean) ? clean : "";
    }

    private String normalizeUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";
        String clean = url.trim();
        if (clean.startsWith("//")) return "https:" + clean;
        if (clean.startsWith("/fbp/")) return AppConfig.HOST_ROOT + clean;
        if (clean.startsWith("fbp/")) return AppConfig.HOST_ROOT + "/" + clean;
        if (clean.startsWith("/")) return AppConfig.API_BASE_URL + clean;
        return clean;
    }

    /**
     * Internal means http or https, a host equal to HOST_ROOT's host or one of its subdomains, and
     * a path starting with "/fbp/". "/fbp" without the slash fails, and parse errors give false.
     */
    private boolean isJalnoRixInternalUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            return ("https".equals(scheme) || "http".equals(scheme))
                && (host.equals(Uri.parse(AppConfig.HOST_ROOT).getHost()) || host.endsWith("." + Uri.parse(AppConfig.HOST_ROOT).getHost()))
                && path.startsWith("/fbp/");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void openExternal(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            String lower = url.toLowerCase(Locale.ROOT);
            // Map-looking URLs try the Maps app first. If that fails, the package is cleared and
            // any handler may open the URL. All failures are ignored.
            if (lower.startsWith("geo:") || lower.contains("google.com/maps") || lower.contains("maps.google.")) {
                intent.setPackage("com.google.android.apps.maps");
                try { startActivity(intent); return; } catch (Throwable ignored) { intent.setPackage(null); }
            }
            startActivity(intent);
        } catch (Throwable ignored) {
        }
    }
}
