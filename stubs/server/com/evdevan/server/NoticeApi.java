// Stand-in backend for tests and the start command (not part of the app): notices, comments, tutoring, appeals, reports (the app's web API).
package com.evdevan.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Notices; user comments (ratings) of a tutoring session; tutor sessions; appeals; chat reports. */
final class NoticeApi extends Api {
    NoticeApi(StandInServer s) { super(s); }

    @Override
    void register() {
        srv.rest("GET", "usernotice/list", r -> {
            int type = r.i("type", 1);
            List<Row> rows = st.rows("usernotice", n -> n.num("touid") == r.id("user_id") && (type == 1 ? n.num("type") == 1 : n.num("type") >= 2));
            return restList(newest(rows, "createddate"), r, n -> {
                Row a = st.user(n.num("user_id"));
                return text(n, "id", "touid", "type", "title", "content", "url", "readstatus", "createddate", "paper_id", "user_id")
                        .put("headpic", srv.imgUrl(col(a, "headpic"))).put("username", col(a, "username")).put("mobile", col(a, "mobile"));
            });
        });
        srv.php("readusernotice", r -> {
            Row n = st.get("usernotice", r.id("id"));
            if (n == null) return fail(1);
            n.put("readstatus", "1");
            return ok();
        });
        srv.rest("GET", "user_comment/list", r -> restList(newest(st.rows("user_comment",
                c -> matches(c, r, "teacher_user_id", "comment_user_id")), "created_on"), r, c -> {
            Row u = st.user(c.num("comment_user_id"));
            return text(c, "id", "score", "comment", "created_on", "comment_user_id", "teacher_user_id", "tutor_id")
                    .put("cu_user_name", name(u)).put("comment_user_headpic", srv.imgUrl(col(u, "headpic")))
                    .put("comment_user_school", col(u, "school")).put("comment_user_ownertype", col(u, "ownertype"));
        }));
        srv.rest("POST", "user_comment", this::comment);
        srv.rest("POST", "tutor", r -> {
            Row teacher = userRef(r.s("teacher_user")), student = userRef(r.s("tutor_user"));
            int days = r.i("duration", 0);
            double coin;
            try { coin = Double.parseDouble(r.s("coin")); } catch (NumberFormatException e) { return fail(1); }
            if (teacher == null || student == null || days <= 0 || coin < 0 || !r.has("title")) return fail(1);
            Row t = st.insert("tutor", Row.of("teacher_user", teacher.id(), "tutor_user", student.id(), "title", r.s("title"),
                    "duration", days, "coin", r.s("coin"), "created_on", Store.now()));
            return data(new JSONObject().put("id", t.id()).put("created_on", t.str("created_on")));
        });
        srv.rest("GET", "tutor/list", r -> {
            List<Row> rows = st.rows("tutor", t -> (!r.has("tutor_user_id") || t.num("tutor_user") == r.id("tutor_user_id"))
                    && (!r.has("teacher_user_id") || t.num("teacher_user") == r.id("teacher_user_id")));
            return restList(newest(rows, "created_on"), r, t -> {
                Row teacher = st.user(t.num("teacher_user"));
                return text(t, "id", "title", "created_on", "duration", "coin")
                        .put("left_over", String.valueOf(leftOver(t))).put("tutor_user_id", t.str("tutor_user"))
                        .put("teacher_user_id", t.str("teacher_user")).put("teacher_user_name", name(teacher))
                        .put("teacher_user_headpic", srv.imgUrl(col(teacher, "headpic"))).put("mobile", col(teacher, "mobile"))
                        .put("is_comment", commentOf(t.id()) == null ? "0" : "1");
            });
        });
        srv.rest("POST", "appeal", r -> {
            if (!r.has("content") || !r.has("tutor_id")) return fail(1);
            Row a = st.insert("appeal", Row.of("tutor_id", r.s("tutor_id"), "content", r.s("content"), "contact", r.s("contact"),
                    "appeal_user_id", r.s("appeal_user_id"), "created_on", Store.now()));
            List<String> pics = new ArrayList<>();
            for (Req.Upload f : r.files) {
                if (f.data.length == 0) continue;
                String name = "appeal" + a.id() + "_" + (pics.size() + 1) + ".jpg";
                st.files.put(name, f.data);
                pics.add(name);
            }
            a.put("pics", String.join(",", pics));
            return ok();
        });
        srv.rest("POST", "user_report", r -> {
            if (!r.has("mobile") || !r.has("reason")) return fail(1);
            Row u = userRef(r.s("mobile"));
            st.insert("user_report", Row.of("mobile", r.s("mobile"), "user_id", u == null ? 0 : u.id(), "reason", r.s("reason"),
                    "created_on", Store.now()));
            return ok();
        });
    }

    /** Days left of a session (0 when finished). */
    private static int leftOver(Row t) {
        java.util.Calendar c = date(t.str("created_on"));
        long days = c == null ? 0 : (System.currentTimeMillis() - c.getTimeInMillis()) / 86400000L;
        return (int) Math.max(0, t.num("duration") - days);
    }

    private Row commentOf(int tutorId) {
        List<Row> cs = st.where("user_comment", "tutor_id", tutorId);
        return cs.isEmpty() ? null : cs.get(0);
    }

    /** A rating of a teacher: tutor_id, teacher_user_id, comment_user_id, score 0-100, comment. Once per session. */
    private JSONObject comment(Req r) throws Exception {
        Row t = st.get("tutor", r.id("tutor_id"));
        Row teacher = user(r, "teacher_user_id");
        if (teacher == null && t != null) teacher = st.user(t.num("teacher_user"));
        Row author = user(r, "comment_user_id");
        double score;
        try { score = Double.parseDouble(r.s("score")); } catch (NumberFormatException e) { return fail(1); }
        if (teacher == null || author == null || score < 0 || score > 100 || (r.has("tutor_id") && t == null)) return fail(1);
        if (t != null && (t.num("teacher_user") != teacher.id() || commentOf(t.id()) != null)) return fail(1);
        Row c = st.insert("user_comment", Row.of("teacher_user_id", teacher.id(), "comment_user_id", author.id(),
                "tutor_id", t == null ? 0 : t.id(), "score", score == Math.rint(score) ? (Object) (int) score : (Object) score,
                "comment", r.s("comment"), "created_on", Store.now()));
        return data(new JSONObject().put("id", c.id()));
    }
}
