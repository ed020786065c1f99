/* Stand-in for the Kingdee Cosmic platform's ResManager: multilingual texts; the stand-in runs in Chinese, so the default text is returned unchanged. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
