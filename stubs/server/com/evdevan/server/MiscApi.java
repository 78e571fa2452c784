// Stand-in backend for tests and the start command (not part of the app): texts, settings, subjects, uploads (the app's web API).
package com.evdevan.server;

import org.json.JSONArray;
import org.json.JSONObject;

/** Config texts, feedback, subject list, notification settings, the avatar upload. */
final class MiscApi extends Api {
    MiscApi(StandInServer s) { super(s); }

    @Override
    void register() {
        srv.php("service_protocol", r -> configText("service_protocol"));
        srv.php("getcommonqa", r -> configText("service_commonqa"));
        srv.php("getservice_tel", r -> {
            JSONObject o = configText("service_aboutme");
            return o.getInt("result") != 0 ? o : o.put("service_tel", st.config.getOrDefault("service_tel", ""));
        });
        srv.php("submitfeedback", r -> {
            if (!r.has("content")) return fail(1);
            st.insert("feedback", Row.of("uid", r.i("uid", 0), "content", r.s("content"), "mobile", r.s("mobile"), "created", Store.now()));
            return ok();
        });
        srv.rest("GET", "config", r -> {
            String v = st.config.get(r.s("keyword"));
            return v == null ? fail(1) : data(new JSONObject().put("keyword", r.s("keyword")).put("value", v));
        });
        srv.rest("GET", "subject", r -> {
            JSONArray subjects = new JSONArray();
            for (Row s : st.table("subject")) {
                JSONArray sp = new JSONArray();
                for (Row p : st.where("specialty", "subject_id", s.id())) sp.put(text(p, "id", "name"));
                subjects.put(text(s, "id", "name").put("specialty", sp));
            }
            return data(subjects);
        });
        srv.rest("GET", "user_config/list", r -> {
            JSONArray a = new JSONArray();
            if (user(r, "user_id") != null) {
                for (int type = 1; type <= 3; type++) a.put(new JSONObject().put("type", String.valueOf(type))
                        .put("is_enable", setting(r.id("user_id"), type) == null ? "1" : setting(r.id("user_id"), type).str("is_enable")));
            }
            return data(a);
        });
        srv.rest("*", "user_config/change", r -> {
            int type = r.i("type", 0);
            String en = r.s("is_enable");
            if (user(r, "user_id") == null || type < 1 || type > 3 || !(en.equals("0") || en.equals("1"))) return fail(1);
            Row row = setting(r.id("user_id"), type);
            if (row == null) st.insert("user_config", Row.of("user_id", r.id("user_id"), "type", type, "is_enable", en));
            else row.put("is_enable", en);
            return ok();
        });
        srv.php("upload", r -> {
            Req.Upload f = r.files.isEmpty() ? null : r.files.get(0);
            if (f == null || f.data.length == 0) return fail(1);
            String name = f.filename.replaceAll(".*[/\\\\]", "");
            if (name.isEmpty()) name = "upload_" + System.nanoTime() + ".jpg";
            st.files.put(name, f.data);
            return ok().put("filename", name);
        });
    }

    private JSONObject configText(String key) throws Exception {
        String v = st.config.get(key);
        return v == null ? fail(1) : ok().put(key, v);
    }

    private Row setting(int uid, int type) {
        for (Row c : st.where("user_config", "user_id", uid)) if (c.num("type") == type) return c;
        return null;
    }
}
