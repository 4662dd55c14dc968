// Stand-in for the app's backend API (R.string.api_base_url): an in-memory server on the JDK's
// HttpServer. Sign-in sends no SMS and makes no call: the code is printed and read by code(uid).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ApiServer {
    public static final int PORT = 8765;
    static final String DIR = "stubs/server/server/";
    // MessageConstants.MessageDirection.INCOMING and MessageConstants.MessageType values
    static final int INCOMING = 1, SONG = 1, JOIN = 4, PLAYLIST = 5;

    static class User {
        String uid, name, access, secret, pushToken;
        long marked;
        final List<Long> viewed = new ArrayList<>();
        final Map<String, Map<String, Map<String, Object>>> playlists = new LinkedHashMap<>();
        User(String uid) { this.uid = uid; }
    }

    static class Msg {
        long mid;
        String from;
        final List<String> to = new ArrayList<>(), sms = new ArrayList<>();
        final Set<String> read = new HashSet<>(), downloaded = new HashSet<>();
        final Map<String, Object> data = new LinkedHashMap<>();
    }

    static class Fail extends RuntimeException {
        final int status;
        final Object body;
        Fail(int status, Object body) { this.status = status; this.body = body; }
    }

    private static HttpServer http;
    private static String base;
    private static long seq;
    private static final SecureRandom rnd = new SecureRandom();
    private static final Properties params = new Properties();
    private static final List<String[]> cats = new ArrayList<>(), songs = new ArrayList<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
    private static final Map<String, Object[]> uploads = new HashMap<>();
    private static final Map<Long, Msg> msgs = new LinkedHashMap<>();
    /** What feedback, push-token, log and contacts?invite recorded: path, uid, data. */
    public static final List<Map<String, Object>> records = new ArrayList<>();

    public static synchronized void start(int port) throws IOException {
        stop();
        reset();
        base = "http://localhost:" + port;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", ApiServer::handle);
        http.start();
    }

    /** Wipes all state and reloads the settings and the catalogue. */
    public static synchronized void reset() throws IOException {
        for (Collection<?> c : Arrays.asList(cats, songs, records)) c.clear();
        for (Map<?, ?> m : Arrays.asList(codes, users, tokens, uploads, msgs, params)) m.clear();
        params.load(Files.newBufferedReader(Paths.get(DIR, "params.properties"), StandardCharsets.UTF_8));
        for (String line : Files.readAllLines(Paths.get(DIR, "catalogue.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("C")) cats.add(f);
            else if (f[0].equals("S")) songs.add(f);
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** The activation code last issued for this number, or null. */
    public static synchronized String code(String uid) {
        return codes.get(digits(uid));
    }

    /** Creates (or re-activates) a user, as activate does; answers its access token. */
    public static synchronized String addUser(String uid, String name) {
        User u = users.computeIfAbsent(digits(uid), User::new);
        tokens.remove(u.access);
        u.name = name;
        u.access = hex();
        u.secret = hex();
        tokens.put(u.access, u);
        return u.access;
    }

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("[server] listening on " + base);
    }

    private static synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(1);
        try {
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            byte[] body = buf.toByteArray();
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) q.putAll(form(new String(body, StandardCharsets.UTF_8)));
            String file = path.replaceFirst("^[a-z]+/", "").replaceFirst("\\.[a-z0-9]+$", "");
            if (path.startsWith("cover/")) reply(x, 200, "image/png", png(file));
            else if (path.startsWith("audio/")) reply(x, 200, "audio/wav", wav(file));
            else if (path.startsWith("media/") && uploads.containsKey(file) && uploads.get(file)[2] != null)
                reply(x, 200, "image/" + String.valueOf(uploads.get(file)[1]).replace("jpg", "jpeg"), (byte[]) uploads.get(file)[2]);
            else if (path.equals("upload-media")) reply(x, 200, json(upload(type, body)));
            else reply(x, 200, json(api(path, q, body, user(x))));
        } catch (Fail f) {
            reply(x, f.status, json(f.body));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(x, 500, json(m("error", String.valueOf(e))));
        }
    }

    private static Object api(String path, Map<String, String> q, byte[] body, User u) {
        String uid = digits(q.get("uid"));
        switch (path) {
            case "params": return new TreeMap<>(params);
            case "country-code": return m("code", dialCode(Locale.getDefault().getCountry()));
            case "send-activation":
                codes.put(uid, String.format("%04d", rnd.nextInt(10000)));
                System.out.println("[server] activation code for " + uid + ": " + codes.get(uid));
                return m("uid", uid, "call", true);
            case "call-me":
                if (!codes.containsKey(uid)) throw new Fail(400, m("ecode", 1));
                System.out.println("[server] call to " + uid + ", code " + codes.get(uid));
                return m();
            case "validate": return m("valid", codes.containsKey(uid) && codes.get(uid).equals(q.get("c")));
            case "activate":
                if (!codes.containsKey(uid) || !codes.get(uid).equals(q.get("c"))) throw new Fail(400, m("ecode", 2));
                codes.remove(uid);
                boolean joins = !users.containsKey(uid);
                User nu = tokens.get(addUser(uid, q.get("name")));
                // A new user's join goes to each user whose uploaded address book holds the number.
                Set<String> knowers = new TreeSet<>();
                for (Map<String, Object> r : records)
                    if (joins && r.get("path").equals("contacts") && ((List<?>) ((Map<?, ?>) r.get("data")).get("numbers")).stream().anyMatch(n -> digits(String.valueOf(n)).equals(uid)))
                        knowers.add((String) r.get("uid"));
                for (String k : knowers) message(nu, k, JOIN);
                return m("access", nu.access, "secret", nu.secret);
        }
        if (u == null) throw new Fail(400, m("ecode", 3));
        switch (path) {
            case "sync-contacts": {
                List<Object> members = new ArrayList<>();
                for (Object n : (List<?>) parse(body)) if (users.containsKey(digits(String.valueOf(n)))) members.add(n);
                return m("members", members);
            }
            case "contacts": case "feedback": case "push-token": case "log":
                Object data = path.equals("contacts") ? m("invite", q.get("invite"), "numbers", parse(body))
                        : path.equals("log") ? parse(body) : new TreeMap<>(q);
                records.add(m("path", path, "uid", u.uid, "data", data));
                if (path.equals("push-token")) u.pushToken = q.get("token");
                if (path.equals("log")) for (Object o : (List<?>) data) playlistLog(u, (Map<?, ?>) o);
                return m();
            case "upload-token": {
                String id = "up" + (++seq);
                uploads.put(id, new Object[]{u.uid, null, null});
                // The keys and session token are random and never checked. upload-media accepts
                // any multipart post that names a known upload_id.
                return m("region", "local", "access_key", hex(), "secret_key", hex(), "upload_id", id,
                        "bucket", "media", "session_token", hex());
            }
            case "send": {
                Msg g = message(u, q.get("recipients"), SONG);
                for (String k : new String[]{"video_id", "video_type", "username", "song_name", "album_name", "artist_name", "duration"})
                    if (q.get(k) != null) g.data.put(k, q.get(k));
                Object[] up = uploads.get(q.get("upload_id"));
                g.data.put("cover_url", "1".equals(q.get("cover")) && up != null && up[1] != null
                        ? (up[2] == null ? up[1] : base + "/media/" + q.get("upload_id") + "." + up[1]) : cover(q.get("video_id")));
                return m("mid", g.mid, "sms", m("numbers", g.sms));
            }
            case "send-playlist": {
                Map<?, ?> pl = (Map<?, ?>) parse(body);
                Msg g = message(u, q.get("recipients"), PLAYLIST);
                List<?> list = (List<?>) pl.get("songs");
                for (Object s : list) ((Map<String, Object>) s).put("cover", cover(String.valueOf(((Map<?, ?>) s).get("video_id"))));
                g.data.put("song_name", pl.get("title"));
                g.data.put("cover_url", list.isEmpty() ? null : ((Map<?, ?>) list.get(0)).get("cover"));
                g.data.put("playlist", m("title", pl.get("title"), "songs", list));
                return m("mid", g.mid);
            }
            case "messages": {
                List<Object> out = new ArrayList<>();
                for (Msg g : msgs.values()) if (g.mid > u.marked && g.to.contains(u.uid)) out.add(g.data);
                List<Long> viewed = new ArrayList<>(u.viewed);
                u.viewed.clear();
                return m("messages", out, "viewed", viewed);
            }
            case "mark":
                u.marked = Math.max(u.marked, Long.parseLong(q.get("mid")));
                return m();
            case "mark-read": case "mark-download":
                for (String mid : q.get("mid").split(",")) {
                    Msg g = msgs.get(Long.valueOf(mid.trim()));
                    if (g == null || !g.to.contains(u.uid)) continue;
                    if (path.equals("mark-download")) g.downloaded.add(u.uid);
                    else if (g.read.add(u.uid)) users.get(g.from).viewed.add(g.mid);
                }
                return m();
            case "message-feedback": {
                Msg o = msgs.get(Long.valueOf(q.get("mid")));
                if (o == null) throw new Fail(404, m("error", "no message"));
                Msg g = message(u, u.uid.equals(o.from) ? String.join(",", o.to) : o.from, Integer.parseInt(q.get("type")));
                for (String k : new String[]{"video_id", "video_type", "username", "song_name", "album_name", "artist_name", "cover_url"})
                    if (o.data.containsKey(k)) g.data.put(k, o.data.get(k));
                g.data.put("original_mid", String.valueOf(o.mid));
                g.data.put("text", q.get("text"));
                return m("mid", g.mid);
            }
            case "playlist-restore": {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<String, Map<String, Map<String, Object>>> e : u.playlists.entrySet())
                    if (!e.getValue().isEmpty()) out.put(e.getKey(), new ArrayList<>(e.getValue().values()));
                return out.isEmpty() ? m() : m("playlists", out);
            }
            case "categories": {
                Map<String, Object> out = m("1", m("songs", new ArrayList<>()), "2", m("songs", new ArrayList<>()));
                for (String[] c : cats) ((List<Object>) ((Map<?, ?>) out.get(c[2])).get("songs")).add(m("id", c[1], "title", c[3], "cover", cover("c" + c[1])));
                return out;
            }
            case "category": {
                List<Object> out = new ArrayList<>();
                for (String[] s : songs) if (s[3].equals(q.get("id"))) out.add(item(s));
                return m("results", out);
            }
            case "search": {
                Map<String, Object> out = m("1", new ArrayList<>(), "2", new ArrayList<>());
                for (String[] s : find(q.get("q"), null)) ((List<Object>) out.get(s[2])).add(item(s));
                return out;
            }
            case "search-video": {
                List<Object> out = new ArrayList<>();
                String vt = q.get("video_type");
                for (String[] s : find(q.get("title") + " " + q.get("artist"), "1".equals(vt) || "2".equals(vt) ? vt : null)) out.add(item(s));
                return m("results", out);
            }
            case "song_cover": {
                List<Object> out = new ArrayList<>();
                for (String[] s : find(q.get("title") + " " + q.get("artist"), null)) out.add(cover(s[1]));
                return m("covers", out);
            }
            case "stream-url":
                for (String[] s : songs) if (s[1].equals(q.get("id"))) return m("url", base + "/audio/" + s[1] + ".wav");
                throw new Fail(404, m("error", "unknown id"));
            case "purchase":
                for (String[] s : find(q.get("title") + " " + q.get("artist"), null)) return m("url", base + "/audio/" + s[1] + ".wav");
                return m();
        }
        throw new Fail(404, m("error", "no endpoint " + path));
    }

    /** A new message from u to each listed number that is a user; the others go to sms. */
    private static Msg message(User u, String recipients, int type) {
        Msg g = new Msg();
        g.mid = ++seq;
        g.from = u.uid;
        for (String r : String.valueOf(recipients).split(",")) {
            if (r.trim().isEmpty()) continue;
            if (users.containsKey(digits(r))) g.to.add(digits(r));
            else g.sms.add(r.trim());
        }
        g.data.putAll(m("mid", g.mid, "created_by", u.uid, "name", u.name, "dir", INCOMING, "system", "0",
                "recipients", recipients, "created_at", System.currentTimeMillis() / 1000, "type", String.valueOf(type),
                "original_mid", "", "text", ""));
        msgs.put(g.mid, g);
        return g;
    }

    /** A "playlist" log record: [add|remove, playlist id, video id, title, artist, location]. */
    private static void playlistLog(User u, Map<?, ?> rec) {
        List<?> v = (List<?>) rec.get("playlist");
        if (v == null || v.size() < 5) return;
        String id = String.valueOf(v.get(2));
        Map<String, Map<String, Object>> pl = u.playlists.computeIfAbsent(String.valueOf(v.get(1)), k -> new LinkedHashMap<>());
        if ("remove".equals(v.get(0))) { pl.remove(id); return; }
        String vt = "1";
        for (String[] s : songs) if (s[1].equals(id)) vt = s[2];
        pl.put(id, m("id", id, "title", v.get(3), "artist", v.get(4), "cover", cover(id), "video_type", vt));
    }

    private static Object upload(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String p : all.split(Pattern.quote("--" + type.replaceFirst(".*boundary=\"?([^\";]*).*", "$1")))) {
            int i = p.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(p);
            if (i >= 0 && n.find() && n.start() < i)
                parts.put(n.group(1), p.substring(i + 4, Math.max(i + 4, p.length() - 2)).getBytes(StandardCharsets.ISO_8859_1));
        }
        Object[] up = uploads.get(parts.containsKey("upload_id") ? new String(parts.get("upload_id")) : "");
        if (up == null) throw new Fail(400, m("error", "unknown upload_id"));
        if (parts.containsKey("url")) { up[1] = new String(parts.get("url"), StandardCharsets.UTF_8); up[2] = null; }
        else if (parts.containsKey("filedata")) { up[1] = new String(parts.get("ext")).toLowerCase(); up[2] = parts.get("filedata"); }
        else throw new Fail(400, m("error", "no file"));
        return m();
    }

    private static List<String[]> find(String query, String videoType) {
        List<String[]> out = new ArrayList<>();
        String[] words = String.valueOf(query).replace("null", "").toLowerCase().trim().split("\\s+");
        if (words[0].isEmpty()) return out;
        for (String[] s : songs) {
            String text = (s[4] + " " + s[5] + " " + s[6]).toLowerCase();
            boolean ok = videoType == null || videoType.equals(s[2]);
            for (String w : words) ok &= text.contains(w);
            if (ok) out.add(s);
        }
        return out;
    }

    private static Map<String, Object> item(String[] s) {
        Map<String, Object> it = m("id", s[1], "title", s[4], "artist", s[5], "album", s[6], "cover", cover(s[1]), "video_type", s[2]);
        if (!s[7].isEmpty()) it.put("username", s[7]);
        return it;
    }

    private static String cover(String key) {
        return base + "/cover/" + key + ".png";
    }

    private static String dialCode(String country) {
        Matcher c = Pattern.compile(country + "(\\d+)").matcher("US1 CA1 GB44 DE49 FR33 IT39 ES34 NL31 IN91 IL972 BR55 AU61");
        return c.find() && !country.isEmpty() ? c.group(1) : "1";
    }

    private static User user(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        // Only the oauth_consumer_key value is read, as the access token. The OAuth signature and
        // the user's secret are never verified here.
        Matcher c = Pattern.compile("oauth_consumer_key=\"([^\"]*)\"").matcher(String.valueOf(h));
        return c.find() ? tokens.get(dec(c.group(1))) : null;
    }

    private static byte[] png(String key) throws IOException {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 200 * 200; i++) img.setRGB(i % 200, i / 200, key.hashCode() & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** One second of a sine tone, 8 kHz 16-bit mono; the pitch depends on the key. */
    private static byte[] wav(String key) {
        int rate = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * rate).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * rate);
        double f = 220 + (key.hashCode() & 0xff) * 2;
        for (int i = 0; i < rate; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * f * i / rate)));
        return b.array();
    }

    private static void reply(HttpExchange x, int status, String json) throws IOException {
        reply(x, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String digits(String s) {
        return String.valueOf(s).replaceAll("[^0-9]", "");
    }

    private static String hex() {
        return String.format("%016x%016x", rnd.nextLong(), rnd.nextLong());
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // A tiny JSON reader (numbers stay as their text) and writer.
    private static String src;
    private static int at;

    private static Object parse(byte[] body) {
        src = new String(body, StandardCharsets.UTF_8);
        at = 0;
        return value();
    }

    private static Object value() {
        while (Character.isWhitespace(src.charAt(at))) at++;
        char c = src.charAt(at);
        if (c == '{' || c == '[') {
            Map<String, Object> obj = new LinkedHashMap<>();
            List<Object> arr = new ArrayList<>();
            at++;
            while (Character.isWhitespace(src.charAt(at))) at++;
            if (src.charAt(at) == (c == '{' ? '}' : ']')) at++;
            else do {
                if (c == '{') {
                    String k = (String) value();
                    while (src.charAt(at) != ':') at++;
                    at++;
                    obj.put(k, value());
                } else arr.add(value());
                while (Character.isWhitespace(src.charAt(at))) at++;
            } while (src.charAt(at++) == ',');
            return c == '{' ? obj : arr;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (char d; (d = src.charAt(++at)) != '"'; ) {
                if (d == '\\') {
                    d = src.charAt(++at);
                    if (d == 'u') { d = (char) Integer.parseInt(src.substring(at + 1, at + 5), 16); at += 4; }
                    else d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                }
                b.append(d);
            }
            at++;
            return b.toString();
        }
        int st = at;
        while (at < src.length() && ",}] \t\r\n".indexOf(src.charAt(at)) < 0) at++;
        String t = src.substring(st, at);
        return t.equals("null") ? null : t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t;
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(e));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        for (char c : o.toString().toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return "\"" + b + "\"";
    }
}
