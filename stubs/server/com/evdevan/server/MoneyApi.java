// Stand-in backend for tests and the start command (not part of the app): coins, records, withdrawals, coupons (the app's web API).
package com.evdevan.server;

import java.util.Calendar;

/** Coin balance, account records, withdrawals (with their notices), coupons. */
final class MoneyApi extends Api {
    MoneyApi(StandInServer s) { super(s); }

    @Override
    void register() {
        srv.rest("GET", "user/coin", r -> {
            Row u = user(r, "id");
            return u == null ? fail(1) : data(new org.json.JSONObject().put("id", u.id()).put("coin", u.num("coin")));
        });
        srv.rest("GET", "account/list", r -> restList(newest(st.where("account", "user_id", r.id("user_id")), "created_on"), r, a -> {
            Calendar c = date(a.str("created_on"));
            int week = c == null ? 0 : (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // Monday 1 .. Sunday 7
            return text(a, "id", "user_id", "target_user_id", "coin", "type", "created_on")
                    .put("month", c == null ? "" : String.valueOf(c.get(Calendar.MONTH) + 1)).put("week", c == null ? "" : String.valueOf(week))
                    .put("user_headpic", srv.imgUrl(col(st.user(a.num("user_id")), "headpic")))
                    .put("target_user_headpic", srv.imgUrl(col(st.user(a.num("target_user_id")), "headpic")));
        }));
        srv.rest("POST", "withdrawal", r -> {
            Row u = user(r, "user_id");
            int amount = r.i("coin", 0);
            if (u == null || amount <= 0 || amount > u.num("coin")) return fail(1);
            Row w = st.insert("withdrawal", Row.of("user_id", u.id(), "coin", amount, "money", r.i("money", amount), "status", 0,
                    "created_on", Store.now(), "weixin", u.str("weixin"), "alipay", u.str("alipay"),
                    "alipay_name", u.str("alipay_name"), "alipay_mobile", u.str("alipay_mobile")));
            u.put("coin", u.num("coin") - amount);
            st.insert("account", Row.of("user_id", u.id(), "target_user_id", 0, "coin", amount, "type", 4, "created_on", Store.now()));
            return data(new org.json.JSONObject().put("id", w.id()));
        });
        srv.rest("GET", "withdrawal/list", r -> restList(newest(st.where("withdrawal", "user_id", r.id("user_id")), "created_on"), r,
                w -> text(w, "id", "user_id", "coin", "money", "status", "created_on", "weixin", "alipay", "alipay_name", "alipay_mobile")));
        srv.php("mycoupon", r -> {
            if (user(r, "uid") == null) return fail(1);
            java.util.List<Row> cs = newest(st.where("user_coupon", "uid", r.id("uid")), "createdate");
            long usable = cs.stream().filter(c -> c.num("status") == 1).count();
            return phpList(cs, r, c -> new org.json.JSONObject().put("id", c.id()).put("couponid", c.num("couponid"))
                    .put("status", c.num("status")).put("createdate", c.str("createdate"))
                    .put("picname", col(st.get("coupon", c.num("couponid")), "picname")))
                    .put("total_num_ok", usable).put("coupon_info", st.config.getOrDefault("coupon_info", ""));
        });
        srv.php("usecoupon", r -> {
            Row c = st.get("user_coupon", r.id("id"));
            if (c == null || c.num("status") != 1) return fail(1);
            c.put("status", 0);
            return ok();
        });
    }
}
