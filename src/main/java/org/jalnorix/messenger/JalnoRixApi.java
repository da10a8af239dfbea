/*
 * Client for the messenger's web backend, holding the session in SessionStore. It logs in with
 * form credentials and keeps the returned cookies. It sends JSON, form and multipart requests with
 * auth headers and the CSRF token, and retries once after a bootstrap refresh when the server
 * reports the session as lost. Files are uploaded in 1 MiB chunks followed by a finalize call.
 * Inbox and message JSON are turned into ConversationRef and ChatMessage objects, pulling rich
 * HTML, media markers and quick replies out of message bodies. Login must succeed before the
 * authenticated calls, which read the stored cookie and CSRF token. Every request uses OkHttp's
 * blocking execute, so callers must run them off the main thread.
 */
package org.jalnorix.messenger;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalnoRixApi {
    /**
     * Media type for every JSON request body built here. It declares UTF-8, matching the string
     * form OkHttp encodes.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Sent as X-JalnoRix-Client on the login request and on every request built by
     * authJsonBuilder.
     */
    private static final String CLIENT_ID = "messenger-native";
    private static final String APP_FAMILY = "messenger";
    /**
     * Chunk size for both upload paths: 1024 * 1024 = 1,048,576 bytes. For example, a 2.5 MiB file
     * goes up as chunks of 1,048,576, 1,048,576 and 524,288 bytes.
     */
    private static final int FEED_SHARE_CHUNK_SIZE = 1024 * 1024;
    /**
     * Largest width or height, in pixels, of an image re-encoded for a feed share. The decode step
     * samples down only while the long edge is above twice this value, 4096.
     */
    private static final int FEED_SHARE_IMAGE_LONG_EDGE = 2048;

    /**
     * Application context rather than the caller's, so this long-lived object does not hold on to
     * an Activity.
     */
    private final Context context;
    private final SessionStore sessionStore;
    /**
     * Client for ordinary calls. OkHttp follows redirects by default, so redirects are transparent
     * here.
     */
    private final OkHttpClient client;
    /**
     * Client used only by login. With redirects off, the 302/303 status and the Location header
     * reach the success check instead of being followed.
     */
    private final OkHttpClient noRedirectClient;

    /**
     * Three states: null means not yet known, TRUE means translate_batch succeeded once, FALSE
     * means the server rejected the action and the one-by-one path is used from then on. It is
     * volatile so a value written on one worker thread is seen by the others.
     */
    private volatile Boolean chatTranslationBatchSupported = null;

    /**
     * Builds two clients that differ only in redirect handling. Each has an interceptor that sets
     * the User-Agent, so no request builder below needs to add it.
     */
    public JalnoRixApi(Context context) {
        this.context = context.getApplicationContext();
        this.sessionStore = new SessionStore(this.context);
        this.client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // header() replaces any existing User-Agent instead of adding a second one.
                    Request request = chain.request().newBuilder()
                            .header("User-Agent", buildUserAgent())
                            .build();
                    return chain.proceed(request);
                })
                .build();
        this.noRedirectClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request().newBuilder()
                            .header("User-Agent", buildUserAgent())
                            .build();
                    return chain.proceed(request);
                })
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }


    /**
     * Fixed agent string. The same version text is sent as app_version in registerDevice.
     */
    private String buildUserAgent() {
        return "JalnoRixMessenger/3.6.2 (362)";
    }

    /**
     * Returns false when the server does not accept the credentials. It throws when the network
     * call or the follow-up bootstrap fails. On success the merged cookie and email are saved
     * before the bootstrap runs.
     */
    public boolean login(String email, String password) throws IOException, JSONException {
        FormBody body = new FormBody.Builder()
                .add("email", email)
                .add("password", password)
                .add("remember_me", "1")
                .build();

        Request request = new Request.Builder()
                .url(AppConfig.LOGIN_URL)
                .header("X-JalnoRix-Client", CLIENT_ID)
                .header("X-JalnoRix-App-Family", APP_FAMILY)
                .post(body)
                .build();

        // The no-redirect client keeps the login response itself, with its Set-Cookie headers and
        // status, instead of the page it redirects to.
        try (Response response = noRedirectClient.newCall(request).execute()) {
            String rawCookie = extractCookieHeader(response.headers("Set-Cookie"));
            String location = response.header("Location", "");
            String responseBody = response.body() != null ? response.body().string() : "";
            // A cookie is always required. Beyond that, any redirect status, a Location to
            // dashboard.php or admin.php, or a body without a password field counts as success.
            // For example, a 200 response that sets a cookie but still shows name="password" is
            // treated as a failed login.
            boolean success = !TextUtils.isEmpty(rawCookie) && (
                    response.code() == 302 ||
                    response.code() == 303 ||
                    location.contains("dashboard.php") ||
                    location.contains("admin.php") ||
                    !responseBody.contains("name=\"password\"")
            );
            if (!success) {
                return false;
            }
            // Order matters: authJsonBuilder reads the cookie from the store, so it must be saved
            // before the bootstrap call. The bootstrap then stores the CSRF token. If the
            // bootstrap throws, the login is already saved and the exception reaches the caller.
            sessionStore.saveLogin(rawCookie, email);
            refreshBootstrap();
            return true;
        }
    }

    /**
     * Keeps only the name=value part of each Set-Cookie header, before the first ';', and drops
     * attributes such as Path. Headers without '=' are skipped. A later cookie with the same name
     * overwrites the value but keeps the first position. For example, "a=1; Path=/", "b=2", "a=3"
     * gives "a=3; b=2".
     */
    private String extractCookieHeader(List<String> setCookieHeaders) {
        java.util.Map<String, String> merged = new java.util.LinkedHashMap<>();
        for (String value : setCookieHeaders) {
            if (value == null) continue;
            String part = value.split(";", 2)[0];
            String[] pair = part.split("=", 2);
            if (pair.length == 2) {
                merged.put(pair[0].trim(), pair[1].trim());
            }
        }
        StringBuilder builder = new StringBuilder();
        for (java.util.Map.Entry<String, String> entry : merged.entrySet()) {
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return builder.toString();
    }

    /**
     * Hands every Set-Cookie header of a response to the store to merge, so rotated session
     * cookies are used by the next request.
     */
    private void captureResponseCookies(Response response) {
        if (response == null) return;
        List<String> setCookies = response.headers("Set-Cookie");
        sessionStore.mergeSetCookieHeaders(setCookies);
    }

    /**
     * Common headers for authenticated calls: the cookie from the store, the install id (created
     * on first use), client and family markers, and feature flags. The X-CSRF-Token header is
     * added only when a token is stored. An empty token leaves it out rather than sending a blank
     * value.
     */
    private Request.Builder authJsonBuilder(String url) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("X-JalnoRix-Client", CLIENT_ID)
                .header("X-JalnoRix-App-Family", APP_FAMILY)
                .header("X-JalnoRix-Install-Id", sessionStore.getOrCreateInstallId())
                .header("X-JalnoRix-Messenger-LiveKit", "1")
                .header("X-JalnoRix-LiveKit-Client", "1")
                .header("Cookie", sessionStore.getCookieHeader());
        String csrf = sessionStore.getCsrf();
        if (!TextUtils.isEmpty(csrf)) {
            builder.header("X-CSRF-Token", csrf);
        }
        return builder;
    }

    /**
     * Same headers as the JSON builder. The content type comes from the form or multipart body
     * attached later.
     */
    private Request.Builder authFormBuilder(String url) {
        return authJsonBuilder(url);
    }

    /**
     * Makes one retry. On AuthExpiredException it renews the session through a raw bootstrap call
     * and repeats the request once. If the renewal fails, the original exception is rethrown. A
     * second expiry on the retry propagates.
     */
    private JSONObject postJson(String url, JSONObject payload) throws IOException, JSONException {
        try {
            return postJsonOnce(url, payload);
        } catch (AuthExpiredException e) {
            if (!tryRefreshBootstrapRaw()) {
                throw e;
            }
            return postJsonOnce(url, payload);
        }
    }

    /**
     * Besides a 2xx status, the body must have ok true or carry an inbox or messages key. The
     * exception text is taken from message, then error, then a fixed default.
     */
    private JSONObject postJsonOnce(String url, JSONObject payload) throws IOException, JSONException {
        Request request = authJsonBuilder(url)
                .post(RequestBody.create(payload.toString(), JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            captureResponseCookies(response);
            String raw = response.body() != null ? response.body().string() : "";
            JSONObject json = parseJsonOrThrow(response.code(), raw);
            // For example, a 200 response of {"ok":false,"error":"csrf"} throws
            // IOException("csrf"). postChatTranslation relies on that exact text.
            if (!response.isSuccessful() || !(json.optBoolean("ok", false) || json.has("inbox") || json.has("messages"))) {
                throw new IOException(json.optString("message", json.optString("error", "Request failed")));
            }
            return json;
        }
    }


    /**
     * GET counterpart of postJson, with the same single retry after a bootstrap refresh.
     */
    private JSONObject getJson(String url) throws IOException, JSONException {
        try {
            return getJsonOnce(url);
        } catch (AuthExpiredException e) {
            if (!tryRefreshBootstrapRaw()) {
                throw e;
            }
            return getJsonOnce(url);
        }
    }

    /**
     * Only the HTTP status is checked here; an ok flag is not required on GET responses.
     */
    private JSONObject getJsonOnce(String url) throws IOException, JSONException {
        Request request = authJsonBuilder(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            captureResponseCookies(response);
            String raw = response.body() != null ? response.body().string() : "";
            JSONObject json = parseJsonOrThrow(response.code(), raw);
            if (!response.isSuccessful()) {
                throw new IOException(json.optString("message", json.optString("error", "Request failed")));
            }
            return json;
        }
    }

    // Re-runs the bootstrap call to renew the session CSRF token; any failure yields false.
    private boolean tryRefreshBootstrapRaw() {
        // Throwable is caught so any failure in renewal becomes a plain false, and the caller
        // rethrows its own auth error.
        try {
            JSONObject payload = new JSONObject().put("action", "bootstrap");
            // The request is built directly instead of through postJson, because postJson calls
            // this method on auth expiry and would re-enter it.
            Request request = authJsonBuilder(AppConfig.CHAT_API_URL)
                    .post(RequestBody.create(payload.toString(), JSON))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                captureResponseCookies(response);
                String raw = response.body() != null ? response.body().string() : "";
                JSONObject json = parseJsonOrThrow(response.code(), raw);
                if (!response.isSuccessful() || !json.optBoolean("ok", false)) {
                    return false;
                }
                // A response without csrf stores an empty string. authJsonBuilder then sends no
                // X-CSRF-Token header.
                sessionStore.saveCsrf(json.optString("csrf", ""));
                return true;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any body starting with '<' is treated as HTML. It becomes an auth error when the status is
     * 401 or the page mentions login, otherwise a plain IOException. An empty body parses as {}.
     * Non-JSON text raises JSONException from the constructor.
     */
    private JSONObject parseJsonOrThrow(int code, String raw) throws IOException, JSONException {
        String trimmed = raw == null ? "" : raw.trim();
        if (trimmed.startsWith("<!doctype") || trimmed.startsWith("<html") || trimmed.startsWith("<")) {
            if (code == 401 || trimmed.toLowerCase().contains("login")) {
                throw new AuthExpiredException(context.getString(R.string.auth_relogin_required));
            }
            throw new IOException("HTML response instead of JSON (" + code + ")");
        }
        JSONObject json = new JSONObject(trimmed.isEmpty() ? "{}" : trimmed);
        String error = json.optString("error", "").trim().toLowerCase();
        int authLost = json.optInt("auth_lost", 0);
        // Auth loss is detected from the status or from the body: auth_lost 1, or an error code
        // such as auth or invalid_session. For example, {"error":"Invalid_Session"} is lowercased
        // and matches. Any 401 with JSON still ends here, even when ok is true.
        if (code == 401 || authLost == 1 || "auth".equals(error) || "auth_required".equals(error) || "invalid_token".equals(error) || "invalid_session".equals(error)) {
            throw new AuthExpiredException(json.optString("message", context.getString(R.string.auth_relogin_required)));
        }
        return json;
    }

    /**
     * The bootstrap action returns the session's CSRF token, which is stored for later requests.
     * The inbox comes back in the same response, which fetchInbox reuses.
     */
    public JSONObject refreshBootstrap() throws IOException, JSONException {
        JSONObject json = postJson(AppConfig.CHAT_API_URL, new JSONObject().put("action", "bootstrap"));
        sessionStore.saveCsrf(json.optString("csrf", ""));
        return json;
    }


    /**
     * Reports this install to the app API: version, device fields (null build values sent as ""),
     * notification permission and a fixed capability set. Only fcm_push depends on runtime state,
     * through the Firebase configuration check.
     */
    public JSONObject registerDevice() throws IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("action", "register_device");
        payload.put("install_id", sessionStore.getOrCreateInstallId());
        payload.put("platform", "android_messenger");
        payload.put("wrapper_type", "phone");
        payload.put("app_version", "3.6.2 (362)");
        payload.put("os_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        payload.put("model", Build.MODEL == null ? "" : Build.MODEL);
        payload.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        // Manufacturer and model joined by a space and trimmed. If one is empty, no stray leading
        // or trailing space is left.
        payload.put("device_name", ((Build.MANUFACTURER == null ? "" : Build.MANUFACTURER) + " " + (Build.MODEL == null ? "" : Build.MODEL)).trim());
        payload.put("notification_permission", notificationPermissionState());

        JSONObject capabilities = new JSONObject();
        capabilities.put("messenger", true);
        capabilities.put("polling_notifications", true);
        capabilities.put("quick_reply", true);
        capabilities.put("rich_cards", true);
        capabilities.put("inapp_update", true);
        capabilities.put("fcm_push", FirebasePushHelper.isFirebaseConfigured(context));
        capabilities.put("native_voice_ring", true);
        capabilities.put("native_voice_group_calls", true);
        capabilities.put("native_voice_messenger", true);
        capabilities.put("native_voice_fullscreen", true);
        capabilities.put("native_voice_telecom", true);
        payload.put("capabilities", capabilities);

        return postJson(AppConfig.APP_API_URL, payload);
    }

    /**
     * A null token is sent as an empty string. Surrounding whitespace is trimmed.
     */
    public JSONObject registerPushToken(String token) throws IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("action", "register_push");
        payload.put("install_id", sessionStore.getOrCreateInstallId());
        payload.put("provider", "fcm");
        payload.put("token", token == null ? "" : token.trim());
        return postJson(AppConfig.APP_API_URL, payload);
    }

    /**
     * Form-based call action without manual-hangup flags and with no source. An empty source is
     * dropped in the private overload.
     */
    public JSONObject voiceCallAction(String action, int callId, String reason) throws IOException, JSONException {
        return voiceCallAction(action, callId, reason, false, "");
    }

    /**
     * A manual end sends both manual flags. A null source becomes "native_messenger".
     */
    public JSONObject voiceEndCallManual(int callId, String source) throws IOException, JSONException {
        return voiceCallAction("end_call", callId, "", true, source == null ? "native_messenger" : source);
    }

    public JSONObject voiceAcceptCall(int callId, String source) throws IOException, JSONException {
        return voiceCallAction("join_call", callId, "", false, source == null ? "native_messenger" : source);
    }

    /**
     * Optional fields are added only when non-blank after trimming: message from reason, and
     * source. The CSRF token travels both in the form and in the header from authFormBuilder.
     */
    private JSONObject voiceCallAction(String action, int callId, String reason, boolean manualHangup, String source) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", action == null ? "" : action.trim())
                .add("call_id", String.valueOf(callId))
                .add("csrf", sessionStore.getCsrf());
        if (reason != null && !reason.trim().isEmpty()) {
            form.add("message", reason.trim());
        }
        if (manualHangup) {
            form.add("manual", "1");
            form.add("manual_hangup", "1");
        }
        if (source != null && !source.trim().isEmpty()) {
            form.add("source", source.trim());
        }
        return postPhoneForm(form);
    }

    public JSONObject voiceConfig() throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "config")
                .add("csrf", sessionStore.getCsrf());
        return postPhoneForm(form);
    }

    public JSONObject voiceStartContextCall(String kind, int entityId) throws IOException, JSONException {
        return voiceStartContextCall(kind, entityId, "");
    }

    /**
     * media_backend is sent only when a non-blank backend is given. The two-argument overload
     * passes "" and so omits it.
     */
    public JSONObject voiceStartContextCall(String kind, int entityId, String mediaBackend) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "start_context_call")
                .add("kind", kind == null ? "" : kind.trim())
                .add("id", String.valueOf(entityId))
                .add("csrf", sessionStore.getCsrf());
        if (mediaBackend != null && !mediaBackend.trim().isEmpty()) form.add("media_backend", mediaBackend.trim());
        return postPhoneForm(form);
    }

    public JSONObject voiceInviteCandidates(int callId) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "invite_candidates")
                .add("call_id", String.valueOf(callId))
                .add("csrf", sessionStore.getCsrf());
        return postPhoneForm(form);
    }

    public JSONObject voiceInviteToCall(int callId, int targetUserId) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "invite_to_call")
                .add("call_id", String.valueOf(callId))
                .add("target_user_id", String.valueOf(targetUserId))
                .add("csrf", sessionStore.getCsrf());
        return postPhoneForm(form);
    }

    public JSONObject voiceStartCall(int targetUserId) throws IOException, JSONException {
        return voiceStartCall(targetUserId, "");
    }

    /**
     * Same rule as voiceStartContextCall: media_backend only when non-blank.
     */
    public JSONObject voiceStartCall(int targetUserId, String mediaBackend) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "start_call")
                .add("target_user_id", String.valueOf(targetUserId))
                .add("csrf", sessionStore.getCsrf());
        if (mediaBackend != null && !mediaBackend.trim().isEmpty()) form.add("media_backend", mediaBackend.trim());
        return postPhoneForm(form);
    }

    public JSONObject voiceCallStatus(int callId) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "call_status")
                .add("call_id", String.valueOf(callId))
                .add("csrf", sessionStore.getCsrf());
        return postPhoneForm(form);
    }

    public JSONObject voiceLiveKitToken(int callId) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "livekit_token")
                .add("call_id", String.valueOf(callId))
                .add("csrf", sessionStore.getCsrf());
        return postPhoneForm(form);
    }

    public JSONObject voiceRecordingStatus(int callId) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "recording_status")
                .add("call_id", String.valueOf(callId))
                .add("csrf", sessionStore.getCsrf());
        return postPhoneForm(form);
    }

    /**
     * Recording start always asks for mode room_composite and tags the source as native_messenger.
     */
    public JSONObject voiceRecordingStart(int callId) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "recording_start")
                .add("call_id", String.valueOf(callId))
                .add("mode", "room_composite")
                .add("source", "native_messenger")
                .add("csrf", sessionStore.getCsrf());
        return postPhoneForm(form);
    }

    public JSONObject voiceRecordingStop(int callId) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "recording_stop")
                .add("call_id", String.valueOf(callId))
                .add("source", "native_messenger")
                .add("csrf", sessionStore.getCsrf());
        return postPhoneForm(form);
    }

    public JSONObject voiceSendSignal(int callId, String type, JSONObject payload) throws IOException, JSONException {
        return voiceSendSignal(callId, type, payload, 0);
    }

    /**
     * A null payload is sent as "{}". to_user_id is added only for ids above 0, so the overload
     * passing 0 omits it.
     */
    public JSONObject voiceSendSignal(int callId, String type, JSONObject payload, int toUserId) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "send_signal")
                .add("call_id", String.valueOf(callId))
                .add("type", type == null ? "" : type.trim())
                .add("payload", payload == null ? "{}" : payload.toString())
                .add("csrf", sessionStore.getCsrf());
        if (toUserId > 0) {
            form.add("to_user_id", String.valueOf(toUserId));
        }
        return postPhoneForm(form);
    }

    /**
     * Negative cursors are clamped. For example, afterId -5 is sent as "0".
     */
    public JSONObject voicePollSignals(int callId, int afterId) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "poll_signals")
                .add("call_id", String.valueOf(callId))
                .add("after_id", String.valueOf(Math.max(0, afterId)))
                .add("csrf", sessionStore.getCsrf());
        return postPhoneForm(form);
    }

    /**
     * Retry wrapper for phone API forms. The retry calls build() again on the same builder, so it
     * sends the same fields as the first attempt.
     */
    private JSONObject postPhoneForm(FormBody.Builder form) throws IOException, JSONException {
        try {
            return postPhoneFormOnce(form);
        } catch (AuthExpiredException e) {
            if (!tryRefreshBootstrapRaw()) {
                throw e;
            }
            return postPhoneFormOnce(form);
        }
    }

    /**
     * Phone API replies must carry ok true as well as a 2xx status. The default error text is
     * "Call request failed".
     */
    private JSONObject postPhoneFormOnce(FormBody.Builder form) throws IOException, JSONException {
        Request request = authFormBuilder(AppConfig.PHONE_API_URL)
                .post(form.build())
                .build();
        try (Response response = client.newCall(request).execute()) {
            captureResponseCookies(response);
            String raw = response.body() != null ? response.body().string() : "";
            JSONObject json = parseJsonOrThrow(response.code(), raw);
            if (!response.isSuccessful() || !json.optBoolean("ok", false)) {
                throw new IOException(json.optString("message", json.optString("error", "Call request failed")));
            }
            return json;
        }
    }

    /**
     * Has no auth-expiry retry. targetJson is parsed before any network call, so malformed JSON
     * throws JSONException up front, and null is treated as {}. The reply is trimmed and sent with
     * the X-FBP-PUSH-REPLY header.
     */
    public JSONObject sendPushQuickReply(String targetJson, String replyText) throws IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("action", "push_quick_reply");
        payload.put("reply", replyText == null ? "" : replyText.trim());
        payload.put("target", new JSONObject(targetJson == null ? "{}" : targetJson));
        Request request = authJsonBuilder(AppConfig.CLASSIC_API_URL)
                .header("X-FBP-PUSH-REPLY", "1")
                .post(RequestBody.create(payload.toString(), JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            captureResponseCookies(response);
            String raw = response.body() != null ? response.body().string() : "";
            JSONObject json = parseJsonOrThrow(response.code(), raw);
            if (!response.isSuccessful() || !json.optBoolean("ok", false)) {
                throw new IOException(json.optString("message", json.optString("error", "Reply failed")));
            }
            return json;
        }
    }

    /**
     * Sends the locally stored notification and call-handler preferences to the server, keyed by
     * install id.
     */
    public JSONObject syncDevicePrefs() throws IOException, JSONException {
        JSONObject prefs = new JSONObject();
        prefs.put("notifications_enabled", sessionStore.areNotificationsEnabled());
        prefs.put("voice_call_handler", sessionStore.getVoiceCallHandler());

        JSONObject payload = new JSONObject();
        payload.put("action", "save_app_prefs");
        payload.put("install_id", sessionStore.getOrCreateInstallId());
        payload.put("prefs", prefs);
        return postJson(AppConfig.APP_API_URL, payload);
    }

    /**
     * Unauthenticated GET with no cookie, CSRF or client headers, and Set-Cookie headers are not
     * captured. parseJsonOrThrow can still raise an auth error on a 401 or a login page.
     */
    public JSONObject fetchPublicJson(String url) throws IOException, JSONException {
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            String raw = response.body() != null ? response.body().string() : "";
            JSONObject json = parseJsonOrThrow(response.code(), raw);
            if (!response.isSuccessful()) {
                throw new IOException(json.optString("message", json.optString("error", "Request failed")));
            }
            return json;
        }
    }

    /**
     * Below API 33 notifications need no runtime permission, so "granted" is reported. From API 33
     * the POST_NOTIFICATIONS check decides.
     */
    private String notificationPermissionState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return "granted";
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                ? "granted" : "denied";
    }

    /**
     * Runs a full bootstrap, which also refreshes the stored CSRF token, and parses its inbox
     * array. A missing array yields an empty list.
     */
    public List<ConversationRef> fetchInbox() throws IOException, JSONException {
        JSONObject json = refreshBootstrap();
        JSONArray inbox = json.optJSONArray("inbox");
        return parseInbox(inbox);
    }

    public JSONObject fetchContacts() throws IOException, JSONException {
        return postJson(AppConfig.CHAT_API_URL, new JSONObject().put("action", "contacts"));
    }

    /**
     * Requests up to 80 messages. The tail flag is sent as 1 or 0, and after_id and before_id are
     * passed through unchanged. Messages without their own kind take ref.kind.
     */
    public List<ChatMessage> listMessages(ConversationRef ref, int afterId, int beforeId, boolean tail) throws IOException, JSONException {
        JSONObject payload = new JSONObject()
                .put("action", "messages")
                .put("kind", ref.kind)
                .put("id", ref.id)
                .put("after_id", afterId)
                .put("before_id", beforeId)
                .put("tail", tail ? 1 : 0)
                .put("limit", 80);
        JSONObject json = postJson(AppConfig.CHAT_API_URL, payload);
        return parseMessages(json.optJSONArray("messages"), ref.kind);
    }

    /**
     * The server reply is discarded. Failures reach the caller only as exceptions from postJson.
     */
    public void sendMessage(ConversationRef ref, String text) throws IOException, JSONException {
        JSONObject payload = new JSONObject()
                .put("action", "send")
                .put("kind", ref.kind)
                .put("id", ref.id)
                .put("body", text)
                .put("csrf", sessionStore.getCsrf());
        postJson(AppConfig.CHAT_API_URL, payload);
    }

    public void reactToMessage(ChatMessage message, String emoji) throws IOException, JSONException {
        JSONObject payload = new JSONObject()
                .put("action", "react")
                .put("kind", message.kind)
                .put("message_id", message.id)
                .put("reaction", emoji)
                .put("csrf", sessionStore.getCsrf());
        postJson(AppConfig.CHAT_API_URL, payload);
    }

    public void updateMessage(ChatMessage message, String body) throws IOException, JSONException {
        JSONObject payload = new JSONObject()
                .put("action", "update_message")
                .put("kind", message.kind)
                .put("message_id", message.id)
                .put("body", body)
                .put("csrf", sessionStore.getCsrf());
        postJson(AppConfig.CHAT_API_URL, payload);
    }

    public void deleteMessage(ChatMessage message) throws IOException, JSONException {
        JSONObject payload = new JSONObject()
                .put("action", "delete_message")
                .put("kind", message.kind)
                .put("message_id", message.id)
                .put("csrf", sessionStore.getCsrf());
        postJson(AppConfig.CHAT_API_URL, payload);
    }

    /**
     * lastId is the newest message id the server should record as read for this conversation.
     */
    public void markRead(ConversationRef ref, int lastId) throws IOException, JSONException {
        JSONObject payload = new JSONObject()
                .put("action", "mark_read")
                .put("kind", ref.kind)
                .put("id", ref.id)
                .put("last_id", lastId)
                .put("csrf", sessionStore.getCsrf());
        postJson(AppConfig.CHAT_API_URL, payload);
    }

    public JSONObject chatTranslationStatus() throws IOException, JSONException {
        return postJson(AppConfig.CHAT_TRANSLATE_API_URL, new JSONObject().put("action", "status"));
    }

    /**
     * Sends up to 60 distinct, valid message references. The cap is applied by
     * chatTranslationRefs.
     */
    public JSONObject chatTranslationLookup(String targetLang, List<ChatMessage> messages) throws IOException, JSONException {
        JSONObject payload = new JSONObject()
                .put("action", "lookup")
                .put("target_lang", targetLang)
                .put("messages", chatTranslationRefs(messages, 60));
        return postChatTranslation(payload);
    }

    /**
     * Once the server has rejected translate_batch, it goes straight to the one-by-one path.
     * Otherwise it sends up to 12 references. Success marks batch as supported. A reply carrying a
     * single item instead of items is wrapped so callers always read an items array.
     */
    public JSONObject chatTranslationBatch(String targetLang, List<ChatMessage> messages) throws IOException, JSONException {
        if (Boolean.FALSE.equals(chatTranslationBatchSupported)) {
            return chatTranslationLegacyBatch(targetLang, messages);
        }

        JSONObject payload = new JSONObject()
                .put("action", "translate_batch")
                .put("target_lang", targetLang)
                .put("messages", chatTranslationRefs(messages, 12));
        try {
            JSONObject result = postChatTranslation(payload);
            chatTranslationBatchSupported = Boolean.TRUE;
            if (result.optJSONArray("items") == null && result.optJSONObject("item") != null) {
                JSONArray fallbackItems = new JSONArray();
                fallbackItems.put(result.optJSONObject("item"));
                return new JSONObject().put("ok", true).put("items", fallbackItems);
            }
            return result;
        } catch (IOException e) {
            // Matches the whole message after trim and lowercase. For example, " Unknown_Action"
            // switches to the legacy path, while any other error is rethrown.
            String message = e.getMessage() == null ? "" : e.getMessage().trim().toLowerCase(Locale.ROOT);
            if (message.equals("unknown_action") || message.equals("unsupported_action") || message.equals("bad_action")) {
                chatTranslationBatchSupported = Boolean.FALSE;
                return chatTranslationLegacyBatch(targetLang, messages);
            }
            throw e;
        }
    }

    // Translates messages one by one, for servers without batch support.
    private JSONObject chatTranslationLegacyBatch(String targetLang, List<ChatMessage> messages) throws IOException, JSONException {
        // A null list returns an empty ok result. The loop skips null, non-positive ids, empty
        // kinds and repeats of kind:id. It attempts at most 12 translations and stops at the first
        // failure.
        JSONArray items = new JSONArray();
        if (messages == null) {
            return new JSONObject().put("ok", true).put("items", items);
        }
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        int translated = 0;
        IOException lastIo = null;
        JSONException lastJson = null;
        for (ChatMessage message : messages) {
            if (message == null || message.id <= 0 || TextUtils.isEmpty(message.kind)) continue;
            String key = message.kind + ":" + message.id;
            if (!seen.add(key)) continue;
            translated++;
            try {
                JSONObject response = postChatTranslation(new JSONObject()
                        .put("action", "translate")
                        .put("target_lang", targetLang)
                        .put("kind", message.kind)
                        .put("id", message.id));
                JSONObject item = response.optJSONObject("item");
                if (item != null) items.put(item);
            } catch (IOException e) {
                lastIo = e;
                break;
            } catch (JSONException e) {
                lastJson = e;
                break;
            }
            // The count includes attempts that returned no item, so at most 12 requests are made
            // per call.
            if (translated >= 12) break;
        }
        // A failure is thrown only when nothing was collected. For example, if two translations
        // succeed and the third fails, the two items are returned and the error is dropped.
        if (items.length() == 0) {
            if (lastIo != null) throw lastIo;
            if (lastJson != null) throw lastJson;
        }
        return new JSONObject().put("ok", true).put("items", items);
    }

    /**
     * Writes the current CSRF token into the caller's payload. If the reply fails with the exact
     * text "csrf" (any case), the session is renewed and the request is sent once more with the
     * new token. Any other IOException propagates.
     */
    private JSONObject postChatTranslation(JSONObject payload) throws IOException, JSONException {
        payload.put("csrf", sessionStore.getCsrf());
        try {
            return postJson(AppConfig.CHAT_TRANSLATE_API_URL, payload);
        } catch (IOException e) {
            if (!"csrf".equalsIgnoreCase(e.getMessage())) throw e;
            if (!tryRefreshBootstrapRaw()) throw e;
            payload.put("csrf", sessionStore.getCsrf());
            return postJson(AppConfig.CHAT_TRANSLATE_API_URL, payload);
        }
    }

    /**
     * Builds kind/id references, skipping invalid entries and duplicate kind:id keys. A max below
     * 1 still allows one reference.
     */
    private JSONArray chatTranslationRefs(List<ChatMessage> messages, int max) throws JSONException {
        JSONArray refs = new JSONArray();
        if (messages == null) return refs;
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        for (ChatMessage message : messages) {
            if (message == null || message.id <= 0 || TextUtils.isEmpty(message.kind)) continue;
            String key = message.kind + ":" + message.id;
            if (!seen.add(key)) continue;
            refs.put(new JSONObject().put("kind", message.kind).put("id", message.id));
            if (refs.length() >= Math.max(1, max)) break;
        }
        return refs;
    }

    /**
     * Saves a private parking place note with fixed labels and no chat notification. An accuracy
     * of zero or less is sent as an empty string. This call has no auth-expiry retry.
     */
    public JSONObject saveParkingLocation(double latitude, double longitude, float accuracyMeters) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("action", "save_place_note")
                .add("name", "Паркирана кола")
                .add("category", "parking")
                .add("category_label", "Паркиране")
                .add("provider", "manual")
                .add("lat", String.valueOf(latitude))
                .add("lon", String.valueOf(longitude))
                .add("note", "Паркирах колата тук")
                .add("tag", "parking")
                .add("scope", "private")
                .add("notify_chat", "0")
                .add("accuracy_m", accuracyMeters > 0 ? String.valueOf(accuracyMeters) : "")
                .add("csrf", sessionStore.getCsrf());

        Request request = authJsonBuilder(AppConfig.LOC_API_URL)
                .post(form.build())
                .build();

        try (Response response = client.newCall(request).execute()) {
            captureResponseCookies(response);
            String raw = response.body() != null ? response.body().string() : "";
            JSONObject json = parseJsonOrThrow(response.code(), raw);
            if (!response.isSuccessful() || !json.optBoolean("ok", false)) {
                throw new IOException(json.optString("message", json.optString("error", "Parking save failed")));
            }
            return json;
        }
    }

    /**
     * Null and non-positive ids are dropped before sending. If the reply has no thread object, the
     * ref gets id 0 and label "Group".
     */
    public ConversationRef createGdm(List<Integer> memberIds) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Integer id : memberIds) {
            if (id != null && id > 0) array.put(id);
        }
        JSONObject json = postJson(AppConfig.CHAT_API_URL, new JSONObject()
                .put("action", "gdm_create")
                .put("member_ids", array)
                .put("csrf", sessionStore.getCsrf()));
        JSONObject thread = json.optJSONObject("thread");
        ConversationRef ref = new ConversationRef();
        ref.kind = "gdm";
        ref.id = thread != null ? thread.optInt("id", 0) : 0;
        ref.label = thread != null ? thread.optString("label", "Group") : "Group";
        ref.subtitle = thread != null ? thread.optString("subtitle", "") : "";
        return ref;
    }

    /**
     * Any targetType other than "user" is sent as "family". Visibility is normalized. Attachments
     * are uploaded one at a time before the post itself. An upload failure throws and no post is
     * created.
     */
    public JSONObject shareToFeed(String body, String targetType, String visibility, boolean allowFamilyShare, List<Uri> attachmentUris) throws IOException, JSONException {
        MultipartBody.Builder form = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "create_feed_post")
                .addFormDataPart("csrf", sessionStore.getCsrf())
                .addFormDataPart("body", body == null ? "" : body.trim())
                .addFormDataPart("target_type", "user".equals(targetType) ? "user" : "family")
                .addFormDataPart("visibility", normalizeFeedVisibility(visibility))
                .addFormDataPart("allow_share", allowFamilyShare ? "1" : "0");

        if (attachmentUris != null) {
            int attached = 0;
            for (Uri uri : attachmentUris) {
                if (uri == null) continue;
                // At most 10 media tokens are attached. Null uris and uploads with an empty token
                // do not count toward the limit.
                if (attached >= 10) break;
                String token = uploadFeedShareMedia(uri);
                if (!TextUtils.isEmpty(token)) {
                    form.addFormDataPart("media_tokens[]", token);
                    attached++;
                }
            }
        }

        Request request = authJsonBuilder(AppConfig.FEED_SHARE_API_URL)
                .post(form.build())
                .build();
        try (Response response = client.newCall(request).execute()) {
            captureResponseCookies(response);
            String raw = response.body() != null ? response.body().string() : "";
            JSONObject json = parseJsonOrThrow(response.code(), raw);
            if (!response.isSuccessful() || !json.optBoolean("ok", false)) {
                throw new IOException(json.optString("message", json.optString("error", "Share failed")));
            }
            return json;
        }
    }

    // Uploads one attachment in chunks and returns the media token from the finalize step.
    private String uploadFeedShareMedia(Uri uri) throws IOException, JSONException {
        // The MIME type comes from the provider, then from the file-name extension, then
        // "application/octet-stream". A missing display name becomes share_ plus a random UUID.
        ContentResolver resolver = context.getContentResolver();
        String mime = resolver.getType(uri);
        if (TextUtils.isEmpty(mime)) mime = guessMime(context, uri);
        if (TextUtils.isEmpty(mime)) mime = "application/octet-stream";
        String name = queryDisplayName(context, uri);
        if (TextUtils.isEmpty(name)) name = "share_" + UUID.randomUUID();

        byte[] preparedImage = null;
        // Images are re-encoded to JPEG and renamed with a .jpg extension. If preparation returns
        // null or empty, the original bytes and MIME type are uploaded instead.
        if (mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
            preparedImage = prepareFeedShareImage(uri);
            if (preparedImage != null && preparedImage.length > 0) {
                mime = "image/jpeg";
                name = baseNameWithoutExt(name) + ".jpg";
            }
        }

        // Size comes from the prepared JPEG, else the provider's SIZE column. When neither gives a
        // positive value, the whole file is read into memory to learn its length.
        long size = preparedImage != null ? preparedImage.length : querySize(context, uri);
        byte[] fileBytes = null;
        if (size <= 0) {
            fileBytes = readAll(resolver, uri);
            size = fileBytes.length;
        }
        if (size <= 0) throw new IOException("Empty shared file");

        // Rounds up and is at least 1. For example, 2,621,440 bytes / 1,048,576 = 2.5, giving 3
        // chunks.
        int totalChunks = Math.max(1, (int) Math.ceil(size / (double) FEED_SHARE_CHUNK_SIZE));
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        // Anything that is not video/, including non-media types, is labelled "image" for the
        // server.
        String kind = mime.toLowerCase(Locale.ROOT).startsWith("video/") ? "video" : "image";
        for (int i = 0; i < totalChunks; i++) {
            long offset = (long) i * FEED_SHARE_CHUNK_SIZE;
            long logicalLength = Math.min(FEED_SHARE_CHUNK_SIZE, size - offset);
            if (logicalLength <= 0) logicalLength = size;
            RequestBody chunkBody;
            // Uses in-memory slices when bytes are already loaded. Otherwise each chunk streams
            // its own byte range from the uri, so large provider files are never held whole in
            // memory.
            if (preparedImage != null) {
                int start = (int) offset;
                // Clamped to the bytes left in the array. For the last 524,288-byte chunk of a
                // 2,621,440-byte image, start is 2,097,152 and len is 524,288.
                int len = Math.max(0, Math.min(preparedImage.length, start + (int) logicalLength) - start);
                byte[] chunk = new byte[len];
                System.arraycopy(preparedImage, start, chunk, 0, len);
                chunkBody = RequestBody.create(chunk, MediaType.parse("application/octet-stream"));
            } else if (fileBytes != null) {
                int start = (int) offset;
                int len = Math.max(0, Math.min(fileBytes.length, start + (int) logicalLength) - start);
                byte[] chunk = new byte[len];
                System.arraycopy(fileBytes, start, chunk, 0, len);
                chunkBody = RequestBody.create(chunk, MediaType.parse("application/octet-stream"));
            } else {
                chunkBody = new UriRangeRequestBody(context, uri, offset, logicalLength);
            }
            // All chunks share one upload_id. index is zero-based and total and size repeat on
            // every chunk so the server can tell when the upload is complete.
            MultipartBody.Builder form = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "upload_chunk")
                    .addFormDataPart("upload_id", uploadId)
                    .addFormDataPart("kind", kind)
                    .addFormDataPart("index", String.valueOf(i))
                    .addFormDataPart("total", String.valueOf(totalChunks))
                    .addFormDataPart("name", name)
                    .addFormDataPart("mime", mime)
                    .addFormDataPart("size", String.valueOf(size))
                    .addFormDataPart("csrf", sessionStore.getCsrf())
                    .addFormDataPart("chunk", name + ".part", chunkBody);
            Request request = authJsonBuilder(AppConfig.FEED_SHARE_API_URL)
                    .post(form.build())
                    .build();
            try (Response response = client.newCall(request).execute()) {
                captureResponseCookies(response);
                String raw = response.body() != null ? response.body().string() : "";
                JSONObject json = parseJsonOrThrow(response.code(), raw);
                if (!response.isSuccessful() || !json.optBoolean("ok", false)) {
                    throw new IOException(json.optString("message", json.optString("error", "Upload chunk failed")));
                }
            }
        }

        // Finalize uses the same upload_id. The media token in data.token is what shareToFeed
        // attaches, and a missing token is treated as a failure.
        MultipartBody.Builder finalize = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "finalize_upload")
                .addFormDataPart("upload_id", uploadId)
                .addFormDataPart("csrf", sessionStore.getCsrf());
        Request req = authJsonBuilder(AppConfig.FEED_SHARE_API_URL)
                .post(finalize.build())
                .build();
        try (Response response = client.newCall(req).execute()) {
            captureResponseCookies(response);
            String raw = response.body() != null ? response.body().string() : "";
            JSONObject json = parseJsonOrThrow(response.code(), raw);
            if (!response.isSuccessful() || !json.optBoolean("ok", false)) {
                throw new IOException(json.optString("message", json.optString("error", "Finalize failed")));
            }
            JSONObject data = json.optJSONObject("data");
            String token = data != null ? data.optString("token", "") : "";
            if (TextUtils.isEmpty(token)) throw new IOException("Upload finalize did not return a media token");
            return token;
        }
    }

    /**
     * Trims and lowercases, keeping only private or friends. For example, " Friends" becomes
     * "friends", while "public" or null becomes "family".
     */
    private String normalizeFeedVisibility(String visibility) {
        String value = visibility == null ? "" : visibility.trim().toLowerCase(Locale.ROOT);
        if ("private".equals(value) || "friends".equals(value)) return value;
        return "family";
    }

    /**
     * Returns -1 when there is no cursor or no row, or when reading fails, so the caller falls
     * back to reading the content.
     */
    private long querySize(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
        if (cursor == null) return -1L;
        try {
            if (cursor.moveToFirst()) return cursor.getLong(0);
        } catch (Throwable ignored) {
        } finally {
            cursor.close();
        }
        return -1L;
    }

    /**
     * Drops any path and the last extension, then replaces runs of characters outside letters,
     * digits, dot, underscore and hyphen with '_'. For example, "my photo.heic" becomes
     * "my_photo". A leading-dot name such as ".hidden" keeps its dot, since only dots after
     * position 0 cut.
     */
    private String baseNameWithoutExt(String name) {
        String raw = TextUtils.isEmpty(name) ? ("share_" + UUID.randomUUID()) : name.trim();
        int slash = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < raw.length()) raw = raw.substring(slash + 1);
        int dot = raw.lastIndexOf('.');
        if (dot > 0) raw = raw.substring(0, dot);
        raw = raw.replaceAll("[^A-Za-z0-9._-]+", "_");
        if (TextUtils.isEmpty(raw)) raw = "share_" + UUID.randomUUID();
        return raw;
    }

    // Decodes the image downsampled, applies EXIF orientation, caps the long edge and re-encodes as JPEG.
    private byte[] prepareFeedShareImage(Uri uri) {
        // The first pass reads only the dimensions. The second decodes the pixels. Throwable is
        // caught so any decode or memory failure returns null and the caller uploads the original
        // file.
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream boundsStream = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(boundsStream, null, bounds);
            }
            int srcW = bounds.outWidth;
            int srcH = bounds.outHeight;
            if (srcW <= 0 || srcH <= 0) return null;

            // inSampleSize doubles while the sampled long edge is above 4096. For a 12,000 px
            // edge: 12,000 → sample 2 (6,000) → sample 4 (3,000), then the loop stops.
            int sample = 1;
            int longEdge = Math.max(srcW, srcH);
            while ((longEdge / sample) > FEED_SHARE_IMAGE_LONG_EDGE * 2) {
                sample *= 2;
            }

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = Math.max(1, sample);
            Bitmap source;
            try (InputStream dataStream = context.getContentResolver().openInputStream(uri)) {
                source = BitmapFactory.decodeStream(dataStream, null, decode);
            }
            if (source == null) return null;

            Bitmap rotated = applyExifOrientation(uri, source);
            int width = rotated.getWidth();
            int height = rotated.getHeight();
            // Scale factor capped at 1, so smaller images are never enlarged. For a 3,000 × 2,000
            // bitmap the ratio is 2048/3000 ≈ 0.683, giving 2048 × 1365.
            float ratio = Math.min(1f, FEED_SHARE_IMAGE_LONG_EDGE / (float) Math.max(width, height));
            Bitmap scaled = rotated;
            if (ratio < 1f) {
                int targetW = Math.max(1, Math.round(width * ratio));
                int targetH = Math.max(1, Math.round(height * ratio));
                scaled = Bitmap.createScaledBitmap(rotated, targetW, targetH, true);
                // The source bitmap is recycled only when scaling produced a new object, so the
                // bitmap still in use is never freed.
                if (scaled != rotated) rotated.recycle();
                rotated = scaled;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG quality 88. The bitmap is recycled once compressed, since only the bytes are
            // returned.
            rotated.compress(Bitmap.CompressFormat.JPEG, 88, out);
            if (!rotated.isRecycled()) rotated.recycle();
            return out.toByteArray();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads EXIF orientation from a fresh stream and applies rotations of 90, 180 and 270 and the
     * two mirror flips. Other orientation values and any error return the bitmap unchanged. The
     * input is recycled only when a new bitmap replaces it.
     */
    private Bitmap applyExifOrientation(Uri uri, Bitmap bitmap) {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            if (stream == null) return bitmap;
            int orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
            else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.preScale(-1, 1);
            else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.preScale(1, -1);
            else return bitmap;
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) bitmap.recycle();
            return rotated;
        } catch (Throwable ignored) {
            return bitmap;
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Absolute http(s) URLs are kept. Paths under fbp/ are resolved against HOST_ROOT, everything
     * else against API_BASE_URL. For example, "fbp/x.png" becomes HOST_ROOT + "/fbp/x.png", and
     * "img/a.png" becomes API_BASE_URL + "/img/a.png". Empty input gives "".
     */
    public String absoluteUrl(String maybeRelative) {
        if (TextUtils.isEmpty(maybeRelative)) return "";
        String v = maybeRelative.trim();
        if (v.startsWith("http://") || v.startsWith("https://")) return v;
        if (v.startsWith("/fbp/")) return AppConfig.HOST_ROOT + v;
        if (v.startsWith("fbp/")) return AppConfig.HOST_ROOT + "/" + v;
        if (v.startsWith("/")) return AppConfig.API_BASE_URL + v;
        return AppConfig.API_BASE_URL + "/" + v;
    }

    public String defaultAvatarUrl() {
        return AppConfig.DEFAULT_AVATAR_URL;
    }

    public String familyDefaultAvatarUrl() {
        return AppConfig.FAMILY_DEFAULT_AVATAR_URL;
    }

    private String avatarUrlOrFallback(String raw) {
        return avatarUrlOrFallback(raw, defaultAvatarUrl());
    }

    /**
     * Falls back only when the resolved URL is empty, meaning the raw value was null or empty.
     */
    private String avatarUrlOrFallback(String raw, String fallback) {
        String url = absoluteUrl(raw);
        return TextUtils.isEmpty(url) ? fallback : url;
    }

    /**
     * Empty values and the configured or known default avatar paths count as default. This lets
     * assistant entries swap in the assistant avatar.
     */
    private boolean isDefaultAvatar(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return true;
        return TextUtils.equals(value, AppConfig.DEFAULT_AVATAR_URL)
                || TextUtils.equals(value, AppConfig.FAMILY_DEFAULT_AVATAR_URL)
                || value.endsWith("/assets/avatars/u0.png")
                || value.endsWith("/assets/avatars/f0.png");
    }

    /**
     * Copies the content to a temp file first so its exact size is known, then uploads 1 MiB
     * chunks read with a RandomAccessFile. The finalize call attaches the media to the
     * conversation. The temp file is deleted whether or not the chunk uploads succeed.
     */
    public void uploadMedia(Context context, ConversationRef ref, Uri uri, String preferredMime) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        String mime = !TextUtils.isEmpty(preferredMime) ? preferredMime : resolver.getType(uri);
        if (TextUtils.isEmpty(mime)) mime = guessMime(context, uri);
        if (TextUtils.isEmpty(mime)) mime = "application/octet-stream";
        String name = queryDisplayName(context, uri);
        if (TextUtils.isEmpty(name)) name = UUID.randomUUID().toString();

        File temp = copyUriToTempFile(resolver, uri);
        long size = temp.length();
        if (size <= 0) {
            try { temp.delete(); } catch (Throwable ignored) {}
            throw new IOException("Empty file");
        }

        // size is positive here, so there is at least one chunk. For example, 1,048,577 bytes
        // gives 2 chunks, the second 1 byte long.
        int totalChunks = (int) Math.ceil(size / (double) FEED_SHARE_CHUNK_SIZE);
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        // The prefix test is case-sensitive, so only a lowercase "video/" MIME type selects the
        // video path.
        String kind = mime.startsWith("video/") ? "video" : "image";
        try (RandomAccessFile raf = new RandomAccessFile(temp, "r")) {
            for (int i = 0; i < totalChunks; i++) {
                long offset = (long) i * FEED_SHARE_CHUNK_SIZE;
                int length = (int) Math.min(FEED_SHARE_CHUNK_SIZE, size - offset);
                byte[] buf = new byte[length];
                raf.seek(offset);
                raf.readFully(buf);
                MultipartBody.Builder form = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("action", "chat_upload_chunk")
                        .addFormDataPart("upload_id", uploadId)
                        .addFormDataPart("kind", kind)
                        .addFormDataPart("index", String.valueOf(i))
                        .addFormDataPart("total", String.valueOf(totalChunks))
                        .addFormDataPart("name", name)
                        .addFormDataPart("mime", mime)
                        .addFormDataPart("size", String.valueOf(size))
                        .addFormDataPart("csrf", sessionStore.getCsrf())
                        .addFormDataPart("chunk", name + ".part", RequestBody.create(buf, MediaType.parse("application/octet-stream")));
                Request request = authJsonBuilder(AppConfig.CLASSIC_API_URL)
                        .post(form.build())
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    captureResponseCookies(response);
                    String raw = response.body() != null ? response.body().string() : "";
                    JSONObject json = parseJsonOrThrow(response.code(), raw);
                    if (!response.isSuccessful() || !json.optBoolean("ok", false)) {
                        throw new IOException(json.optString("message", json.optString("error", "Upload chunk failed")));
                    }
                }
            }
        } finally {
            // The temp file is removed before finalizing. The chunks are already on the server, so
            // finalize needs only upload_id.
            try { temp.delete(); } catch (Throwable ignored) {}
        }

        MultipartBody.Builder finalize = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", kind.equals("video") ? "chat_upload_video_finalize" : "chat_upload_image_finalize")
                .addFormDataPart("upload_id", uploadId)
                .addFormDataPart("mode", modeForConversation(ref))
                .addFormDataPart("csrf", sessionStore.getCsrf());
        // The target field depends on the conversation kind. Kinds "fam", "ch" and others send no
        // target id and rely on mode alone.
        if ("dm".equals(ref.kind)) finalize.addFormDataPart("to_user_id", String.valueOf(ref.id));
        else if ("ff".equals(ref.kind)) finalize.addFormDataPart("friend_family_id", String.valueOf(ref.id));
        else if ("gdm".equals(ref.kind)) finalize.addFormDataPart("thread_id", String.valueOf(ref.id));
        Request request = authJsonBuilder(AppConfig.CLASSIC_API_URL)
                .post(finalize.build())
                .build();
        try (Response response = client.newCall(request).execute()) {
            captureResponseCookies(response);
            String raw = response.body() != null ? response.body().string() : "";
            JSONObject json = parseJsonOrThrow(response.code(), raw);
            if (!response.isSuccessful() || !json.optBoolean("ok", false)) {
                throw new IOException(json.optString("message", json.optString("error", "Finalize failed")));
            }
        }
    }

    // Streams a byte range of a content Uri without loading the whole file.
    private final class UriRangeRequestBody extends RequestBody {
        /**
         * Each instance holds one byte range of the uri. A negative offset or length is clamped to
         * 0 in the constructor.
         */
        private final Context ctx;
        private final Uri uri;
        private final long offset;
        private final long length;

        UriRangeRequestBody(Context context, Uri uri, long offset, long length) {
            this.ctx = context.getApplicationContext();
            this.uri = uri;
            this.offset = Math.max(0L, offset);
            this.length = Math.max(0L, length);
        }

        @Override public MediaType contentType() { return MediaType.parse("application/octet-stream"); }
        /**
         * The declared length is the requested range. OkHttp uses it as the part's Content-Length.
         */
        @Override public long contentLength() { return length; }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Opens a new stream on each write, so the body can be written again if the request is
            // retried.
            try (InputStream stream = ctx.getContentResolver().openInputStream(uri)) {
                if (stream == null) throw new IOException("Cannot open shared file");
                long toSkip = offset;
                // skip() may return 0 without reaching the end. Reading one byte then moves
                // forward, or detects the end and fails with "Cannot seek shared file".
                while (toSkip > 0) {
                    long skipped = stream.skip(toSkip);
                    if (skipped <= 0) {
                        int b = stream.read();
                        if (b < 0) throw new IOException("Cannot seek shared file");
                        skipped = 1;
                    }
                    toSkip -= skipped;
                }
                byte[] buffer = new byte[8192];
                long remaining = length;
                // Copies up to the range length in 8 KiB reads and stops early if the stream ends.
                while (remaining > 0) {
                    int read = stream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) break;
                    if (read > 0) {
                        sink.write(buffer, 0, read);
                        remaining -= read;
                    }
                }
            }
        }
    }

    /**
     * Maps a conversation kind to the upload finalize mode. Unlisted kinds, including "dm", give
     * "dm". A null kind makes the string switch throw NullPointerException.
     */
    private String modeForConversation(ConversationRef ref) {
        switch (ref.kind) {
            case "fam": return "family";
            case "ff": return "ff";
            case "ch": return "general";
            case "gdm": return "gdm";
            default: return "dm";
        }
    }


    /**
     * The file is created in the app cache directory. If the provider returns no stream, an empty
     * file is returned, which uploadMedia then rejects as empty.
     */
    private File copyUriToTempFile(ContentResolver resolver, Uri uri) throws IOException {
        File temp = File.createTempFile("ccm_upload_", ".bin", context.getCacheDir());
        // A copy that fails part-way leaves no temp file behind.
        try (java.io.InputStream input = resolver.openInputStream(uri);
             java.io.FileOutputStream output = new java.io.FileOutputStream(temp)) {
            if (input == null) return temp;
            byte[] buffer = new byte[64 * 1024];
            int read;
            // read() returns -1 at end of stream, which ends the loop. It cannot return 0 with a
            // non-empty buffer.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            temp.delete();
            throw e;
        }
        return temp;
    }

    /**
     * Returns "" when there is no cursor or no row. A row whose name is null returns null, which
     * callers check with TextUtils.isEmpty.
     */
    private String queryDisplayName(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor == null) return "";
        try {
            if (!cursor.moveToFirst()) return "";
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Derives the type from the display name's last extension, lowercased. For example, "clip.MP4"
     * looks up "mp4". An unknown extension makes MimeTypeMap return null, which callers treat as
     * empty.
     */
    private String guessMime(Context context, Uri uri) {
        String name = queryDisplayName(context, uri);
        if (TextUtils.isEmpty(name)) return "";
        int dot = name.lastIndexOf('.');
        if (dot < 0) return "";
        String ext = name.substring(dot + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    /**
     * Reads the whole content into memory. A null stream yields an empty array, which the caller
     * reports as an empty file.
     */
    private byte[] readAll(ContentResolver resolver, Uri uri) throws IOException {
        try (java.io.InputStream input = resolver.openInputStream(uri)) {
            if (input == null) return new byte[0];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Entries that are not objects or have an empty kind are skipped. A missing label falls back
     * to the kind.
     */
    private List<ConversationRef> parseInbox(JSONArray array) {
        List<ConversationRef> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            ConversationRef ref = new ConversationRef();
            ref.kind = o.optString("kind", "");
            ref.id = o.optInt("id", 0);
            ref.label = o.optString("label", ref.kind);
            ref.subtitle = o.optString("subtitle", "");
            ref.body = o.optString("body", "");
            ref.unread = o.optInt("unread", 0);
            String senderAvatar = o.optString("sender_avatar_url", o.optString("avatar_url", ""));
            String familyAvatar = o.optString("family_avatar_url", "");
            // Assistant entries with no custom avatar get the assistant avatar instead of the
            // generic default.
            if ("assistant".equalsIgnoreCase(ref.kind) && isDefaultAvatar(senderAvatar)) {
                senderAvatar = AppConfig.ASSISTANT_AVATAR_URL;
            }
            // When the ref prefers a family avatar, both avatar fields hold the family picture or
            // the family default. Otherwise fam and ff entries still keep a non-empty family
            // avatar, and the sender avatar falls back to the user default.
            if (ref.prefersFamilyAvatar()) {
                ref.familyAvatarUrl = avatarUrlOrFallback(familyAvatar, familyDefaultAvatarUrl());
                ref.senderAvatarUrl = ref.familyAvatarUrl;
            } else {
                if (("fam".equalsIgnoreCase(ref.kind) || "ff".equalsIgnoreCase(ref.kind)) && !TextUtils.isEmpty(familyAvatar)) {
                    ref.familyAvatarUrl = avatarUrlOrFallback(familyAvatar, familyDefaultAvatarUrl());
                }
                ref.senderAvatarUrl = avatarUrlOrFallback(senderAvatar);
            }
            ref.sortTs = o.optString("sort_ts", "");
            if (!TextUtils.isEmpty(ref.kind)) result.add(ref);
        }
        return result;
    }


    /**
     * Lowercased substring test for block tags, images, styles and known card or widget class
     * names. For example, "<TABLE>" matches, while plain text with a bare "<b>" does not.
     */
    private boolean looksLikeRichHtml(String raw) {
        if (TextUtils.isEmpty(raw)) return false;
        String v = raw.trim().toLowerCase();
        return v.contains("<table")
                || v.contains("<div")
                || v.contains("<section")
                || v.contains("<article")
                || v.contains("report-reply-card")
                || v.contains("report-card")
                || v.contains("class=\"weather-")
                || v.contains("class='weather-")
                || v.contains("cash-html")
                || v.contains("cash-weather-widget")
                || v.contains("weather-widget")
                || v.contains("ccm-rich-card")
                || v.contains("cash-calendar")
                || v.contains("calendar-mini")
                || v.contains("profile-card")
                || v.contains("member-card")
                || v.contains("family-card")
                || v.contains("dossier")
                || v.contains("<img")
                || v.contains("<style");
    }

    // Returns the text between "[[NAME|" and the next "]]".
    private String extractMarkerPayload(String text, String markerName) {
        if (TextUtils.isEmpty(text)) return "";
        String open = "[[" + markerName + "|";
        int start = text.indexOf(open);
        if (start < 0) return "";
        int end = text.indexOf("]]", start + open.length());
        if (end < 0) return "";
        return text.substring(start + open.length(), end).trim();
    }

    /**
     * Tries the entity-decoded text and, if different, its URL-decoded form. Each variant is
     * checked as rich HTML, as JSON carrying HTML, and then as base64 from a data URL, a "base64:"
     * prefix or the first run of 80 or more base64 characters. Returns "" when nothing yields rich
     * HTML.
     */
    private String decodeBase64HtmlCandidate(String candidate) {
        if (TextUtils.isEmpty(candidate)) return "";
        // fromHtml turns escaped markup such as "&lt;table&gt;" into real tags but drops tags that
        // are already literal. Callers therefore also test the raw text themselves.
        String value = Html.fromHtml(candidate.trim(), Html.FROM_HTML_MODE_LEGACY).toString().trim();
        List<String> decodedVariants = new ArrayList<>();
        decodedVariants.add(value);
        String urlDecoded;
        // Text with a bare "%" (for example "50% off") is not URL-encoded and stays as it is.
        try { urlDecoded = URLDecoder.decode(value, "UTF-8"); } catch (Exception e) { urlDecoded = value; }
        if (!TextUtils.equals(urlDecoded, value)) decodedVariants.add(urlDecoded);

        for (String variant : decodedVariants) {
            String payload = variant.trim();
            if (looksLikeRichHtml(payload)) return sanitizeRichHtml(payload);

            String jsonCandidate = decodeJsonHtmlCandidate(payload);
            if (!TextUtils.isEmpty(jsonCandidate)) return jsonCandidate;

            java.util.regex.Matcher dataUrlMatcher = java.util.regex.Pattern
                    .compile("data:text/html(?:;charset=[^;,]+)?;base64,([A-Za-z0-9+/=_\\-\\r\\n\\s]+)", java.util.regex.Pattern.CASE_INSENSITIVE)
                    .matcher(payload);
            if (dataUrlMatcher.find()) {
                payload = dataUrlMatcher.group(1);
            } else if (payload.startsWith("base64:")) {
                payload = payload.substring("base64:".length());
            } else {
                java.util.regex.Matcher base64Matcher = java.util.regex.Pattern
                        .compile("[A-Za-z0-9+/=_\\-]{80,}")
                        .matcher(payload.replaceAll("\\s+", ""));
                if (base64Matcher.find()) payload = base64Matcher.group();
            }

            String b64 = payload.replaceAll("\\s+", "");
            // Fewer than 40 characters after removing whitespace is too short to hold a card, so
            // that variant is skipped.
            if (b64.length() < 40) continue;
            String html = decodeBase64AnyUtf8(b64);
            if (TextUtils.isEmpty(html)) continue;
            if (looksLikeRichHtml(html)) return sanitizeRichHtml(html);
            // Decoded text that is not HTML may still be JSON wrapping HTML, so it is given one
            // more JSON pass.
            String nestedJsonHtml = decodeJsonHtmlCandidate(html);
            if (!TextUtils.isEmpty(nestedJsonHtml)) return nestedJsonHtml;
        }
        return "";
    }

    /**
     * Tries the string as given and then with URL-safe '-' and '_' mapped to '+' and '/'. Padding
     * is added up to a multiple of 4: length 10 gets "==", and length 9 gets "===", which fails to
     * decode and is skipped. Returns the first non-empty UTF-8 result, whether or not it is HTML.
     */
    private String decodeBase64AnyUtf8(String b64) {
        if (TextUtils.isEmpty(b64)) return "";
        String clean = b64.replaceAll("\\s+", "").trim();
        if (TextUtils.isEmpty(clean)) return "";

        List<String> variants = new ArrayList<>();
        variants.add(clean);
        String urlVariant = clean.replace('-', '+').replace('_', '/');
        if (!TextUtils.equals(urlVariant, clean)) variants.add(urlVariant);

        for (String variant : variants) {
            int pad = variant.length() % 4;
            String padded = pad == 0 ? variant : variant + "====".substring(pad);
            try {
                byte[] bytes = Base64.decode(padded, Base64.DEFAULT);
                String html = new String(bytes, StandardCharsets.UTF_8).trim();
                if (!TextUtils.isEmpty(html)) return html;
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Accepts literal JSON starting with '{', or base64 text whose decoded form starts with '{'.
     * Returns null otherwise.
     */
    private JSONObject decodeJsonObjectCandidate(String candidate) {
        if (TextUtils.isEmpty(candidate)) return null;
        String trimmed = candidate.trim();
        try {
            if (trimmed.startsWith("{")) return new JSONObject(trimmed);
        } catch (Exception ignored) {
        }
        try {
            String decoded = decodeBase64AnyUtf8(trimmed);
            if (!TextUtils.isEmpty(decoded) && decoded.trim().startsWith("{")) {
                return new JSONObject(decoded.trim());
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Headers come from columns, else from the keys of the first object row, else "Col n" labels
     * sized to the first array row. At most 80 rows are drawn, and every cell and title is
     * HTML-escaped. For example, rows [{"a":1}] with no columns gives header a and cell 1.
     */
    private String renderSimpleTable(JSONObject table) {
        JSONArray rows = table.optJSONArray("rows");
        if (rows == null || rows.length() == 0) return "";
        JSONArray columns = table.optJSONArray("columns");
        List<String> headers = new ArrayList<>();
        if (columns != null) {
            for (int i = 0; i < columns.length(); i++) headers.add(columns.optString(i, ""));
        }
        if (headers.isEmpty()) {
            Object first = rows.opt(0);
            if (first instanceof JSONObject) {
                JSONArray keys = ((JSONObject) first).names();
                if (keys != null) {
                    for (int i = 0; i < keys.length(); i++) headers.add(keys.optString(i, ""));
                }
            } else if (first instanceof JSONArray) {
                JSONArray arr = (JSONArray) first;
                for (int i = 0; i < arr.length(); i++) headers.add("Col " + (i + 1));
            }
        }
        StringBuilder html = new StringBuilder();
        html.append("<div class='ccm-rich-card' style='width:100%;box-sizing:border-box;border:1px solid rgba(148,163,184,.26);border-radius:24px;padding:16px;background:linear-gradient(180deg,rgba(255,255,255,.98),rgba(245,247,250,.98));box-shadow:0 10px 28px rgba(15,23,42,.10);color:#0f172a'>");
        String title = table.optString("title", "").trim();
        if (!TextUtils.isEmpty(title)) {
            html.append("<div style='font-size:18px;line-height:1.25;font-weight:900;color:#0f172a;margin-bottom:12px'>")
                    .append(TextUtils.htmlEncode(title))
                    .append("</div>");
        }
        html.append("<div style='width:100%;overflow:auto;border:1px solid rgba(148,163,184,.24);border-radius:18px;background:#fff'><table style='width:100%;border-collapse:separate;border-spacing:0'>");
        if (!headers.isEmpty()) {
            html.append("<thead><tr>");
            for (String header : headers) {
                html.append("<th style='padding:10px 12px;text-align:left;font-size:12px;font-weight:800;letter-spacing:.06em;text-transform:uppercase;color:#64748b;border-bottom:1px solid rgba(148,163,184,.24);background:rgba(248,250,252,.92)'>")
                        .append(TextUtils.htmlEncode(header))
                        .append("</th>");
            }
            html.append("</tr></thead>");
        }
        html.append("<tbody>");
        for (int r = 0; r < Math.min(80, rows.length()); r++) {
            Object row = rows.opt(r);
            html.append("<tr>");
            // With headers, object rows are read by header name and missing keys show "—". Without
            // headers, each row shows its own keys' values.
            if (row instanceof JSONObject) {
                JSONObject obj = (JSONObject) row;
                if (!headers.isEmpty()) {
                    for (String header : headers) {
                        html.append("<td style='padding:10px 12px;vertical-align:top;font-size:14px;line-height:1.45;color:#0f172a;border-bottom:1px solid rgba(226,232,240,.82);word-break:break-word'>")
                                .append(TextUtils.htmlEncode(obj.optString(header, "—")))
                                .append("</td>");
                    }
                } else {
                    JSONArray keys = obj.names();
                    if (keys != null) {
                        for (int i = 0; i < keys.length(); i++) {
                            String key = keys.optString(i, "");
                            html.append("<td style='padding:10px 12px;vertical-align:top;font-size:14px;line-height:1.45;color:#0f172a;border-bottom:1px solid rgba(226,232,240,.82);word-break:break-word'>")
                                    .append(TextUtils.htmlEncode(obj.optString(key, "—")))
                                    .append("</td>");
                        }
                    }
                }
            } else if (row instanceof JSONArray) {
                JSONArray arr = (JSONArray) row;
                for (int i = 0; i < arr.length(); i++) {
                    html.append("<td style='padding:10px 12px;vertical-align:top;font-size:14px;line-height:1.45;color:#0f172a;border-bottom:1px solid rgba(226,232,240,.82);word-break:break-word'>")
                            .append(TextUtils.htmlEncode(String.valueOf(arr.opt(i))))
                            .append("</td>");
                }
            } else {
                html.append("<td style='padding:10px 12px;vertical-align:top;font-size:14px;line-height:1.45;color:#0f172a;border-bottom:1px solid rgba(226,232,240,.82);word-break:break-word'>")
                        .append(TextUtils.htmlEncode(String.valueOf(row)))
                        .append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</tbody></table></div></div>");
        return html.toString();
    }

    /**
     * Direct HTML keys are checked in their listed order, then rows are rendered as a table, then
     * the listed nested keys are searched recursively. The first non-empty result wins, and ""
     * means nothing was found.
     */
    private String decodeJsonHtmlCandidate(String candidate) {
        JSONObject json = decodeJsonObjectCandidate(candidate);
        if (json == null) return "";

        String[] directKeys = new String[] {
                "html", "render_html", "table_html", "card_html",
                "content_html", "body_html", "snippet_html",
                "summary_html", "report_html", "calendar_html",
                "month_html", "widget_html"
        };
        for (String key : directKeys) {
            String value = json.optString(key, "").trim();
            if (looksLikeRichHtml(value)) return sanitizeRichHtml(value);
            // A value equal to the input string is not decoded again, since that would only lead
            // back here with the same text.
            if (!TextUtils.isEmpty(value) && !TextUtils.equals(value, candidate)) {
                String nested = decodeBase64HtmlCandidate(value);
                if (!TextUtils.isEmpty(nested)) return nested;
            }
        }

        if (json.has("rows")) {
            String table = renderSimpleTable(json);
            if (!TextUtils.isEmpty(table)) return table;
        }

        String[] nestedKeys = new String[] {"payload", "data", "render", "result", "table", "card", "content", "body"};
        for (String key : nestedKeys) {
            Object nested = json.opt(key);
            if (nested instanceof JSONObject) {
                String html = decodeJsonHtmlCandidate(nested.toString());
                if (!TextUtils.isEmpty(html)) return html;
            } else if (nested instanceof String) {
                String html = decodeBase64HtmlCandidate((String) nested);
                if (!TextUtils.isEmpty(html)) return html;
            }
        }
        return "";
    }

    /**
     * Removes BOM characters, doctype and head, and keeps only the body contents when a body
     * element is present. Text before the first tag is dropped unless it is plain letters, digits,
     * spaces and simple punctuation. For example, "x{y}<div>a</div>" becomes "<div>a</div>", while
     * "Report: <div>" is kept. The result is not otherwise filtered.
     */
    private String sanitizeRichHtml(String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        String value = raw.replace("\uFEFF", "").trim();
        value = value.replaceAll("(?is)<!doctype[^>]*>", "");
        value = value.replaceAll("(?is)<head\\b[^>]*>.*?</head>", "");

        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("(?is)<html\\b[^>]*>.*?<body\\b[^>]*>(.*)</body>.*?</html>")
                .matcher(value);
        if (matcher.find()) {
            value = matcher.group(1);
        } else {
            java.util.regex.Matcher bodyMatcher = java.util.regex.Pattern
                    .compile("(?is)<body\\b[^>]*>(.*)</body>")
                    .matcher(value);
            if (bodyMatcher.find()) value = bodyMatcher.group(1);
        }

        int firstTag = value.indexOf('<');
        if (firstTag > 0) {
            String prefix = value.substring(0, firstTag).trim();
            if (!prefix.matches("[A-Za-z0-9 _.,:+-]*")) value = value.substring(firstTag);
        }
        return value.trim();
    }

    /**
     * URL-safe base64 decode of one string with padding added. Any decode error gives "".
     */
    private String decodeBase64UrlUtf8(String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        String clean = raw.replace('-', '+').replace('_', '/');
        int pad = clean.length() % 4;
        String padded = pad == 0 ? clean : clean + "====".substring(pad);
        try {
            byte[] bytes = android.util.Base64.decode(padded, android.util.Base64.DEFAULT);
            return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Uses the first pipe field of the first [[IMG|...]] marker as the image source, resolved to
     * an absolute URL. Further fields are ignored.
     */
    private JSONObject parsePlainImageMarker(String body) {
        if (TextUtils.isEmpty(body)) return null;
        String payload = extractMarkerPayload(body, "IMG");
        if (TextUtils.isEmpty(payload)) return null;
        String[] parts = payload.split("\\|");
        if (parts.length == 0 || TextUtils.isEmpty(parts[0].trim())) return null;
        JSONObject out = new JSONObject();
        try { out.put("src", absoluteUrl(parts[0].trim())); } catch (Exception ignored) { return null; }
        return out;
    }

    /**
     * The first field is the source. Later key=value fields are stored with lowercased keys, and
     * poster is resolved to a URL. For example, "[[VIDEO|/v.mp4|poster=/p.jpg|W=640]]" gives src,
     * poster and w "640". Fields without '=' or starting with '=' are skipped.
     */
    private JSONObject parsePlainVideoMarker(String body) {
        if (TextUtils.isEmpty(body)) return null;
        String payload = extractMarkerPayload(body, "VIDEO");
        if (TextUtils.isEmpty(payload)) return null;
        String[] parts = payload.split("\\|");
        if (parts.length == 0 || TextUtils.isEmpty(parts[0].trim())) return null;
        JSONObject out = new JSONObject();
        try {
            out.put("src", absoluteUrl(parts[0].trim()));
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i] == null ? "" : parts[i].trim();
                int eq = part.indexOf('=');
                if (eq <= 0) continue;
                String key = part.substring(0, eq).trim().toLowerCase();
                String value = part.substring(eq + 1).trim();
                if ("poster".equals(key)) {
                    out.put("poster", absoluteUrl(value));
                } else {
                    out.put(key, value);
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return out;
    }

    /**
     * Matches only when the whole body is one MSHARE marker with a kind of IMG or VIDEO and a
     * base64url payload. The payload must decode to JSON with src, poster, mime and origin_name.
     */
    private JSONObject parseMediaShareMarker(String body) {
        if (TextUtils.isEmpty(body)) return null;
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("^\\s*\\[\\[MSHARE\\|(IMG|VIDEO)\\|([A-Za-z0-9_-]+)\\]\\]\\s*$", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
                .matcher(body.trim());
        if (!matcher.find()) return null;
        String kind = "VIDEO".equalsIgnoreCase(matcher.group(1)) ? "video" : "img";
        String decoded = decodeBase64UrlUtf8(matcher.group(2));
        if (TextUtils.isEmpty(decoded)) return null;
        try {
            JSONObject in = new JSONObject(decoded);
            JSONObject out = new JSONObject();
            out.put("kind", kind);
            out.put("src", absoluteUrl(in.optString("src", "")));
            out.put("poster", absoluteUrl(in.optString("poster", "")));
            out.put("mime", in.optString("mime", ""));
            out.put("origin_name", in.optString("origin_name", ""));
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only assistant messages are scanned. Lines become candidates only when the text reads as a
     * disambiguation prompt, because normalizeQuickReplyCandidate accepts nothing otherwise. Fewer
     * than two candidates return an empty list so a single stray line is never offered.
     */
    private List<String> extractQuickReplies(String bodyText, String rawBody, String rawHtml, String msgTypeRaw, String kind) {
        List<String> out = new ArrayList<>();
        if (!"assistant".equalsIgnoreCase(msgTypeRaw) && !"assistant".equalsIgnoreCase(kind)) {
            return out;
        }

        String primary = TextUtils.isEmpty(bodyText) ? stripMarkers(rawBody) : bodyText;
        boolean disambiguation = looksLikeDisambiguationPrompt(primary) || looksLikeDisambiguationPrompt(stripMarkers(rawBody));

        collectQuickReplyCandidates(out, primary, disambiguation);
        // The HTML is searched only for disambiguation prompts, after the plain text has been
        // searched.
        if (!TextUtils.isEmpty(rawHtml) && disambiguation) {
            collectQuickReplyCandidates(out, htmlToCandidateLines(rawHtml), true);
        }

        if (out.size() >= 2) return out;
        return new ArrayList<>();
    }

    /**
     * Appends normalized lines in order, skipping duplicates, and stops once the list holds 8.
     */
    private void collectQuickReplyCandidates(List<String> out, String text, boolean allowShortChoiceLabels) {
        if (TextUtils.isEmpty(text)) return;
        String normalized = text.replace("\r", "");
        String[] lines = normalized.split("\n");
        for (String line : lines) {
            String candidate = normalizeQuickReplyCandidate(line, allowShortChoiceLabels);
            if (TextUtils.isEmpty(candidate)) continue;
            if (!out.contains(candidate)) out.add(candidate);
            if (out.size() >= 8) break;
        }
    }

    /**
     * Drops script and style blocks, turns line breaks and closing block tags into newlines,
     * strips the remaining tags and decodes entities.
     */
    private String htmlToCandidateLines(String html) {
        if (TextUtils.isEmpty(html)) return "";
        String normalized = html.replaceAll("(?is)<script[^>]*>.*?</script>", " ")
                .replaceAll("(?is)<style[^>]*>.*?</style>", " ")
                .replaceAll("(?is)<\\s*br\\s*/?\\s*>", "\n")
                .replaceAll("(?is)</\\s*(p|div|li|tr|button|a|td|th|h1|h2|h3|h4|h5|h6)\\s*>", "\n")
                .replaceAll("(?is)<[^>]+>", " ");
        return Html.fromHtml(normalized, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * Each known marker is replaced by a space up to its first "]]". For example, "Hi
     * [[IMG|/a.png]] there" becomes "Hi   there".
     */
    private String stripMarkers(String body) {
        if (TextUtils.isEmpty(body)) return "";
        return body.replaceAll("\\[\\[(?:ASST|HTML|TABLE|IMG|VIDEO|MSHARE|LOC|PILL|AVG|RANKING|RANKING_TX)\\|.*?\\]\\]", " ").trim();
    }

    /**
     * Removes a leading bullet, number or single-letter label, then applies filters. Accepted
     * lines are 2 to 56 characters with no markers, links, trailing colon or script, weather or
     * calendar words. For example, "- Blue team" gives "Blue team" when short labels are allowed.
     */
    private String normalizeQuickReplyCandidate(String rawLine, boolean allowShortChoiceLabels) {
        if (TextUtils.isEmpty(rawLine)) return "";
        String line = Html.fromHtml(rawLine.trim(), Html.FROM_HTML_MODE_LEGACY).toString().trim();
        line = line.replaceFirst("^(?:[-•*]+|\\d+[\\.)]|[A-Za-zА-Яа-я][\\)])\\s*", "").trim();
        if (line.length() < 2 || line.length() > 56) return "";
        if (line.contains("[[") || line.contains("{{")) return "";
        if (line.contains("http://") || line.contains("https://")) return "";
        if (line.endsWith(":")) return "";
        String lower = line.toLowerCase(Locale.ROOT);
        if (lower.contains("dataset.cwbound")
                || lower.contains("function(")
                || lower.contains("return ")
                || lower.contains("queryselector")
                || lower.contains("addeventlistener")
                || lower.contains("cash-weather")
                || lower.contains("weather")
                || lower.contains("темпера")
                || lower.contains("calendar")
                || lower.contains("script")) {
            return "";
        }
        if (allowShortChoiceLabels) {
            if (!looksLikeChoiceCandidate(line)) return "";
            return line;
        }
        return "";
    }

    /**
     * Entity-decodes and lowercases the text, then looks for a fixed list of phrase fragments in
     * several languages, such as "which family" or "welche familie".
     */
    private boolean looksLikeDisambiguationPrompt(String text) {
        if (TextUtils.isEmpty(text)) return false;
        String stripped = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().toLowerCase(Locale.ROOT);
        return stripped.contains("кое семей")
                || stripped.contains("кое от след")
                || stripped.contains("избери семей")
                || stripped.contains("изберете семей")
                || stripped.contains("уточ")
                || stripped.contains("повече от едно семей")
                || stripped.contains("няколко семей")
                || stripped.contains("which family")
                || stripped.contains("choose family")
                || stripped.contains("select family")
                || stripped.contains("more than one family")
                || stripped.contains("quelle famille")
                || stripped.contains("choisissez la famille")
                || stripped.contains("welche familie")
                || stripped.contains("familie wählen");
    }

    /**
     * A choice has no digits, slashes, equals signs, brackets, colons or semicolons, and has at
     * most four words. For example, "Blue team" passes and "Team 2" fails.
     */
    private boolean looksLikeChoiceCandidate(String line) {
        if (TextUtils.isEmpty(line)) return false;
        String candidate = line.trim();
        if (candidate.matches(".*\\d.*")) return false;
        if (candidate.contains("/") || candidate.contains("\\") || candidate.contains("=") || candidate.contains("{") || candidate.contains("}")) return false;
        if (candidate.contains("[") || candidate.contains("]") || candidate.contains("(") || candidate.contains(")")) return false;
        if (candidate.contains(";") || candidate.contains(":")) return false;
        String[] tokens = candidate.split("\\s+");
        if (tokens.length < 1 || tokens.length > 4) return false;
        return true;
    }

    /**
     * Explicit replies come first, then content-derived ones. Both pass through the explicit
     * normalizer, are deduplicated and capped at 8. Fewer than two give an empty list.
     */
    private List<String> mergeQuickReplies(List<String> primary, List<String> secondary) {
        List<String> out = new ArrayList<>();
        appendQuickReplies(out, primary);
        appendQuickReplies(out, secondary);
        if (out.size() >= 2) return out;
        return new ArrayList<>();
    }

    /**
     * Adds normalized values in order, skipping empty results and duplicates, and stops at 8
     * entries.
     */
    private void appendQuickReplies(List<String> out, List<String> values) {
        if (values == null) return;
        for (String value : values) {
            String clean = normalizeExplicitQuickReply(value);
            if (TextUtils.isEmpty(clean)) continue;
            if (!out.contains(clean)) out.add(clean);
            if (out.size() >= 8) break;
        }
    }

    /**
     * Decodes entities, collapses whitespace and allows 1 to 72 characters. Markers and script or
     * widget fragments are rejected.
     */
    private String normalizeExplicitQuickReply(String value) {
        if (TextUtils.isEmpty(value)) return "";
        String line = Html.fromHtml(value.trim(), Html.FROM_HTML_MODE_LEGACY).toString().trim().replaceAll("\\s+", " ").trim();
        if (line.length() < 1 || line.length() > 72) return "";
        String lower = line.toLowerCase(Locale.ROOT);
        if (line.contains("[[") || line.contains("{{")) return "";
        if (lower.contains("function(")
                || lower.contains("queryselector")
                || lower.contains("addeventlistener")
                || lower.contains("dataset.cwbound")
                || lower.contains("cash-weather")
                || lower.contains("weather-widget")
                || lower.contains("calendar-mini")
                || lower.contains("cash-calendar")) {
            return "";
        }
        return line;
    }

    /**
     * The quick_replies array is read first, then the meta object is searched. Fewer than two
     * results count as none.
     */
    private List<String> extractExplicitQuickReplies(JSONObject msg) {
        List<String> out = new ArrayList<>();
        appendQuickReplies(out, jsonArrayToStringList(msg.optJSONArray("quick_replies")));

        JSONObject meta = msg.optJSONObject("meta");
        if (meta != null) {
            collectQuickRepliesFromJson(out, meta, 0, "");
        }
        if (out.size() >= 2) return out;
        return new ArrayList<>();
    }

    private List<String> jsonArrayToStringList(JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "");
            if (!TextUtils.isEmpty(value)) out.add(value);
        }
        return out;
    }

    // Walks nested meta JSON and picks string values found under choice-like keys.
    private void collectQuickRepliesFromJson(List<String> out, Object node, int depth, String inheritedKey) {
        // Stops below depth 6, or once 8 replies are collected. For example, meta
        // {"choices":[{"label":"Blue"},{"label":"Green"}]} yields Blue and Green.
        if (node == null || depth > 6 || out.size() >= 8) return;
        String keyLower = inheritedKey == null ? "" : inheritedKey.toLowerCase(Locale.ROOT);

        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            // An array counts only when its own key, or the key passed down to it, contains one of
            // these words.
            boolean interesting = keyLower.contains("quick")
                    || keyLower.contains("choice")
                    || keyLower.contains("option")
                    || keyLower.contains("button")
                    || keyLower.contains("action")
                    || keyLower.contains("candidate")
                    || keyLower.contains("family")
                    || keyLower.contains("select")
                    || keyLower.contains("clarif");
            if (interesting) appendQuickReplies(out, jsonArrayToStringList(array));
            for (int i = 0; i < array.length() && out.size() < 8; i++) {
                Object child = array.opt(i);
                // String elements of an interesting array were already added in the call above.
                // Duplicates are skipped by appendQuickReplies, so this adds nothing new.
                if (child instanceof String && interesting) {
                    appendQuickReplies(out, java.util.Collections.singletonList((String) child));
                } else {
                    collectQuickRepliesFromJson(out, child, depth + 1, inheritedKey);
                }
            }
            return;
        }

        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            JSONArray names = object.names();
            if (names == null) return;
            for (int i = 0; i < names.length() && out.size() < 8; i++) {
                String key = names.optString(i, "");
                if (TextUtils.isEmpty(key)) continue;
                Object child = object.opt(key);
                String childKey = key.toLowerCase(Locale.ROOT);
                // A string under a label, title, text, name or value key is taken when its parent
                // key is choice-like. "quick" is not in this parent list.
                if (child instanceof String && (childKey.contains("label") || childKey.contains("title") || childKey.contains("text") || childKey.contains("name") || childKey.contains("value"))) {
                    boolean interestingParent = keyLower.contains("choice") || keyLower.contains("option") || keyLower.contains("button") || keyLower.contains("action") || keyLower.contains("candidate") || keyLower.contains("family") || keyLower.contains("select") || keyLower.contains("clarif");
                    if (interestingParent) appendQuickReplies(out, java.util.Collections.singletonList((String) child));
                }
                collectQuickRepliesFromJson(out, child, depth + 1, childKey);
            }
        }
    }

    /**
     * An HTML marker is tried first, then a TABLE marker. The whole payload and each pipe field,
     * entity-decoded, are tried in turn. Without a usable marker, a body that begins with a data
     * URL or contains block tags is taken as rich HTML or decoded.
     */
    private String extractRichHtmlFallback(String body) {
        if (TextUtils.isEmpty(body)) return "";

        String payload = extractMarkerPayload(body, "HTML");
        if (TextUtils.isEmpty(payload)) {
            payload = extractMarkerPayload(body, "TABLE");
        }
        if (!TextUtils.isEmpty(payload)) {
            List<String> candidates = new ArrayList<>();
            candidates.add(payload.trim());
            String[] parts = payload.split("\\|");
            for (String part : parts) {
                String clean = Html.fromHtml(part.trim(), Html.FROM_HTML_MODE_LEGACY).toString().trim();
                if (!clean.isEmpty()) candidates.add(clean);
            }
            for (String candidate : candidates) {
                String decoded = decodeBase64HtmlCandidate(candidate);
                if (!TextUtils.isEmpty(decoded)) return decoded;
                if (looksLikeRichHtml(candidate)) return sanitizeRichHtml(candidate);
            }
        }

        String trimmed = body.trim();
        if (trimmed.startsWith("data:text/html") || trimmed.contains("<table") || trimmed.contains("<div") || trimmed.contains("<section") || trimmed.contains("<article") || trimmed.contains("<style")) {
            if (looksLikeRichHtml(trimmed)) return sanitizeRichHtml(trimmed);
            String decoded = decodeBase64HtmlCandidate(trimmed);
            if (!TextUtils.isEmpty(decoded)) return decoded;
        }
        return "";
    }

    /**
     * Builds one message per JSON object, skipping non-objects. Server render fields take
     * priority. Missing HTML, image or video is recovered from markers in the raw body, in that
     * order. Messages without a kind take the conversation's kind.
     */
    private List<ChatMessage> parseMessages(JSONArray array, String activeKind) {
        List<ChatMessage> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            ChatMessage msg = new ChatMessage();
            msg.id = o.optInt("id", 0);
            msg.kind = o.optString("kind", activeKind);
            msg.body = o.optString("body", "");
            msg.bodyText = o.optString("body_text", "");
            msg.createdAt = o.optString("created_at", "");
            msg.mine = o.optBoolean("mine", false);
            msg.fromLabel = o.optString("from_label", "");
            msg.fromFamilyName = o.optString("from_family_name", "");
            msg.fromUserId = o.optInt("from_user_id", 0);
            msg.isDeleted = o.optInt("is_deleted", 0);
            msg.editedAt = o.optString("edited_at", "");
            msg.msgType = o.optString("msg_type", "user");
            msg.msgTypeRaw = msg.msgType;
            msg.isSystem = o.optInt("is_system", 0) == 1 || "system".equalsIgnoreCase(msg.msgType);
            msg.myReaction = o.optString("my_reaction", "");
            String senderAvatar = o.optString("sender_avatar_url", "");
            // Messages from user id 12, or with an assistant type or kind, get the assistant
            // avatar when no custom one is set.
            if ((msg.fromUserId == 12 || "assistant".equalsIgnoreCase(msg.msgType) || "assistant".equalsIgnoreCase(msg.kind)) && isDefaultAvatar(senderAvatar)) {
                senderAvatar = AppConfig.ASSISTANT_AVATAR_URL;
            }
            msg.senderAvatarUrl = avatarUrlOrFallback(senderAvatar);

            JSONObject render = o.optJSONObject("render");
            if (render != null) {
                msg.imageUrl = absoluteUrl(render.optString("image_url", ""));
                msg.videoUrl = absoluteUrl(render.optString("video_url", ""));
                msg.posterUrl = absoluteUrl(render.optString("poster_url", ""));
                msg.html = render.optString("html", "");
                msg.renderKind = render.optString("kind", "");
                msg.assistantLabel = render.optString("assistant_label", "");
            }

            if (TextUtils.isEmpty(msg.html)) {
                msg.html = extractRichHtmlFallback(msg.body);
            }
            if (TextUtils.isEmpty(msg.imageUrl)) {
                JSONObject imgMarker = parsePlainImageMarker(msg.body);
                if (imgMarker != null) {
                    msg.imageUrl = absoluteUrl(imgMarker.optString("src", ""));
                }
            }
            if (TextUtils.isEmpty(msg.videoUrl)) {
                JSONObject videoMarker = parsePlainVideoMarker(msg.body);
                if (videoMarker != null) {
                    msg.videoUrl = absoluteUrl(videoMarker.optString("src", ""));
                    if (TextUtils.isEmpty(msg.posterUrl)) msg.posterUrl = absoluteUrl(videoMarker.optString("poster", ""));
                }
            }
            // Runs while either media URL is still missing. Only the slot matching the marker's
            // kind is filled, and existing values are kept.
            if (TextUtils.isEmpty(msg.imageUrl) || TextUtils.isEmpty(msg.videoUrl)) {
                JSONObject mediaMarker = parseMediaShareMarker(msg.body);
                if (mediaMarker != null) {
                    String shareKind = mediaMarker.optString("kind", "");
                    if ("img".equalsIgnoreCase(shareKind) && TextUtils.isEmpty(msg.imageUrl)) {
                        msg.imageUrl = absoluteUrl(mediaMarker.optString("src", ""));
                    }
                    if ("video".equalsIgnoreCase(shareKind) && TextUtils.isEmpty(msg.videoUrl)) {
                        msg.videoUrl = absoluteUrl(mediaMarker.optString("src", ""));
                        if (TextUtils.isEmpty(msg.posterUrl)) msg.posterUrl = absoluteUrl(mediaMarker.optString("poster", ""));
                    }
                }
            }
            // HTML longer than 180,000 characters is dropped. For example, a 200,000-character
            // card with no body_text shows as "Rich card".
            if (!TextUtils.isEmpty(msg.html) && msg.html.length() > 180000) {
                msg.html = "";
                if (TextUtils.isEmpty(msg.bodyText)) msg.bodyText = "Rich card";
            }
            // When the message shows HTML or media, body text that is empty, equal to the raw body
            // or a bare MSHARE marker is cleared so the raw marker text is not shown.
            if (!TextUtils.isEmpty(msg.html) || !TextUtils.isEmpty(msg.imageUrl) || !TextUtils.isEmpty(msg.videoUrl)) {
                if (TextUtils.isEmpty(msg.bodyText) || msg.bodyText.equals(msg.body) || msg.bodyText.startsWith("[[MSHARE|")) {
                    msg.bodyText = "";
                }
            }

            boolean assistantMessage = msg.fromUserId == 12 || "assistant".equalsIgnoreCase(msg.msgTypeRaw) || "assistant".equalsIgnoreCase(msg.kind);
            // Assistant messages with an empty sender label, or one marked as deleted, show the
            // render's assistant label or "Kesh", and are shown as normal messages rather than
            // system ones.
            if ((TextUtils.isEmpty(msg.fromLabel) || msg.fromLabel.toLowerCase().contains("deleted") || msg.fromLabel.toLowerCase().contains("изтрит")) && assistantMessage) {
                msg.fromLabel = TextUtils.isEmpty(msg.assistantLabel) ? "Kesh" : msg.assistantLabel;
                msg.isSystem = false;
            }

            // Explicit replies from the JSON are merged ahead of those read from the message
            // content.
            List<String> explicitQuickReplies = extractExplicitQuickReplies(o);
            List<String> contentQuickReplies = extractQuickReplies(msg.bodyText, msg.body, msg.html, msg.msgTypeRaw, msg.kind);
            msg.quickReplies = mergeQuickReplies(explicitQuickReplies, contentQuickReplies);

            JSONObject reactions = o.optJSONObject("reactions");
            if (reactions != null) {
                JSONArray names = reactions.names();
                if (names != null) {
                    for (int j = 0; j < names.length(); j++) {
                        String emoji = names.optString(j, "");
                        if (!TextUtils.isEmpty(emoji)) {
                            // Each key of the reactions object is an emoji mapped to its count. A
                            // non-numeric count is stored as 0.
                            msg.reactionCounts.put(emoji, reactions.optInt(emoji, 0));
                        }
                    }
                }
            }

            out.add(msg);
        }
        return out;
    }
}
