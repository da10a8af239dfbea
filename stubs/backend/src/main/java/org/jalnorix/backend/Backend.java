// Stand-in for the app's server (the portal under /fbp that the app talks to), written from what
// the app sends and reads. It keeps everything in memory and uses only the JDK.
// Start: java -cp <classes> org.jalnorix.backend.Backend 8080, then run the app with
// -Djalnorix.host=http://127.0.0.1:8080
package org.jalnorix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.jalnorix.backend.Json.list;
import static org.jalnorix.backend.Json.num;
import static org.jalnorix.backend.Json.obj;
import static org.jalnorix.backend.Json.str;

public final class Backend {
    static final int ASSISTANT = 12;
    private static final String COOKIE = "FBPSESSID";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final List<String> LANGS = Arrays.asList("en", "bg", "de", "fr");
    private static final List<String> LANG_NAMES = Arrays.asList("English", "Български", "Deutsch", "Français");
    private static final String[][] THEMES = {{"ocean_blue", "Ocean blue", "#1E6FD9"}, {"forest_green", "Forest green", "#2E8B57"}};

    static final class User {
        final int id;
        final int family;
        final String name;
        final String email;
        final String password;

        User(int id, String name, String email, String password, int family) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.password = password;
            this.family = family;
        }
    }

    static final class Conv {
        final String kind;
        final int[] ids;
        final Set<Integer> members = new LinkedHashSet<>();
        final List<Msg> list = new ArrayList<>();
        final Map<Integer, Integer> read = new HashMap<>();
        String name = "";

        Conv(String kind, int... ids) {
            this.kind = kind;
            this.ids = ids;
        }
    }

    static final class Msg {
        final int id;
        final int from;
        final Conv conv;
        String createdAt = now();
        final Map<Integer, String> reactions = new LinkedHashMap<>();
        String body;
        String type = "user";
        String image = "";
        String video = "";
        String editedAt = "";
        boolean deleted;
        List<String> quick = new ArrayList<>();

        Msg(int id, Conv conv, int from, String body) {
            this.id = id;
            this.conv = conv;
            this.from = from;
            this.body = body;
        }
    }

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    private static final class Session {
        final User user;
        final String csrf = hex(16);

        Session(User user) {
            this.user = user;
        }
    }

    private static final class Upload {
        byte[][] parts;
        String name;
        String mime;
        long size;
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, String> families = new LinkedHashMap<>();
    final Map<String, Conv> convs = new LinkedHashMap<>();
    private final Map<Integer, Msg> msgs = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Object[]> files = new HashMap<>();
    private final Map<String, String[]> feedMedia = new HashMap<>();
    private final Map<String, String[]> translations = new HashMap<>();
    private final Map<String, String> last = new HashMap<>();
    private final List<Map<String, Object>> places = new ArrayList<>();
    private final List<Map<String, Object>> posts = new ArrayList<>();
    private final Calls calls = new Calls(this);
    private final HttpServer server;
    private final ExecutorService pool;
    private int msgSeq;
    private int threadSeq = 1;
    private int fileSeq;
    String origin = "";

    private Backend(int port) throws IOException {
        seed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + backend.baseUrl() + "/fbp/ (alice@example.test / alice-pw)");
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The fields of the last request with this action (any endpoint) as JSON text, or null. */
    public synchronized String last(String action) {
        return last.get(action);
    }

    public synchronized String lastPushToken() {
        String json = last.get("register_push");
        return json == null ? null : str(((Map<?, ?>) Json.parse(json)).get("token"));
    }

    /** Saved places, each as JSON text. */
    public synchronized List<String> places() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> place : places) out.add(Json.write(place));
        return out;
    }

    /** Feed posts, each as JSON text. */
    public synchronized List<String> feedPosts() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> post : posts) out.add(Json.write(post));
        return out;
    }

    /** A call with its participants and every queued signal as JSON text, or null. */
    public synchronized String call(int id) {
        return calls.describe(id);
    }

    /** Forgets every session, so the next request with an old cookie meets session expiry. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    private void seed() {
        families.put(1, "Able family");
        families.put(2, "Cole family");
        users.put(1, new User(1, "Alice", "alice@example.test", "alice-pw", 1));
        users.put(2, new User(2, "Bob", "bob@example.test", "bob-pw", 1));
        users.put(3, new User(3, "Carol", "carol@example.test", "carol-pw", 2));
        users.put(ASSISTANT, new User(ASSISTANT, "Assistant", "assistant@example.test", hex(16), 0));
        files.put("/fbp/assets/avatars/u0.png", new Object[]{"image/png", png(new Color(0x9E9E9E))});
        files.put("/fbp/assets/avatars/f0.png", new Object[]{"image/png", png(new Color(0x43A047))});
        files.put("/fbp/uploads/avatars/u12.png", new Object[]{"image/png", png(new Color(0x3949AB))});
        Conv ab = conv("dm:1-2", "dm", new int[]{1, 2}, 1, 2);
        post(ab, 2, "Hi Alice, are you home tonight?");
        post(ab, 1, "Yes, after six.");
        post(ab, 2, "Great, I will bring dinner.");
        Map<String, Object> spot = obj("id", 1, "user_id", 3, "name", "Central parking", "category", "parking",
                "category_label", "Parking", "lat", 42.6977, "lon", 23.3219, "accuracy_m", "8", "note", "Level -1",
                "tag", "parking", "scope", "shared", "created_at", now());
        places.add(spot);
        Conv ac = conv("dm:1-3", "dm", new int[]{1, 3}, 1, 3);
        post(ac, 3, "Meet me at the car park.");
        post(ac, 3, "[[LOC|" + Base64.getUrlEncoder().withoutPadding().encodeToString(Json.write(spot).getBytes(StandardCharsets.UTF_8)) + "]]");
        Conv fam = conv("fam:1", "fam", new int[]{1, 2}, 1);
        fam.name = families.get(1);
        post(fam, 1, "Dinner is at seven.");
        post(fam, 2, "Fine, see you then.");
        conv("fam:2", "fam", new int[]{3}, 2).name = families.get(2);
        Conv ch = conv("ch:1", "ch", new int[]{1, 2, 3}, 1);
        ch.name = "General";
        post(ch, 3, "Welcome to the general channel.");
        post(ch, 2, "Hello everyone!");
        post(conv("ff:1-2", "ff", new int[]{1, 2, 3}, 1, 2), 3, "Shall we meet on Sunday?");
        Conv trip = conv("gdm:1", "gdm", new int[]{1, 2, 3}, 1);
        trip.name = "Weekend trip";
        post(trip, 2, "Who brings the tent?");
        post(trip, 3, "I can.");
        for (int id = 1; id <= 3; id++) {
            Msg hello = post(conv("assistant:" + id, "assistant", new int[]{id, ASSISTANT}, ASSISTANT), ASSISTANT,
                    "Hello " + users.get(id).name + "! Shall I remind you about dinner?");
            hello.type = "assistant";
            hello.quick = new ArrayList<>(Arrays.asList("Yes", "No"));
        }
        for (Msg m : msgs.values()) m.createdAt = LocalDateTime.now().minusMinutes(3L * (msgSeq - m.id) + 1).format(TIME);
    }

    private Conv conv(String key, String kind, int[] members, int... ids) {
        Conv c = new Conv(kind, ids);
        for (int m : members) c.members.add(m);
        convs.put(key, c);
        return c;
    }

    Msg post(Conv c, int from, String body) {
        Msg m = new Msg(++msgSeq, c, from, body);
        c.list.add(m);
        msgs.put(m.id, m);
        return m;
    }

    /** The conversation kind:id as user u names it; a dm with another person is made on first use. */
    Conv find(User u, String kind, int id) {
        String key;
        switch (kind) {
            case "dm":
                User other = users.get(id);
                if (other == null || id == u.id || id == ASSISTANT) return null;
                key = "dm:" + Math.min(u.id, id) + "-" + Math.max(u.id, id);
                if (!convs.containsKey(key)) conv(key, "dm", new int[]{u.id, id}, Math.min(u.id, id), Math.max(u.id, id));
                break;
            case "ff": key = "ff:" + Math.min(u.family, id) + "-" + Math.max(u.family, id); break;
            case "assistant": key = "assistant:" + u.id; break;
            default: key = kind + ":" + id;
        }
        Conv c = convs.get(key);
        return c != null && c.members.contains(u.id) ? c : null;
    }

    int viewId(Conv c, User u) {
        if ("dm".equals(c.kind)) return c.ids[0] == u.id ? c.ids[1] : c.ids[0];
        if ("ff".equals(c.kind)) return c.ids[0] == u.family ? c.ids[1] : c.ids[0];
        if ("assistant".equals(c.kind)) return ASSISTANT;
        return c.ids[0];
    }

    String label(Conv c, User u) {
        switch (c.kind) {
            case "dm": return users.get(viewId(c, u)).name;
            case "ff": return families.get(viewId(c, u));
            case "assistant": return users.get(ASSISTANT).name;
            default:
                if (!c.name.isEmpty()) return c.name;
                List<String> names = new ArrayList<>();
                for (int m : c.members) if (m != u.id) names.add(users.get(m).name);
                return String.join(", ", names);
        }
    }

    String avatar(int userId) {
        return abs(userId == ASSISTANT ? "/fbp/uploads/avatars/u12.png" : "/fbp/assets/avatars/u0.png");
    }

    String abs(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : origin + path;
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        new SecureRandom().nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static byte[] png(Color color) {
        try {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (Fail f) {
            reply = json(f.code, obj("ok", false, "error", f.getMessage()));
        } catch (RuntimeException e) {
            reply = json(400, obj("ok", false, "error", "bad_request", "message", String.valueOf(e)));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        origin = "http://" + (host == null ? "127.0.0.1:" + port() : host);
        Session s = session(ex.getRequestHeaders().getFirst("Cookie"));
        User u = s == null ? null : s.user;
        if ("GET".equals(ex.getRequestMethod())) {
            Map<String, Object> q = form(ex.getRequestURI().getRawQuery());
            Object[] file = files.get(path);
            if (file != null) return new Reply(200, (String) file[0], (byte[]) file[1]);
            if (path.startsWith("/fbp/storage/themes")) return themes(path.substring("/fbp/storage/themes".length()));
            if (u == null || "/fbp/index.php".equals(path)) return loginPage(u == null ? "" : "You are signed in as " + u.name + ".");
            return page(u, path, q);
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Object> p = params(type, body);
        if ("/fbp/index.php".equals(path)) return login(p);
        if (u == null) return json(401, obj("ok", false, "error", "auth_required", "auth_lost", 1));
        String action = str(p.get("action"));
        Map<String, Object> seen = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : p.entrySet()) {
            seen.put(e.getKey(), e.getValue() instanceof byte[] ? ((byte[]) e.getValue()).length + " bytes" : e.getValue());
        }
        if (!Arrays.asList("bootstrap", "contacts", "messages", "status").contains(action)) {
            String csrf = str(p.get("csrf"));
            if (csrf.isEmpty()) csrf = str(ex.getRequestHeaders().getFirst("X-CSRF-Token"));
            if (!csrf.equals(s.csrf)) throw new Fail(403, "csrf");
        }
        last.put(action, Json.write(seen));
        Map<String, Object> out;
        switch (path) {
            case "/fbp/chat_api.php": out = chat(u, s, action, p); break;
            case "/fbp/api.php": out = classic(u, action, p, ex.getRequestHeaders().getFirst("X-FBP-PUSH-REPLY")); break;
            case "/fbp/messages_translate_api.php": out = translate(u, action, p); break;
            case "/fbp/app_api.php": out = app(action, p); break;
            case "/fbp/phone_api.php": out = calls.handle(u, action, p); break;
            case "/fbp/loc/loc-api.php": out = loc(u, action, p); break;
            case "/fbp/feeds/share-api.php": out = share(u, action, p); break;
            default: return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        out.put("ok", true);
        return json(200, out);
    }

    private Session session(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && COOKIE.equals(pair[0])) return sessions.get(pair[1]);
        }
        return null;
    }

    static Reply json(int code, Map<String, Object> body) {
        return new Reply(code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(String title, String body) {
        String doc = "<!doctype html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, Object> params(String type, byte[] body) {
        if (type.startsWith("application/json")) {
            Object parsed = Json.parse(new String(body, StandardCharsets.UTF_8));
            if (!(parsed instanceof Map)) throw new Fail(400, "bad_json");
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) parsed;
            return map;
        }
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && b.find()) return multipart(body, b.group(1));
        return form(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, Object> form(String raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            put(out, URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> out = new LinkedHashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
            if (name.find()) put(out, name.group(1), head.contains("filename=") ? data : new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
        return out;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int k = Math.max(0, from); k <= data.length - pattern.length; k++) {
            for (int j = 0; j < pattern.length; j++) if (data[k + j] != pattern[j]) continue outer;
            return k;
        }
        return -1;
    }

    /** A repeated field (or one named "x[]") collects its values in a list. */
    private static void put(Map<String, Object> out, String key, Object value) {
        Object old = out.get(key);
        if (old == null && !key.endsWith("[]")) out.put(key, value);
        else {
            List<Object> values = list(old);
            values.add(value);
            out.put(key, values);
        }
    }

    // ---- index.php, pages and files ----

    private Reply login(Map<String, Object> p) {
        String email = str(p.get("email")).trim();
        for (User u : users.values()) {
            if (u.id != ASSISTANT && (u.email.equalsIgnoreCase(email) || u.name.equalsIgnoreCase(email))
                    && u.password.equals(str(p.get("password")))) {
                String token = hex(16);
                sessions.put(token, new Session(u));
                Reply r = new Reply(302, "text/html; charset=utf-8", new byte[0]);
                r.headers.put("Location", "/fbp/dashboard.php");
                r.headers.put("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
                return r;
            }
        }
        return loginPage("Wrong email or password.");
    }

    private static Reply loginPage(String note) {
        return html("Log in", "<p>" + esc(note) + "</p><form method='post' action='/fbp/index.php'>"
                + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<input name=\"remember_me\" type=\"hidden\" value=\"1\"><button>Log in</button></form>");
    }

    private Reply page(User u, String path, Map<String, Object> q) {
        StringBuilder out = new StringBuilder("<p>Signed in as " + esc(u.name) + "</p>");
        switch (path) {
            case "/fbp/dashboard.php":
                return html("Dashboard", out + "<a href='chat.php?assistant=1'>Assistant</a> <a href='friends.php'>Feed</a> <a href='loc/map.php'>Map</a>");
            case "/fbp/chat.php":
                for (Msg m : find(u, "assistant", ASSISTANT).list) {
                    out.append("<p><b>").append(esc(users.get(m.from).name)).append(":</b> ").append(esc(m.body)).append("</p>");
                }
                return html(users.get(ASSISTANT).name, out.toString());
            case "/fbp/friends.php":
                for (Map<String, Object> post : posts(u)) {
                    boolean chosen = str(post.get("id")).equals(q.get("post"));
                    out.append("<div id='post-").append(post.get("id")).append(chosen ? "' class='selected'>" : "'>")
                            .append("<b>").append(esc(str(post.get("author")))).append("</b> ").append(esc(str(post.get("body"))));
                    for (Object media : list(post.get("media"))) {
                        String url = esc(abs(str(((Map<?, ?>) media).get("url"))));
                        out.append(str(((Map<?, ?>) media).get("mime")).startsWith("video/") ? "<video controls src=\"" + url + "\"></video>" : "<img src=\"" + url + "\">");
                    }
                    out.append("</div>");
                }
                return html("Feed", out.toString());
            case "/fbp/loc/map.php":
                if (q.containsKey("lat") && q.containsKey("lon")) {
                    out.append("<p id='pin'>Pinned point: ").append(esc(str(q.get("lat")))).append(", ").append(esc(str(q.get("lon")))).append("</p>");
                }
                for (Map<String, Object> place : places(u)) {
                    boolean chosen = str(place.get("id")).equals(q.get("place"));
                    out.append("<p id='place-").append(place.get("id")).append(chosen ? "' class='selected'>" : "'>").append(esc(str(place.get("name"))))
                            .append(" (").append(esc(str(place.get("category")))).append(") ").append(place.get("lat")).append(", ")
                            .append(place.get("lon")).append(" ").append(esc(str(place.get("note")))).append("</p>");
                }
                return html("Places", out.toString());
            default:
                return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Reply themes(String rest) {
        StringBuilder links = new StringBuilder("<a href=\"themes.json\">themes.json</a>");
        List<Object> index = new ArrayList<>();
        for (String[] t : THEMES) {
            if (rest.equals("/" + t[0] + ".json")) return json(200, theme(t));
            links.append("<br><a href=\"").append(t[0]).append(".json\">").append(t[0]).append(".json</a>");
            index.add(obj("id", t[0], "name", t[1], "file", t[0] + ".json", "url", abs("/fbp/storage/themes/" + t[0] + ".json")));
        }
        if (rest.equals("/themes.json")) return json(200, obj("themes", index));
        if (rest.isEmpty() || rest.equals("/")) return html("Index of /fbp/storage/themes/", links.toString());
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A theme file whose light and dark palettes are mixed from the theme's base colour. */
    private static Map<String, Object> theme(String[] t) {
        Color base = Color.decode(t[2]);
        Color white = Color.WHITE;
        Color black = new Color(0x101418);
        Map<String, Object> light = obj("background", mix(base, white, 0.08), "surface", "#FFFFFF", "primary", t[2],
                "accent", t[2], "incomingBubble", mix(base, white, 0.12), "outgoingBubble", mix(base, white, 0.35),
                "text", "#1B1F23", "muted", "#6A737D");
        Map<String, Object> dark = obj("background", mix(base, black, 0.1), "surface", mix(base, black, 0.2),
                "primary", mix(base, white, 0.8), "accent", t[2], "incomingBubble", mix(base, black, 0.3),
                "outgoingBubble", mix(base, black, 0.55), "text", "#F0F3F6", "muted", "#9BA4AE");
        return obj("schema", "jalnorix.theme.v1", "id", t[0], "name", t[1], "modes", obj("light", light, "dark", dark));
    }

    private static String mix(Color a, Color b, double weightOfA) {
        double w = 1 - weightOfA;
        return String.format("#%02X%02X%02X", (int) (a.getRed() * weightOfA + b.getRed() * w),
                (int) (a.getGreen() * weightOfA + b.getGreen() * w), (int) (a.getBlue() * weightOfA + b.getBlue() * w));
    }

    // ---- chat_api.php ----

    private Map<String, Object> chat(User u, Session s, String action, Map<String, Object> p) {
        switch (action) {
            case "bootstrap":
                List<Map<String, Object>> inbox = new ArrayList<>();
                for (Conv c : convs.values()) {
                    if (!c.members.contains(u.id) || ("dm".equals(c.kind) && c.list.isEmpty())) continue;
                    Msg lastMsg = c.list.isEmpty() ? null : c.list.get(c.list.size() - 1);
                    boolean family = "fam".equals(c.kind) || "ff".equals(c.kind);
                    inbox.add(obj("kind", c.kind, "id", viewId(c, u), "label", label(c, u), "subtitle", subtitle(c, u),
                            "body", lastMsg == null ? "" : preview(lastMsg), "unread", unread(c, u),
                            "sender_avatar_url", avatar("dm".equals(c.kind) ? viewId(c, u) : lastMsg == null ? 0 : lastMsg.from),
                            "family_avatar_url", family ? abs("/fbp/assets/avatars/f0.png") : "",
                            "sort_ts", lastMsg == null ? "" : lastMsg.createdAt));
                }
                inbox.sort((a, b) -> str(b.get("sort_ts")).compareTo(str(a.get("sort_ts"))));
                return obj("csrf", s.csrf, "user", obj("id", u.id, "label", u.name), "inbox", inbox);
            case "contacts":
                List<Object> contacts = new ArrayList<>();
                for (User o : users.values()) {
                    if (o.id != u.id && o.id != ASSISTANT) {
                        contacts.add(obj("id", o.id, "label", o.name, "family_name", families.get(o.family), "avatar_url", avatar(o.id)));
                    }
                }
                return obj("contacts", contacts);
            case "messages": {
                Conv c = need(u, p);
                int limit = Math.max(1, Math.min(200, p.containsKey("limit") ? num(p.get("limit")) : 80));
                int before = num(p.get("before_id"));
                int after = num(p.get("after_id"));
                List<Msg> picked = new ArrayList<>();
                for (Msg m : c.list) if (before > 0 ? m.id < before : m.id > after) picked.add(m);
                if (before > 0 || after <= 0) picked = picked.subList(Math.max(0, picked.size() - limit), picked.size());
                else if (picked.size() > limit) picked = picked.subList(0, limit);
                List<Object> out = new ArrayList<>();
                for (Msg m : picked) out.add(message(m, u));
                return obj("messages", out);
            }
            case "send": {
                Msg m = say(u, need(u, p), str(p.get("body")));
                return obj("message", message(m, u));
            }
            case "react": {
                Msg m = own(u, p, false);
                String reaction = str(p.get("reaction")).trim();
                if (reaction.isEmpty() || reaction.equals(m.reactions.get(u.id))) m.reactions.remove(u.id);
                else m.reactions.put(u.id, reaction);
                return obj("message", message(m, u));
            }
            case "update_message": {
                Msg m = own(u, p, true);
                String body = str(p.get("body")).trim();
                if (body.isEmpty()) throw new Fail(400, "empty_message");
                m.body = body;
                m.editedAt = now();
                return obj("message", message(m, u));
            }
            case "delete_message":
                own(u, p, true).deleted = true;
                return obj();
            case "mark_read": {
                Conv c = need(u, p);
                int newest = c.list.isEmpty() ? 0 : c.list.get(c.list.size() - 1).id;
                c.read.put(u.id, Math.max(c.read.getOrDefault(u.id, 0), Math.min(num(p.get("last_id")), newest)));
                return obj("unread", unread(c, u));
            }
            case "gdm_create": {
                Set<Integer> members = new LinkedHashSet<>();
                members.add(u.id);
                for (Object id : list(p.get("member_ids"))) if (users.containsKey(num(id)) && num(id) != ASSISTANT) members.add(num(id));
                if (members.size() < 2) throw new Fail(400, "members_required");
                int[] ids = new int[members.size()];
                int k = 0;
                for (int m : members) ids[k++] = m;
                Conv c = conv("gdm:" + (++threadSeq), "gdm", ids, threadSeq);
                Msg created = post(c, u.id, u.name + " created the group");
                created.type = "system";
                return obj("thread", obj("id", threadSeq, "label", label(c, u), "subtitle", subtitle(c, u)));
            }
            default:
                throw new Fail(400, "unknown_action");
        }
    }

    Conv need(User u, Map<String, Object> p) {
        Conv c = find(u, str(p.get("kind")), num(p.get("id")));
        if (c == null) throw new Fail(404, "conversation_not_found");
        return c;
    }

    private Msg own(User u, Map<String, Object> p, boolean authorOnly) {
        Msg m = msgs.get(num(p.get("message_id")));
        if (m == null || !m.conv.members.contains(u.id) || !m.conv.kind.equals(str(p.get("kind")))) throw new Fail(404, "message_not_found");
        if (authorOnly && (m.from != u.id || m.deleted)) throw new Fail(403, "not_your_message");
        return m;
    }

    /** Posts u's text to c; the assistant answers messages in its own conversation. */
    Msg say(User u, Conv c, String text) {
        String body = text.trim();
        if (body.isEmpty()) throw new Fail(400, "empty_message");
        Msg m = post(c, u.id, body);
        if ("assistant".equals(c.kind)) {
            int words = body.split("\\s+").length;
            Msg answer = post(c, ASSISTANT, "You wrote " + words + (words == 1 ? " word" : " words") + ": \"" + body + "\". Shall I note it?");
            answer.type = "assistant";
            answer.quick = new ArrayList<>(Arrays.asList("Yes", "No"));
        }
        return m;
    }

    private String subtitle(Conv c, User u) {
        if ("dm".equals(c.kind)) return families.getOrDefault(users.get(viewId(c, u)).family, "");
        if ("assistant".equals(c.kind)) return "Ask me anything";
        return c.members.size() + " members";
    }

    private int unread(Conv c, User u) {
        int seen = c.read.getOrDefault(u.id, 0);
        int count = 0;
        for (Msg m : c.list) if (m.id > seen && m.from != u.id && !m.deleted) count++;
        return count;
    }

    private static String preview(Msg m) {
        if (m.deleted) return "";
        if (!m.image.isEmpty()) return "[image]";
        if (!m.video.isEmpty()) return "[video]";
        return m.body.startsWith("[[LOC|") ? "[location]" : m.body;
    }

    Map<String, Object> message(Msg m, User u) {
        User from = users.get(m.from);
        Map<String, Object> counts = new LinkedHashMap<>();
        for (String r : m.reactions.values()) counts.put(r, num(counts.get(r)) + 1);
        String body = m.deleted ? "" : m.body;
        return obj("id", m.id, "kind", m.conv.kind, "body", body, "body_text", body, "created_at", m.createdAt,
                "mine", m.from == u.id, "from_label", from.name, "from_user_id", m.from,
                "from_family_name", families.getOrDefault(from.family, ""), "is_deleted", m.deleted ? 1 : 0,
                "edited_at", m.editedAt, "msg_type", m.type, "is_system", "system".equals(m.type) ? 1 : 0,
                "my_reaction", m.reactions.getOrDefault(u.id, ""), "sender_avatar_url", avatar(m.from),
                "render", obj("image_url", m.deleted ? "" : abs(m.image), "video_url", m.deleted ? "" : abs(m.video), "poster_url", "", "html", ""),
                "reactions", counts, "quick_replies", m.quick);
    }

    // ---- api.php and feeds/share-api.php (chunked uploads) ----

    private Map<String, Object> classic(User u, String action, Map<String, Object> p, String pushHeader) {
        switch (action) {
            case "chat_upload_chunk":
                return chunk(u, p);
            case "chat_upload_image_finalize":
            case "chat_upload_video_finalize": {
                String mode = str(p.get("mode"));
                String kind;
                int id;
                switch (mode) {
                    case "dm": kind = "dm"; id = num(p.get("to_user_id")); break;
                    case "family": kind = "fam"; id = u.family; break;
                    case "ff": kind = "ff"; id = num(p.get("friend_family_id")); break;
                    case "general": kind = "ch"; id = 1; break;
                    case "gdm": kind = "gdm"; id = num(p.get("thread_id")); break;
                    default: throw new Fail(400, "bad_mode");
                }
                Conv c = find(u, kind, id);
                if (c == null) throw new Fail(404, "conversation_not_found");
                String path = finish(u, p, "chat")[0];
                Msg m = post(c, u.id, "");
                if (action.contains("video")) m.video = path;
                else m.image = path;
                return obj("message", message(m, u));
            }
            case "push_quick_reply": {
                if (!"1".equals(pushHeader)) throw new Fail(400, "not_a_push_reply");
                Object target = p.get("target");
                Map<?, ?> t = target instanceof Map ? (Map<?, ?>) target : new HashMap<>();
                Conv c = find(u, str(t.get("kind")), num(t.get("id")));
                if (c == null) throw new Fail(404, "conversation_not_found");
                return obj("message_id", say(u, c, str(p.get("reply"))).id);
            }
            default:
                throw new Fail(400, "unknown_action");
        }
    }

    private Map<String, Object> share(User u, String action, Map<String, Object> p) {
        switch (action) {
            case "upload_chunk":
                return chunk(u, p);
            case "finalize_upload": {
                String[] media = finish(u, p, "feed");
                String token = hex(12);
                feedMedia.put(token, new String[]{String.valueOf(u.id), media[0], media[1]});
                return obj("data", obj("token", token, "url", abs(media[0])));
            }
            case "create_feed_post": {
                List<Object> media = new ArrayList<>();
                for (Object token : list(p.get("media_tokens[]"))) {
                    String[] item = feedMedia.remove(str(token));
                    if (item == null || !item[0].equals(String.valueOf(u.id))) throw new Fail(400, "bad_media_token");
                    media.add(obj("url", item[1], "mime", item[2]));
                }
                String body = str(p.get("body")).trim();
                if (body.isEmpty() && media.isEmpty()) throw new Fail(400, "empty_post");
                int id = posts.size() + 1;
                posts.add(obj("id", id, "user_id", u.id, "author", u.name, "body", body, "target_type", str(p.get("target_type")),
                        "visibility", str(p.get("visibility")), "allow_share", "1".equals(str(p.get("allow_share"))),
                        "media", media, "created_at", now()));
                return obj("post_id", id, "redirect_url", "/fbp/friends.php?post=" + id);
            }
            default:
                throw new Fail(400, "unknown_action");
        }
    }

    private Map<String, Object> chunk(User u, Map<String, Object> p) {
        String id = str(p.get("upload_id"));
        int total = num(p.get("total"));
        int index = num(p.get("index"));
        Object data = p.get("chunk");
        if (id.isEmpty() || total < 1 || index < 0 || index >= total || !(data instanceof byte[])) throw new Fail(400, "bad_chunk");
        Upload up = uploads.computeIfAbsent(u.id + ":" + id, k -> new Upload());
        if (up.parts == null || up.parts.length != total) up.parts = new byte[total][];
        up.parts[index] = (byte[]) data;
        up.name = str(p.get("name"));
        up.mime = str(p.get("mime"));
        up.size = num(p.get("size"));
        int received = 0;
        for (byte[] part : up.parts) if (part != null) received++;
        return obj("received", received, "total", total);
    }

    /** Joins an upload's chunks into a served file; returns its path and mime type. */
    private String[] finish(User u, Map<String, Object> p, String dir) {
        String key = u.id + ":" + str(p.get("upload_id"));
        Upload up = uploads.get(key);
        if (up == null) throw new Fail(400, "unknown_upload");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : up.parts) {
            if (part == null) throw new Fail(400, "incomplete_upload");
            all.writeBytes(part);
        }
        if (up.size > 0 && all.size() != up.size) throw new Fail(400, "size_mismatch");
        uploads.remove(key);
        Matcher ext = Pattern.compile("\\.([A-Za-z0-9]{1,5})$").matcher(up.name);
        String mime = up.mime.isEmpty() ? "application/octet-stream" : up.mime;
        String path = "/fbp/uploads/" + dir + "/" + (++fileSeq) + "." + (ext.find() ? ext.group(1).toLowerCase() : mime.startsWith("video/") ? "mp4" : "jpg");
        files.put(path, new Object[]{mime, all.toByteArray()});
        return new String[]{path, mime};
    }

    // ---- messages_translate_api.php ----

    private Map<String, Object> translate(User u, String action, Map<String, Object> p) {
        if ("status".equals(action)) {
            List<Object> languages = new ArrayList<>();
            for (int k = 0; k < LANGS.size(); k++) {
                List<String> targets = new ArrayList<>(LANGS);
                targets.remove(LANGS.get(k));
                languages.add(obj("code", LANGS.get(k), "name", LANG_NAMES.get(k), "targets", targets));
            }
            return obj("enabled", true, "available", true, "languages", languages);
        }
        String target = str(p.get("target_lang")).trim().toLowerCase();
        if (!LANGS.contains(target)) throw new Fail(400, "unsupported_language");
        if ("translate".equals(action)) return obj("item", translation(u, str(p.get("kind")), num(p.get("id")), target, true));
        if (!"lookup".equals(action) && !"translate_batch".equals(action)) throw new Fail(400, "unknown_action");
        List<Object> items = new ArrayList<>();
        for (Object ref : list(p.get("messages"))) {
            Map<?, ?> r = ref instanceof Map ? (Map<?, ?>) ref : new HashMap<>();
            Map<String, Object> item = translation(u, str(r.get("kind")), num(r.get("id")), target, !"lookup".equals(action));
            if (!"lookup".equals(action)) item.remove("cached");
            items.add(item);
        }
        return obj("items", items);
    }

    /**
     * The stand-in's translation: the words in reverse order, marked with the target language.
     * Text with Cyrillic letters counts as "bg", other text as "en". Results are cached per message
     * and target while the text stays the same; a lookup only reads the cache.
     */
    private Map<String, Object> translation(User u, String kind, int id, String target, boolean work) {
        Msg m = msgs.get(id);
        boolean visible = m != null && m.conv.members.contains(u.id) && m.conv.kind.equals(kind);
        String text = visible && !m.deleted ? m.body.replaceAll("<[^>]*>", " ").trim() : "";
        boolean translatable = !text.startsWith("[[") && text.matches("(?s).*\\p{L}.*");
        boolean same = (text.matches("(?s).*[\\u0400-\\u04FF].*") ? "bg" : "en").equals(target);
        String[] hit = translations.get(id + "|" + target);
        boolean cached = hit != null && hit[0].equals(text);
        String result = cached ? hit[1] : "";
        if (!cached && work && translatable && !same) {
            List<String> words = new ArrayList<>(Arrays.asList(text.split("\\s+")));
            java.util.Collections.reverse(words);
            result = "[" + target + "] " + String.join(" ", words);
            translations.put(id + "|" + target, new String[]{text, result});
        }
        return obj("kind", kind, "id", id, "translated_text", result, "translatable", translatable,
                "same_language", translatable && same, "cached", cached);
    }

    // ---- app_api.php and loc/loc-api.php ----

    private Map<String, Object> app(String action, Map<String, Object> p) {
        String install = str(p.get("install_id"));
        if (install.isEmpty()) throw new Fail(400, "install_id_required");
        switch (action) {
            case "register_device": return obj("device", obj("install_id", install, "platform", str(p.get("platform"))));
            case "register_push":
                if (str(p.get("token")).isEmpty()) throw new Fail(400, "token_required");
                return obj("provider", str(p.get("provider")));
            case "save_app_prefs":
                if (!(p.get("prefs") instanceof Map)) throw new Fail(400, "prefs_required");
                return obj("prefs", p.get("prefs"));
            default: throw new Fail(400, "unknown_action");
        }
    }

    private Map<String, Object> loc(User u, String action, Map<String, Object> p) {
        if (!"save_place_note".equals(action)) throw new Fail(400, "unknown_action");
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(str(p.get("lat")));
            lon = Double.parseDouble(str(p.get("lon")));
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad_coordinates");
        }
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Fail(400, "bad_coordinates");
        Map<String, Object> place = obj("id", places.size() + 1, "user_id", u.id, "name", str(p.get("name")),
                "category", str(p.get("category")), "category_label", str(p.get("category_label")), "lat", lat, "lon", lon,
                "accuracy_m", str(p.get("accuracy_m")), "note", str(p.get("note")), "tag", str(p.get("tag")),
                "scope", str(p.get("scope")), "created_at", now());
        places.add(place);
        return obj("place_id", place.get("id"), "place", place);
    }

    List<Map<String, Object>> places(User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> place : places) {
            if (!"private".equals(place.get("scope")) || num(place.get("user_id")) == u.id) out.add(place);
        }
        return out;
    }

    /** Posts u may see: private ones of u, family ones of u's family, friends ones of friend families too. */
    List<Map<String, Object>> posts(User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        Set<Integer> friends = new HashSet<>();
        friends.add(u.family);
        for (Conv c : convs.values()) if ("ff".equals(c.kind) && c.members.contains(u.id)) friends.add(viewId(c, u));
        for (Map<String, Object> post : posts) {
            int author = users.get(num(post.get("user_id"))).family;
            String visibility = str(post.get("visibility"));
            if (num(post.get("user_id")) == u.id || ("family".equals(visibility) && author == u.family)
                    || ("friends".equals(visibility) && friends.contains(author))) out.add(post);
        }
        return out;
    }
}
