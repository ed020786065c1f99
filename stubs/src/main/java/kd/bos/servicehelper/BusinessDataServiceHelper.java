/*
 * Stand-in for the Kingdee Cosmic platform's BusinessDataServiceHelper: reads whole objects (all fields, entries and
 * references, whatever the select list) as copies from the store (standin.Store) through kd.bos.orm.ORM's filters
 * and order. A pk that is not stored gives null (loadSingle) or no object (load); pages count from 1.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.copyOf(type.getName(), pk);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return ORM.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The first top objects. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return load(entity, select, filters, orderBy, 1, top);
    }

    /** Page pageIndex (from 1) of pageSize objects. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> objects = ORM.load(entity, filters, orderBy);
        int from = Math.min(objects.size(), Math.max(0, pageIndex - 1) * pageSize);
        return objects.subList(from, Math.min(objects.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    /** The objects that pass the filters, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject obj : ORM.load(type.getName(), filters, null)) {
            objects.put(obj.getPkValue(), obj);
        }
        return objects;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        EntityMetadataCache.getDataEntityType(entity);
        return Store.copyOf(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    /** The first object that passes the filters, or null. */
    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> objects = ORM.load(entity, filters, null);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
