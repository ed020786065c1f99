// Stand-in for the Kingdee Cosmic platform's StringUtil (com.kingdee.bos.ctrl.common.util).
package com.kingdee.bos.ctrl.common.util;

public class StringUtil {

    /** null 或空串 */
    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
