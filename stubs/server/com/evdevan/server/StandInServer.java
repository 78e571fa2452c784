// Stand-in backend for tests and the start command (not part of the app): the HTTP core.
package com.evdevan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import cn.jpush.im.android.api.JMessageClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The stand-in web server of the app's web API on localhost, port {@code -Devdevan.port} (8086):
 * /php/xxx.php (form scripts), /api/resource[/action]/name/value... (REST), /img/name, /download/name.
 * Every API reply is HTTP 200 with a JSON object; failures carry a non-zero "result".
 * Usage: {@code StandInServer s = StandInServer.start(); ... s.store() ...; s.stop();}
 */
public final class StandInServer {
    /** Handles one request and returns the JSON reply. */
    public interface Handler { JSONObject handle(Req r) throws Exception; }

    private final Store store = Store.load();
    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t;
    });
    public final int port;

    private StandInServer(int port) throws Exception {
        this.port = port;
        new AccountApi(this).register();
        new MiscApi(this).register();
        new MoneyApi(this).register();
        new PaperApi(this).register();
        new NewsApi(this).register();
        new NoticeApi(this).register();
        // The chat accounts that the seed users' registration made (RegisterActivity's placeholder password).
        for (Row u : store.table("user")) JMessageClient.register(u.str("mobile"), "YOUR_CHAT_PASSWORD", null);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/php/", ex -> serve(ex, true));
        http.createContext("/api/", ex -> serve(ex, false));
        http.createContext("/img/", ex -> file(ex, "/img/"));
        http.createContext("/download/", ex -> file(ex, "/download/"));
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a fresh server with the seed data on port {@code Integer.getInteger("evdevan.port", 8086)}. */
    public static StandInServer start() {
        int port = Integer.getInteger("evdevan.port", 8086);
        try {
            return new StandInServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The data behind the server, for tests to look at. */
    public Store store() { return store; }

    /** The full image URL of a stored name ("" for none; URLs are kept as they are). */
    public String imgUrl(String name) {
        if (name == null || name.isEmpty() || name.equals("null")) return "";
        return name.startsWith("http") ? name : "http://localhost:" + port + "/img/" + name;
    }

    /** Registers a PHP script ("login" for /php/login.php). */
    void php(String script, Handler h) { routes.put("PHP " + script, h); }

    /** Registers a REST route: method ("GET", "POST", "PUT" or "*") and "resource" or "resource/action". */
    void rest(String method, String path, Handler h) { routes.put(method + " " + path, h); }

    private void serve(HttpExchange ex, boolean php) {
        JSONObject reply;
        String path = ex.getRequestURI().getRawPath();
        try {
            Handler h;
            Req req;
            if (php) {
                String script = decode(path.substring("/php/".length())).replaceAll("\\.php$", "");
                h = routes.get("PHP " + script);
                req = new Req(ex, new HashMap<>());
            } else {
                String[] seg = path.substring("/api/".length()).split("/", -1);
                for (int i = 0; i < seg.length; i++) seg[i] = decode(seg[i]);
                String resource = seg[0];
                int first = (seg.length - 1) % 2 == 1 ? 2 : 1; // an odd count after the resource begins with an action
                String action = first == 2 ? seg[1] : "";
                Map<String, String> pairs = new LinkedHashMap<>();
                for (int i = first; i + 1 < seg.length; i += 2) pairs.put(seg[i], seg[i + 1]);
                String key = resource + (action.isEmpty() ? "" : "/" + action);
                String method = ex.getRequestMethod().toUpperCase();
                h = routes.containsKey(method + " " + key) ? routes.get(method + " " + key) : routes.get("* " + key);
                req = new Req(ex, pairs);
            }
            if (h == null) {
                System.err.println("stand-in server: no endpoint for " + ex.getRequestMethod() + " " + path);
                reply = new JSONObject().put("result", 1).put("msg", "no such endpoint");
            } else {
                synchronized (store) { reply = h.handle(req); }
            }
        } catch (Exception e) {
            System.err.println("stand-in server: " + path + ": " + e);
            reply = new JSONObject();
            try { reply.put("result", 1).put("msg", String.valueOf(e)); } catch (Exception ignored) { }
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Uploaded files by name; the seed's picture names get a small generated picture. */
    private void file(HttpExchange ex, String prefix) {
        String name = decode(ex.getRequestURI().getRawPath().substring(prefix.length()));
        byte[] data = store.files.get(name);
        boolean jpg = name.toLowerCase().matches(".*\\.jpe?g");
        if (data == null && store.pictures.contains(name)) data = png(name.hashCode());
        if (data == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, jpg && data[0] == (byte) 0xFF ? "image/jpeg" : "image/png", data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            System.err.println("stand-in server: reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** A 32x32 one-colour PNG. */
    static byte[] png(int rgb) {
        try {
            int size = 32;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) { raw.write(rgb >> 16 & 0xFF); raw.write(rgb >> 8 & 0xFF); raw.write(rgb & 0xFF); }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(size); h.writeInt(size); h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        d.write(t); d.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
