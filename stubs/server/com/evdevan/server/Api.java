// Stand-in backend for tests and the start command (not part of the app): shared reply helpers.
package com.evdevan.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/** Base of the area classes: replies, paging, filtering, user joins. */
abstract class Api {
    final StandInServer srv;
    final Store st;

    /** Turns a row into a list item. */
    interface RowFn { JSONObject apply(Row r) throws Exception; }

    Api(StandInServer srv) { this.srv = srv; this.st = srv.store(); }

    /** Adds this area's routes to the server. */
    abstract void register();

    static JSONObject ok() throws Exception { return new JSONObject().put("result", 0); }

    static JSONObject fail(int code) throws Exception { return new JSONObject().put("result", code); }

    static JSONObject fail(int code, String msg) throws Exception { return fail(code).put("msg", msg); }

    /** {"result":0,"data":data}. */
    static JSONObject data(Object data) throws Exception { return ok().put("data", data); }

    /** A JSON object of the row's columns as text (all of them when no keys are given). */
    static JSONObject text(Row r, String... keys) throws Exception {
        JSONObject o = new JSONObject();
        if (keys.length == 0) for (String k : r.keySet()) o.put(k, r.str(k));
        for (String k : keys) o.put(k, r.str(k));
        return o;
    }

    /** PHP list: total_num and the page of rows from start_pos (0-based) of list_num (all when absent). */
    static JSONObject phpList(List<Row> rows, Req r, RowFn f) throws Exception {
        int from = Math.max(0, r.i("start_pos", 0)), size = r.i("list_num", 0);
        return ok().put("total_num", rows.size()).put("list", page(rows, from, size <= 0 ? rows.size() : size, f));
    }

    /** REST list: data{total_count,total_pages,list} for pageno (1-based) of pagesize (all when absent). */
    static JSONObject restList(List<Row> rows, Req r, RowFn f) throws Exception {
        int size = r.i("pagesize", 0), no = Math.max(1, r.i("pageno", 1));
        if (size <= 0) size = Math.max(1, rows.size());
        int pages = (rows.size() + size - 1) / size;
        JSONObject d = new JSONObject().put("total_count", rows.size()).put("total_pages", pages)
                .put("list", page(rows, (no - 1) * size, size, f));
        return data(d);
    }

    private static JSONArray page(List<Row> rows, int from, int size, RowFn f) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = from; i < rows.size() && i < from + size; i++) a.put(f.apply(rows.get(i)));
        return a;
    }

    /** Sorts newest first by the date column, then by id. */
    static List<Row> newest(List<Row> rows, String dateKey) {
        List<Row> out = new ArrayList<>(rows);
        out.sort(Comparator.comparing((Row x) -> x.str(dateKey)).thenComparingInt(Row::id).reversed());
        return out;
    }

    /** True when every key the request gives (non-empty, not "null") equals the row's column. */
    static boolean matches(Row row, Req r, String... keys) {
        for (String k : keys) if (r.has(k) && !row.str(k).equals(r.s(k))) return false;
        return true;
    }

    /** True when the text contains the key, ignoring case; an empty key matches all. */
    static boolean contains(String key, String... texts) {
        if (key == null || key.isEmpty()) return true;
        for (String t : texts) if (t != null && t.toLowerCase().contains(key.toLowerCase())) return true;
        return false;
    }

    /** The user of an id parameter, or null. */
    Row user(Req r, String key) { return st.user(r.id(key)); }

    /** A user reference: an existing numeric id, else a username or mobile. */
    Row userRef(String ref) {
        Row u = st.user(Store.toInt(ref, -1));
        return u != null ? u : st.user(ref == null ? "" : ref);
    }

    /** Display name: username, else the mobile. */
    static String name(Row u) { return u == null ? "" : u.str("username").isEmpty() ? u.str("mobile") : u.str("username"); }

    /** Column of a user, "" when there is no such user. */
    static String col(Row u, String k) { return u == null ? "" : u.str(k); }

    /** The subject id of a specialty id ("" when unknown). */
    String subjectOf(String specialtyId) {
        Row sp = st.get("specialty", Store.toInt(specialtyId, -1));
        return sp == null ? "" : sp.str("subject_id");
    }

    /** Average score of the comments a teacher received, 0 when none. */
    double avgScore(int teacherId) {
        List<Row> cs = st.where("user_comment", "teacher_user_id", teacherId);
        double sum = 0;
        for (Row c : cs) sum += Double.parseDouble(c.str("score").isEmpty() ? "0" : c.str("score"));
        return cs.isEmpty() ? 0 : sum / cs.size();
    }

    /** Adds a notice for a user unless the user switched that kind off (config type 1 system, 2 replies, 3 comments). */
    void notify(int touid, int type, String title, String content, int paperId, int actorId) {
        int cfg = type == 1 ? 1 : type == 2 ? 2 : type == 5 ? 3 : 0;
        for (Row c : st.where("user_config", "user_id", touid))
            if (c.num("type") == cfg && c.str("is_enable").equals("0")) return;
        st.insert("usernotice", Row.of("touid", touid, "type", type, "title", title, "content", content, "url", "",
                "paper_id", paperId, "user_id", actorId, "readstatus", "0", "createddate", Store.now()));
    }

    /** A yyyy-MM-dd HH:mm:ss (or yyyy-MM-dd) date, null when it is not one. */
    static Calendar date(String s) {
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(new java.text.SimpleDateFormat(f).parse(s));
                return c;
            } catch (Exception ignored) { }
        }
        return null;
    }

    static int year() { return Calendar.getInstance().get(Calendar.YEAR); }
}
