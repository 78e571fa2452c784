// Stand-in backend for tests and the start command (not part of the app): one table row.
package com.evdevan.server;

import java.util.LinkedHashMap;

/** A table row: column name to value (String, Integer, Double). Null-safe readers. */
public final class Row extends LinkedHashMap<String, Object> {

    public static Row of(Object... kv) {
        Row r = new Row();
        for (int i = 0; i + 1 < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    /** Value as text, "" when absent or null. Whole doubles lose their ".0". */
    public String str(String k) {
        Object v = get(k);
        if (v == null) return "";
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    /** Value as int, 0 when absent or not numeric. */
    public int num(String k) {
        Object v = get(k);
        if (v instanceof Number) return ((Number) v).intValue();
        return Store.toInt(v == null ? null : v.toString(), 0);
    }

    public int id() { return num("id"); }
}
