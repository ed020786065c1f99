/* Stand-in for the Kingdee Cosmic platform's CollectionUtils: null-safe collection checks. */
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
