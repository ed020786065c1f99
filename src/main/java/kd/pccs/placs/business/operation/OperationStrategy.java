/*
 * Opens the project-task picker for a plan bill, either right after the operation
 * (afterDoOperation) or after a Yes in a confirmation box (confirmCallBack). The key serves both
 * as the operation or box id and as the part of the picker form id joined to the app id. The
 * picker's close callback carries the same key, which is how CallBackStrategy.closedCallBack
 * recognises the returned selection.
 */
package kd.pccs.placs.business.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.pccs.placs.business.base.AbstractPlacsBillAdapter;
import kd.pccs.placs.common.utils.SerializeHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * 计划单据交给它的操作：操作标识即其打开的表单（应用编码_操作标识），关闭时由 CallBackStrategy 处理带回的数据
 */
public class OperationStrategy {

    /**
     * 引入项目任务
     */
    public static final String PROIMPTASK = "proimptask";

    /**
     * 操作标识或确认框标识
     */
    private final String key;

    public OperationStrategy(String key) {
        this.key = key;
    }

    /**
     * 操作后处理
     *
     * @param plugin 计划单据插件
     */
    public void afterDoOperation(AbstractPlacsBillAdapter plugin) {
        // Any key other than PROIMPTASK does nothing here.
        if (PROIMPTASK.equals(key)) {
            showProImportTask(plugin);
        }
    }

    /**
     * 确认框的回答：确认引入项目任务时打开项目任务选择
     *
     * @param plugin 计划单据插件
     * @param event  确认框关闭事件
     */
    public void confirmCallBack(AbstractPlacsBillAdapter plugin, MessageBoxClosedEvent event) {
        // Other answers and other keys do nothing.
        if (PROIMPTASK.equals(key) && MessageBoxResult.Yes.equals(event.getResult())) {
            showProImportTask(plugin);
        }
    }

    /**
     * 打开项目任务选择，排除本计划的项目
     *
     * @param plugin 计划单据插件
     */
    protected void showProImportTask(AbstractPlacsBillAdapter plugin) {
        DynamicObject project = (DynamicObject) plugin.getModel().getValue("project");
        // If the bill has no project, an error notification is shown and the picker does not open.
        if (project == null) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("请先选择项目。", "OperationStrategy_0", "pccs-placs-business"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(MetaDataUtil.getEntityId(plugin.getAppId(), key));
        parameter.setAppId(plugin.getAppId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The picker opens modally and receives the project pk as "proId", along with a serialized
        // filter for tasks flagged latest.
        parameter.setCustomParam("proId", project.getPkValue());
        // 任务的基本过滤条件（选择界面与节点、搜索条件合用）：最新版本的任务
        parameter.setCustomParam("filter", SerializeHelper.serialize(new QFilter("islatest", "=", "1")));
        // The callback's action id is the key, so the selection comes back to the plugin and
        // reaches closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(plugin, key));
        plugin.getView().showForm(parameter);
    }
}
