/*
 * Stand-in for the Kingdee Cosmic platform's DB: raw SQL on an embedded H2 database. Just before each query the
 * store is copied into tables named as on the platform, one set for every entity that has metadata: table
 * t_<entity> (or the metadata's "table"), pk column fid (or its "pk"), column f<field>, f<field>id for a basedata
 * (0 when empty), booleans '1'/'0', multilang fields as their text. Each entry has its own table (pk fentryid, fid =
 * owner id, fseq, and fpid/flevel/fisleaf on a tree entry; a row pk named like its owner's becomes fdetailid), each
 * multi-basedata field too (fpkid, the owner's pk column = owner id, fbasedataid). Ids come from the store's counter.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import standin.Metadata;
import standin.Store;

public class DB {

    private static Connection connection;

    public static long[] genLongIds(String table, int count) {
        return Store.genLongIds(count);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            Connection db = copyStore();
            try (PreparedStatement statement = db.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    Object p = params[i];
                    statement.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL 执行失败: " + sql, e);
        }
    }

    /** A table being filled: its columns (name -> SQL type) and rows. */
    private static class Table {
        final Map<String, String> columns = new LinkedHashMap<>();
        final List<Map<String, Object>> rows = new ArrayList<>();
    }

    private static Connection copyStore() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
        }
        Map<String, Table> tables = new LinkedHashMap<>();
        for (String number : Metadata.numbers()) {
            if (!Store.key(number).equals(number)) {
                continue; // its records are another entity's
            }
            DynamicObjectType type;
            try {
                type = EntityMetadataCache.getDataEntityType(number);
            } catch (RuntimeException e) {
                continue; // a form whose fields are not an entity's
            }
            String pk = ((FieldProp) type.getPrimaryKey()).getAlias();
            addTable(tables, type, pk, null);
            for (DynamicObject record : Store.all(number)) {
                addRow(tables, type, pk, record, null, null);
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            for (Map.Entry<String, Table> table : tables.entrySet()) {
                StringBuilder ddl = new StringBuilder("CREATE TABLE " + table.getKey() + " (");
                table.getValue().columns.forEach((column, sqlType) -> ddl.append(column).append(' ').append(sqlType).append(','));
                statement.execute(ddl.substring(0, ddl.length() - 1) + ")");
            }
        }
        for (Map.Entry<String, Table> table : tables.entrySet()) {
            List<String> columns = new ArrayList<>(table.getValue().columns.keySet());
            String marks = String.join(",", Collections.nCopies(columns.size(), "?"));
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO " + table.getKey() + " (" + String.join(",", columns) + ") VALUES (" + marks + ")")) {
                for (Map<String, Object> row : table.getValue().rows) {
                    for (int i = 0; i < columns.size(); i++) {
                        insert.setObject(i + 1, row.get(columns.get(i)));
                    }
                    insert.addBatch();
                }
                insert.executeBatch();
            }
        }
        return connection;
    }

    /** Columns of a type's table (and of its entries' and multi-basedata fields' tables). */
    private static void addTable(Map<String, Table> tables, DynamicObjectType type, String pk, String owner) {
        Table table = tables.computeIfAbsent(type.getAlias().toUpperCase(), k -> new Table());
        table.columns.put(pk, sqlType(((FieldProp) type.getPrimaryKey()).getType()));
        if (owner != null) {
            table.columns.put(owner, "BIGINT");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rows = ((EntryProp) p).getItemType();
                addTable(tables, rows, rowPk(rows, pk), pk);
            } else if (p instanceof BasedataProp) {
                table.columns.put(((BasedataProp) p).getAlias(), "BIGINT");
            } else if (p != type.getPrimaryKey()) {
                table.columns.put(((FieldProp) p).getAlias(), sqlType(((FieldProp) p).getType()));
            }
        }
    }

    private static void addRow(Map<String, Table> tables, DynamicObjectType type, String pk, DynamicObject obj, String owner, Object ownerId) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(pk, obj.getPkValue());
        if (owner != null) {
            row.put(owner, ownerId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rows = ((EntryProp) p).getItemType();
                for (DynamicObject entryRow : obj.getDynamicObjectCollection(p.getName())) {
                    addRow(tables, rows, rowPk(rows, pk), entryRow, pk, obj.getPkValue());
                }
            } else if (p instanceof BasedataProp) {
                row.put(((BasedataProp) p).getAlias(), obj.get(p.getName() + "_id"));
            } else if (p != type.getPrimaryKey()) {
                Object v = obj.get(p.getName());
                if (v instanceof Boolean) {
                    v = (Boolean) v ? "1" : "0";
                } else if (v instanceof LocaleString) {
                    v = v.toString();
                } else if (v instanceof Date) {
                    v = new Timestamp(((Date) v).getTime());
                }
                row.put(((FieldProp) p).getAlias(), v);
            }
        }
        tables.get(type.getAlias().toUpperCase()).rows.add(row);
    }

    /** The pk column of an entry's or multi-basedata field's rows, owned by a row whose pk column is ownerPk. */
    private static String rowPk(DynamicObjectType rows, String ownerPk) {
        String pk = ((FieldProp) rows.getPrimaryKey()).getAlias();
        return pk.equalsIgnoreCase(ownerPk) ? "fdetailid" : pk;
    }

    private static String sqlType(String type) {
        switch (type) {
            case "integer":
                return "INT";
            case "long":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "VARCHAR(1)";
            default:
                return "VARCHAR";
        }
    }
}
