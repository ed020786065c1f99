// Stand-in for the Kingdee Cosmic platform's UrlService: an attachment's full url is its path in the folder where
// the stand-in keeps files (kd.bos.cache.TempFileCache's folder), as a file: url.
package kd.bos.url;

import kd.bos.cache.TempFileCache;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return TempFileCache.path(path).toUri().toString();
    }
}
