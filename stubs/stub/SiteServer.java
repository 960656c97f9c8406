/*
 * Stand-in for the dating site's server, for tests and local runs: a small in-memory site seeded from stubs/site.json.
 *
 * Every request is POST http://127.0.0.1:<port>/api/<method> with a form-urlencoded or multipart body;
 * every reply is HTTP 200 with a JSON object {"data": ..., "errors": [...], "messages": [...]}.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    public static final String SEED_PATH = "stubs/site.json";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9 ()-]{5,20}$");
    private static final List<String> PERSONAL = List.of("nickname", "fname", "sname", "looking_user_type",
            "age_min", "age_max", "id_country", "id_region", "id_city");
    private static final Set<String> NEED_SIGN_IN = Set.of("perfect_match/matches", "users/save", "users/logout",
            "users/settings", "users/available_user_activate_in_search", "users/activate_user_activate_in_search",
            "services/my", "services/form", "services/user_service_activate");

    private final HttpServer server;
    private final ExecutorService pool;
    private final Object lock = new Object();

    // site data (from the seed)
    private Map<String, Object> properties, userTypes, pages;
    private List<Map<String, Object>> languages, countries, services;
    private List<String> fileFormats;
    private String defaultLanguage;
    private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    private final List<Map<String, Object>> userServices = new ArrayList<>();
    private final List<Map<String, Object>> social = new ArrayList<>();
    private final List<Map<String, Object>> uploads = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private int nextUserServiceId = 1;

    /** One request's parameters: text values, file bytes and file names (by part name). */
    static class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new LinkedHashMap<>();

        String get(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        boolean has(String k) { return p.containsKey(k); }
    }

    private SiteServer(int port) throws IOException {
        load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "site-stub"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a fresh site on 127.0.0.1 (port 0 = any free port), seeded from stubs/site.json. */
    public static SiteServer start(int port) throws IOException {
        SiteServer s = new SiteServer(port);
        s.server.start();
        return s;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/api/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The stored user record (live object; numbers are Integer/Double, flags Boolean, icon bytes under "icon_data", a pending confirmation code under "code"). */
    public Map<String, Object> user(int id) {
        synchronized (lock) { return users.get(id); }
    }

    /** Stored uploads: {"user_id": Integer, "name": String, "bytes": byte[]} (live list). */
    public List<Map<String, Object>> uploads() {
        synchronized (lock) { return uploads; }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        SiteServer s = start(port);
        System.out.println(s.getBaseUrl());
    }

    // ---------------------------------------------------------------- seed

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        Map<String, Object> seed;
        try (Reader r = Files.newBufferedReader(Paths.get(SEED_PATH), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(r, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
        }
        if (seed == null) throw new IOException("Empty seed " + SEED_PATH);
        properties = (Map<String, Object>) seed.get("properties");
        userTypes = (Map<String, Object>) seed.get("user_types");
        pages = (Map<String, Object>) seed.get("pages");
        languages = (List<Map<String, Object>>) seed.get("languages");
        countries = (List<Map<String, Object>>) seed.get("countries");
        services = (List<Map<String, Object>>) seed.get("services");
        fileFormats = (List<String>) seed.get("file_formats");
        defaultLanguage = text(seed.get("default_language"));
        for (Map<String, Object> u : (List<Map<String, Object>>) seed.get("users")) {
            for (String k : List.of("id", "age", "age_min", "age_max")) u.put(k, num(u.get(k)).intValue());
            for (String k : List.of("account", "lat", "lon")) u.put(k, num(u.get(k)).doubleValue());
            for (String k : List.of("activity", "confirmed", "content_buy_block", "activated_in_search")) u.put(k, bool(u.get(k)));
            for (String k : List.of("email", "password", "nickname", "fname", "sname", "user_type", "looking_user_type",
                    "birth_date", "id_country", "id_region", "id_city", "phone", "icon")) u.put(k, text(u.get(k)));
            if (!(u.get("sections") instanceof Map)) u.put("sections", new LinkedHashMap<String, Object>());
            users.put((Integer) u.get("id"), u);
        }
        for (String k : List.of("user_services", "social", "uploads")) {
            Object v = seed.get(k);
            if (v instanceof List) ((k.equals("user_services")) ? userServices : k.equals("social") ? social : uploads)
                    .addAll((List<Map<String, Object>>) v);
        }
        for (Map<String, Object> us : userServices) nextUserServiceId = Math.max(nextUserServiceId, num(us.get("id")).intValue() + 1);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> reply;
        try {
            String path = ex.getRequestURI().getPath();
            String method = path.startsWith("/api/") ? path.substring(5) : path.replaceFirst("^/", "");
            method = method.replaceAll("/+$", "");
            Req q = new Req();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) parseForm(query, q);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) parseMultipart(body, ct, q);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), q);
            reply = call(method, q);
        } catch (Exception e) {
            reply = newReply();
            err(reply, "Server error: " + e);
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static void parseForm(String s, Req q) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            q.p.put(k, v);
        }
    }

    private static void parseMultipart(byte[] body, String contentType, Req q) {
        Matcher bm = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(contentType);
        if (!bm.find()) return;
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = new byte[body.length + 2];            // leading CRLF so the first delimiter looks like the others
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] crlf = {'\r', '\n'}, blank = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;   // closing delimiter
            int lineEnd = indexOf(b, crlf, start);
            if (lineEnd < 0) break;
            int headersEnd = indexOf(b, blank, lineEnd);
            if (headersEnd < 0) break;
            String headers = new String(b, lineEnd + 2, Math.max(0, headersEnd - lineEnd - 2), StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int next = indexOf(b, delim, dataStart);
            if (next < 0) break;
            byte[] data = Arrays.copyOfRange(b, dataStart, next);
            String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    q.files.put(name, data);
                    q.fileNames.put(name, fileName);
                } else {
                    q.p.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + param + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(headers);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- dispatcher

    private static Map<String, Object> newReply() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("data", null);
        r.put("errors", new ArrayList<String>());
        r.put("messages", new ArrayList<String>());
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> err(Map<String, Object> r, String text) {
        ((List<String>) r.get("errors")).add(text);
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> msg(Map<String, Object> r, String text) {
        ((List<String>) r.get("messages")).add(text);
        return r;
    }

    private Map<String, Object> call(String m, Req q) {
        synchronized (lock) {
            Map<String, Object> r = newReply();
            Integer uid = sessions.get(q.get("token"));
            Map<String, Object> me = uid == null ? null : users.get(uid);
            if (me == null && NEED_SIGN_IN.contains(m)) return err(r, "Please sign in");
            try {
                switch (m) {
                    case "get_token": getToken(q, r); break;
                    case "mobile/init": init(q, r, me); break;
                    case "users/search": search(q, r, me); break;
                    case "perfect_match/matches": matches(q, r, me); break;
                    case "users/view": view(q, r); break;
                    case "users/getMap": getMap(q, r); break;
                    case "users/save": save(q, r, me); break;
                    case "users/registration": registration(q, r); break;
                    case "users/confirm": confirm(q, r); break;
                    case "users/logout": sessions.remove(q.get("token")); msg(r, "You are signed out"); break;
                    case "users/settings": settings(q, r, me); break;
                    case "users/profile": profile(q, r, me); break;
                    case "users/save_phone": savePhone(q, r); break;
                    case "users/available_user_activate_in_search": r.put("data", searchActivation(me)); break;
                    case "users/activate_user_activate_in_search": activateInSearch(r, me); break;
                    case "services/buy_list": buyList(r, me); break;
                    case "services/get": serviceGet(q, r, me); break;
                    case "services/my": myServices(r, me); break;
                    case "services/form": serviceForm(q, r, me); break;
                    case "services/user_service_activate": serviceActivate(q, r, me); break;
                    case "file_uploads/getConfig": r.put("data", mapOf("file_formats", new ArrayList<>(fileFormats))); break;
                    case "file_uploads/upload": upload(q, r); break;
                    case "backend": backend(q, r); break;
                    case "countries/countries": countryList(r); break;
                    case "countries/regions": regionList(q, r); break;
                    case "countries/cities": cityList(q, r); break;
                    case "users_connections/register": socialRegister(q, r); break;
                    case "users_connections/login": socialLogin(q, r); break;
                    default: err(r, "Unknown method " + m);
                }
            } catch (RuntimeException e) {
                err(r, "Server error: " + e);
            }
            return r;
        }
    }

    // ---------------------------------------------------------------- sign-in

    private Map<String, Object> byEmail(String email) {
        for (Map<String, Object> u : users.values()) if (text(u.get("email")).equalsIgnoreCase(email)) return u;
        return null;
    }

    private String openSession(Map<String, Object> u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, (Integer) u.get("id"));
        return token;
    }

    private void getToken(Req q, Map<String, Object> r) {
        Map<String, Object> u = byEmail(q.get("email"));
        if (u == null || !text(u.get("password")).equals(q.p.getOrDefault("password", ""))) {
            err(r, "Wrong e-mail or password");
        } else if (!bool(u.get("confirmed"))) {
            err(r, "Please confirm your phone number");
            r.put("confirm", mapOf("id", text(u.get("id")), "phone", text(u.get("phone"))));
        } else {
            String token = openSession(u);
            r.put("token", token);
            r.put("data", mapOf("token", token));
        }
    }

    private void init(Req q, Map<String, Object> r, Map<String, Object> me) {
        Map<String, Object> langs = new LinkedHashMap<>();
        Map<String, Object> chosen = null, fallback = null;
        for (Map<String, Object> l : languages) {
            Map<String, Object> lm = mapOf("id", text(l.get("id")), "code", text(l.get("code")), "name", text(l.get("name")));
            langs.put(text(l.get("id")), lm);
            if (text(l.get("id")).equals(q.get("lang_id"))) chosen = lm;
            if (text(l.get("id")).equals(defaultLanguage)) fallback = lm;
        }
        if (chosen == null) chosen = fallback;
        Object texts = chosen == null ? null : pages.get(text(chosen.get("code")));
        Map<String, Object> d = mapOf("properties", properties, "user_types", userTypes, "languages", langs,
                "language", chosen, "pages", texts != null ? texts : new LinkedHashMap<>());
        if (me != null) d.put("user", userMap(me));
        r.put("data", d);
    }

    // ---------------------------------------------------------------- users

    private Map<String, Object> userMap(Map<String, Object> u) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : List.of("id", "email", "nickname", "fname", "sname", "user_type", "looking_user_type", "age",
                "birth_date", "age_min", "age_max", "id_country", "id_region", "id_city")) m.put(k, text(u.get(k)));
        m.put("activity", bool(u.get("activity")) ? "1" : "0");
        m.put("account", String.valueOf(num(u.get("account")).doubleValue()));
        m.put("icon", text(u.get("icon")));
        m.put("phone", text(u.get("phone")));
        return m;
    }

    private Map<String, Object> userParam(Req q, String key) {
        Integer id = intOrNull(q.get(key));
        return id == null ? null : users.get(id);
    }

    private void search(Req q, Map<String, Object> r, Map<String, Object> me) {
        List<Map<String, Object>> found = new ArrayList<>();
        Integer min = intOrNull(q.get("age_min")), max = intOrNull(q.get("age_max"));
        String nick = q.get("nickname").toLowerCase(Locale.ROOT);
        next:
        for (Map<String, Object> u : users.values()) {
            if (!bool(u.get("confirmed")) || u == me) continue;
            for (String f : List.of("user_type", "looking_user_type", "id_country", "id_region", "id_city"))
                if (!q.get(f).isEmpty() && !q.get(f).equals(text(u.get(f)))) continue next;
            int age = num(u.get("age")).intValue();
            if (min != null && min > 0 && age < min) continue;
            if (max != null && max > 0 && age > max) continue;
            if (!nick.isEmpty() && !text(u.get("nickname")).toLowerCase(Locale.ROOT).contains(nick)) continue;
            found.add(u);
        }
        r.put("data", page(found, q));
    }

    private void matches(Req q, Map<String, Object> r, Map<String, Object> me) {
        String looking = text(me.get("looking_user_type"));
        int min = num(me.get("age_min")).intValue(), max = num(me.get("age_max")).intValue();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> u : users.values()) {
            int age = num(u.get("age")).intValue();
            if (u == me || !bool(u.get("confirmed")) || !looking.equals(text(u.get("user_type")))) continue;
            if ((min > 0 && age < min) || (max > 0 && age > max)) continue;
            found.add(u);
        }
        r.put("data", page(found, q));
    }

    private Map<String, Object> page(List<Map<String, Object>> found, Req q) {
        Integer pg = intOrNull(q.get("page")), per = intOrNull(q.get("items_on_page"));
        int page = pg == null || pg < 1 ? 1 : pg, size = per == null || per < 1 ? 12 : per;
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) list.add(userMap(found.get(i)));
        return mapOf("users", list, "page_data", mapOf("total_rows", found.size(), "page", page));
    }

    private void view(Req q, Map<String, Object> r) {
        Map<String, Object> u = userParam(q, "id");
        if (u == null) { err(r, "User not found"); return; }
        r.put("data", mapOf("user", userMap(u), "sections", u.get("sections")));
    }

    private void getMap(Req q, Map<String, Object> r) {
        Map<String, Object> u = userParam(q, "user_id");
        if (u == null) { err(r, "User not found"); return; }
        r.put("data", mapOf("id", text(u.get("id")), "lat", text(u.get("lat")), "lon", text(u.get("lon"))));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> sectionFields(Map<String, Object> u, String gid) {
        Object s = ((Map<String, Object>) u.get("sections")).get(gid);
        if (!(s instanceof Map)) return null;
        Object f = ((Map<String, Object>) s).get("fields");
        return f instanceof Map ? (Map<String, Object>) f : null;
    }

    @SuppressWarnings("unchecked")
    private void save(Req q, Map<String, Object> r, Map<String, Object> me) {
        if (!q.get("id").isEmpty() && !q.get("id").equals(text(me.get("id")))) {
            err(r, "You can only edit your own profile");
            return;
        }
        String section = q.get("section");
        if (section.equals("personal")) {
            if (q.has("nickname") && q.get("nickname").isEmpty()) { err(r, "Nickname is required"); return; }
            for (String k : List.of("age_min", "age_max"))
                if (q.has(k) && !q.get(k).isEmpty() && intOrNull(q.get(k)) == null) { err(r, "Wrong value of " + k); return; }
            for (String k : PERSONAL) {
                if (!q.has(k)) continue;
                if (k.startsWith("age_")) me.put(k, q.get(k).isEmpty() ? 0 : intOrNull(q.get(k)));
                else me.put(k, q.get(k));
            }
            if (q.get("user_icon_delete").equals("1")) {
                me.put("icon", "");
                me.remove("icon_data");
            }
            if (q.files.containsKey("user_icon")) {
                me.put("icon_data", q.files.get("user_icon"));
                me.put("icon", "user" + text(me.get("id")) + ".png");
            }
        } else {
            Map<String, Object> fields = sectionFields(me, section);
            if (fields == null) { err(r, "Unknown section " + section); return; }
            for (Map.Entry<String, String> e : q.p.entrySet()) {
                if (List.of("token", "section", "id").contains(e.getKey())) continue;
                Object f = fields.get(e.getKey());
                if (f instanceof Map) ((Map<String, Object>) f).put("value", e.getValue());
            }
        }
        msg(r, "Saved");
        r.put("data", mapOf("user", userMap(me)));
    }

    private Map<String, Object> newUser(String email, String password, String nickname, String birthDate) {
        int id = users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", id);
        u.put("email", email);
        u.put("password", password);
        u.put("nickname", nickname);
        for (String k : List.of("fname", "sname", "user_type", "looking_user_type")) u.put(k, "");
        u.put("age", birthDate.isEmpty() ? 0 : ageOf(birthDate));
        u.put("birth_date", birthDate);
        u.put("age_min", 0);
        u.put("age_max", 0);
        for (String k : List.of("id_country", "id_region", "id_city", "phone", "icon")) u.put(k, "");
        u.put("activity", true);
        u.put("confirmed", false);
        u.put("account", 0.0);
        u.put("content_buy_block", false);
        u.put("activated_in_search", false);
        u.put("lat", 0.0);
        u.put("lon", 0.0);
        u.put("sections", new LinkedHashMap<String, Object>());
        users.put(id, u);
        return u;
    }

    private static boolean badBirthDate(String s) {
        try { LocalDate.parse(s); return false; } catch (RuntimeException e) { return true; }
    }

    private void registration(Req q, Map<String, Object> r) {
        String email = q.get("email"), bd = q.get("birth_date");
        if (!EMAIL.matcher(email).matches()) { err(r, "Please enter a valid e-mail"); return; }
        if (byEmail(email) != null) { err(r, "This e-mail is already in use"); return; }
        String pw = q.p.getOrDefault("password", "");
        if (pw.isEmpty() || !pw.equals(q.p.getOrDefault("repassword", ""))) { err(r, "Passwords do not match"); return; }
        if (!bd.isEmpty() && badBirthDate(bd)) { err(r, "Wrong birth date"); return; }
        Map<String, Object> u = newUser(email, pw, q.get("nickname"), bd);
        for (String k : List.of("fname", "sname", "user_type", "looking_user_type", "id_country", "id_region", "id_city", "phone"))
            if (q.has(k)) u.put(k, q.get(k));
        for (String k : List.of("age_min", "age_max")) { Integer v = intOrNull(q.get(k)); if (v != null) u.put(k, v); }
        String code = newCode();
        u.put("code", code);
        r.put("code", code);
        r.put("data", mapOf("id", text(u.get("id"))));
        msg(r, "Registration done, please confirm your account with the code we sent you");
    }

    /** A confirmation code that no account holds yet. */
    private String newCode() {
        String code;
        do { code = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000)); } while (userByCode(code) != null);
        return code;
    }

    private Map<String, Object> userByCode(String code) {
        for (Map<String, Object> u : users.values()) if (!code.isEmpty() && code.equals(u.get("code"))) return u;
        return null;
    }

    private void confirm(Req q, Map<String, Object> r) {
        Map<String, Object> u = userByCode(q.get("code"));
        if (u == null) { err(r, "Wrong confirmation code"); return; }
        u.put("confirmed", true);
        u.remove("code");
        r.put("data", mapOf("id", text(u.get("id"))));
        msg(r, "Your account is confirmed");
    }

    private void settings(Req q, Map<String, Object> r, Map<String, Object> me) {
        boolean contact = bool(q.get("contact_save")), password = bool(q.get("password_save"));
        if (!contact && !password) { err(r, "Nothing to save"); return; }
        if (contact) {
            String email = q.get("email");
            Map<String, Object> other = byEmail(email);
            if (!EMAIL.matcher(email).matches()) { err(r, "Please enter a valid e-mail"); return; }
            if (other != null && other != me) { err(r, "This e-mail is already in use"); return; }
        }
        String pw = q.p.getOrDefault("password", "");
        if (password && (pw.isEmpty() || !pw.equals(q.p.getOrDefault("repassword", "")))) { err(r, "Passwords do not match"); return; }
        if (contact) { me.put("email", q.get("email")); msg(r, "E-mail changed"); }
        if (password) { me.put("password", pw); msg(r, "Password changed"); }
        r.put("data", mapOf("user", userMap(me)));
    }

    private void profile(Req q, Map<String, Object> r, Map<String, Object> me) {
        Map<String, Object> u = q.get("id").isEmpty() ? me : userParam(q, "id");
        if (u == null) { err(r, "User not found"); return; }
        Map<String, Object> fields = sectionFields(u, q.get("section"));
        if (fields == null) { err(r, "Unknown section " + q.get("section")); return; }
        r.put("data", mapOf("fields_data", fields));
    }

    private void savePhone(Req q, Map<String, Object> r) {
        Map<String, Object> u = userParam(q, "user_id");
        if (u == null) { err(r, "User not found"); return; }
        String phone = q.get("phone");
        if (!PHONE.matcher(phone).matches()) { err(r, "Wrong phone number"); return; }
        u.put("phone", phone);
        // No SMS gateway here: the code that users/confirm checks is "sent" to the console.
        if (!u.containsKey("code")) u.put("code", newCode());
        System.out.println("SMS to " + phone + ": " + u.get("code"));
        r.put("message", "Phone number saved");
        msg(r, "Phone number saved");
    }

    private Map<String, Object> searchActivation(Map<String, Object> me) {
        return mapOf("available", bool(me.get("activated_in_search")) ? 0 : 1, "content_buy_block", bool(me.get("content_buy_block")));
    }

    private void activateInSearch(Map<String, Object> r, Map<String, Object> me) {
        if (bool(me.get("content_buy_block"))) { err(r, "Activation is blocked"); return; }
        me.put("activated_in_search", true);
        r.put("data", searchActivation(me));
    }

    // ---------------------------------------------------------------- services

    private Map<String, Object> serviceByGid(String gid) {
        for (Map<String, Object> s : services) if (text(s.get("gid")).equals(gid)) return s;
        return null;
    }

    private Map<String, Object> serviceRow(Map<String, Object> s, Map<String, Object> me) {
        boolean owned = false;
        if (me != null) for (Map<String, Object> us : userServices)
            owned |= us.get("user_id").equals(me.get("id")) && us.get("service_gid").equals(s.get("gid"));
        Map<String, Object> row = new LinkedHashMap<>(s);
        row.put("is_purchased", owned ? "1" : "0");
        return row;
    }

    private void buyList(Map<String, Object> r, Map<String, Object> me) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> s : services) rows.add(serviceRow(s, me));
        r.put("data", rows);
    }

    private void serviceGet(Req q, Map<String, Object> r, Map<String, Object> me) {
        Map<String, Object> s = serviceByGid(q.get("gid"));
        if (s == null) err(r, "Service not found");
        else r.put("data", serviceRow(s, me));
    }

    private void myServices(Map<String, Object> r, Map<String, Object> me) {
        Map<String, Object> d = new LinkedHashMap<>();
        for (Map<String, Object> us : userServices) {
            if (!us.get("user_id").equals(me.get("id"))) continue;
            Map<String, Object> s = serviceByGid(text(us.get("service_gid")));
            String id = text(us.get("id"));
            d.put(id, mapOf("id", id, "date_created", us.get("date_created"), "date_modified", us.get("date_modified"),
                    "date_expires", us.get("date_expires"), "service_gid", us.get("service_gid"),
                    "name", s == null ? "" : text(s.get("name")), "description", s == null ? "" : text(s.get("description")),
                    "is_active", String.valueOf(bool(us.get("is_active")))));
        }
        r.put("data", d);
    }

    private void serviceForm(Req q, Map<String, Object> r, Map<String, Object> me) {
        Map<String, Object> s = serviceByGid(q.get("service_gid"));
        if (s == null) { err(r, "Service not found"); return; }
        if (!q.get("payment_type").equals("account")) { err(r, "Unsupported payment type"); return; }
        double price = Double.parseDouble(text(s.get("price"))), balance = num(me.get("account")).doubleValue();
        if (balance < price) { err(r, "Not enough money on your account"); return; }
        me.put("account", balance - price);
        LocalDateTime now = LocalDateTime.now();
        Map<String, Object> us = mapOf("id", nextUserServiceId++, "user_id", me.get("id"), "service_gid", text(s.get("gid")),
                "date_created", TIME.format(now), "date_modified", TIME.format(now), "date_expires", TIME.format(now.plusDays(30)),
                "is_active", bool(q.get("activate_immediately")));
        userServices.add(us);
        r.put("data", mapOf("price", text(s.get("price")), "id", text(us.get("id"))));
        msg(r, "Service bought");
    }

    private void serviceActivate(Req q, Map<String, Object> r, Map<String, Object> me) {
        for (Map<String, Object> us : userServices) {
            if (text(us.get("id")).equals(q.get("id_user_service")) && us.get("user_id").equals(me.get("id"))) {
                us.put("is_active", true);
                us.put("date_modified", TIME.format(LocalDateTime.now()));
                msg(r, "Service activated");
                return;
            }
        }
        err(r, "Service not found");
    }

    // ---------------------------------------------------------------- uploads, backend, countries

    private void upload(Req q, Map<String, Object> r) {
        Map<String, Object> u = userParam(q, "user_id");
        byte[] bytes = q.files.get("file");
        String name = q.fileNames.getOrDefault("file", "");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        String problem = u == null ? "User not found" : bytes == null ? "No file" : !fileFormats.contains(ext) ? "Format not allowed" : null;
        if (problem != null) {
            err(r, problem);
            r.put("data", mapOf("message", problem));
            return;
        }
        uploads.add(mapOf("user_id", u.get("id"), "name", name, "bytes", bytes));
        r.put("data", mapOf("message", "File " + name + " uploaded"));
    }

    private void backend(Req q, Map<String, Object> r) {
        JsonObject query;
        try {
            query = JsonParser.parseString(q.get("query")).getAsJsonObject();
        } catch (RuntimeException e) {
            err(r, "Wrong query");
            return;
        }
        Map<String, Object> d = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : query.entrySet()) {
            Req sub = new Req();
            if (q.has("token")) sub.p.put("token", q.p.get("token"));
            if (e.getValue().isJsonObject())
                for (Map.Entry<String, JsonElement> pe : e.getValue().getAsJsonObject().entrySet()) {
                    JsonElement v = pe.getValue();
                    sub.p.put(pe.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            d.put(e.getKey(), call(e.getKey(), sub));   // re-entrant lock: same thread
        }
        r.put("data", d);
    }

    private void countryList(Map<String, Object> r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : countries) list.add(mapOf("code", text(c.get("code")), "name", text(c.get("name"))));
        r.put("data", list);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> regions() {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> c : countries)
            for (Map<String, Object> reg : (List<Map<String, Object>>) c.get("regions")) {
                Map<String, Object> x = new LinkedHashMap<>(reg);
                x.put("country_code", c.get("code"));
                all.add(x);
            }
        return all;
    }

    private void regionList(Req q, Map<String, Object> r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> reg : regions())
            if (text(reg.get("country_code")).equals(q.get("country_code"))) list.add(mapOf("id", text(reg.get("id")), "name", text(reg.get("name"))));
        r.put("data", list);
    }

    @SuppressWarnings("unchecked")
    private void cityList(Req q, Map<String, Object> r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> reg : regions())
            if (text(reg.get("id")).equals(q.get("region_id")))
                for (Map<String, Object> c : (List<Map<String, Object>>) reg.get("cities"))
                    list.add(mapOf("id", text(c.get("id")), "name", text(c.get("name"))));
        r.put("data", list);
    }

    // ---------------------------------------------------------------- social sign-in

    private Map<String, Object> linkOf(String gid, String serviceUserId) {
        for (Map<String, Object> l : social)
            if (text(l.get("service_gid")).equals(gid) && text(l.get("service_user_id")).equals(serviceUserId)) return l;
        return null;
    }

    private void socialRegister(Req q, Map<String, Object> r) {
        for (String k : List.of("nickname", "email", "birth_date", "service_gid", "service_user_id"))
            if (q.get(k).isEmpty()) { err(r, "Field " + k + " is required"); return; }
        String email = q.get("email");
        if (!EMAIL.matcher(email).matches()) { err(r, "Please enter a valid e-mail"); return; }
        if (byEmail(email) != null) { err(r, "This e-mail is already in use"); return; }
        if (badBirthDate(q.get("birth_date"))) { err(r, "Wrong birth date"); return; }
        if (linkOf(q.get("service_gid"), q.get("service_user_id")) != null) { err(r, "This account is already linked"); return; }
        Map<String, Object> u = newUser(email, "", q.get("nickname"), q.get("birth_date"));
        u.put("confirmed", true);
        for (String k : List.of("user_type", "fname", "sname")) u.put(k, q.get(k));
        u.put("id_country", q.get("country_code"));
        u.put("id_region", q.get("region_id"));
        u.put("id_city", q.get("city_id"));
        for (String k : List.of("age_min", "age_max")) { Integer v = intOrNull(q.get(k)); if (v != null) u.put(k, v); }
        social.add(mapOf("service_gid", q.get("service_gid"), "service_user_id", q.get("service_user_id"), "user_id", u.get("id")));
        r.put("token", openSession(u));
        r.put("data", mapOf("user", userMap(u)));
        msg(r, "Welcome");
    }

    private void socialLogin(Req q, Map<String, Object> r) {
        Map<String, Object> link = linkOf(q.get("service_gid"), q.get("service_user_id"));
        Map<String, Object> u = link == null ? null : users.get(num(link.get("user_id")).intValue());
        if (u == null) { err(r, "No account is linked"); return; }
        String token = openSession(u);
        r.put("token", token);
        r.put("data", mapOf("token", token, "user", userMap(u)));
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, Object> mapOf(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Text form of a stored value: whole numbers without ".0", other numbers as Java prints them. */
    static String text(Object o) {
        if (o == null) return "";
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
        }
        return String.valueOf(o);
    }

    static Number num(Object o) {
        if (o instanceof Number) return (Number) o;
        try { return Double.parseDouble(text(o).trim()); } catch (NumberFormatException e) { return 0; }
    }

    static boolean bool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        String s = text(o).trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    static Integer intOrNull(String s) {
        try { return Integer.valueOf(s.trim()); } catch (RuntimeException e) { return null; }
    }

    static int ageOf(String birthDate) {
        return Period.between(LocalDate.parse(birthDate), LocalDate.now()).getYears();
    }
}
