/*
 * Stand-in for the Kingdee Cosmic platform's metadata service: each form or entity is described by the classpath
 * file metadata/<number>.json (the project's in src/main/resources, the platform's own in stubs/src/main/resources).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Metadata {

    private static final Map<String, Optional<JSONObject>> FILES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The metadata file of a form or entity, or null when there is none. */
    public static JSONObject json(String number) {
        return FILES.computeIfAbsent(number, Metadata::read).orElse(null);
    }

    private static Optional<JSONObject> read(String number) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return Optional.empty();
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                text.write(buf, 0, n);
            }
            return Optional.of(JSON.parseObject(new String(text.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + number + ".json", e);
        }
    }

    /** Numbers of all the metadata files on the classpath. */
    public static TreeSet<String> numbers() {
        TreeSet<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Metadata.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                if ("file".equals(dir.getProtocol())) {
                    try (Stream<Path> files = Files.list(Paths.get(dir.toURI()))) {
                        files.map(f -> f.getFileName().toString()).forEach(f -> addNumber(numbers, f));
                    }
                } else if ("jar".equals(dir.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) dir.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith("metadata/") && name.indexOf('/', 9) < 0) {
                            addNumber(numbers, name.substring(9));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("metadata", e);
        }
        return numbers;
    }

    private static void addNumber(TreeSet<String> numbers, String file) {
        if (file.endsWith(".json")) {
            numbers.add(file.substring(0, file.length() - 5));
        }
    }
}
