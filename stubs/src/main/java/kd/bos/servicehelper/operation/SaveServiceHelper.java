/*
 * Stand-in for the Kingdee Cosmic platform's SaveServiceHelper: writes objects to the store (standin.Store.save):
 * new objects and rows get ids from the counter, and a copy replaces the stored record. save returns the objects.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
