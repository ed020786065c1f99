/*
 * Stand-in for the Kingdee Cosmic platform's database: an in-memory store of saved objects per entity number,
 * keyed by pk (a Long, or a text where the metadata makes "id" a text); an entity whose metadata says
 * "records": "<other>" shares the other's records (as bos_adminorg shares bos_org's table); saving its object keeps the
 * record's fields it lacks. Loads hand out copies (references kept as ids and read again on use), saves store copies.
 * A bill's entry whose metadata says "records": "<entity>" keeps its rows as that entity's records too (the plan's
 * task rows are the tasks, one table): loading or saving the bill writes each row's fields into its record, same-named
 * fields and multi-basedata copied, the tree row's pid as the record's "parent" (and "recordFields" renamed), the
 * record's other fields kept; a copy of the bill takes each row's values from its record where there is one; saving the
 * bill removes the records of its rows gone; saving one such row alone stores it as that record.
 * Dates in copies are java.sql.Timestamp, as read from a database.
 * Ids of new records, rows and ORM/DB.genLongIds come from one counter, which starts at 1000000 and always stays
 * above every id loaded.
 */
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {

    private static final long FIRST_ID = 1000000L;
    private static final Map<String, Map<Object, DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static long nextId = FIRST_ID;

    private Store() {
    }

    /**
     * Adds records: {"entity": [{field: value, basedataField: id, mulbasedataField: [ids], entry: [{row}]}]};
     * dates "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss", multilang a text or {"zh_CN": text}. A record (or row) without
     * "id" gets one from the counter, a row without "seq" its position (from 1). A record with a stored id takes the fields given and keeps the others.
     */
    public static synchronized void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            JSONArray records = data.getJSONArray(entity);
            for (int i = 0; i < records.size(); i++) {
                DynamicObject stored = find(entity, records.getJSONObject(i).get(type.getPrimaryKey().getName()));
                DynamicObject record = fromJson(stored == null ? new DynamicObject(type) : copyAs(entity, stored), records.getJSONObject(i), 0);
                RECORDS.computeIfAbsent(key(entity), k -> new LinkedHashMap<>()).put(pk(type, record.getPkValue()), record);
                saveRowsAsRecords(record);
            }
        }
    }

    private static DynamicObject fromJson(DynamicObject obj, JSONObject json, int index) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> field : json.entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            IDataEntityProperty p = type.getProperty(name);
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                rows.clear();
                for (Object id : (JSONArray) value) {
                    rows.addNew().set("fbasedataid_id", id);
                }
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                rows.clear();
                JSONArray list = (JSONArray) value;
                for (int i = 0; i < list.size(); i++) {
                    DynamicObject row = new DynamicObject(((EntryProp) p).getItemType());
                    if (row.getDynamicObjectType() instanceof EntryType) {
                        // 行即记录：数据未给的字段取已存的记录
                        rowFromRecord(row, list.getJSONObject(i).get(row.getDynamicObjectType().getPrimaryKey().getName()));
                    }
                    row = fromJson(row, list.getJSONObject(i), i + 1);
                    row.setParent(obj);
                    rows.add(row);
                }
            } else if (p instanceof BasedataProp && value instanceof Map) {
                obj.set(name, ((Map<?, ?>) value).get("id"));
            } else {
                obj.set(name, value);
            }
        }
        if (type.getProperty("seq") != null && obj.getInt("seq") == 0) {
            obj.set("seq", index);
        }
        assignIds(obj);
        return obj;
    }

    /** Removes every record and restarts the id counter. */
    public static synchronized void clear() {
        RECORDS.clear();
        nextId = FIRST_ID;
    }

    /** The stored instances of an entity. */
    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(RECORDS.getOrDefault(key(entity), new LinkedHashMap<>()).values());
    }

    /** The stored instance, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> records = RECORDS.get(key(entity));
        if (records == null || pk == null) {
            return null;
        }
        try {
            return records.get(pk(EntityMetadataCache.getDataEntityType(entity), pk));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A copy of the stored record, or null. */
    public static DynamicObject copyOf(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        return stored == null ? null : copyAs(entity, stored);
    }

    /**
     * A copy of a stored record as an object of the entity asked for: an entity that shares another's records
     * (e.g. placs_reporttaskview the tasks) gets its own type, with the same-named fields and entry rows copied.
     */
    public static DynamicObject copyAs(String entity, DynamicObject stored) {
        DynamicObject copy = copy(stored);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        copy = type.getName().equals(stored.getDynamicObjectType().getName()) ? copy : convert(copy, type);
        rowsFromRecords(copy);
        return copy;
    }

    private static DynamicObject convert(DynamicObject obj, DynamicObjectType type) {
        return convert(obj, new DynamicObject(type));
    }

    /** obj 的同名字段与分录行照搬到 as 上（as 的其余字段不动） */
    private static DynamicObject convert(DynamicObject obj, DynamicObject as) {
        DynamicObjectType type = as.getDynamicObjectType();
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            IDataEntityProperty source = obj.getDynamicObjectType().getProperty(name);
            if (source == null || (p instanceof EntryProp) != (source instanceof EntryProp)) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = as.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    DynamicObject rowAs = convert(row, ((EntryProp) p).getItemType());
                    rowAs.setParent(as);
                    rows.add(rowAs);
                }
            } else if (p instanceof BasedataProp) {
                as.set(name + "_id", obj.get(name + "_id"));
            } else {
                as.set(name, obj.get(name));
            }
        }
        as.getDataEntityState().setFromDatabase(obj.getDataEntityState().getFromDatabase());
        return as;
    }

    /** The entity whose records an entity's are (metadata "records", e.g. bos_adminorg's are bos_org's), or itself. */
    public static String key(String entity) {
        JSONObject json = Metadata.json(entity);
        return json != null && json.containsKey("records") ? json.getString("records") : entity;
    }

    /** A pk as the store keys it: a Long, or a text for a text pk. */
    private static Object pk(DynamicObjectType type, Object pk) {
        FieldProp key = (FieldProp) type.getPrimaryKey();
        return "long".equals(key.getType()) ? (Object) FieldProp.toLong(pk) : String.valueOf(pk);
    }

    public static synchronized long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId++;
        }
        return ids;
    }

    /**
     * Saves an object: gives it (and its rows) ids where they are 0 and "seq" where it is 0, marks it as read from
     * the database, and stores a copy in place of the record with its pk.
     */
    public static synchronized void save(DynamicObject obj) {
        // 单独保存一行：行是其分录所指实体（元数据 "records"）的记录
        if (obj.getDynamicObjectType() instanceof EntryType && ((EntryType) obj.getDynamicObjectType()).getRecords() != null) {
            assignIds(obj);
            saveRowAsRecord(obj, ((EntryType) obj.getDynamicObjectType()).getRecords());
            return;
        }
        assignIds(obj);
        // 共用别的实体记录的表单：保存只改它的字段，记录的其余字段留着
        DynamicObject stored = key(obj.getDynamicObjectType().getName()).equals(obj.getDynamicObjectType().getName()) ? null
                : find(obj.getDynamicObjectType().getName(), obj.getPkValue());
        DynamicObject old = RECORDS.computeIfAbsent(key(obj.getDynamicObjectType().getName()), k -> new LinkedHashMap<>())
                .put(pk(obj.getDynamicObjectType(), obj.getPkValue()), stored == null ? copy(obj) : convert(copy(obj), copy(stored)));
        saveRowsAsRecords(obj, old);
    }

    private static void saveRowsAsRecords(DynamicObject obj) {
        saveRowsAsRecords(obj, null);
    }

    /** 分录行存为记录；old（单据存过的样子）里已删去的行，其记录也删去 */
    private static void saveRowsAsRecords(DynamicObject obj, DynamicObject old) {
        JSONObject fields = Metadata.json(obj.getDynamicObjectType().getName()) == null ? null
                : Metadata.json(obj.getDynamicObjectType().getName()).getJSONObject("fields");
        for (String key : fields == null ? new ArrayList<String>() : fields.keySet()) {
            JSONObject entry = fields.get(key) instanceof JSONObject ? fields.getJSONObject(key).getJSONObject("entry") : null;
            if (entry != null && entry.containsKey("records")) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entry.getString("records"));
                for (DynamicObject row : old == null ? new ArrayList<DynamicObject>() : old.getDynamicObjectCollection(key)) {
                    if (obj.getDynamicObjectCollection(key).stream().noneMatch(r -> r.getPkValue().equals(row.getPkValue()))) {
                        RECORDS.get(key(entry.getString("records"))).remove(pk(type, row.getPkValue()));
                    }
                }
                for (DynamicObject row : obj.getDynamicObjectCollection(key)) {
                    saveRowAsRecord(row, entry.getString("records"));
                }
            }
        }
    }

    private static void saveRowAsRecord(DynamicObject row, String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        // 行即记录：存着的记录上写行的字段，记录的其余字段留着
        DynamicObject stored = find(entity, row.getPkValue());
        DynamicObject record = stored == null ? new DynamicObject(type) : copyAs(entity, stored);
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            copyField(row, p.getName(), record, p.getName());
        }
        record.set(type.getPrimaryKey().getName(), row.getPkValue());
        if (row.getDynamicObjectType().getProperty("pid") != null && type.getProperty("parent") != null) {
            record.set("parent", row.get("pid"));
        }
        if (row.getDynamicObjectType() instanceof EntryType) {
            for (Map.Entry<String, String> field : ((EntryType) row.getDynamicObjectType()).getRecordFields().entrySet()) {
                copyField(row, field.getKey(), record, field.getValue());
            }
        }
        RECORDS.computeIfAbsent(key(entity), k -> new LinkedHashMap<>()).put(pk(type, record.getPkValue()), record);
    }

    /** 分录行取其记录（元数据 "records"）现在的值：同名字段，或 "recordFields" 所指的字段 */
    private static void rowsFromRecords(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            for (DynamicObject row : p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntryType
                    ? obj.getDynamicObjectCollection(p.getName()) : new ArrayList<DynamicObject>()) {
                rowFromRecord(row, row.getPkValue());
            }
        }
    }

    private static void rowFromRecord(DynamicObject row, Object pk) {
        EntryType rowType = (EntryType) row.getDynamicObjectType();
        DynamicObject record = rowType.getRecords() == null ? null : find(rowType.getRecords(), pk);
        for (IDataEntityProperty field : record == null ? new ArrayList<IDataEntityProperty>() : rowType.getProperties()) {
            copyField(record, rowType.getRecordFields().getOrDefault(field.getName(), field.getName()), row, field.getName());
        }
    }

    /** from 的字段 fromName 写到 to 的 toName：基础资料按 id，多选基础资料按各行的 id；分录不搬 */
    private static void copyField(DynamicObject from, String fromName, DynamicObject to, String toName) {
        IDataEntityProperty source = from.getDynamicObjectType().getProperty(fromName);
        IDataEntityProperty target = to.getDynamicObjectType().getProperty(toName);
        if (source == null || target == null || (source instanceof MulBasedataProp) != (target instanceof MulBasedataProp)) {
            return;
        }
        if (source instanceof MulBasedataProp) {
            to.set(toName, from.getDynamicObjectCollection(fromName).stream().map(r -> r.get("fbasedataid_id")).collect(Collectors.toList()));
        } else if (!(source instanceof EntryProp) && !(target instanceof EntryProp)) {
            to.set(toName, source instanceof BasedataProp ? from.get(fromName + "_id") : from.get(fromName));
        }
    }

    private static void assignIds(DynamicObject obj) {
        String pk = obj.getDynamicObjectType().getPrimaryKey().getName();
        String id = obj.getString(pk);
        if (id == null || id.isEmpty() || "0".equals(id)) {
            obj.set(pk, genLongIds(1)[0]);
        } else if (id.matches("\\d{1,18}") && Long.parseLong(id) >= nextId) {
            nextId = Long.parseLong(id) + 1;
        }
        obj.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.getDynamicObjectType().getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy: fields and rows copied, references kept by id. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (p instanceof BasedataProp) {
                copy.set(name + "_id", obj.get(name + "_id"));
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    DynamicObject rowCopy = copy(row);
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
            } else {
                Object value = obj.get(name);
                if (value instanceof LocaleString) {
                    OrmLocaleValue text = new OrmLocaleValue();
                    text.putAll((LocaleString) value);
                    value = text;
                } else if (value instanceof Date) {
                    // 从数据库读出的日期是 java.sql.Timestamp
                    value = new java.sql.Timestamp(((Date) value).getTime());
                }
                copy.set(name, value);
            }
        }
        copy.getDataEntityState().setFromDatabase(obj.getDataEntityState().getFromDatabase());
        return copy;
    }
}
