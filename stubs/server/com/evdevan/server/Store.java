// Stand-in backend for tests and the start command (not part of the app): the in-memory data.
package com.evdevan.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * In-memory tables loaded from stubs/server/seed.json. Tables: user, subject, specialty, paper,
 * paper_type, paper_tag, paper_reply, paper_favor, usernotice, user_config, user_comment, tutor,
 * appeal, user_report, feedback, withdrawal, account, coupon, user_coupon, news, subgroup,
 * confer_tag, activity. Also config texts, the last SMS code per mobile, and stored files.
 * Methods synchronize on the store; tests may read while the server runs.
 */
public final class Store {
    public final Map<String, String> config = new ConcurrentHashMap<>();
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Uploaded files by stored name, served under /img/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Picture names the seed mentions (and "downloads"); served as generated pictures. */
    public final Set<String> pictures = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Row>> tables = new HashMap<>();
    private final Map<String, Integer> lastId = new HashMap<>();

    Store(JSONObject seed) throws Exception {
        Iterator<String> it = seed.keys();
        while (it.hasNext()) {
            String name = it.next();
            if (name.equals("config")) {
                JSONObject c = seed.getJSONObject(name);
                for (Iterator<String> k = c.keys(); k.hasNext(); ) { String key = k.next(); config.put(key, c.getString(key)); }
                continue;
            }
            JSONArray arr = seed.optJSONArray(name);
            if (arr == null) continue;
            if (name.equals("downloads")) {
                for (int i = 0; i < arr.length(); i++) pictures.add(arr.getString(i));
                continue;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Row r = new Row();
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    r.put(key, o.get(key));
                    if (r.str(key).matches("[\\w.-]+\\.(png|jpg)")) pictures.add(r.str(key));
                }
                if (r.containsKey("id")) r.put("id", r.num("id"));
                insert(name, r);
            }
        }
    }

    static Store load() {
        try {
            return new Store(new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: cannot load seed.json", e);
        }
    }

    /** The live rows of a table (created empty when unknown). Hold the store's lock while iterating. */
    public synchronized List<Row> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** A copy of the rows that pass the filter. */
    public synchronized List<Row> rows(String table, Predicate<Row> p) {
        List<Row> out = new ArrayList<>();
        for (Row r : table(table)) if (p.test(r)) out.add(r);
        return out;
    }

    /** Rows whose column equals the value (compared as text). */
    public List<Row> where(String table, String key, Object value) {
        String v = String.valueOf(value);
        return rows(table, r -> r.str(key).equals(v));
    }

    public synchronized Row get(String table, int id) {
        for (Row r : table(table)) if (r.id() == id) return r;
        return null;
    }

    /** Adds the row, giving it the next id when it has none. */
    public synchronized Row insert(String table, Row r) {
        int last = lastId.getOrDefault(table, 0);
        if (r.id() <= 0) r.put("id", ++last);
        lastId.put(table, Math.max(last, r.id()));
        table(table).add(r);
        return r;
    }

    public synchronized boolean delete(String table, int id) {
        return table(table).removeIf(r -> r.id() == id);
    }

    /** A user by id. */
    public Row user(int id) { return get("user", id); }

    /** A user by username or mobile. */
    public synchronized Row user(String nameOrMobile) {
        for (Row u : table("user")) if (!nameOrMobile.isEmpty() && (u.str("username").equals(nameOrMobile) || u.str("mobile").equals(nameOrMobile))) return u;
        return null;
    }

    /** Notices sent to a user. */
    public List<Row> notices(int touid) { return where("usernotice", "touid", touid); }

    public static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static int toInt(String s, int def) {
        if (s == null) return def;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) {
            try { return (int) Double.parseDouble(s.trim()); } catch (NumberFormatException e2) { return def; }
        }
    }
}
