/* Stand-in for the Kingdee Cosmic platform's StringUtils: null-safe string checks; isBlank/isNotBlank take any object (its toString()). */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return s != null && suffix != null && s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** The elements' texts one after another, with no separator (as commons-lang's join). */
    public static String join(Object[] array) {
        if (array == null) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for (Object o : array) {
            s.append(o == null ? "" : o);
        }
        return s.toString();
    }

    /** s without the characters of chars at both ends. */
    public static String strip(String s, String chars) {
        if (isEmpty(s)) {
            return s;
        }
        int start = 0;
        int end = s.length();
        while (start < end && chars.indexOf(s.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && chars.indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(start, end);
    }
}
