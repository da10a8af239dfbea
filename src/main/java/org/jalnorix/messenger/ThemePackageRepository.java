/*
 * Lists the themes a remote server offers, then downloads, validates and stores one of them.
 * fetchRemoteThemes tries a JSON index first and, only when that gives no usable entry (a fetch or
 * parse error there is swallowed), falls back to collecting .json links from the storage
 * directory's HTML listing. downloadTheme resolves a ThemeRef to a URL, fetches and checks the
 * JSON, writes it to files/themes under a sanitized id and records it in SessionStore as the
 * custom theme. readCachedTheme reads that same file back, so both sides build the file name
 * through sanitizeId. All network calls are blocking OkHttp executes and must run off the main
 * thread.
 */
package org.jalnorix.messenger;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class ThemePackageRepository {
    private final Context context;
    /**
     * One client shared by every request this instance makes.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Every field is trimmed and never null. A null name falls back to the id, but an empty name
     * stays empty: ThemeRef(" ocean ", null, "ocean.json", null) has id "ocean" and name "ocean".
     */
    public static final class ThemeRef {
        public final String id;
        public final String name;
        public final String file;
        public final String url;

        public ThemeRef(String id, String name, String file, String url) {
            this.id = id == null ? "" : id.trim();
            this.name = name == null ? this.id : name.trim();
            this.file = file == null ? "" : file.trim();
            this.url = url == null ? "" : url.trim();
        }

        @Override
        public String toString() {
            // Covers an empty name, which the constructor keeps, by showing the id instead.
            return TextUtils.isEmpty(name) ? id : name;
        }
    }

    public ThemePackageRepository(Context context) {
        // Keeps the application context, so the repository never holds an Activity.
        this.context = context.getApplicationContext();
    }

    public List<ThemeRef> fetchRemoteThemes() throws Exception {
        List<ThemeRef> manifest = fetchManifestThemes();
        // An empty manifest means it was unreachable, malformed or had no valid entries; errors in
        // the directory fallback, unlike those, reach the caller.
        if (!manifest.isEmpty()) return manifest;
        return fetchDirectoryThemes();
    }

    public String downloadTheme(ThemeRef ref) throws Exception {
        if (ref == null) throw new IllegalArgumentException("Missing theme reference");
        String url = resolveThemeUrl(ref);
        String json = get(url);
        JSONObject theme = new JSONObject(json);
        validateThemeJson(theme);
        // The theme file's own id and name win; the ref's values are used only when a key is
        // absent, and an empty value after trimming is replaced on the next lines.
        String id = theme.optString("id", ref.id).trim();
        String name = theme.optString("name", ref.name).trim();
        if (TextUtils.isEmpty(id)) id = ref.id;
        if (TextUtils.isEmpty(name)) name = id;
        // Returned as sanitized, so the caller, SessionStore and the cache file agree: "Ocean
        // Blue!" becomes "OceanBlue".
        id = sanitizeId(id);
        // The file is written before the session is updated; if the write throws, SessionStore
        // keeps its previous theme.
        writeCachedTheme(id, json);
        new SessionStore(context).setCustomTheme(id, name, json);
        return id;
    }

    /**
     * Returns "" for a null context, an empty id, a missing file or any read error; the buffer is
     * sized to the file length capped at 1 MiB.
     */
    public static String readCachedTheme(Context context, String themeId) {
        if (context == null || TextUtils.isEmpty(themeId)) return "";
        File file = new File(themeDir(context), sanitizeId(themeId) + ".json");
        if (!file.exists() || !file.isFile()) return "";
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) Math.min(file.length(), 1024 * 1024)];
            int read = in.read(bytes);
            return read > 0 ? new String(bytes, 0, read, StandardCharsets.UTF_8) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private List<ThemeRef> fetchManifestThemes() {
        List<ThemeRef> out = new ArrayList<>();
        try {
            String json = get(AppConfig.THEME_INDEX_URL);
            // JSONTokener accepts either a bare array or an object that holds a "themes" array.
            Object parsed = new JSONTokener(json).nextValue();
            JSONArray array = null;
            if (parsed instanceof JSONArray) {
                array = (JSONArray) parsed;
            } else if (parsed instanceof JSONObject) {
                array = ((JSONObject) parsed).optJSONArray("themes");
            }
            if (array == null) return out;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                ThemeRef ref = new ThemeRef(
                        item.optString("id", ""),
                        item.optString("name", ""),
                        item.optString("file", ""),
                        item.optString("url", "")
                );
                // An entry is kept only if it has an id and also a file or a url.
                if (!TextUtils.isEmpty(ref.id) && (!TextUtils.isEmpty(ref.file) || !TextUtils.isEmpty(ref.url))) out.add(ref);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Example: href "/x/ocean_blue.json" gives file "ocean_blue.json", id "ocean_blue" and name
     * "Ocean blue". Any name ending in "themes.json" is skipped, which includes the index file.
     */
    private List<ThemeRef> fetchDirectoryThemes() throws Exception {
        List<ThemeRef> out = new ArrayList<>();
        String html = get(AppConfig.THEME_STORAGE_BASE_URL + "/");
        Document doc = Jsoup.parse(html, AppConfig.THEME_STORAGE_BASE_URL + "/");
        for (Element link : doc.select("a[href]")) {
            String href = link.attr("href");
            if (TextUtils.isEmpty(href)) continue;
            String lower = href.toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".json") || lower.endsWith("themes.json")) continue;
            String file = href;
            int slash = file.lastIndexOf('/');
            if (slash >= 0) file = file.substring(slash + 1);
            // Removes the 5 characters of ".json"; the endsWith check guarantees they are there.
            // The original case of the href is kept.
            String id = file.substring(0, file.length() - 5);
            if (!TextUtils.isEmpty(id)) out.add(new ThemeRef(id, humanName(id), file, ""));
        }
        return out;
    }

    /**
     * url takes priority over file. http(s) values are used as they are, a leading slash is joined
     * to the host root, and anything else goes under the storage base: file "ocean.json" becomes
     * base + "/ocean.json".
     */
    private String resolveThemeUrl(ThemeRef ref) {
        if (!TextUtils.isEmpty(ref.url)) {
            if (ref.url.startsWith("http://") || ref.url.startsWith("https://")) return ref.url;
            if (ref.url.startsWith("/")) return AppConfig.HOST_ROOT + ref.url;
            return AppConfig.THEME_STORAGE_BASE_URL + "/" + ref.url;
        }
        if (ref.file.startsWith("http://") || ref.file.startsWith("https://")) return ref.file;
        if (ref.file.startsWith("/")) return AppConfig.HOST_ROOT + ref.file;
        return AppConfig.THEME_STORAGE_BASE_URL + "/" + ref.file;
    }

    private String get(String url) throws Exception {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status and a missing body both throw with the status code.
            if (!response.isSuccessful() || response.body() == null) throw new IllegalStateException("HTTP " + response.code());
            return response.body().string();
        }
    }

    /**
     * Accepts schema v1 or v2 and requires a "modes" object holding a "light" or "dark" object;
     * nothing else in the theme is checked.
     */
    private static void validateThemeJson(JSONObject root) {
        String schema = root.optString("schema", "");
        if (!"jalnorix.theme.v2".equals(schema) && !"jalnorix.theme.v1".equals(schema)) {
            throw new IllegalArgumentException("Unsupported theme schema");
        }
        JSONObject modes = root.optJSONObject("modes");
        if (modes == null || (modes.optJSONObject("light") == null && modes.optJSONObject("dark") == null)) {
            throw new IllegalArgumentException("Missing theme modes");
        }
    }

    private void writeCachedTheme(String id, String json) throws Exception {
        File dir = themeDir(context);
        // The exists check comes first because mkdirs() returns false for a directory that already
        // exists.
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("Cannot create theme cache");
        File file = new File(dir, sanitizeId(id) + ".json");
        // Append is false, so a download replaces any cached copy with the same id.
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File themeDir(Context context) {
        return new File(context.getFilesDir(), "themes");
    }

    /**
     * Keeps only ASCII letters, digits, '_', '-' and '.'; when nothing is left, including for
     * null, it returns "theme".
     */
    public static String sanitizeId(String id) {
        if (id == null) return "theme";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') sb.append(c);
        }
        String out = sb.toString();
        return TextUtils.isEmpty(out) ? "theme" : out;
    }

    /**
     * Turns '_' and '-' into spaces and capitalizes the first letter; returns "Theme" when nothing
     * is left.
     */
    private static String humanName(String id) {
        if (id == null) return "Theme";
        String value = id.replace('_', ' ').replace('-', ' ').trim();
        if (value.isEmpty()) return "Theme";
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }
}
