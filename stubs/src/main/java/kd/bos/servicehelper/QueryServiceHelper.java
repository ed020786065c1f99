/*
 * Stand-in for the Kingdee Cosmic platform's QueryServiceHelper: queries on the store giving flat rows, one value
 * per select path keyed by that path (ids for references), as kd.bos.orm.ORM.rows makes them.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {

    /** Whether a record passes the filters (null: whether the entity has any record). */
    public static boolean exists(String entity, QFilter[] filters) {
        return !ORM.load(entity, filters, null).isEmpty();
    }

    /** Whether a record with this pk is stored. */
    public static boolean exists(String entity, Object pk) {
        return Store.find(entity, pk) != null;
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return ORM.rows(entity, select, filters, null);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
