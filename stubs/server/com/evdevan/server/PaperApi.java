// Stand-in backend for tests and the start command (not part of the app): papers, posts, replies, favours (the app's web API).
package com.evdevan.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One "paper" table (one id space): type 1 posts, 2 handwritten papers, 3 generated papers (paper_create.php),
 * 4 library papers (category type_id, tag_id).
 */
final class PaperApi extends Api {
    static final int GENERATED = 3;

    PaperApi(StandInServer s) { super(s); }

    @Override
    void register() {
        srv.php("mypaper_list", r -> phpList(newest(st.rows("paper", p -> p.num("user_id") == r.id("uid") && p.num("type") == GENERATED),
                "createddate"), r, this::listRow));
        srv.php("mypaper_delete", r -> {
            int id = r.id("paper_id");
            if (!st.delete("paper", id)) return fail(1);
            st.table("paper_reply").removeIf(x -> x.num("paper_id") == id);
            st.table("paper_favor").removeIf(x -> x.num("paper_id") == id);
            return ok();
        });
        srv.php("get_papercontent", r -> {
            Row p = st.get("paper", r.id("id"));
            return p == null ? fail(1) : ok().put("title", p.str("title")).put("content", p.str("content"))
                    .put("content_pic_name", p.str("content_pic_name")).put("createdate", p.str("createddate"));
        });
        srv.php("paper_list", r -> phpList(library(r, p -> r.i("paper_tagid", 0) == 0 || p.num("tag_id") == r.i("paper_tagid", 0)), r, this::listRow));
        srv.php("searchpaper", r -> phpList(library(r, p -> contains(r.s("keywords").trim(), p.str("title"), p.str("description"), p.str("content"))),
                r, this::listRow));
        srv.php("paper_tag", r -> phpList(st.where("paper_tag", "type_id", r.i("type_id", -1)), r,
                t -> new JSONObject().put("id", t.id()).put("tagname", t.str("tagname"))));
        srv.php("paper_type", r -> phpList(st.table("paper_type"), r,
                t -> new JSONObject().put("id", t.id()).put("typename", t.str("typename"))));
        srv.php("paper_create", this::create);
        srv.rest("GET", "paper/list", r -> {
            Set<String> types = new LinkedHashSet<>(Arrays.asList(r.s("type").split(",")));
            List<Row> rows = st.rows("paper", p -> (!r.has("paper_id") || p.id() == r.id("paper_id"))
                    && (!r.has("type") || types.contains(p.str("type")))
                    && (r.has("paper_id") || !r.s("is_active").equals("1") || p.num("is_active") == 1)
                    && matches(p, r, "user_id") && contains(r.s("key").trim(), p.str("title"), p.str("content"))
                    && (!r.has("subject_id") || subjectOf(p.str("specialty_id")).equals(r.s("subject_id")))
                    && (!r.has("reply_user_id") || !st.rows("paper_reply", x -> x.num("paper_id") == p.id()
                            && x.num("user_id") == r.id("reply_user_id")).isEmpty()));
            return restList(newest(rows, "createddate"), r, p -> paperRow(p, r.id("favor_user_id")));
        });
        srv.rest("POST", "paper", this::post);
        srv.rest("PUT", "paper", r -> {
            Row p = st.get("paper", r.id("id"));
            if (p == null) return fail(1);
            for (String k : new String[]{"title", "content"}) if (r.params.containsKey(k)) p.put(k, r.s(k));
            if (r.has("is_active")) p.put("is_active", r.i("is_active", 0));
            return ok();
        });
        srv.rest("PUT", "paper/read", r -> {
            Row p = st.get("paper", r.id("id"));
            if (p == null) return fail(1);
            p.put("read_count", p.num("read_count") + 1);
            return ok();
        });
        srv.rest("GET", "paper_reply/list", r -> restList(newest(st.where("paper_reply", "paper_id", r.id("paper_id")), "created_on"), r, x -> {
            Row u = st.user(x.num("user_id")), at = st.user(x.num("at"));
            return text(x, "id", "paper_id", "content", "created_on")
                    .put("at_user_id", at == null ? "" : at.str("id")).put("at_user_name", name(at))
                    .put("paper_reply_user_id", x.str("user_id")).put("paper_reply_user_name", col(u, "username"))
                    .put("paper_reply_user_mobile", col(u, "mobile")).put("paper_reply_user_school", col(u, "school"))
                    .put("paper_reply_user_ownertype", col(u, "ownertype")).put("paper_reply_user_headpic", srv.imgUrl(col(u, "headpic")));
        }));
        srv.rest("POST", "paper_reply", r -> {
            Row p = st.get("paper", r.id("paper_id")), u = user(r, "user_id"), at = user(r, "at");
            String content = r.s("content");
            if (p == null || u == null || (content.isEmpty() && at == null) || content.length() >= 500) return fail(1);
            if (u.num("ban_speak") != 0) return banned();
            Row x = st.insert("paper_reply", Row.of("paper_id", p.id(), "user_id", u.id(), "content", content,
                    "at", at == null ? 0 : at.id(), "created_on", Store.now()));
            p.put("reply_count", p.num("reply_count") + 1);
            if (p.num("user_id") != u.id() && st.user(p.num("user_id")) != null)
                notify(p.num("user_id"), 2, name(u) + "回复了你的帖子", content, p.id(), u.id());
            if (at != null && at.id() != u.id()) notify(at.id(), 5, name(u) + "在评论@到了你", content, p.id(), u.id());
            return data(new JSONObject().put("id", x.id()).put("ban_speak", 0));
        });
        srv.rest("POST", "paper_favor", r -> {
            Row p = st.get("paper", r.id("paper_id")), u = user(r, "user_id");
            if (p == null || u == null) return fail(1);
            if (!st.rows("paper_favor", f -> f.num("user_id") == u.id() && f.num("paper_id") == p.id()).isEmpty()) return fail(1);
            st.insert("paper_favor", Row.of("user_id", u.id(), "paper_id", p.id()));
            p.put("favor", p.num("favor") + 1);
            return ok();
        });
    }

    private static JSONObject banned() throws Exception {
        return data(new JSONObject().put("ban_speak", 1).put("msg", "您已被禁言，暂时不能发言"));
    }

    /** Library papers (type 4) of the request's category that pass the filter, newest first. */
    private List<Row> library(Req r, java.util.function.Predicate<Row> p) {
        return newest(st.rows("paper", x -> x.num("type") == 4 && x.num("type_id") == r.i("type_id", -1) && p.test(x)), "createddate");
    }

    /** A row of the PHP paper lists (my generated papers, library papers, paper search). */
    private JSONObject listRow(Row p) throws Exception {
        return new JSONObject().put("id", p.id()).put("title", p.str("title")).put("description", p.str("description"))
                .put("createdate", p.str("createddate")).put("url", url(p));
    }

    private static String url(Row p) { return p.str("content_html").startsWith("http") ? p.str("content_html") : ""; }

    /** A row of the REST paper list, with the author joined. */
    private JSONObject paperRow(Row p, int favorUser) throws Exception {
        Row u = st.user(p.num("user_id"));
        Row sp = st.get("specialty", Store.toInt(p.str("specialty_id"), -1));
        boolean favored = !st.rows("paper_favor", f -> f.num("user_id") == favorUser && f.num("paper_id") == p.id()).isEmpty();
        JSONObject o = text(p, "id", "title", "content", "createddate", "user_id", "specialty_id");
        for (String k : new String[]{"type", "read_count", "reply_count", "favor", "is_active"}) o.put(k, String.valueOf(p.num(k)));
        return o
                .put("content_html", p.num("type") == 4 ? url(p) : p.str("content_html"))
                .put("pic1", srv.imgUrl(p.str("pic1"))).put("pic2", srv.imgUrl(p.str("pic2")))
                .put("is_favor", favored ? 1 : 0).put("recommendflag", "0")
                .put("username", col(u, "username")).put("mobile", col(u, "mobile")).put("headpic", srv.imgUrl(col(u, "headpic")))
                .put("school", col(u, "school")).put("ownertype", col(u, "ownertype")).put("specialty", col(sp, "name"));
    }

    /** A post (type 1, up to two pictures) or a handwritten paper (type 2, draft or published). */
    private JSONObject post(Req r) throws Exception {
        Row u = user(r, "user_id");
        int type = r.i("type", 1);
        if (u == null || (type != 1 && type != 2)) return fail(1);
        if (u.num("ban_speak") != 0) return banned();
        Row p = st.insert("paper", Row.of("type", type, "user_id", u.id(), "specialty_id", r.has("specialty_id") ? r.s("specialty_id") : "",
                "title", r.s("title"), "content", r.s("content"), "content_html", "", "pic1", "", "pic2", "",
                "is_active", r.i("is_active", 1), "read_count", 0, "reply_count", 0, "favor", 0, "createddate", Store.now()));
        for (Req.Upload f : r.files) {
            if (!(f.field.equals("pic1") || f.field.equals("pic2")) || f.data.length == 0) continue;
            String name = "paper" + p.id() + "_" + f.field + ".jpg";
            st.files.put(name, f.data);
            p.put(f.field, srv.imgUrl(name));
        }
        return data(new JSONObject().put("id", p.id()).put("ban_speak", 0));
    }

    /** Sentences of stored library papers that contain one of the keywords, saved as the user's generated paper. */
    private JSONObject create(Req r) throws Exception {
        Row u = user(r, "uid");
        String keywords = r.s("keywords").trim();
        if (u == null || keywords.isEmpty()) return fail(1);
        List<String> terms = new ArrayList<>(Arrays.asList(keywords.split("[\\s,，、;；]+")));
        List<String> found = new ArrayList<>();
        for (Row p : st.rows("paper", x -> x.num("type") == 4)) {
            for (String s : (p.str("title") + "\n" + p.str("content")).split("[\\n。！？!?]+")) {
                s = s.trim();
                for (String t : terms) if (!t.isEmpty() && s.contains(t) && !found.contains(s + "。")) { found.add(s + "。"); break; }
            }
        }
        if (found.isEmpty()) return fail(1, "无内容生成");
        String content = String.join("\n", found);
        st.insert("paper", Row.of("type", GENERATED, "user_id", u.id(), "title", keywords, "content", content,
                "description", found.get(0), "is_active", 1, "createddate", Store.now()));
        return ok().put("content", content);
    }
}
