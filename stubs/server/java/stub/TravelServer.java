/*
 * Stand-in for the travel-notes server, which can't be had here. It serves the app's requests on
 * 127.0.0.1 from stubs/server/notes.json, keeps what users send in memory, checks each request's
 * sign and answers in the {"data": {"ret": ..}} shape that the app parses. The app keeps its own
 * server address: the JVM's HTTP proxy settings point at this server, which then sees the full URL.
 * Pictures are plain placeholders that it draws itself; picture and zip URLs name its own address.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelServer {
    /** The key that the app appends to the data JSON before signing it. */
    private static final String KEY = "travellog.riben";

    private final HttpServer server;
    private final JSONArray notes;
    public final JSONArray pushes;
    /** The version that the update check offers. */
    public volatile int updateVer = 2;
    public final Map<String, String[]> users = new HashMap<>(); // email -> uid, password, name
    public final List<String> feedbacks = new ArrayList<>();
    public final List<String> replies = new ArrayList<>(); // "note id:e-mail:text"
    public final Set<String> likes = new HashSet<>(); // "note id:uid"

    private TravelServer() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/notes.json")),
                StandardCharsets.UTF_8));
        notes = data.getJSONArray("notes");
        pushes = data.getJSONArray("push");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server and points the JVM's HTTP proxy at it. */
    public static TravelServer startAsProxy() throws Exception {
        System.setProperty("java.awt.headless", "true");
        TravelServer s = new TravelServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) { // /img/<id>/<name>.png
                String[] parts = path.split("/");
                sendFile(ex, picture(parts[2], parts[3].replace(".png", "")), "image/png");
            } else if (path.startsWith("/zip/")) {
                sendFile(ex, zip(path.substring(5).replace(".zip", "")), "application/zip");
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject answer = signed(body) ? answer(path.substring(path.lastIndexOf('/') + 1),
                        new JSONObject(body).getJSONObject("data")) : fail("bad sign");
                send(ex, new JSONObject().put("data", answer).toString().getBytes(StandardCharsets.UTF_8),
                        "application/json", 200);
            }
        } catch (Exception e) {
            send(ex, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain", 500);
        }
    }

    /** The sign is the MD5 of the data JSON as sent (an escaped backslash-u read as backslash-u), plus the key. */
    private static boolean signed(String body) throws Exception {
        int at = body.lastIndexOf(",\"sign\":\"");
        if (!body.startsWith("{\"data\":") || at < 0) {
            return false;
        }
        String data = body.substring(8, at).replace("\\\\u", "\\u");
        String sign = body.substring(at + 9, body.length() - 2);
        return md5(data + KEY).equals(sign);
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Turns the app's backslash-u-XXXX text encoding back into characters. */
    static String decode(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("ret", 1);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("ret", 0).put("message", message);
    }

    private synchronized JSONObject answer(String endpoint, JSONObject d) throws Exception {
        switch (endpoint) {
            case "getlist.php":
                return getList(d.getInt("num"));
            case "checkupdate.php":
                return ok().put("ver", String.valueOf(updateVer)).put("intro", "新版本" + updateVer + "：更快的游记下载")
                        .put("url", "http://www.travel-guide.example/app/travellog.apk");
            case "reg.php": {
                String email = decode(d.getString("email"));
                if (users.containsKey(email)) {
                    return fail("该邮箱已被注册");
                }
                String uid = String.valueOf(users.size() + 1);
                users.put(email, new String[] {uid, decode(d.getString("password")), decode(d.getString("name"))});
                return ok().put("uid", uid).put("name", decode(d.getString("name")));
            }
            case "login.php": {
                String[] user = user(d);
                return user == null ? fail("邮箱或密码错误") : ok().put("uid", user[0]).put("name", user[2]);
            }
            case "feedback.php": {
                String comment = decode(d.optString("comment", ""));
                if (comment.isEmpty()) {
                    return fail("反馈内容为空");
                }
                feedbacks.add(comment);
                return ok();
            }
            case "getcontent.php": {
                JSONObject note = note(d.optString("travels_id"));
                return note == null ? fail("游记不存在") : content(note);
            }
            case "reply.php": {
                String[] user = user(d);
                if (user == null) {
                    return fail("请重新登录");
                }
                if (note(d.optString("travels_id")) == null) {
                    return fail("游记不存在");
                }
                replies.add(d.getString("travels_id") + ":" + decode(d.getString("email")) + ":"
                        + decode(d.getString("reply")));
                return ok();
            }
            case "like.php": {
                String[] user = user(d);
                if (user == null || note(d.optString("travels_id")) == null) {
                    return fail("请重新登录");
                }
                if (!likes.add(d.getString("travels_id") + ":" + user[0])) {
                    return fail("你已经喜欢过这篇游记了");
                }
                return ok().put("message", "喜欢成功");
            }
            case "push.php":
                return push(d.getString("msg_type"), d.getLong("last_timestamp"));
            default:
                return fail("unknown request " + endpoint);
        }
    }

    /** The user whose e-mail and password the request carries, or null. */
    private String[] user(JSONObject d) throws JSONException {
        String[] user = users.get(decode(d.optString("email", "")));
        return user != null && user[1].equals(decode(d.optString("password", ""))) ? user : null;
    }

    private JSONObject note(String id) throws JSONException {
        for (int i = 0; i < notes.length(); i++) {
            if (notes.getJSONObject(i).getString("id").equals(id)) {
                return notes.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject getList(int num) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < notes.length(); i++) {
            sorted.add(notes.getJSONObject(i));
        }
        sorted.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        JSONArray list = new JSONArray();
        for (JSONObject n : sorted.subList(0, Math.min(num, sorted.size()))) {
            list.put(new JSONObject().put("id", n.getString("id")).put("title", n.getString("title"))
                    .put("user_name", n.getString("author")).put("post_date", n.getString("date"))
                    .put("mdd_name", n.getString("mdd"))
                    .put("img_url", base() + "img/" + n.getString("id") + "/cover.png"));
        }
        return ok().put("list", list);
    }

    /** Paragraph i, then picture i, as long as either lasts. */
    private JSONObject content(JSONObject note) throws JSONException {
        JSONArray paragraphs = note.getJSONArray("paragraphs");
        int pictures = note.getInt("pictures");
        JSONArray content = new JSONArray();
        for (int i = 0; i < Math.max(paragraphs.length(), pictures); i++) {
            if (i < paragraphs.length()) {
                content.put(new JSONObject().put("text", paragraphs.getString(i)));
            }
            if (i < pictures) {
                content.put(new JSONObject().put("img", base() + "img/" + note.getString("id") + "/" + i + ".png"));
            }
        }
        return ok().put("content", content).put("zip_url", base() + "zip/" + note.getString("id") + ".zip");
    }

    private JSONObject push(String type, long last) throws JSONException {
        JSONObject newest = null;
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject p = pushes.getJSONObject(i);
            long t = Long.parseLong(p.getString("timestamp"));
            if (p.getString("msg_type").equals(type) && t > last
                    && (newest == null || t > Long.parseLong(newest.getString("timestamp")))) {
                newest = p;
            }
        }
        if (newest == null) {
            return fail("没有新消息");
        }
        return ok().put("message", new JSONArray().put(new JSONObject().put("msg_content", newest.getString("msg_content"))
                .put("command", newest.getString("command")).put("timestamp", newest.getString("timestamp"))));
    }

    /** A solid placeholder picture: each note and picture its own colour; every third one portrait. */
    private byte[] picture(String id, String name) throws IOException {
        int n = name.equals("cover") ? 7 : Integer.parseInt(name);
        boolean portrait = n % 3 == 2;
        BufferedImage img = new BufferedImage(portrait ? 120 : 160, portrait ? 160 : 120, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() * 0.17f + n * 0.31f) % 1f, 0.6f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    /** The note for offline reading: content.json (the getcontent answer) and its pictures N.png. */
    private byte[] zip(String id) throws Exception {
        JSONObject note;
        synchronized (this) {
            note = note(id);
        }
        if (note == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry("content.json"));
            zos.write(new JSONObject().put("data", content(note)).toString().getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < note.getInt("pictures"); i++) {
                zos.putNextEntry(new ZipEntry(i + ".png"));
                zos.write(picture(id, String.valueOf(i)));
            }
        }
        return bos.toByteArray();
    }

    /** Sends a file, from the offset of a "bytes=N-" range when one is asked for. */
    private static void sendFile(HttpExchange ex, byte[] file, String type) throws IOException {
        if (file == null) {
            send(ex, new byte[0], type, 404);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Math.min(file.length, Integer.parseInt(range.substring(6, range.length() - 1)));
        }
        byte[] part = java.util.Arrays.copyOfRange(file, from, file.length);
        send(ex, part, type, from > 0 ? 206 : 200);
    }

    private static void send(HttpExchange ex, byte[] body, String type, int status) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
