/*
 * Stand-in for the Kingdee Cosmic platform's ORM, working on the in-memory store (standin.Store).
 * Queries read copies of the stored records that pass every QFilter, in the order given ("a desc,b.c asc"; empty
 * values first). A filter or select path goes through references ("project.name", "org.id"), entries
 * ("dutyentity.task") and multi-basedata rows ("multicooperationdept.fbasedataid.id"); "x_id" and "x" of a basedata
 * give its id (0 when empty, which "is null" counts as empty). Over entry rows a condition holds when it holds for
 * one row. Values compare by kind: booleans with "1"/'1'/true, numbers as numbers, dates as dates, texts as texts
 * (like: % and _, any case), a referenced object by its id. Flat rows (queryDataSet, QueryServiceHelper.query) hold
 * one value per select path, keyed by the path: ids for references, texts for multilang fields; selecting entry
 * fields gives one row per entry row.
 */
package kd.bos.orm;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ORM {

    /** An empty reference: compares as 0, counts as null for "is null". */
    private static final Object NO_REF = new Object();

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Store.genLongIds(1)[0];
    }

    public long genLongId(DynamicObjectType type) {
        return Store.genLongIds(1)[0];
    }

    public long[] genLongIds(String entity, int count) {
        return Store.genLongIds(count);
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return Store.genLongIds(count);
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Whole objects (with their entries) of the records that pass the filters. */
    public DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        // The select argument is ignored here, so whole objects with all their fields are
        // returned, unlike the platform's ORM query, which reads only the fields named in select.
        DynamicObjectCollection objects = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        objects.addAll(load(entity, filters, null));
        return objects;
    }

    public DynamicObject queryOne(String entity, QFilter[] filters) {
        List<DynamicObject> objects = load(entity, filters, null);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject flat : rows(entity, select, filters, orderBy)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : flat.getDynamicObjectType().getProperties()) {
                values.put(p.getName(), flat.get(p.getName()));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public void update(List<DynamicObject> objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
        }
    }

    /** Copies of the records of an entity that pass the filters, in the order given (null: as stored). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject stored : Store.all(entity)) {
            DynamicObject copy = Store.copyAs(entity, stored);
            if (matches(copy, filters)) {
                objects.add(copy);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                Comparator<DynamicObject> by = Comparator.comparing(o -> first(o, words[0]), ORM::compareForOrder);
                by = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by;
                order = order == null ? by : order.thenComparing(by);
            }
            objects.sort(order);
        }
        return objects;
    }

    /** Flat rows: one value per select path (keyed by it), one row per object, or per entry row when entry fields are selected. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters, String orderBy) {
        Select view = new Select(entity, select);
        DynamicObjectCollection rows = new DynamicObjectCollection(view.type, null);
        for (DynamicObject obj : load(entity, filters, orderBy)) {
            List<DynamicObject> entryRows = view.entry == null ? null : obj.getDynamicObjectCollection(view.entry);
            if (entryRows == null || entryRows.isEmpty()) {
                entryRows = Collections.singletonList(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(view.type);
                for (String path : view.paths) {
                    Object value;
                    if (view.entry != null && path.startsWith(view.entry + ".")) {
                        value = entryRow == null ? null : first(entryRow, path.substring(view.entry.length() + 1));
                    } else {
                        value = first(obj, path);
                    }
                    row.set(path, value == NO_REF ? 0L : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The select paths of a flat query, the row type they make, and the entry whose rows give the rows. */
    private static class Select {
        final List<String> paths = new ArrayList<>();
        final DynamicObjectType type;
        String entry;

        Select(String entity, String select) {
            DynamicObjectType main = EntityMetadataCache.getDataEntityType(entity);
            type = new DynamicObjectType(entity, null);
            for (String item : select.split(",")) {
                String path = item.trim();
                if (path.isEmpty() || paths.contains(path)) {
                    continue;
                }
                paths.add(path);
                DynamicObjectType at = main;
                IDataEntityProperty leaf = null;
                for (String seg : path.split("\\.")) {
                    leaf = at == null ? null : property(at, seg);
                    if (leaf instanceof EntryProp && at == main && entry == null) {
                        entry = leaf.getName();
                    }
                    if (leaf instanceof EntryProp) {
                        at = ((EntryProp) leaf).getItemType();
                    } else if (leaf instanceof BasedataProp) {
                        at = EntityMetadataCache.getDataEntityType(((BasedataProp) leaf).getBaseEntityId());
                    } else {
                        at = null;
                    }
                }
                String kind = leaf instanceof FieldProp ? ((FieldProp) leaf).getType() : "long";
                FieldProp column = new FieldProp(path, "multilang".equals(kind) || "combo".equals(kind) ? "text" : kind, null);
                if ("id".equals(path)) {
                    type.setPrimaryKey(column);
                } else {
                    type.addProperty(column);
                }
            }
        }
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(obj, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(DynamicObject obj, QFilter filter) {
        boolean result = holds(obj, filter.getProperty(), filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            result = "AND".equals(nest.getOp()) ? result && test(obj, nest.getFilter()) : result || test(obj, nest.getFilter());
        }
        return result;
    }

    private static boolean holds(DynamicObject obj, String path, String cp, Object expected) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (path.trim().matches("\\d+")) {
            // 常量条件，如 "1" = 0
            return holds(new BigDecimal(path.trim()), op, expected);
        }
        List<Object> values = values(obj, path);
        if (values.isEmpty()) {
            values.add(null);
        }
        for (Object v : values) {
            if (holds(v, op, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(Object v, String op, Object expected) {
        switch (op) {
            case "is null":
                return v == null || v == NO_REF;
            case "is not null":
                return v != null && v != NO_REF;
            case "in":
            case "not in":
                if (v == null) {
                    return false;
                }
                boolean found = false;
                for (Object item : items(expected)) {
                    Integer c = compare(v, item);
                    found |= c != null && c == 0;
                }
                return found == "in".equals(op);
            case "like":
            case "not like":
                if (v == null || expected == null) {
                    return false;
                }
                String regex = Pattern.quote(normalize(expected).toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                boolean like = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(normalize(v).toString()).matches();
                return like == "like".equals(op);
            default:
                Integer c = compare(v, expected);
                if (c == null) {
                    return false;
                }
                switch (op) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    default:
                        throw new IllegalArgumentException("QFilter 不支持的比较符: " + op);
                }
        }
    }

    private static List<Object> items(Object list) {
        if (list instanceof Collection) {
            return new ArrayList<>((Collection<?>) list);
        }
        if (list != null && list.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(list); i++) {
                items.add(Array.get(list, i));
            }
            return items;
        }
        return Collections.singletonList(list);
    }

    private static Object normalize(Object v) {
        if (v == NO_REF) {
            return BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof LocaleString || v instanceof Character || v instanceof CharSequence || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** a compared with b by their kind, or null when they cannot be compared (or one is empty). */
    private static Integer compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return null;
        }
        try {
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(FieldProp.toBoolean(a), FieldProp.toBoolean(b));
            }
            if (a instanceof Date || b instanceof Date) {
                return FieldProp.toDate(a).compareTo(FieldProp.toDate(b));
            }
            if (a instanceof BigDecimal || b instanceof BigDecimal) {
                return FieldProp.toDecimal(a).compareTo(FieldProp.toDecimal(b));
            }
        } catch (IllegalArgumentException e) {
            // not of one kind: compared as texts
        }
        return a.toString().compareTo(b.toString());
    }

    private static int compareForOrder(Object a, Object b) {
        boolean aEmpty = a == null || a == NO_REF;
        boolean bEmpty = b == null || b == NO_REF;
        if (aEmpty || bEmpty) {
            return Boolean.compare(!aEmpty, !bEmpty);
        }
        Integer c = compare(a, b);
        return c == null ? 0 : c;
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = values(obj, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The values a path reaches from an object (several through entry rows; null where a reference is empty). */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.trim().split("\\."), 0, out);
        return out;
    }

    private static void collect(DynamicObject obj, String[] segs, int i, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        boolean last = i == segs.length - 1;
        IDataEntityProperty p = property(obj.getDynamicObjectType(), segs[i]);
        if (p == null) {
            throw new IllegalArgumentException("实体 " + obj.getDynamicObjectType().getName() + " 没有属性 " + String.join(".", segs));
        }
        String name = p.getName();
        if (p instanceof BasedataProp) {
            if (last || i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1])) {
                long id = obj.getLong(name + "_id");
                out.add(id == 0L ? NO_REF : id);
            } else {
                collect(obj.getDynamicObject(name), segs, i + 1, out);
            }
        } else if (p instanceof EntryProp) {
            for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                if (!last) {
                    collect(row, segs, i + 1, out);
                } else if (p instanceof MulBasedataProp) {
                    out.add(row.getLong("fbasedataid_id"));
                } else {
                    out.add(row.getPkValue());
                }
            }
        } else if (last) {
            out.add(obj.get(name));
        } else {
            throw new IllegalArgumentException("实体 " + obj.getDynamicObjectType().getName() + " 的属性 " + name + " 不是引用: " + String.join(".", segs));
        }
    }

    /** The property a path segment names (any case; "x_id" names basedata x). */
    private static IDataEntityProperty property(DynamicObjectType type, String seg) {
        IDataEntityProperty p = type.getProperty(seg);
        for (int i = 0; p == null && i < type.getProperties().size(); i++) {
            if (type.getProperties().get(i).getName().equalsIgnoreCase(seg)) {
                p = type.getProperties().get(i);
            }
        }
        if (p == null && seg.toLowerCase().endsWith("_id")) {
            IDataEntityProperty ref = property(type, seg.substring(0, seg.length() - 3));
            p = ref instanceof BasedataProp ? ref : null;
        }
        return p;
    }
}
