// Stand-in for the Kingdee Cosmic platform's FileService: stores files and reads them back by path.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    InputStream getInputStream(String path);

    String upload(FileItem item);
}
