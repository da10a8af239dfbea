/*
 * Stores the messenger's login session, its cookie jar and device-level settings in one private
 * SharedPreferences file, and every getter supplies a default when a key is absent. Cookies are
 * kept as one normalized "name=value; name=value" header. The merge methods parse that header into
 * an ordered map, update it from Set-Cookie or Cookie headers, and write it back only when
 * something changed. Car-session and foreground state are flags plus timestamps that callers poll.
 * The constructor runs a one-time default for the voice-call handler. clear() wipes everything,
 * then restores appearance, install id, notification, voice, car and translator settings, so
 * cookie, email, CSRF and foreground state are lost.
 */
package org.jalnorix.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SessionStore {
    private static final String PREFS = "jalnorix_messenger";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_CSRF = "csrf";
    private static final String KEY_FOREGROUND = "foreground";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String KEY_VOICE_CALL_HANDLER = "voice_call_handler";
    /**
     * Records that the one-time voice handler default has already been applied. Both the
     * constructor and setVoiceCallHandler set it, and clear() carries it over.
     */
    private static final String KEY_VOICE_CALL_MESSENGER_DEFAULT_FIX = "voice_call_handler_messenger_default_fix_v345_1";
    private static final String KEY_AUTO_PARKING_ENABLED = "auto_parking_enabled";
    private static final String KEY_LAST_CAR_MODE_CONNECTED = "last_car_mode_connected";
    private static final String KEY_LAST_AUTO_PARKING_TRIGGER_AT = "last_auto_parking_trigger_at";
    private static final String KEY_LAST_CAR_SESSION_CONNECTED_AT = "last_car_session_connected_at";
    private static final String KEY_LAST_CAR_SESSION_DISCONNECTED_AT = "last_car_session_disconnected_at";
    private static final String KEY_LAST_CAR_SESSION_SOURCE = "last_car_session_source";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_FOREGROUND_AT = "foreground_at";
    private static final String KEY_THEME = "theme";
    private static final String KEY_SKIN = "skin";
    private static final String KEY_CUSTOM_THEME_ID = "custom_theme_id";
    private static final String KEY_CUSTOM_THEME_NAME = "custom_theme_name";
    private static final String KEY_CUSTOM_THEME_JSON = "custom_theme_json";
    private static final String KEY_FONT_SCALE = "font_scale";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_CHAT_TRANSLATOR_ACTIVE = "chat_translator_active";
    private static final String KEY_CHAT_TRANSLATOR_TARGET = "chat_translator_target";
    /**
     * Every getter and setter goes through this one store. Writes use apply(), which updates the
     * in-memory values at once and saves them to disk asynchronously, so a read right after a set
     * on this instance sees the new value.
     */
    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Runs before any caller can read the handler, so the first getVoiceCallHandler already
        // returns the adjusted value.
        ensureMessengerVoiceHandlerDefault();
    }

    /**
     * The cookie goes through parse and build, so "a=1;b=2 ; junk" is stored as "a=1; b=2". A null
     * email removes the key, and getEmail then returns "".
     */
    public void saveLogin(String cookie, String email) {
        prefs.edit()
                .putString(KEY_COOKIE, normalizeCookieHeader(cookie))
                .putString(KEY_EMAIL, email)
                .apply();
    }

    /**
     * Null is stored as an empty string rather than removing the key.
     */
    public void saveCsrf(String csrf) {
        prefs.edit().putString(KEY_CSRF, csrf == null ? "" : csrf).apply();
    }

    public String getCookieHeader() {
        return prefs.getString(KEY_COOKIE, "");
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, "");
    }

    public String getCsrf() {
        return prefs.getString(KEY_CSRF, "");
    }

    /**
     * Login state depends only on a non-empty cookie header; email and CSRF are not checked.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getCookieHeader());
    }

    /**
     * Returns a stable per-install id. A UUID-based id is generated once, stored,
     * and kept across {@link #clear()}.
     */
    public String getOrCreateInstallId() {
        String existing = prefs.getString(KEY_INSTALL_ID, "");
        if (!TextUtils.isEmpty(existing)) return existing;
        // The new id is visible in memory before this returns, so a second call in the same
        // process returns the same id.
        String created = "android-messenger-" + java.util.UUID.randomUUID().toString();
        prefs.edit().putString(KEY_INSTALL_ID, created).apply();
        return created;
    }

    public boolean areNotificationsEnabled() {
        // Defaults to enabled until the user turns notifications off.
        return prefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    /**
     * Returns true only when the stored handler is "other", which is also the default when nothing
     * is stored.
     */
    public boolean shouldHandleVoiceCallsHere() {
        return "other".equalsIgnoreCase(getVoiceCallHandler());
    }

    public String getVoiceCallHandler() {
        return prefs.getString(KEY_VOICE_CALL_HANDLER, "other");
    }

    /**
     * Any value except "wrapper" (case-insensitive), including null, is stored as "other". Setting
     * the one-time flag here stops the constructor from later overwriting an explicit "wrapper"
     * choice.
     */
    public void setVoiceCallHandler(String handler) {
        prefs.edit().putString(KEY_VOICE_CALL_HANDLER, "wrapper".equalsIgnoreCase(handler) ? "wrapper" : "other")
                .putBoolean(KEY_VOICE_CALL_MESSENGER_DEFAULT_FIX, true)
                .apply();
    }

    /**
     * On the first run only, an empty or "wrapper" handler becomes "other" and any other stored
     * value is kept. The flag is written in the same edit, so later constructions return at once.
     */
    private void ensureMessengerVoiceHandlerDefault() {
        if (prefs.getBoolean(KEY_VOICE_CALL_MESSENGER_DEFAULT_FIX, false)) return;
        String current = prefs.getString(KEY_VOICE_CALL_HANDLER, "");
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(KEY_VOICE_CALL_MESSENGER_DEFAULT_FIX, true);
        if (TextUtils.isEmpty(current) || "wrapper".equalsIgnoreCase(current)) {
            editor.putString(KEY_VOICE_CALL_HANDLER, "other");
        }
        editor.apply();
    }

    public boolean isAutoParkingEnabled() {
        return prefs.getBoolean(KEY_AUTO_PARKING_ENABLED, false);
    }

    public void setAutoParkingEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_PARKING_ENABLED, enabled).apply();
    }

    public boolean wasCarModeConnected() {
        return prefs.getBoolean(KEY_LAST_CAR_MODE_CONNECTED, false);
    }

    public void setCarModeConnected(boolean connected) {
        // Uses the source tag "car_mode", so timestamps are recorded the same way as for any other
        // source.
        if (connected) markCarSessionConnected("car_mode");
        else markCarSessionDisconnected("car_mode");
    }

    /**
     * Writes the flag, connect time and source in one edit and leaves the disconnect time
     * unchanged; isCarSessionActive compares the two times.
     */
    public void markCarSessionConnected(String source) {
        prefs.edit()
                .putBoolean(KEY_LAST_CAR_MODE_CONNECTED, true)
                .putLong(KEY_LAST_CAR_SESSION_CONNECTED_AT, System.currentTimeMillis())
                .putString(KEY_LAST_CAR_SESSION_SOURCE, source == null ? "" : source)
                .apply();
    }

    public void markCarSessionDisconnected(String source) {
        prefs.edit()
                .putBoolean(KEY_LAST_CAR_MODE_CONNECTED, false)
                .putLong(KEY_LAST_CAR_SESSION_DISCONNECTED_AT, System.currentTimeMillis())
                .putString(KEY_LAST_CAR_SESSION_SOURCE, source == null ? "" : source)
                .apply();
    }

    public long getLastCarSessionConnectedAt() {
        return prefs.getLong(KEY_LAST_CAR_SESSION_CONNECTED_AT, 0L);
    }

    public long getLastCarSessionDisconnectedAt() {
        return prefs.getLong(KEY_LAST_CAR_SESSION_DISCONNECTED_AT, 0L);
    }

    public String getLastCarSessionSource() {
        return prefs.getString(KEY_LAST_CAR_SESSION_SOURCE, "");
    }

    /**
     * Treat a car session as active when the car mode flag is set, or when a
     * connect timestamp is newer than the latest disconnect timestamp and less
     * than 30 minutes old.
     */
    public boolean isCarSessionActive() {
        // A set flag returns true with no age check. Otherwise, with connected at 1000 ms,
        // disconnected 0 and now 1000 ms plus 29 minutes, the result is true. Thirty-one minutes
        // later, or with disconnected at 1000 or later, it is false.
        if (wasCarModeConnected()) return true;
        long connected = getLastCarSessionConnectedAt();
        long disconnected = getLastCarSessionDisconnectedAt();
        // Zero means no connect time has been recorded, since the getter returns 0 when the key is
        // absent.
        if (connected <= 0L) return false;
        if (disconnected >= connected) return false;
        return System.currentTimeMillis() - connected < 30 * 60 * 1000L;
    }

    public long getLastAutoParkingTriggerAt() {
        return prefs.getLong(KEY_LAST_AUTO_PARKING_TRIGGER_AT, 0L);
    }

    public void setLastAutoParkingTriggerAt(long timestampMs) {
        // Negative input is clamped to 0, the same value the getter returns when nothing is
        // stored.
        prefs.edit().putLong(KEY_LAST_AUTO_PARKING_TRIGGER_AT, Math.max(0L, timestampMs)).apply();
    }


    /**
     * Only the leading name=value pair of each Set-Cookie line is used; the attributes matter only
     * for the expiry check. An expired line deletes the cookie. Any other line replaces the cookie
     * in its existing position or appends it. Example: stored "a=1; b=2" with headers ["b=3;
     * Path=/", "a=; Max-Age=0"] leaves "b=3".
     */
    public void mergeSetCookieHeaders(List<String> setCookieHeaders) {
        if (setCookieHeaders == null || setCookieHeaders.isEmpty()) return;
        LinkedHashMap<String, String> cookies = readCookieMap();
        boolean changed = false;
        for (String raw : setCookieHeaders) {
            String name = cookieNameFromSetCookie(raw);
            if (TextUtils.isEmpty(name)) continue;
            if (isExpiredSetCookie(raw)) {
                if (cookies.remove(name) != null) changed = true;
                continue;
            }
            String value = cookieValueFromSetCookie(raw);
            if (value == null) continue;
            String previous = cookies.put(name, value);
            if (!TextUtils.equals(previous, value)) changed = true;
        }
        // The header is rewritten only when a cookie was added, changed or removed, so repeating
        // identical headers causes no write.
        if (changed) saveCookieMap(cookies);
    }

    /**
     * Cookies are only added or overwritten, and names missing from the incoming header are kept.
     * For example, "a=1; b=2" merged with "b=5; c=3" gives "a=1; b=5; c=3".
     */
    public void mergeCookieHeader(String cookieHeader) {
        LinkedHashMap<String, String> incoming = parseCookieHeader(cookieHeader);
        if (incoming.isEmpty()) return;
        LinkedHashMap<String, String> cookies = readCookieMap();
        boolean changed = false;
        for (Map.Entry<String, String> item : incoming.entrySet()) {
            String previous = cookies.put(item.getKey(), item.getValue());
            if (!TextUtils.equals(previous, item.getValue())) changed = true;
        }
        if (changed) saveCookieMap(cookies);
    }

    public void clear() {
        // Capture preferences that survive a logout: appearance, install id,
        // notifications, voice handler, car session and chat translator state.
        String theme = getThemeMode();
        String skin = getMessengerSkin();
        String customThemeId = getCustomThemeId();
        String customThemeName = getCustomThemeName();
        String customThemeJson = getCustomThemeJson();
        String fontScale = getFontScale();
        String localeCode = getLocaleCode();
        // The create form generates an id before the wipe if none exists, so every install has an
        // id after clear().
        String installId = getOrCreateInstallId();
        boolean notifications = areNotificationsEnabled();
        boolean autoParking = isAutoParkingEnabled();
        String voiceHandler = getVoiceCallHandler();
        boolean carConnected = wasCarModeConnected();
        long lastAutoParkingTriggerAt = getLastAutoParkingTriggerAt();
        long carConnectedAt = getLastCarSessionConnectedAt();
        long carDisconnectedAt = getLastCarSessionDisconnectedAt();
        String carSessionSource = getLastCarSessionSource();
        boolean voiceDefaultFix = prefs.getBoolean(KEY_VOICE_CALL_MESSENGER_DEFAULT_FIX, false);
        boolean chatTranslatorActive = isChatTranslatorActive();
        String chatTranslatorTarget = getChatTranslatorTarget();
        // The wipe must run before the restoring edits; a clear() in a later editor would remove
        // the restored values.
        prefs.edit().clear().apply();
        // The values pass through their setters again, so the skin is normalized a second time and
        // font scale and locale keep their string form.
        setThemeMode(theme);
        setMessengerSkin(skin);
        setFontScale(fontScale);
        setLocaleCode(localeCode);
        // A custom theme is restored only when both its id and its theme JSON were non-empty.
        // Otherwise the three custom-theme keys stay cleared.
        if (!TextUtils.isEmpty(customThemeId) && !TextUtils.isEmpty(customThemeJson)) {
            setCustomTheme(customThemeId, customThemeName, customThemeJson);
        }
        // Settings without a suitable setter are written raw in one edit. getChatTranslatorTarget
        // returns a locale-based fallback when nothing is stored, so that fallback is written here
        // and becomes the stored target from then on.
        prefs.edit()
                .putString(KEY_INSTALL_ID, installId)
                .putBoolean(KEY_NOTIFICATIONS_ENABLED, notifications)
                .putBoolean(KEY_AUTO_PARKING_ENABLED, autoParking)
                .putString(KEY_VOICE_CALL_HANDLER, voiceHandler)
                .putBoolean(KEY_LAST_CAR_MODE_CONNECTED, carConnected)
                .putLong(KEY_LAST_AUTO_PARKING_TRIGGER_AT, lastAutoParkingTriggerAt)
                .putLong(KEY_LAST_CAR_SESSION_CONNECTED_AT, carConnectedAt)
                .putLong(KEY_LAST_CAR_SESSION_DISCONNECTED_AT, carDisconnectedAt)
                .putString(KEY_LAST_CAR_SESSION_SOURCE, carSessionSource)
                .putBoolean(KEY_VOICE_CALL_MESSENGER_DEFAULT_FIX, voiceDefaultFix)
                .putBoolean(KEY_CHAT_TRANSLATOR_ACTIVE, chatTranslatorActive)
                .putString(KEY_CHAT_TRANSLATOR_TARGET, chatTranslatorTarget)
                .apply();
    }

    public void setForeground(boolean foreground) {
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(KEY_FOREGROUND, foreground);
        // Going to the background zeroes the heartbeat, so isForeground returns false even if the
        // flag is read as set.
        editor.putLong(KEY_FOREGROUND_AT, foreground ? System.currentTimeMillis() : 0L);
        editor.apply();
    }

    /**
     * Refresh the foreground heartbeat without changing the foreground flag.
     */
    public void touchForeground() {
        // Refreshes only while the flag is set, so a heartbeat cannot restore a state that
        // setForeground(false) ended.
        if (prefs.getBoolean(KEY_FOREGROUND, false)) {
            prefs.edit().putLong(KEY_FOREGROUND_AT, System.currentTimeMillis()).apply();
        }
    }

    public boolean isForeground() {
        // The flag alone is not enough: the heartbeat must have been refreshed
        // within the last 30 seconds.
        if (!prefs.getBoolean(KEY_FOREGROUND, false)) return false;
        long stamp = prefs.getLong(KEY_FOREGROUND_AT, 0L);
        if (stamp <= 0L) return false;
        // For example, touched at 10000 ms: a check at 39999 ms returns true and one at 40000 ms
        // returns false.
        return System.currentTimeMillis() - stamp < 30_000L;
    }

    public void setThemeMode(String theme) {
        // Null is stored as "light", the same default the getter uses.
        prefs.edit().putString(KEY_THEME, theme == null ? "light" : theme).apply();
    }

    public String getThemeMode() {
        return prefs.getString(KEY_THEME, "light");
    }

    public void setMessengerSkin(String skin) { prefs.edit().putString(KEY_SKIN, normalizeMessengerSkin(skin)).apply(); }

    public String getMessengerSkin() { return normalizeMessengerSkin(prefs.getString(KEY_SKIN, "default")); }

    /**
     * A custom skin keeps its "custom:" prefix, with the id cleaned by
     * ThemePackageRepository.sanitizeId. If nothing is left, it falls through to the built-in
     * names and becomes "default". Built-in names match case-insensitively and are stored in lower
     * case, so "Soft_Glass" becomes "soft_glass".
     */
    private String normalizeMessengerSkin(String skin) {
        if (skin != null && skin.startsWith("custom:")) {
            String id = ThemePackageRepository.sanitizeId(skin.substring("custom:".length()));
            if (!TextUtils.isEmpty(id)) return "custom:" + id;
        }
        if ("soft_glass".equalsIgnoreCase(skin)) return "soft_glass";
        if ("compact_dark".equalsIgnoreCase(skin)) return "compact_dark";
        if ("family_warm".equalsIgnoreCase(skin)) return "family_warm";
        return "default";
    }

    public void setCustomTheme(String id, String name, String themeJson) {
        // The id is stored in sanitized form, so getCustomThemeId may differ from the argument. A
        // null name falls back to that cleaned id, and null JSON becomes empty.
        String cleanId = ThemePackageRepository.sanitizeId(id);
        prefs.edit()
                .putString(KEY_CUSTOM_THEME_ID, cleanId)
                .putString(KEY_CUSTOM_THEME_NAME, name == null ? cleanId : name)
                .putString(KEY_CUSTOM_THEME_JSON, themeJson == null ? "" : themeJson)
                .apply();
    }

    public String getCustomThemeId() { return prefs.getString(KEY_CUSTOM_THEME_ID, ""); }

    public String getCustomThemeName() { return prefs.getString(KEY_CUSTOM_THEME_NAME, ""); }

    public String getCustomThemeJson() { return prefs.getString(KEY_CUSTOM_THEME_JSON, ""); }

    public static void applyTheme(Context context) {
    }

    // ── Accessibility: font scale stored as a step 0..10 (default 5) ──
    public void setFontScale(String scale) {
        prefs.edit().putString(KEY_FONT_SCALE, scale == null ? "5" : scale).apply();
    }

    public String getFontScale() {
        return prefs.getString(KEY_FONT_SCALE, "5");
    }

    /** Returns 0..10 for the chat text-size slider. */
    public int getFontScaleStep() {
        // The words small, medium and large map to steps 2, 5 and 8. Numbers are clamped, so "15"
        // gives 10 and "-3" gives 0, and anything that cannot be parsed gives 5.
        String raw = getFontScale();
        if ("small".equalsIgnoreCase(raw)) return 2;
        if ("medium".equalsIgnoreCase(raw)) return 5;
        if ("large".equalsIgnoreCase(raw)) return 8;
        try {
            return Math.max(0, Math.min(10, Integer.parseInt(raw)));
        } catch (Exception ignored) {
            return 5;
        }
    }

    public void setFontScaleStep(int step) {
        // Clamped before storing, so the stored string is always a number from 0 to 10.
        setFontScale(String.valueOf(Math.max(0, Math.min(10, step))));
    }

    public int resolveFontPercent() {
        // There are eleven presets, one for each step from 0 to 10, and getFontScaleStep always
        // returns a step in that range, so the index is valid. Step 5 gives 104 percent.
        int[] presets = {72, 80, 88, 96, 104, 112, 122, 134, 148, 164, 182};
        int step = getFontScaleStep();
        return presets[step];
    }

    public float resolveFontScale() {
        // For example, step 5 gives 104 / 100 = 1.04f.
        return resolveFontPercent() / 100f;
    }

    public void setLocaleCode(String localeCode) {
        // Null is stored as "system", which means the app follows the device locale.
        prefs.edit().putString(KEY_LOCALE, localeCode == null ? "system" : localeCode).apply();
    }

    /** Stored app/web locale override. "system" = follow Android locale. */
    public String getLocaleCode() {
        return prefs.getString(KEY_LOCALE, "system");
    }

    // ── Chat translator state ──────────────────────────────
    // The target follows the active UI language unless one has been stored.
    public void setChatTranslatorActive(boolean active) {
        prefs.edit().putBoolean(KEY_CHAT_TRANSLATOR_ACTIVE, active).apply();
    }

    public boolean isChatTranslatorActive() {
        return prefs.getBoolean(KEY_CHAT_TRANSLATOR_ACTIVE, false);
    }

    public void setChatTranslatorTarget(String target) {
        // Invalid codes are ignored instead of clearing the stored target, so the previous value
        // or the locale fallback stays in effect.
        String cleaned = normalizeChatTranslatorLanguage(target);
        if (!TextUtils.isEmpty(cleaned)) {
            prefs.edit().putString(KEY_CHAT_TRANSLATOR_TARGET, cleaned).apply();
        }
    }

    public String getChatTranslatorTarget() {
        String stored = normalizeChatTranslatorLanguage(prefs.getString(KEY_CHAT_TRANSLATOR_TARGET, ""));
        if (!TextUtils.isEmpty(stored)) return stored;
        // Nothing stored: follow the chosen UI language, or the current Android
        // locale when the app is on "system".
        String localeCode = getLocaleCode();
        // A stored locale such as "pt_BR" normalizes to "pt-br". A code that fails the pattern,
        // such as one with a script part, yields empty, and the fixed fallback below is used.
        String fallback = normalizeChatTranslatorLanguage(
                TextUtils.isEmpty(localeCode) || "system".equalsIgnoreCase(localeCode)
                        ? java.util.Locale.getDefault().getLanguage()
                        : localeCode);
        if (TextUtils.isEmpty(fallback)) fallback = "bg";
        return fallback;
    }

    private String normalizeChatTranslatorLanguage(String value) {
        if (value == null) return "";
        // Trims the value, lower-cases it with the root locale and turns underscores into hyphens.
        // It then accepts only a two- or three-letter language with an optional two-letter region:
        // "EN_us" gives "en-us", "eng" passes and "en-419" returns empty.
        String cleaned = value.trim().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
        if (cleaned.matches("^[a-z]{2,3}(?:-[a-z]{2})?$")) return cleaned;
        return "";
    }

    private LinkedHashMap<String, String> readCookieMap() {
        return parseCookieHeader(getCookieHeader());
    }

    /**
     * Splits only on ';' and then on the first '=', so "t=a=b" gives name t and value "a=b". Items
     * with no '=' or an empty name are skipped. A repeated name keeps its first position and takes
     * the last value, so "a=1; b; a=3" gives {a=3}.
     */
    private LinkedHashMap<String, String> parseCookieHeader(String cookieHeader) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (TextUtils.isEmpty(cookieHeader)) return map;
        String[] parts = cookieHeader.split(";");
        for (String part : parts) {
            if (part == null) continue;
            String item = part.trim();
            if (item.isEmpty()) continue;
            int equals = item.indexOf('=');
            if (equals <= 0) continue;
            String name = item.substring(0, equals).trim();
            String value = item.substring(equals + 1).trim();
            if (!name.isEmpty()) map.put(name, value);
        }
        return map;
    }

    private void saveCookieMap(LinkedHashMap<String, String> cookies) {
        prefs.edit().putString(KEY_COOKIE, buildCookieHeader(cookies)).apply();
    }

    private String normalizeCookieHeader(String rawCookie) {
        return buildCookieHeader(parseCookieHeader(rawCookie));
    }

    /**
     * Joins entries with "; " in map order, skips empty names and writes a null value as "name=".
     */
    private String buildCookieHeader(LinkedHashMap<String, String> cookies) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey())) continue;
            if (sb.length() > 0) sb.append("; ");
            sb.append(entry.getKey()).append("=").append(entry.getValue() == null ? "" : entry.getValue());
        }
        return sb.toString();
    }

    private String cookieNameFromSetCookie(String rawSetCookie) {
        if (TextUtils.isEmpty(rawSetCookie)) return "";
        // Only the text before the first ';' is read. No '=', or '=' at position 0, gives an empty
        // name, and the merge skips that line.
        String first = rawSetCookie.split(";", 2)[0];
        int equals = first.indexOf('=');
        if (equals <= 0) return "";
        return first.substring(0, equals).trim();
    }

    /**
     * Returns null only for empty input or a first segment without '='. Otherwise it returns the
     * trimmed text after the first '=', which may be empty.
     */
    private String cookieValueFromSetCookie(String rawSetCookie) {
        if (TextUtils.isEmpty(rawSetCookie)) return null;
        String first = rawSetCookie.split(";", 2)[0];
        int equals = first.indexOf('=');
        if (equals < 0) return null;
        return first.substring(equals + 1).trim();
    }

    private boolean isExpiredSetCookie(String rawSetCookie) {
        if (TextUtils.isEmpty(rawSetCookie)) return false;
        // The whole lower-cased line is searched, so a marker counts wherever it appears. Only a
        // zero max-age or one of three fixed expires dates counts as expired; any other Max-Age or
        // Expires value leaves the cookie to be stored.
        String lower = rawSetCookie.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("max-age=0")
                || lower.contains("expires=thu, 01 jan 1970")
                || lower.contains("expires=mon, 01 jan 1990")
                || lower.contains("expires=mon, 01 jan 2001");
    }
}
