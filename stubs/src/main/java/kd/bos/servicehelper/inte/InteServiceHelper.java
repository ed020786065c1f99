// Stand-in for the Kingdee Cosmic platform's InteServiceHelper (internationalisation). Rule: a user's date format
// is the "dateformat" of the user's bos_user record, "yyyy-MM-dd" when it has none.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatObject;
import standin.Store;

public class InteServiceHelper {

    public static FormatObject getUserFormat(Long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        String dateFormat = user == null ? null : user.getString("dateformat");
        return new FormatObject(dateFormat == null || dateFormat.isEmpty() ? "yyyy-MM-dd" : dateFormat);
    }
}
