/*
 * Stand-in for the Kingdee Cosmic platform's FileServiceFactory. The attachment file service keeps files in a
 * folder on disk (system property "standin.files", by default <tmp>/standin-files): a file's path is its place
 * under that folder; an upload to a path that exists, when asked to, goes to a new path with "N_" before the name.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new DiskFileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /** 文件在磁盘目录下，路径即相对位置 */
    private static class DiskFileService implements FileService {

        private static Path root() {
            return Paths.get(System.getProperty("standin.files", System.getProperty("java.io.tmpdir") + "/standin-files"));
        }

        private static Path place(String path) {
            return root().resolve(path.startsWith("/") ? path.substring(1) : path);
        }

        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(place(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String upload(FileItem item) {
            String path = item.getPath();
            Path file = place(path);
            for (int n = 1; item.isCreateNewFileWhenExists() && Files.exists(file); n++) {
                int slash = item.getPath().lastIndexOf('/') + 1;
                path = item.getPath().substring(0, slash) + n + "_" + item.getPath().substring(slash);
                file = place(path);
            }
            try (InputStream in = item.getInputStream()) {
                Files.createDirectories(file.getParent());
                Files.copy(in, file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }
    }
}
