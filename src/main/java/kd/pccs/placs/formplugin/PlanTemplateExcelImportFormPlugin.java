/*
 * Backs an upload dialog for importing plan template tasks from Excel: it records the uploaded
 * file's URL, returns that URL to the opening form on confirm, and builds a blank template
 * workbook on request. registerListener hooks the plugin to the attachment panel, and its upload
 * callback stores a single file's URL in the page cache. afterDoOperation sends the confirm and
 * downloadtemplate operations to their handlers. Confirm reads the cached URL, so an upload has to
 * happen before it; otherwise the user gets a tip instead. The workbook's titles, keys and
 * required columns come from three methods whose entries must stay aligned.
 */
package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.pccs.placs.business.utils.task.PlanTplUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;

/**
 * 计划模板Excel导入
 *
 */
public class PlanTemplateExcelImportFormPlugin extends AbstractPlacsFormPlugin
        implements UploadListener {

    /**
     * excel文件上传控件key
     */
    public static final String KEY_ATTACHMENTPANEL = "attachmentpanel";
    /**
     * 操作:确定
     */
    public static final String OPERATE_CONFIRM = "confirm";
    /**
     * 操作:下载模板
     */
    public static final String OPERATE_DOWNLOADTEMPLATE = "downloadtemplate";
    /**
     * 操作:关闭
     */
    public static final String OPERATE_CLOSE = "close";
    /**
     * 页面缓存key:保存导入文件url
     */
    protected static final String KEY_URLCACHE = "uploadfileurl";

    /**
     * 必填列
     *
     * @return
     */
    public List<String> getExcelMustFillColumn() {
        // Each label reuses the same resource key as its entry in getExcelColumnTitle, so every
        // must-fill name equals one of the header titles passed to the workbook builder; renaming
        // a title without this list breaks that match.
        List<String> excelMustFillColumn = new ArrayList<>();
        excelMustFillColumn.add(ResManager.loadKDString("任务名称",
                "PlanTemplateExcelImportFormPlugin_0", "pccs-placs-formplugin", new Object[0]));
        excelMustFillColumn.add(ResManager.loadKDString("管控级别",
                "PlanTemplateExcelImportFormPlugin_1", "pccs-placs-formplugin", new Object[0]));
        excelMustFillColumn.add(ResManager.loadKDString("任务类型",
                "PlanTemplateExcelImportFormPlugin_2", "pccs-placs-formplugin", new Object[0]));
        return excelMustFillColumn;
    }

    /**
     * 获取sheet名称
     *
     * @return
     */
    protected String getSheetName() {
        // downloadTemplate passes this one localized string twice to PlanTplUtil.outPutExcel, in
        // both the sheet-name and title positions.
        String sheetName = ResManager.loadKDString("计划模板导入",
                "PlanTemplateExcelImportFormPlugin_3", "pccs-placs-formplugin", new Object[0]);
        return sheetName;
    }

    /**
     * 获取excel列标题，即对应字段的中文名称
     *
     * @return
     */
    protected String[] getExcelColumnTitle() {
        // Titles are positional and pair index by index with getExcelColumnKey, e.g. index 2
        // "专业类型" goes with "spectype" and index 9 "相对工期" with "relativeduration"; adding, removing
        // or reordering a column means changing both arrays together.
        return new String[]{
                // 任务名称
                ResManager.loadKDString("任务名称", "PlanTemplateExcelImportFormPlugin_0",
                        "pccs-placs-formplugin", new Object[0]),
                // 管控级别
                ResManager.loadKDString("管控级别", "PlanTemplateExcelImportFormPlugin_1",
                        "pccs-placs-formplugin", new Object[0]),
                // 专业类型
                ResManager.loadKDString("专业类型", "PlanTemplateExcelImportFormPlugin_4",
                        "pccs-placs-formplugin", new Object[0]),
                // 任务类型
                ResManager.loadKDString("任务类型", "PlanTemplateExcelImportFormPlugin_2",
                        "pccs-placs-formplugin", new Object[0]),
                // 绝对工期
                ResManager.loadKDString("绝对工期", "PlanTemplateExcelImportFormPlugin_5",
                        "pccs-placs-formplugin", new Object[0]),
                // 成果节点
                ResManager.loadKDString("成果节点", "PlanTemplateExcelImportFormPlugin_6",
                        "pccs-placs-formplugin", new Object[0]),
                // 前置任务
                ResManager.loadKDString("前置任务", "PlanTemplateExcelImportFormPlugin_7",
                        "pccs-placs-formplugin", new Object[0]),
                // 逻辑关系
                ResManager.loadKDString("逻辑关系", "PlanTemplateExcelImportFormPlugin_8",
                        "pccs-placs-formplugin", new Object[0]),
                // 上级
                ResManager.loadKDString("上级", "PlanTemplateExcelImportFormPlugin_9",
                        "pccs-placs-formplugin", new Object[0]),
                // 相对工期
                ResManager.loadKDString("相对工期", "PlanTemplateExcelImportFormPlugin_10",
                        "pccs-placs-formplugin", new Object[0])};
    }

    /**
     * 获取excel列对应key，即对应字段的主键名称
     *
     * @return
     */
    public static String[] getExcelColumnKey() {
        // Ten keys in the same order as the ten titles; being static, it can be read without a
        // plugin instance.
        return new String[]{"taskname", "controllevel", "spectype", "tasktype", "absoluteduration",
                "achievementnode", "pretask", "logical", "parent", "relativeduration"};
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel =
                this.getView().getControl(PlanTemplateExcelImportFormPlugin.KEY_ATTACHMENTPANEL);
        // Without this registration the panel's upload events never reach upload(), and confirm
        // would always find no cached URL.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only a single-file upload is recorded; with zero or several URLs the cache keeps
        // whatever was stored earlier, so a previous upload's URL stays in effect.
        if (urls != null && urls.length == 1) {
            // Each URL entry arrives as a map, and only its "url" value is kept.
            String url = (String) ((Map) urls[0]).get("url");
            // The page cache carries the URL from the upload request to the later confirm request.
            this.getPageCache().put(PlanTemplateExcelImportFormPlugin.KEY_URLCACHE, url);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Any other operation key, close included, falls to default and gets only the superclass
        // handling.
        switch (operateKey) {
            case PlanTemplateExcelImportFormPlugin.OPERATE_CONFIRM: {
                this.afterConfirm();
                break;
            }
            case PlanTemplateExcelImportFormPlugin.OPERATE_DOWNLOADTEMPLATE: {
                this.downloadTemplate();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 点击确认按钮，执行操作
     */
    protected void afterConfirm() {
        String url = this.getPageCache().get(PlanTemplateExcelImportFormPlugin.KEY_URLCACHE);
        // A null URL or one that is blank after trimming means nothing was uploaded; the tip is
        // shown and the dialog stays open.
        if (url == null || "".equals(url.trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("未上传文件",
                    "PlanTemplateExcelImportFormPlugin_11", "pccs-placs-formplugin", new Object[0]));
            return;
        }
        // The parent form receives the file URL string itself, not rows read from the workbook;
        // the dialog is closed only after the URL has been handed back.
        this.getView().returnDataToParent(url);
        this.getView().invokeOperation("close");
    }

    /**
     * 下载模板
     */
    protected void downloadTemplate() {
        // projectKindId is a custom parameter from whoever opened the form; it is passed unchanged
        // to outPutExcel along with the sheet name, titles, keys and must-fill list, and the final
        // argument is null.
        Object proKindId = this.getView().getFormShowParameter().getCustomParam("projectKindId");
        // 获取sheet名称
        String sheetName = this.getSheetName();
        // excel输出
        String url = PlanTplUtil.outPutExcel(this.getAppId(), proKindId, sheetName, sheetName,
                this.getExcelColumnTitle(), PlanTemplateExcelImportFormPlugin.getExcelColumnKey(),
                this.getExcelMustFillColumn(), null);
        // The generated file's URL is sent to the browser as a download, and the success tip
        // follows immediately in the same request.
        this.getView().download(url);
        this.getView().showSuccessNotification(ResManager.loadKDString(
                "下载成功。已保存至浏览器下载目录。", "PlanTemplateExcelImportFormPlugin_13", "pccs-placs-formplugin",
                new Object[0]));
    }

}
