/*
 * Base class for the placs bill plug-ins; getAppId supplies the prefix that the operation and
 * callback strategies use to build form and entity ids.
 */
package kd.pccs.placs.business.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 项目计划（placs）单据插件适配基类，可交给操作与回调策略
 */
public abstract class AbstractPlacsBillAdapter extends AbstractBillPlugIn {

    /**
     * 应用编码，实体编码为 应用编码_名称
     */
    public String getAppId() {
        return "placs";
    }
}
