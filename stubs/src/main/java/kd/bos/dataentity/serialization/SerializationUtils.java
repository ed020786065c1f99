/*
 * Stand-in for the Kingdee Cosmic platform's SerializationUtils: objects to and from JSON text. Whole numbers read
 * inside lists and maps are Longs (the numbers the code keeps this way are ids).
 */
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        T o = JSON.parseObject(json, type);
        return o instanceof List || o instanceof Map ? (T) longs(o) : o;
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object o) {
        if (o instanceof Integer) {
            return ((Integer) o).longValue();
        }
        if (o instanceof List) {
            List<Object> list = (List<Object>) o;
            list.replaceAll(SerializationUtils::longs);
        } else if (o instanceof Map) {
            ((Map<Object, Object>) o).replaceAll((k, v) -> longs(v));
        }
        return o;
    }
}
