/*
 * Turns an object into Base64 text through Java serialization, and unserialize turns that text
 * back into an object.
 */
package kd.pccs.placs.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * 对象与字符串互转（Java 序列化 + Base64），用于把过滤条件、导航树放入页面缓存或自定义参数
 */
public class SerializeHelper {

    private SerializeHelper() {
    }

    public static String serialize(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException("对象不能序列化：" + e.getMessage(), e);
        }
        // The try-with-resources block closes the stream before the bytes are read, which flushes
        // the serialized data into the buffer.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * 还原 serialize 的结果；为空时返回 null
     */
    public static Object unserialize(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Both an unreadable stream and a class missing from the classpath surface as
            // IllegalArgumentException; invalid Base64 already throws that type from decode.
            throw new IllegalArgumentException("字符串不能反序列化：" + e.getMessage(), e);
        }
    }
}
