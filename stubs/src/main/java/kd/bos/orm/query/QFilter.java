// Stand-in for the host platform: a filter on one field ("=" or "in"), values compared as text.
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String field;
    private final String op;
    private final Object value;

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    /**
     * Stand-in internals for the store: whether the row passes. "=" compares texts, and a row
     * without the field matches only the value false. "in" takes a collection and matches when any element's text
     * equals the field's text.
     */
    public boolean matches(DynamicObject row) {
        Object actual = row.get(field);
        if ("=".equals(op)) {
            if (actual == null) {
                return "false".equals(text(value));
            }
            return text(actual).equals(text(value));
        }
        if ("in".equalsIgnoreCase(op)) {
            if (actual == null || value == null) {
                return false;
            }
            String actualText = text(actual);
            for (Object o : (Collection<?>) value) {
                if (actualText.equals(text(o))) {
                    return true;
                }
            }
            return false;
        }
        throw new UnsupportedOperationException("QFilter stand-in supports only = and in: " + op);
    }

    private static String text(Object o) {
        if (o instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) o).getPkValue());
        }
        return String.valueOf(o);
    }
}
