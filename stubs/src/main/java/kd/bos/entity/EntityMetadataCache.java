/*
 * Stand-in for the Kingdee Cosmic platform's EntityMetadataCache: entity types built (once) from the metadata
 * file metadata/<number>.json (see standin.Metadata): pk "id" (a long unless the file gives "id" a type), then each
 * field in the file's order; entries with
 * "id", "seq" (and "pid", "level", "isleaf", "isGroupNode" when "tree"; the entry's "isleaf" is isleaf's default),
 * a sub-entry's "rows" its default rows; multi-basedata
 * rows with "pkid" and "fbasedataid".
 * SQL names: table "t_<number>" or the file's "table", pk column "fid" or its "pk"; entry and multi-basedata tables
 * "t_<number>_<key>" unless named; columns f<field>, f<field>id for basedata.
 * getDataEntityOperate lists the file's "operations" ([{"key": ..., "permission": <perm item id>}]).
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import standin.Metadata;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, EntityMetadataCache::build);
    }

    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        JSONObject json = json(number);
        List<Map<String, Object>> operations = new ArrayList<>();
        JSONArray list = json.getJSONArray("operations");
        for (int i = 0; list != null && i < list.size(); i++) {
            operations.add(list.getJSONObject(i));
        }
        return operations;
    }

    private static JSONObject json(String number) {
        JSONObject json = Metadata.json(number);
        if (json == null) {
            throw new IllegalArgumentException("实体 " + number + " 没有元数据 (metadata/" + number + ".json)");
        }
        return json;
    }

    private static MainEntityType build(String number) {
        JSONObject json = json(number);
        String table = json.containsKey("table") ? json.getString("table") : "t_" + number;
        MainEntityType type = new MainEntityType(number, table);
        JSONObject fields = json.getJSONObject("fields");
        Object idType = fields == null ? null : fields.get("id");
        type.setPrimaryKey(new FieldProp("id", idType instanceof String ? (String) idType : "long", json.containsKey("pk") ? json.getString("pk") : "fid"));
        addFields(type, number, fields);
        return type;
    }

    private static void addFields(DynamicObjectType type, String number, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            if (field.getValue() instanceof Map) {
                JSONObject entry = ((JSONObject) field.getValue()).getJSONObject("entry");
                EntryType rowType = new EntryType(key, entry.containsKey("table") ? entry.getString("table") : "t_" + number + "_" + key);
                rowType.setPrimaryKey(new FieldProp("id", "long", "fentryid"));
                rowType.setDefaultRows(entry.getIntValue("rows"));
                rowType.setRecords(entry.getString("records"));
                if (entry.containsKey("recordFields")) {
                    entry.getJSONObject("recordFields").forEach((k, v) -> rowType.getRecordFields().put(k, String.valueOf(v)));
                }
                rowType.addProperty(new FieldProp("seq", "integer", "fseq"));
                if (entry.getBooleanValue("tree")) {
                    rowType.addProperty(new FieldProp("pid", "long", "fpid"));
                    rowType.addProperty(new FieldProp("level", "integer", "flevel"));
                    rowType.addProperty(new FieldProp("isleaf", "boolean", "fisleaf", entry.get("isleaf")));
                    rowType.addProperty(new FieldProp("isGroupNode", "boolean", "fisgroupnode"));
                }
                addFields(rowType, number, entry.getJSONObject("fields"));
                type.addProperty(new EntryProp(key, rowType));
                continue;
            }
            String[] parts = String.valueOf(field.getValue()).split(":");
            switch (parts[0]) {
                case "basedata":
                    type.addProperty(new BasedataProp(key, parts[1], "f" + key + "id"));
                    break;
                case "mulbasedata":
                    DynamicObjectType rowType = new DynamicObjectType(key, parts.length > 2 ? parts[2] : "t_" + number + "_" + key);
                    rowType.setPrimaryKey(new FieldProp("pkid", "long", "fpkid"));
                    rowType.addProperty(new BasedataProp("fbasedataid", parts[1], "fbasedataid"));
                    type.addProperty(new MulBasedataProp(key, rowType));
                    break;
                case "text":
                    type.addProperty(new TextProp(key, "f" + key, parts.length > 1 ? Integer.parseInt(parts[1]) : 255));
                    break;
                case "multilang":
                case "combo":
                case "mulcombo":
                case "integer":
                case "long":
                case "decimal":
                case "date":
                case "boolean":
                    type.addProperty(new FieldProp(key, parts[0], "f" + key));
                    break;
                default:
                    throw new IllegalArgumentException("实体 " + number + " 字段 " + key + " 的类型未知: " + field.getValue());
            }
        }
    }
}
