// Stand-in for the app's web service http://ws.cityguide.example/app/cldapi/ws/* (the real one can't be had): JDK-only server, state seeded from seed.txt.
package alvedex.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Answers the 37 calls of alvedex.it.yougotour.util.ApiClient from in-memory tables (users, places, events,
 * comments, favourites, forum, chats, notification settings, devices, beacons) loaded from seed.txt, and serves
 * the images it names (img/ files and uploaded photos). Every reply is {"message":[rows]} with the keys ApiClient
 * reads. Listens on 127.0.0.1:80; the app's host name ws.cityguide.example is mapped there by the hosts file.
 */
public final class ReplacementServer {

    static final String BASE = "http://ws.cityguide.example/";
    static final String WS = "/app/cldapi/ws/";
    static final String[] WEEK = {"Lunedì", "Martedì", "Mercoledì", "Giovedì", "Venerdì", "Sabato", "Domenica"};

    private static HttpServer server;          // set only in the copy of this class that listens
    private static boolean started;
    private static Map<String, List<Map<String, String>>> db;
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static final Map<String, Integer> forumSeen = new HashMap<>();   // "user:thread" -> last post id read
    private static boolean down;               // set by tests: every web-service call fails

    private ReplacementServer() {
    }

    /** Refused request: answered with this HTTP status (so the app's JsonParser returns null). */
    static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String why) {
            super(why);
            this.status = status;
        }
    }

    // ------------------------------------------------------------------ life cycle

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println(server != null ? "ReplacementServer listening on 127.0.0.1:80 (data " + dir() + ")"
                : "ReplacementServer: port 80 already in use");
        if (server != null)
            Thread.currentThread().join();
    }

    /** Starts the server once per JVM; a copy of this class loaded by another class loader may already listen. */
    public static synchronized void ensureStarted() {
        if (started)
            return;
        load();
        IOException[] failure = new IOException[1];
        // started from a daemon thread, so the server's threads are daemons and never keep a test JVM alive
        Thread starter = new Thread(() -> {
            try {
                HttpServer s = HttpServer.create(
                        new InetSocketAddress(InetAddress.getByName("ws.cityguide.example"), 80), 50);
                s.createContext("/", ReplacementServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "ReplacementServer");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
                server = s;
            } catch (BindException e) {
                // another copy in this JVM (or a hand-started process) already listens
            } catch (IOException e) {
                failure[0] = e;
            }
        }, "ReplacementServer-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null)
            throw new IllegalStateException("ReplacementServer cannot listen on 127.0.0.1:80", failure[0]);
        started = true;
    }

    /** Puts the state back to the seed (in whichever copy of this class listens). */
    public static synchronized void reset() {
        ensureStarted();
        if (server != null) {
            load();
            return;
        }
        callListening("reset");
    }

    /** Makes every web-service call answer 503, as a failing service would, or answer again (in whichever copy listens). */
    public static synchronized void down(boolean on) {
        ensureStarted();
        if (server != null) {
            down = on;
            return;
        }
        callListening("down/" + on);
    }

    /** Asks the copy of this class that listens (loaded by another class loader) to run a /stub/ path. */
    private static void callListening(String stubPath) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://ws.cityguide.example/stub/" + stubPath).openConnection();
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException("ReplacementServer /stub/" + stubPath + " failed", e);
        }
    }

    static Path dir() {
        String d = System.getProperty("stub.server.dir");
        if (d != null)
            return Paths.get(d);
        List<Path> starts = new ArrayList<>(List.of(Paths.get("").toAbsolutePath()));
        try {   // the compiled classes usually sit inside the checkout (target/test-classes)
            starts.add(Paths.get(ReplacementServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception | Error e) {
            // no code source: the working directory only
        }
        for (Path start : starts)
            for (Path p = start; p != null; p = p.getParent())
                if (Files.isRegularFile(p.resolve("stubs/server/seed.txt")))
                    return p.resolve("stubs/server");
        return Paths.get("stubs/server");
    }

    /** Reads seed.txt: "[table]", a header line naming the columns, rows split by "|". */
    static synchronized void load() {
        Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
        try {
            List<Map<String, String>> rows = null;
            String[] cols = null;
            for (String line : Files.readAllLines(dir().resolve("seed.txt"), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#"))
                    continue;
                if (line.startsWith("[")) {
                    rows = new ArrayList<>();
                    tables.put(line.substring(1, line.indexOf(']')).trim(), rows);
                    cols = null;
                    continue;
                }
                String[] v = line.split("\\|", -1);
                if (cols == null) {
                    cols = v;
                    continue;
                }
                if (v.length != cols.length)
                    throw new IllegalStateException("seed.txt: " + cols.length + " columns expected: " + line);
                Map<String, String> r = new LinkedHashMap<>();
                for (int i = 0; i < cols.length; i++)
                    r.put(cols[i].trim(), v[i].trim());
                rows.add(r);
            }
        } catch (IOException e) {
            throw new IllegalStateException("ReplacementServer cannot read seed.txt in " + dir(), e);
        }
        db = tables;
        uploads.clear();
        forumSeen.clear();
        down = false;
    }

    // ------------------------------------------------------------------ HTTP

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                serveImage(ex, path.substring(5));
                return;
            }
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readParams(ex, p, files);
            Object rows;
            int status = 200;
            synchronized (ReplacementServer.class) {
                if (path.equals("/stub/reset")) {
                    load();
                    rows = List.of(obj("result", "ok"));
                } else if (path.startsWith("/stub/table/")) {   // a table's rows, for tests to check what was stored
                    rows = new ArrayList<>(rows(path.substring("/stub/table/".length())));
                } else if (path.startsWith("/stub/down/")) {
                    down = path.endsWith("true");
                    rows = List.of(obj("result", "ok"));
                } else if (path.startsWith(WS) && down) {
                    status = 503;
                    rows = List.of();
                } else if (path.startsWith(WS)) {
                    try {
                        rows = call(path.substring(WS.length()), p, files);
                    } catch (Refused r) {
                        status = r.status;
                        rows = List.of(obj("result", "ko", "error", r.getMessage()));
                    }
                } else {
                    status = 404;
                    rows = List.of();
                }
            }
            send(ex, status, "application/json; charset=utf-8",
                    json(obj("message", rows)).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    json(obj("message", List.of(), "error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
    }

    static void serveImage(HttpExchange ex, String name) throws IOException {
        byte[] b;
        synchronized (ReplacementServer.class) {
            b = uploads.get(name);
        }
        if (b == null && name.matches("[A-Za-z0-9_.-]+") && Files.isRegularFile(dir().resolve("img").resolve(name)))
            b = Files.readAllBytes(dir().resolve("img").resolve(name));
        if (b == null)
            send(ex, 404, "text/plain", new byte[0]);
        else
            send(ex, 200, name.endsWith(".jpg") ? "image/jpeg" : "image/png", b);
    }

    /** Query string plus POST body (form-encoded in its declared charset, default UTF-8, or multipart). */
    static void readParams(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        decodeForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length == 0)
            return;
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Charset cs = StandardCharsets.UTF_8;
        String csName = headerParam(type, "charset");
        if (csName != null && Charset.isSupported(csName))
            cs = Charset.forName(csName);
        String boundary = headerParam(type, "boundary");
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/") && boundary != null)
            decodeMultipart(body, boundary, cs, p, files);
        else
            decodeForm(new String(body, StandardCharsets.ISO_8859_1), cs, p);
    }

    static String headerParam(String header, String name) {
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(name))
                return kv[1].trim().replace("\"", "");
        }
        return null;
    }

    static void decodeForm(String s, Charset cs, Map<String, String> p) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));   // "name" alone = null value
        }
    }

    /** multipart/form-data: text parts go to p, parts with a filename to files (raw bytes). */
    static void decodeMultipart(byte[] body, String boundary, Charset cs, Map<String, String> p,
            Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            String disposition = "";
            for (String h : head.split("\r\n"))
                if (h.toLowerCase(Locale.ROOT).startsWith("content-disposition:"))
                    disposition = h.substring(h.indexOf(':') + 1);
            String name = headerParam(disposition, "name");
            if (name == null)
                continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headerParam(disposition, "filename") != null)
                files.put(name, bytes);
            else
                p.put(name, new String(bytes, cs));
        }
    }

    // ------------------------------------------------------------------ JSON writing

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(o, sb);
        return sb.toString();
    }

    static void writeJson(Object o, StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                writeJson(String.valueOf(e.getKey()), sb);
                sb.append(':');
                writeJson(e.getValue(), sb);
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object e : (List<?>) o) {
                sb.append(sep);
                writeJson(e, sb);
                sep = ",";
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e)   // ASCII-only reply: "Lunedì" arrives intact whatever charset the client assumes
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        }
    }

    // ------------------------------------------------------------------ tables

    static List<Map<String, String>> rows(String table) {
        return db.computeIfAbsent(table, t -> new ArrayList<>());
    }

    static List<Map<String, String>> where(String table, String col, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : rows(table))
            if (value.equals(r.get(col)))
                out.add(r);
        return out;
    }

    static Map<String, String> find(String table, String col, String value) {
        List<Map<String, String>> l = where(table, col, value == null ? "" : value);
        return l.isEmpty() ? null : l.get(0);
    }

    static Map<String, String> insert(String table, String... kv) {
        Map<String, String> r = new LinkedHashMap<>();
        int max = 0;
        for (Map<String, String> old : rows(table))
            max = Math.max(max, num(old.get("id")));
        r.put("id", String.valueOf(max + 1));
        for (int i = 0; i < kv.length; i += 2)
            r.put(kv[i], kv[i + 1]);
        rows(table).add(r);
        return r;
    }

    static String config(String key) {
        Map<String, String> r = find("config", "key", key);
        return r == null ? "" : r.get("value");
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Double dbl(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    static String img(String file) {
        return file == null || file.isEmpty() || file.startsWith("http") ? (file == null ? "" : file) : BASE + "img/" + file;
    }

    static String text(Map<String, String> row, String lang) {
        return lang.startsWith("it") || !row.containsKey("en") ? row.get("it") : row.get("en");
    }

    static String fullName(Map<String, String> u) {
        String n = (u.get("first") + " " + u.get("last")).trim();
        return n.isEmpty() ? u.get("username") : n;
    }

    static Map<String, String> user(String id) {
        return find("users", "id", id);
    }

    static Map<String, String> needUser(String id) {
        Map<String, String> u = user(id);
        if (u == null)
            throw new Refused(404, "unknown user " + id);
        return u;
    }

    static Map<String, String> needPlace(String id) {
        Map<String, String> pl = find("places", "id", id);
        if (pl == null)
            throw new Refused(404, "unknown place " + id);
        return pl;
    }

    /** User position from lat/lng, or null (missing, unreadable, or 0.0/0.0 = the app's "no fix"). */
    static double[] position(Map<String, String> p) {
        Double lat = dbl(p.getOrDefault("lat", "")), lng = dbl(p.getOrDefault("lng", ""));
        if (lat == null || lng == null || (lat == 0 && lng == 0))
            return null;
        return new double[] {lat, lng};
    }

    static double km(double[] pos, Map<String, String> place) {
        double la1 = Math.toRadians(pos[0]), la2 = Math.toRadians(dbl(place.get("lat")));
        double dLa = la2 - la1, dLo = Math.toRadians(dbl(place.get("lng")) - pos[1]);
        double a = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }

    static String distanceText(double[] pos, Map<String, String> place) {
        if (pos == null)
            return "";
        double d = km(pos, place);
        return d < 1 ? Math.round(d * 1000) + " m" : String.format(Locale.ROOT, "%.1f km", d);
    }

    /** Average score of the place's scored comments, one decimal; 0 when none. */
    static double score(String placeId) {
        int n = 0, sum = 0;
        for (Map<String, String> c : where("comments", "place", placeId))
            if (num(c.get("score")) > 0) {
                n++;
                sum += num(c.get("score"));
            }
        return n == 0 ? 0.0 : Math.round(sum * 10.0 / n) / 10.0;
    }

    static boolean isFavourite(String userId, String placeId) {
        for (Map<String, String> f : where("favourites", "user", userId == null ? "" : userId))
            if (f.get("place").equals(placeId))
                return true;
        return false;
    }

    // ------------------------------------------------------------------ rows as ApiClient reads them

    static Map<String, Object> userRow(Map<String, String> u) {
        return obj("id_utente", u.get("id"), "username_utente", u.get("username"), "email_utente", u.get("email"),
                "gruppo_utente", u.get("group"), "fb_id", u.get("fb_id"), "id_locale", u.get("place"));
    }

    static Map<String, Object> placeRow(Map<String, String> pl, double[] pos) {
        String id = pl.get("id");
        return obj("id", num(id), "nome", pl.get("name"), "indirizzo", pl.get("address"), "logo", img(pl.get("logo")),
                "punteggio", score(id), "tot_recensioni", String.valueOf(where("comments", "place", id).size()),
                "tot_galleria", String.valueOf(where("gallery", "place", id).size()),
                "distanza", distanceText(pos, pl), "abilita_chat", pl.get("chat"),
                "categoria", num(pl.get("category")), "prezzo", num(pl.get("price")));
    }

    static Map<String, Object> eventRow(Map<String, String> ev, double[] pos) {
        Map<String, String> pl = find("places", "id", ev.get("place"));
        return obj("id", ev.get("id"), "id_locale", ev.get("place"), "testo", ev.get("text"), "titolo", ev.get("title"),
                "tipologia", ev.get("type"), "immagine", img(ev.get("image")), "data_inizio", ev.get("start"),
                "data_fine", ev.get("end"), "distanza", pl == null ? "" : distanceText(pos, pl),
                "abilita_chat", pl == null ? "N" : pl.get("chat"), "link", ev.get("link"));
    }

    static List<Object> eventRows(List<Map<String, String>> events, double[] pos) {
        List<Map<String, String>> sorted = new ArrayList<>(events);
        sorted.sort(Comparator.comparing(e -> e.get("start")));
        List<Object> out = new ArrayList<>();
        for (Map<String, String> e : sorted)
            out.add(eventRow(e, pos));
        return out;
    }

    static Map<String, Object> commentRow(Map<String, String> c) {
        Map<String, String> u = user(c.get("user"));
        List<Object> replies = new ArrayList<>();
        for (Map<String, String> r : where("replies", "comment", c.get("id"))) {
            Map<String, String> ru = user(r.get("user"));
            replies.add(obj("testo", r.get("text"), "data", r.get("date"), "nome_utente", ru == null ? "" : fullName(ru)));
        }
        Map<String, String> pl = find("places", "id", c.get("place"));
        return obj("id", c.get("id"), "id_padre", num(c.get("parent")), "risposta", replies, "testo", c.get("text"),
                "data", c.get("date"), "img_utente", u == null ? "" : img(u.get("avatar")),
                "nome_utente", u == null ? "" : fullName(u), "images", commentImages(c.get("id")),
                "punteggio", num(c.get("score")), "id_locale", c.get("place"),
                "nome_locale", pl == null ? "" : pl.get("name"));
    }

    static List<Object> commentImages(String commentId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> i : where("comment_images", "comment", commentId))
            out.add(obj("nome", img(i.get("file"))));
        return out;
    }

    static List<Object> commentRows(List<Map<String, String>> comments) {
        List<Map<String, String>> sorted = new ArrayList<>(comments);
        sorted.sort(Comparator.comparing((Map<String, String> c) -> c.get("date")).reversed());
        List<Object> out = new ArrayList<>();
        for (Map<String, String> c : sorted)
            out.add(commentRow(c));
        return out;
    }

    static int reviewCount(String userId) {
        return where("comments", "user", userId).size();
    }

    /** Highest post id of a thread (0 = no replies yet). */
    static int lastPost(String threadId) {
        int max = 0;
        for (Map<String, String> p : where("posts", "thread", threadId))
            max = Math.max(max, num(p.get("id")));
        return max;
    }

    static String lastActivity(Map<String, String> thread) {
        String last = thread.get("date");
        for (Map<String, String> p : where("posts", "thread", thread.get("id")))
            if (p.get("date").compareTo(last) > 0)
                last = p.get("date");
        return last;
    }

    static boolean threadIsNew(String userId, String threadId) {
        Integer seen = forumSeen.get(userId + ":" + threadId);
        return seen == null || lastPost(threadId) > seen;
    }

    static Map<String, Object> forumRow(Map<String, String> thread, String viewer) {
        Map<String, String> u = user(thread.get("user"));
        Map<String, Object> row = obj("id", num(thread.get("id")), "id_utente", num(thread.get("user")),
                "titolo", thread.get("title"), "testo", thread.get("text"), "data_inserimento", thread.get("date"),
                "nome_utente", u == null ? "" : fullName(u), "img_utente", u == null ? "" : img(u.get("avatar")),
                "tot_risposte", String.valueOf(where("posts", "thread", thread.get("id")).size()));
        if (viewer != null)   // "new" is per reader: unread posts since the reader last opened the thread
            row.put("new_forum", threadIsNew(viewer, thread.get("id")) ? "1" : "0");
        return row;
    }

    static List<Map<String, String>> threadsByActivity() {
        List<Map<String, String>> l = new ArrayList<>(rows("threads"));
        l.sort(Comparator.comparing(ReplacementServer::lastActivity).reversed());
        return l;
    }

    /** Chats the user takes part in: as the customer, or as the owner of the place. */
    static List<Map<String, String>> chatsOf(String userId, boolean asOwner) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> c : rows("chats")) {
            Map<String, String> pl = find("places", "id", c.get("place"));
            boolean owner = pl != null && pl.get("owner").equals(userId);
            if (asOwner ? owner : c.get("user").equals(userId))
                out.add(c);
        }
        return out;
    }

    static int unread(Map<String, String> chat, String viewer) {
        int n = 0;
        for (Map<String, String> m : where("messages", "chat", chat.get("id")))
            if (!m.get("sender").equals(viewer) && m.get("read").equals("N"))
                n++;
        return n;
    }

    /** The other party's name, from the viewer's side of a chat. */
    static String chatTitle(Map<String, String> chat, String viewer) {
        Map<String, String> pl = find("places", "id", chat.get("place"));
        if (chat.get("user").equals(viewer) || pl == null) {
            return pl == null ? "" : pl.get("name");
        }
        Map<String, String> u = user(chat.get("user"));
        return u == null ? "" : fullName(u);
    }

    static Map<String, String> addMessage(Map<String, String> chat, String sender, String text) {
        String date = now();
        chat.put("date", date);
        return insert("messages", "chat", chat.get("id"), "sender", sender, "text", text, "date", date, "read", "N");
    }

    static List<Map<String, String>> page(List<Map<String, String>> l, Map<String, String> p) {
        int start = Math.max(0, num(p.getOrDefault("start", "0")));
        int limit = num(p.getOrDefault("limit", "0"));
        int end = limit > 0 ? Math.min(l.size(), start + limit) : l.size();
        return start >= end ? new ArrayList<>() : new ArrayList<>(l.subList(start, end));
    }

    static List<Object> placeRows(List<Map<String, String>> places, double[] pos) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> pl : places)
            out.add(placeRow(pl, pos));
        return out;
    }

    // ------------------------------------------------------------------ the endpoints

    static List<Object> call(String name, Map<String, String> p, Map<String, byte[]> files) {
        String uid = p.getOrDefault("id_utente", "");
        String lang = p.getOrDefault("lang", "it_IT");
        double[] pos = position(p);
        List<Object> out = new ArrayList<>();
        switch (name) {
        case "login": {
            Map<String, String> u = find("users", "username", p.getOrDefault("username", ""));
            if (u == null || p.getOrDefault("username", "").isEmpty()
                    || !u.get("password").equals(p.getOrDefault("password", "")))
                throw new Refused(401, "wrong username or password");
            out.add(userRow(u));
            break;
        }
        case "loginFB": {
            String fb = p.getOrDefault("fb_id", "");
            if (fb.isEmpty())
                throw new Refused(401, "no Facebook id");
            Map<String, String> u = find("users", "fb_id", fb);
            if (u == null) {
                String nome = p.getOrDefault("nome", "").trim(), mail = p.getOrDefault("email", "");
                int sp = nome.indexOf(' ');
                u = insert("users", "username", mail.isEmpty() ? "fb" + fb : mail, "password", "", "email", mail,
                        "first", sp < 0 ? nome : nome.substring(0, sp), "last", sp < 0 ? "" : nome.substring(sp + 1),
                        "fb_id", fb, "group", "1", "registered", now().substring(0, 10), "avatar", "", "place", "",
                        "notify", "3");
            }
            out.add(userRow(u));
            break;
        }
        case "setdevice": {
            String reg = p.getOrDefault("registration_id", "");
            if (reg.isEmpty())
                throw new Refused(400, "no registration id");
            Map<String, String> d = find("devices", "registration_id", reg);
            if (d == null)
                d = insert("devices", "registration_id", reg);
            d.put("user", uid);
            d.put("date", now());
            out.add(obj("result", "ok"));
            break;
        }
        case "get_evento_beacon": {
            Map<String, String> b = find("beacons", "code", p.getOrDefault("code", "").trim());
            Map<String, String> ev = b == null ? null : find("events", "id", b.get("event"));
            if (ev != null)
                out.add(obj("id", ev.get("id"), "id_locale", ev.get("place")));
            break;
        }
        case "get_distanze":
        case "get_categorie":
        case "get_prezzi":
            for (Map<String, String> r : rows(name.equals("get_distanze") ? "distances"
                    : name.equals("get_categorie") ? "categories" : "prices"))
                out.add(obj("id", num(r.get("id")), "descrizione", text(r, lang)));
            break;
        case "get_locali": {
            String nome = p.getOrDefault("nome", "").trim().toLowerCase(Locale.ROOT);
            int cat = num(p.getOrDefault("categoria", "")), price = num(p.getOrDefault("prezzo", ""));
            int radius = num(p.getOrDefault("distanza", ""));
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> pl : rows("places")) {
                if (!nome.isEmpty() && !pl.get("name").toLowerCase(Locale.ROOT).contains(nome))
                    continue;
                if ((cat > 0 && num(pl.get("category")) != cat) || (price > 0 && num(pl.get("price")) != price))
                    continue;
                if (radius > 0 && pos != null && km(pos, pl) > radius)
                    continue;
                found.add(pl);
            }
            if (pos != null)
                found.sort(Comparator.comparingDouble(pl -> km(pos, pl)));
            else
                found.sort(Comparator.comparing(pl -> pl.get("name")));
            out.addAll(placeRows(page(found, p), pos));
            break;
        }
        case "get_votati": {
            List<Map<String, String>> all = new ArrayList<>(rows("places"));
            all.removeIf(pl -> !pl.get("published").equals("S"));
            all.sort(Comparator.comparingDouble((Map<String, String> pl) -> score(pl.get("id"))).reversed());
            // get_votati's start is a page number from 1 (the app asks for page "1"), not an offset
            Map<String, String> q = new HashMap<>(p);
            q.put("start", String.valueOf((Math.max(1, num(p.getOrDefault("start", "1"))) - 1) * num(p.getOrDefault("limit", "0"))));
            out.addAll(placeRows(page(all, q), pos));
            break;
        }
        case "get_preferiti": {
            List<Map<String, String>> favs = new ArrayList<>();
            for (Map<String, String> f : where("favourites", "user", uid)) {
                Map<String, String> pl = find("places", "id", f.get("place"));
                if (pl != null)
                    favs.add(pl);
            }
            out.addAll(placeRows(page(favs, p), pos));
            break;
        }
        case "get_locale": {
            Map<String, String> pl = find("places", "id", p.getOrDefault("id_locale", ""));
            if (pl == null)
                break;
            String id = pl.get("id");
            if (pl.get("published").equals("S"))
                out.add(obj("id", num(id), "pubblicato", "S", "nome", pl.get("name"), "indirizzo", pl.get("address"),
                        "email", pl.get("email"), "sito_internet", pl.get("website"), "telefono", pl.get("phone"),
                        "facebook", pl.get("facebook"), "short_desc", pl.get("short_desc"), "desc", pl.get("desc"),
                        "logo", img(pl.get("logo")), "punteggio", score(id), "sfondo", img(pl.get("background")),
                        "tot_recensioni", String.valueOf(where("comments", "place", id).size()),
                        "tot_eventi", String.valueOf(where("events", "place", id).size()),
                        "tot_galleria", String.valueOf(where("gallery", "place", id).size()),
                        "preferito", isFavourite(uid, id) ? "S" : "N", "abilita_chat", pl.get("chat"),
                        "lat", pl.get("lat"), "lng", pl.get("lng")));
            else
                out.add(obj("id", num(id), "pubblicato", "N", "nome", pl.get("name"), "indirizzo", pl.get("address"),
                        "sfondo", img(pl.get("background")), "segnalazioni", pl.get("reports"),
                        "logo", img(pl.get("logo"))));
            break;
        }
        case "get_galleria":
            for (Map<String, String> g : where("gallery", "place", p.getOrDefault("id_locale", "")))
                out.add(obj("nome", img(g.get("file"))));
            break;
        case "get_commenti_media": {
            Map<String, String> c = find("comments", "id", p.getOrDefault("id_commento", ""));
            if (c != null)
                out.add(obj("id_commento", c.get("id"), "images", commentImages(c.get("id"))));
            break;
        }
        case "get_commenti_locale":
            out.addAll(commentRows(where("comments", "place", p.getOrDefault("id_locale", ""))));
            break;
        case "get_commenti_utente":
            out.addAll(commentRows(where("comments", "user", uid)));
            break;
        case "set_commento": {
            needUser(uid);
            Map<String, String> pl = needPlace(p.getOrDefault("id_locale", ""));
            int score = Math.max(0, Math.min(5, num(p.getOrDefault("punteggio", "0"))));
            Map<String, String> c = insert("comments", "place", pl.get("id"), "user", uid, "parent", "0",
                    "score", String.valueOf(score), "text", p.getOrDefault("commento", ""), "date", now());
            out.add(obj("id_commento", num(c.get("id"))));
            break;
        }
        case "set_commento_img": {
            Map<String, String> c = find("comments", "id", p.getOrDefault("id_commento", ""));
            byte[] image = files.get("FILE");
            if (c == null || !c.get("user").equals(uid) || image == null || image.length == 0)
                throw new Refused(400, "no such comment of this user, or no FILE part");
            boolean jpeg = image.length > 1 && (image[0] & 0xff) == 0xFF && (image[1] & 0xff) == 0xD8;
            Map<String, String> row = insert("comment_images", "comment", c.get("id"));
            String file = "up" + row.get("id") + (jpeg ? ".jpg" : ".png");
            row.put("file", file);
            uploads.put(file, image);
            out.add(obj("result", "ok", "nome", img(file)));
            break;
        }
        case "get_eventi_all":
            out.addAll(eventRows(rows("events"), pos));
            break;
        case "get_eventi": {
            String place = p.getOrDefault("id_locale", "");
            out.addAll(eventRows(place.isEmpty() ? rows("events") : where("events", "place", place), pos));
            break;
        }
        case "get_evento": {
            Map<String, String> ev = find("events", "id", p.getOrDefault("id_evento", ""));
            if (ev != null)
                out.add(eventRow(ev, pos));
            break;
        }
        case "set_segnalazione": {
            Map<String, String> pl = find("places", "id", p.getOrDefault("id_locale", ""));
            if (pl == null || user(uid) == null) {
                out.add(obj("result", "ko"));
                break;
            }
            pl.put("reports", String.valueOf(num(pl.get("reports")) + 1));
            out.add(obj("result", "ok", "segnalazioni", pl.get("reports")));
            break;
        }
        case "set_preferito": {
            String place = p.getOrDefault("id_locale", "");
            if (find("places", "id", place) == null || user(uid) == null) {
                out.add(obj("result", "ko", "flag_cancellato", ""));
                break;
            }
            boolean removed = rows("favourites").removeIf(f -> f.get("user").equals(uid) && f.get("place").equals(place));
            if (!removed) {
                Map<String, String> f = new LinkedHashMap<>();
                f.put("user", uid);
                f.put("place", place);
                rows("favourites").add(f);
            }
            out.add(obj("result", "ok", "flag_cancellato", removed ? "S" : "N"));
            break;
        }
        case "get_profilo": {
            Map<String, String> u = user(uid);
            if (u == null)
                break;
            String reviews = String.valueOf(reviewCount(uid));
            out.add(obj("nominativo", fullName(u), "nome", u.get("first"), "cognome", u.get("last"), "mail", u.get("email"),
                    "data_iscrizione", u.get("registered"), "totale_recensioni", reviews, "tot_recensioni", reviews,
                    "tot_preferiti", String.valueOf(where("favourites", "user", uid).size()),
                    "tot_chat", String.valueOf(chatsOf(uid, false).size() + chatsOf(uid, true).size()),
                    "img_profilo", img(u.get("avatar"))));
            break;
        }
        case "set_forum": {
            needUser(uid);
            String title = p.getOrDefault("titolo", "").trim();
            if (title.isEmpty())
                throw new Refused(400, "no title");
            Map<String, String> t = insert("threads", "user", uid, "title", title, "text", p.getOrDefault("testo", ""),
                    "date", now());
            forumSeen.put(uid + ":" + t.get("id"), 0);
            out.add(obj("id_thread", t.get("id")));
            break;
        }
        case "set_forum_msg": {
            needUser(uid);
            Map<String, String> t = find("threads", "id", p.getOrDefault("id_thread", ""));
            if (t == null)
                throw new Refused(404, "no such thread");
            Map<String, String> post = insert("posts", "thread", t.get("id"), "user", uid,
                    "text", p.getOrDefault("testo", ""), "date", now());
            forumSeen.put(uid + ":" + t.get("id"), num(post.get("id")));
            out.add(obj("id_msg", post.get("id")));
            break;
        }
        case "get_forum": {
            String author = p.getOrDefault("id_utente_src", ""), q = p.getOrDefault("Testo", "").trim()
                    .toLowerCase(Locale.ROOT);
            for (Map<String, String> t : threadsByActivity()) {
                if (!author.isEmpty() && !t.get("user").equals(author))
                    continue;
                if (!q.isEmpty() && !(t.get("title") + " " + t.get("text")).toLowerCase(Locale.ROOT).contains(q))
                    continue;
                out.add(forumRow(t, null));
            }
            break;
        }
        case "get_forum_msg": {
            Map<String, String> t = find("threads", "id", p.getOrDefault("id_thread", ""));
            if (t == null)
                break;
            Integer seen = forumSeen.get(uid + ":" + t.get("id"));
            List<Map<String, String>> posts = new ArrayList<>();
            posts.add(t);
            posts.addAll(where("posts", "thread", t.get("id")));
            for (int i = 0; i < posts.size(); i++) {
                Map<String, String> m = posts.get(i);
                Map<String, String> u = user(m.get("user"));
                int postId = i == 0 ? 0 : num(m.get("id"));
                out.add(obj("id", num(m.get("id")), "id_utente", num(m.get("user")), "titolo", t.get("title"),
                        "testo", m.get("text"), "data_inserimento", m.get("date"),
                        "data_iscrizione", u == null ? "" : u.get("registered"),
                        "totale_recensioni", String.valueOf(reviewCount(m.get("user"))),
                        "nome_utente", u == null ? "" : fullName(u), "img_utente", u == null ? "" : img(u.get("avatar")),
                        "new_forum", seen == null || postId > seen ? "1" : "0"));
            }
            if (!uid.isEmpty())
                forumSeen.put(uid + ":" + t.get("id"), lastPost(t.get("id")));
            break;
        }
        case "set_chat": {
            needUser(uid);
            Map<String, String> pl = needPlace(p.getOrDefault("id_utente_dest", ""));
            if (!pl.get("chat").equals("S")) {
                out.add(obj("id_thread", ""));
                break;
            }
            Map<String, String> chat = null;
            for (Map<String, String> c : where("chats", "user", uid))
                if (c.get("place").equals(pl.get("id")))
                    chat = c;
            if (chat == null)
                chat = insert("chats", "user", uid, "place", pl.get("id"), "date", now());
            Map<String, String> m = addMessage(chat, uid, p.getOrDefault("testo", ""));
            out.add(obj("id_thread", chat.get("id"), "id_msg", m.get("id")));
            break;
        }
        case "set_chat_msg": {
            Map<String, String> chat = find("chats", "id", p.getOrDefault("id_thread", ""));
            if (chat == null || !(chat.get("user").equals(uid) || chatsOf(uid, true).contains(chat)))
                throw new Refused(404, "no such chat of this user");
            out.add(obj("id_msg", addMessage(chat, uid, p.getOrDefault("testo", "")).get("id")));
            break;
        }
        case "get_chat": {
            List<Map<String, String>> chats = chatsOf(uid, "S".equals(p.get("gestore")));
            chats.sort(Comparator.comparing((Map<String, String> c) -> c.get("date")).reversed());
            for (Map<String, String> c : chats) {
                List<Map<String, String>> msgs = where("messages", "chat", c.get("id"));
                Map<String, String> last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
                Map<String, String> pl = find("places", "id", c.get("place"));
                Map<String, String> customer = user(c.get("user"));
                boolean asCustomer = c.get("user").equals(uid);
                out.add(obj("id", num(c.get("id")), "id_utente", num(c.get("user")), "id_utente_dest", num(c.get("place")),
                        "titolo", chatTitle(c, uid), "testo", last == null ? "" : last.get("text"),
                        "data_inserimento", last == null ? c.get("date") : last.get("date"),
                        "img_utente", asCustomer ? (pl == null ? "" : img(pl.get("logo")))
                                : (customer == null ? "" : img(customer.get("avatar"))),
                        "letto", unread(c, uid) == 0 ? "S" : "N"));
            }
            break;
        }
        case "get_chat_msg": {
            Map<String, String> chat = find("chats", "id", p.getOrDefault("id_thread", ""));
            if (chat == null || !(chat.get("user").equals(uid) || chatsOf(uid, true).contains(chat)))
                break;
            String title = chatTitle(chat, uid);
            for (Map<String, String> m : where("messages", "chat", chat.get("id"))) {
                Map<String, String> u = user(m.get("sender"));
                out.add(obj("id", num(m.get("id")), "id_utente", num(m.get("sender")), "id_thread", num(chat.get("id")),
                        "titolo", title, "testo", m.get("text"), "data_inserimento", m.get("date"),
                        "img_utente", u == null ? "" : img(u.get("avatar")), "letto", m.get("read")));
                if (!m.get("sender").equals(uid))
                    m.put("read", "S");
            }
            break;
        }
        case "get_homepage": {
            Map<String, String> u = user(uid);
            int near = 0, radius = num(config("nearby_km"));
            for (Map<String, String> pl : rows("places"))
                if (pos == null || km(pos, pl) <= radius)
                    near++;
            int unreadMsgs = 0;
            List<Map<String, String>> chats = chatsOf(uid, false);
            chats.addAll(chatsOf(uid, true));
            for (Map<String, String> c : chats)
                unreadMsgs += unread(c, uid);
            List<Object> events = new ArrayList<>();
            for (Object o : eventRows(rows("events"), pos)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> e = (Map<String, Object>) o;
                Map<String, String> pl = find("places", "id", (String) e.get("id_locale"));
                e.put("logo", pl == null ? "" : img(pl.get("logo")));
                e.put("punteggio", pl == null ? "0" : String.valueOf(score(pl.get("id"))));
                e.put("preferito", pl != null && isFavourite(uid, pl.get("id")) ? "S" : "N");
                e.put("indirizzo", pl == null ? "" : pl.get("address"));
                events.add(e);
            }
            List<Object> forum = new ArrayList<>();
            for (Map<String, String> t : threadsByActivity())
                if (forum.size() < 5)
                    forum.add(forumRow(t, uid));
            out.add(obj("nome_utente", u == null ? "" : u.get("first").isEmpty() ? u.get("username") : u.get("first"),
                    "url_banner", config("banner_url"), "img_banner", img(config("banner_img")),
                    "ristoranti", List.of(obj("tot_vicinanze", String.valueOf(near))),
                    "new_chat", String.valueOf(unreadMsgs), "eventi", events, "forum", forum));
            break;
        }
        case "set_passa_app":
            needUser(uid);
            out.add(obj("link", config("app_link") + "?u=" + uid + "&t=" + p.getOrDefault("tipo", "A")));
            break;
        case "set_condividi_evento": {
            Map<String, String> ev = find("events", "id", p.getOrDefault("id_evento", ""));
            if (ev == null)
                break;
            Map<String, String> pl = find("places", "id", ev.get("place"));
            out.add(obj("testo", ev.get("title") + (pl == null ? "" : " @ " + pl.get("name")) + ", " + ev.get("start"),
                    "link", ev.get("link").isEmpty() ? BASE + "app/evento?id=" + ev.get("id") : ev.get("link")));
            break;
        }
        case "get_orari": {
            List<Map<String, String>> hours = where("hours", "place", p.getOrDefault("id_locale", ""));
            hours.sort(Comparator.comparingInt(h -> Arrays.asList(WEEK).indexOf(h.get("day"))));
            for (Map<String, String> h : hours)
                out.add(obj("giorno", h.get("day"), "orario_inizio_am", h.get("am_open"), "orario_fine_am", h.get("am_close"),
                        "orario_inizio_pm", h.get("pm_open"), "orario_fine_pm", h.get("pm_close"), "chiuso", h.get("closed")));
            break;
        }
        case "get_tipi_notifica": {
            Map<String, String> u = user(uid);
            for (Map<String, String> t : rows("notify_types"))
                out.add(obj("descrizione", text(t, lang), "id", t.get("id"),
                        "selezionato", u != null && u.get("notify").equals(t.get("id")) ? "S" : "N"));
            break;
        }
        case "set_device_info": {
            Map<String, String> u = user(uid);
            String type = p.getOrDefault("id_tipo", "");
            if (u == null || find("notify_types", "id", type) == null) {
                out.add(obj("result", "ko"));
                break;
            }
            u.put("notify", type);
            out.add(obj("result", "ok"));
            break;
        }
        default:
            throw new Refused(404, "no such service " + name);
        }
        return out;
    }
}
