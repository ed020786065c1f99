// Stand-in for the Kingdee Cosmic platform's EncreptSessionUtils: adds the session to a url; the stand-in has no
// session, so the url stays as it is.
package kd.bos.session;

public class EncreptSessionUtils {

    public static String encryptSession(String url) {
        return url;
    }
}
