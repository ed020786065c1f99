// Stand-in for the Kingdee Cosmic platform's BizAppServiceHelp. Rule: an app's id is the id of the
// bos_devportal_bizapp record with that number (null when there is none).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id",
            new QFilter[] { new QFilter("number", "=", appNumber) });
        return app == null ? null : app.getPkValue().toString();
    }
}
