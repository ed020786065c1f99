// Stand-in for the Kingdee Cosmic platform's CacheFactory: hands out the temp file cache.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TempFileCache.INSTANCE;
    }
}
