// Stand-in backend for tests and the start command (not part of the app): news, groups, tags, activities (the app's web API).
package com.evdevan.server;

import org.json.JSONObject;

import java.util.List;
import java.util.function.Predicate;

/** News lists by group/subgroup/tag/audience, search, details with view counts. */
final class NewsApi extends Api {
    NewsApi(StandInServer s) { super(s); }

    @Override
    void register() {
        srv.php("confer_subgroup", r -> phpList(st.where("subgroup", "groupid", r.i("groupid", -1)), r,
                x -> new JSONObject().put("id", x.id()).put("subgroupname", x.str("subgroupname"))));
        srv.php("confer_tag", r -> phpList(st.where("confer_tag", "groupid", r.i("groupid", -1)), r,
                x -> new JSONObject().put("id", x.id()).put("tagname", x.str("tagname"))));
        srv.php("confer_newsinfo", r -> news(r, n -> (r.i("subgroup_id", 0) == 0 || n.num("subgroup_id") == r.i("subgroup_id", 0))
                && (r.i("tag_id", 0) == 0 || n.num("tag_id") == r.i("tag_id", 0))));
        srv.php("job_newsinfo", r -> news(r, n -> true));
        srv.php("study_newsinfo", r -> news(r, n -> true));
        srv.php("confer_searchnews", r -> news(r, n -> n.num("realflg") == 0 && !r.s("keywords").trim().isEmpty()
                && contains(r.s("keywords").trim(), n.str("title"), n.str("keywords"), n.str("content"))));
        srv.php("get_newscontent", r -> {
            Row n = st.get("news", r.id("id"));
            if (n == null) return fail(1);
            n.put("viewnum", n.num("viewnum") + 1);
            return text(n, "title", "content", "createdate", "keywords", "viewnum", "content_pic_name", "tel", "url")
                    .put("result", 0).put("id", n.id()).put("emptyflg", n.num("emptyflg"));
        });
        srv.php("get_activitycontent", r -> {
            Row a = st.get("activity", r.id("id"));
            if (a == null) return fail(1);
            a.put("viewnum", a.num("viewnum") + 1);
            return text(a, "title", "content", "keywords", "viewnum", "content_pic_name").put("result", 0);
        });
        srv.php("activity_list", r -> phpList(newest(st.table("activity"), "createdate"), r,
                a -> text(a, "title", "createdate", "listitem_pic_name").put("id", a.id())));
    }

    /** The group's news for the audience (ownertype 1 or 2; other values: all) that pass the filter, newest first. */
    private JSONObject news(Req r, Predicate<Row> p) throws Exception {
        int audience = r.i("ownertype", 0), group = r.i("group_id", -1);
        List<Row> rows = newest(st.rows("news", n -> n.num("group_id") == group && p.test(n)
                && (audience != 1 && audience != 2 || n.num("audience") == 0 || n.num("audience") == audience)), "createdate");
        return phpList(rows, r, n -> text(n, "title", "createdate", "url", "listitem_pic_name", "content_pic_name", "keywords",
                "viewnum", "tel")
                .put("id", n.id()).put("group_id", n.num("group_id")).put("subgroup_id", n.num("subgroup_id")).put("tag_id", n.num("tag_id"))
                .put("realflg", n.num("realflg")).put("emptyflg", n.num("emptyflg")));
    }
}
