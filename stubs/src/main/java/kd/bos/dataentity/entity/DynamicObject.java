// Stand-in for the host platform: a data row over a map with case-insensitive property names.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * A row of an entity. Property names are stored lower-cased, so {@code taskId} and
 * {@code taskid} are the same property. The primary key is the property {@code id}.
 */
public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    private static String key(String prop) {
        return prop.toLowerCase(Locale.ROOT);
    }

    public void set(String prop, Object value) {
        values.put(key(prop), value);
    }

    public Object get(String prop) {
        return values.get(key(prop));
    }

    /** Null when absent; the pk text for a row value; otherwise String.valueOf. */
    public String getString(String prop) {
        Object v = get(prop);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        return String.valueOf(v);
    }

    /** False when absent; a Boolean, or the text "true" or "1". */
    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = String.valueOf(v).trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** 0 when absent; a number, or its text. */
    public int getInt(String prop) {
        Object v = get(prop);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return Integer.parseInt(String.valueOf(v).trim());
    }

    /** A Date, or a number of milliseconds; null otherwise. */
    public Date getDate(String prop) {
        Object v = get(prop);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return null;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** A nested row; a bare id reads back as a row whose pk is that id; null when absent. */
    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicObject ref = new DynamicObject(prop);
        ref.set("id", v);
        return ref;
    }

    /** The entry rows; an empty collection when absent. */
    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = get(prop);
        return v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v;
    }

    public MainEntityType getDataEntityType() {
        return new MainEntityType(entityName);
    }

    /** Stand-in internals for the store: the property map (lower-cased names). */
    public Map<String, Object> properties() {
        return values;
    }

    /** Stand-in internals for the store: a deep copy (entry rows and nested rows copied too). */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(entityName);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy();
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row == null ? null : row.copy());
                }
                v = rows;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }
}
