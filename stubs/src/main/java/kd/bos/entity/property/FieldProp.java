/*
 * Stand-in for the Kingdee Cosmic platform's FieldProp: a plain field of an entity (metadata types text, combo,
 * multilang, integer, long, decimal, date, boolean; mulcombo, a multi-select combo whose value is the text ",A,B,"
 * and null when nothing is chosen). It gives the default value of a new object and converts what
 * is set into the field's value type (e.g. "1" on a boolean is true, a Long on a text is its decimal string).
 * alias is the SQL column (f<name> unless set).
 */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class FieldProp implements ISimpleProperty {

    private final String name;
    private final String type;
    private final String alias;
    private Object defaultValue;

    public FieldProp(String name, String type, String alias) {
        this.name = name;
        this.type = type;
        this.alias = alias;
    }

    /** 带缺省值（元数据给出时）的字段 */
    public FieldProp(String name, String type, String alias, Object defaultValue) {
        this(name, type, alias);
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The metadata type: text, combo, multilang, integer, long, decimal, date or boolean. */
    public String getType() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public void setValueFast(DynamicObject dataEntity, Object value) {
        dataEntity.set(name, value);
    }

    public Object getDefaultValue() {
        if (defaultValue != null) {
            return convert(defaultValue);
        }
        switch (type) {
            case "text":
            case "combo":
                return "";
            case "multilang":
                return new OrmLocaleValue();
            default:
                return convert(null);
        }
    }

    /** The value in this field's type. */
    public Object convert(Object v) {
        switch (type) {
            case "integer":
                return v instanceof Integer ? v : (int) toLong(v);
            case "long":
                return v instanceof Long ? v : toLong(v);
            case "decimal":
                return toDecimal(v);
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "multilang":
                if (v == null || v instanceof OrmLocaleValue) {
                    return v;
                }
                OrmLocaleValue lv = new OrmLocaleValue();
                if (v instanceof LocaleString) {
                    lv.putAll((LocaleString) v);
                } else if (v instanceof Map) {
                    ((Map<?, ?>) v).forEach((k, s) -> lv.put(String.valueOf(k), s == null ? null : s.toString()));
                } else {
                    lv.setLocaleValue(v.toString());
                }
                return lv;
            default:
                return v == null || v instanceof String ? v : v.toString();
        }
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** A Date from a Date, millis, or a "yyyy-MM-dd[ HH:mm[:ss]]" string; blank is null. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() <= 10 ? "yyyy-MM-dd" : s.length() <= 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
