/*
 * Base class for placs mobile form plug-ins; getEntityMetaDataTag joins the fixed application code
 * with a short name through MetaDataUtil to form a full entity id.
 */
package kd.pccs.placs.business.base;

import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * 项目计划（placs）移动端表单插件适配基类
 */
public abstract class AbstractPlacsMobFormAdapter extends AbstractMobFormPlugin {

    /**
     * 应用编码，实体编码为 应用编码_名称
     */
    private static final String APP_ID = "placs";

    /**
     * 实体的完整编码，如 task 为 placs_task
     */
    protected String getEntityMetaDataTag(String name) {
        return MetaDataUtil.getEntityId(APP_ID, name);
    }
}
