/*
 * Base for placs form plugins, giving subclasses the application code "placs" and the project form
 * code "bd_project".
 */
package kd.pccs.placs.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 项目计划（placs）表单插件基类
 */
public abstract class AbstractPlacsFormPlugin extends AbstractFormPlugin {

    /**
     * 应用编码，实体编码为 应用编码_名称
     */
    public String getAppId() {
        return "placs";
    }

    /**
     * 项目的表单编码
     */
    protected String getProjectFormId() {
        return "bd_project";
    }
}
