// Stand-in for the Kingdee Cosmic platform's TempFileCache: keeps files in a folder on disk (system property
// standin.files, else <tmp>/standin-files); a file's url is "tempfile/<n>/<name>", its path under that folder.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

public class TempFileCache {

    static final TempFileCache INSTANCE = new TempFileCache();
    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());

    /** 保存文件，返回其 url；timeout 不计 */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/" + COUNTER.incrementAndGet() + "/" + name;
        try {
            Path path = path(url);
            Files.createDirectories(path.getParent());
            Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** url 所指的文件 */
    public static Path path(String url) {
        String folder = System.getProperty("standin.files", Paths.get(System.getProperty("java.io.tmpdir"), "standin-files").toString());
        return Paths.get(folder).resolve(url);
    }
}
