// Stand-in backend for tests and the start command (not part of the app): accounts and profiles (the app's web API).
package com.evdevan.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** login, regist, passwords, SMS codes, profile reads and updates, user search, invites. */
final class AccountApi extends Api {
    private final Random random = new Random();

    AccountApi(StandInServer s) { super(s); }

    @Override
    void register() {
        srv.php("login", this::login);
        srv.php("regist", this::regist);
        srv.php("sendmsg", r -> {
            if (!r.has("mobile")) return fail(1);
            String code = String.valueOf(100000 + random.nextInt(900000));
            st.smsCodes.put(r.s("mobile"), code);
            return ok().put("code", code);
        });
        srv.php("findpassword", r -> {
            Row u = st.where("user", "mobile", r.s("userinfo")).stream().findFirst().orElse(null);
            if (u == null || !r.has("userinfo") || !r.has("password")) return fail(1);
            u.put("password", r.s("password"));
            return ok();
        });
        srv.php("changepassword", r -> {
            Row u = user(r, "uid");
            if (u == null || !r.has("new_pw")) return fail(1);
            if (!u.str("password").equals(r.s("old_pw"))) return fail(2);
            u.put("password", r.s("new_pw"));
            return ok();
        });
        srv.php("getuserinfo", r -> {
            Row u = user(r, "uid");
            if (u == null) return fail(1);
            int birth = u.num("birday");
            return ok().put("realname", u.str("realname")).put("sex", u.str("sex"))
                    .put("age", birth > 0 ? String.valueOf(year() - birth) : "")
                    .put("jobtitle", u.num("ownertype") > 0 ? u.str("ownertype") : "").put("school", u.str("school"));
        });
        srv.php("updateuserinfo", r -> {
            Row u = user(r, "uid");
            if (u == null) return fail(1);
            for (String k : new String[]{"realname", "sex", "school"}) if (r.params.containsKey(k)) u.put(k, r.s(k));
            if (r.has("age")) u.put("birday", String.valueOf(year() - r.i("age", 0)));
            // this screen's codes: "0" teacher, "1" student (stored as undergraduate)
            if (r.s("jobtitle").equals("0")) u.put("ownertype", 1);
            else if (r.s("jobtitle").equals("1")) u.put("ownertype", 2);
            return ok();
        });
        srv.php("changeuserimg", r -> {
            Row u = user(r, "id");
            if (u == null || !r.has("headpic")) return fail(1);
            u.put("headpic", r.s("headpic"));
            return ok();
        });
        srv.php("getmeinfo", r -> {
            Row u = user(r, "uid");
            if (u == null) return fail(1);
            int unread = st.rows("usernotice", n -> n.num("touid") == u.id() && n.str("readstatus").equals("0")).size();
            return ok().put("notice_num", String.valueOf(unread))
                    .put("paper_num", String.valueOf(papers(u, 3, false)))
                    .put("service_aboutme", cfg("service_aboutme")).put("service_tel", cfg("service_tel"))
                    .put("invite_url", cfg("invite_url") + u.id());
        });
        srv.rest("GET", "user", r -> {
            Row u = user(r, "id");
            return u == null ? fail(1) : data(profile(u));
        });
        srv.rest("PUT", "user", r -> update(r, "username", "sex", "birday", "school", "grade", "weixin", "alipay",
                "alipay_name", "alipay_mobile", "shop", "description"));
        srv.rest("POST", "user", r -> update(r, "realname"));
        srv.rest("GET", "user/list", r -> {
            String key = r.s("key").trim();
            List<Row> us = st.rows("user", u -> contains(key, u.str("username"), u.str("mobile"), u.str("school"))
                    && (!r.has("subject_id") || subjectOf(u.str("specialty_id")).equals(r.s("subject_id"))));
            List<Row> sorted = new ArrayList<>(us);
            sorted.sort((a, b) -> {
                int c = Double.compare(avgScore(b.id()), avgScore(a.id()));
                return c != 0 ? c : Integer.compare(a.id(), b.id());
            });
            return restList(sorted, r, u -> text(u, "id", "username", "mobile", "school")
                    .put("ownertype", String.valueOf(u.num("ownertype"))).put("headpic", srv.imgUrl(u.str("headpic")))
                    .put("paper_reply_count", String.valueOf(st.where("paper_reply", "user_id", u.id()).size()))
                    .put("user_avg_score", String.valueOf(avgScore(u.id()))));
        });
        srv.rest("GET", "invite/list", r -> restList(newest(st.where("user", "inviter", r.id("user_id")), "created"), r, u -> {
            List<Row> posts = st.rows("paper", p -> p.num("user_id") == u.id() && (p.num("type") == 1 || p.num("type") == 2));
            String first = posts.isEmpty() ? "" : newest(posts, "createddate").get(posts.size() - 1).str("createddate");
            return new JSONObject().put("id", u.str("id")).put("username", name(u)).put("status", first).put("createdate", u.str("created"));
        }));
    }

    private String cfg(String k) { String v = st.config.get(k); return v == null ? "" : v; }

    private JSONObject login(Req r) throws Exception {
        Row u = st.user(r.s("username"));
        if (u == null || !r.has("password")) return fail(1);
        String pw = r.s("password");
        if (!pw.equals(u.str("password")) && !pw.equals(st.smsCodes.get(u.str("mobile")))) return fail(1);
        return session(u).put("ownertype", String.valueOf(u.num("ownertype")))
                .put("specialty_id", u.str("specialty_id")).put("subject_id", subjectOf(u.str("specialty_id")));
    }

    private JSONObject regist(Req r) throws Exception {
        String mobile = r.s("mobile");
        if (!r.has("mobile") || !r.has("password")) return fail(1);
        if (st.user(mobile) != null) return fail(2);
        Row inviter = null;
        if (r.has("invite_code")) {
            inviter = st.where("user", "myinvite_code", r.s("invite_code")).stream().findFirst().orElse(null);
            if (inviter == null) return fail(3);
        }
        String code;
        do { code = Integer.toString(100000 + random.nextInt(30000000), 36).toUpperCase(); }
        while (!st.where("user", "myinvite_code", code).isEmpty());
        Row u = st.insert("user", Row.of("username", "", "mobile", mobile, "password", r.s("password"), "realname", "",
                "sex", "", "birday", "", "ownertype", 0, "school", "", "grade", "", "specialty_id", "", "weixin", "",
                "alipay", "", "shop", "", "description", "", "headpic", "", "coin", 0, "myinvite_code", code,
                "inviter", inviter == null ? 0 : inviter.id(), "ban_speak", 0, "created", Store.now()));
        u.put("jpushalias", "u" + u.id());
        return session(u);
    }

    private static JSONObject session(Row u) throws Exception {
        return ok().put("id", u.id()).put("username", u.str("username")).put("mobile", u.str("mobile"))
                .put("headpic", u.str("headpic")).put("jpushalias", u.str("jpushalias"))
                .put("myinvite_code", u.str("myinvite_code"));
    }

    /** Sets the present keys; jobtitle and specialty_id only when meaningful. */
    private JSONObject update(Req r, String... keys) throws Exception {
        Row u = user(r, "id");
        if (u == null) return fail(1);
        for (String k : keys) if (r.params.containsKey(k) && !r.s(k).equals("null")) u.put(k, r.s(k));
        int job = r.i("jobtitle", 0);
        if (job >= 1 && job <= 5) u.put("ownertype", job);
        if (r.has("specialty_id")) {
            if (st.get("specialty", r.id("specialty_id")) == null) return fail(1);
            u.put("specialty_id", r.s("specialty_id"));
        }
        return ok();
    }

    /** Counts a user's papers of a type (published only when asked). */
    int papers(Row u, int type, boolean activeOnly) {
        return st.rows("paper", p -> p.num("user_id") == u.id() && p.num("type") == type && (!activeOnly || p.num("is_active") == 1)).size();
    }

    private JSONObject profile(Row u) throws Exception {
        Row sp = st.get("specialty", Store.toInt(u.str("specialty_id"), -1));
        Row sub = sp == null ? null : st.get("subject", sp.num("subject_id"));
        int favor = 0;
        for (Row p : st.where("paper", "user_id", u.id())) favor += p.num("favor");
        return text(u, "id", "username", "mobile", "realname", "sex", "birday", "school", "grade", "weixin", "alipay",
                "shop", "description", "specialty_id", "myinvite_code")
                .put("headpic", srv.imgUrl(u.str("headpic")))
                .put("ownertype", u.num("ownertype"))
                .put("subject_id", sub == null ? "" : sub.str("id"))
                .put("subject_name", sub == null ? "" : sub.str("name"))
                .put("specialty_name", sp == null ? "" : sp.str("name"))
                .put("paper_reply_count", String.valueOf(st.where("paper_reply", "user_id", u.id()).size()))
                .put("user_avg_score", String.valueOf(avgScore(u.id())))
                .put("posts_count", String.valueOf(papers(u, 1, true)))
                .put("paper_count", String.valueOf(papers(u, 2, false)))
                .put("generate_count", String.valueOf(papers(u, 3, false)))
                .put("get_favor", String.valueOf(favor))
                .put("coin", String.valueOf(u.num("coin")));
    }
}
