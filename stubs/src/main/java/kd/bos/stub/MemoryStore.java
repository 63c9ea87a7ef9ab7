// Stand-in for the host platform: the in-memory store that replaces the database.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * Rows per entity, in memory. Rows go in and come out as copies. All access is synchronized,
 * since pool threads use the store too.
 */
public final class MemoryStore {
    private static final Log log = LogFactory.getLog(MemoryStore.class);
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();

    private MemoryStore() {
    }

    /**
     * Adds the rows of {"entity": [ {row}, ... ], ...}. A nested object becomes a reference row
     * and an array becomes entry rows (both named after the property); other values stay as
     * parsed. Every entity named is known, even with no rows.
     */
    public static synchronized void fill(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            List<DynamicObject> rows = table(e.getKey());
            JSONArray array = (JSONArray) e.getValue();
            if (array != null) {
                for (Object o : array) {
                    rows.add(toRow(e.getKey(), (JSONObject) o));
                }
            }
        }
    }

    /** Forgets all rows and entities. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Stand-in internals: whether the entity is listed in the data or had a row saved. */
    public static synchronized boolean knows(String entity) {
        return TABLES.containsKey(entity);
    }

    /** Stand-in internals: copies of the rows passing all filters, sorted by "field asc|desc" if given. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        List<DynamicObject> rows = TABLES.get(entity);
        if (rows != null) {
            for (DynamicObject row : rows) {
                if (passes(row, filters)) {
                    result.add(row.copy());
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> cmp = byField(parts[0]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                cmp = cmp.reversed();
            }
            Collections.sort(result, cmp);
        }
        return result;
    }

    /** Stand-in internals: a copy of the row whose id text equals the pk's text, or null. */
    public static synchronized DynamicObject findByPk(String entity, Object pk) {
        List<DynamicObject> rows = TABLES.get(entity);
        if (rows != null && pk != null) {
            for (DynamicObject row : rows) {
                if (String.valueOf(pk).equals(String.valueOf(row.getPkValue()))) {
                    return row.copy();
                }
            }
        }
        return null;
    }

    /**
     * Stand-in internals: inserts the row, or replaces the one with the same id. A row without
     * id gets a new one (set on the given row too). Each save is logged.
     */
    public static synchronized void save(DynamicObject row) {
        String entity = row.getDataEntityType().getName();
        Object pk = row.getPkValue();
        if (pk == null || "".equals(pk)) {
            row.set("id", DB.genLongId(entity));
        }
        List<DynamicObject> rows = table(entity);
        DynamicObject stored = row.copy();
        String id = String.valueOf(stored.getPkValue());
        boolean replaced = false;
        for (int i = 0; i < rows.size(); i++) {
            if (id.equals(String.valueOf(rows.get(i).getPkValue()))) {
                rows.set(i, stored);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            rows.add(stored);
        }
        log.info("保存 {}: {}", entity, JSON.toJSONString(toJson(stored)));
    }

    private static List<DynamicObject> table(String entity) {
        List<DynamicObject> rows = TABLES.get(entity);
        if (rows == null) {
            rows = new ArrayList<>();
            TABLES.put(entity, rows);
        }
        return rows;
    }

    private static boolean passes(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Numbers numerically, dates by time, anything else as text; a missing value first. */
    private static Comparator<DynamicObject> byField(final String field) {
        return new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject a, DynamicObject b) {
                Object x = a.get(field);
                Object y = b.get(field);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                if (x instanceof Number && y instanceof Number) {
                    return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
                }
                if (x instanceof Date && y instanceof Date) {
                    return Long.compare(((Date) x).getTime(), ((Date) y).getTime());
                }
                return String.valueOf(x).compareTo(String.valueOf(y));
            }
        };
    }

    private static DynamicObject toRow(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                v = toRow(e.getKey(), (JSONObject) v);
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                for (Object o : (JSONArray) v) {
                    entries.add(toRow(e.getKey(), (JSONObject) o));
                }
                v = entries;
            }
            row.set(e.getKey(), v);
        }
        return row;
    }

    /** The row as a JSON object for the log: nested rows and entry rows in full. */
    private static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : row.properties().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = toJson((DynamicObject) v);
            } else if (v instanceof DynamicObjectCollection) {
                JSONArray entries = new JSONArray();
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    entries.add(entry == null ? null : toJson(entry));
                }
                v = entries;
            }
            json.put(e.getKey(), v);
        }
        return json;
    }
}
