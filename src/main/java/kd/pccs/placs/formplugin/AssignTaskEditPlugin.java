/*
 * Edit-form logic for an assigned task bill, driven by platform form events. Field changes check
 * the plan dates and recompute the absolute duration. They also keep the host and co-persons apart
 * and fill in their departments. The project field toggles the control-level field, and the
 * transaction types show, enable or clear the result-document area. On binding, a form opened as a
 * copy of a parent bill becomes the parent's next version: it is saved at once and inherits the
 * parent's attachments. After binding, the meeting task is filled from a passed task id, and the
 * assigner is locked on later versions.
 */
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.base.AbstractPlacsBillAdapter;
import kd.pccs.placs.business.utils.task.FileAttachmentHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.permission.PermServiceHelper;

/**
 * 下达任务编辑插件
 *
 */
public class AssignTaskEditPlugin extends AbstractPlacsBillAdapter implements BeforeF7SelectListener, UploadListener, TabSelectListener, RowClickEventListener {

    /**
     * Custom show-parameter key holding the id of the bill that this form becomes a new version
     * of; read together with "iscopy" in beforeBindData.
     */
    private static final String PARENTID="parentBillId";
    private static final String ATTACHMENTPANEL="attachmentpanel";
    /**
     * Key of the result-document control, which is visible only while the selected transaction
     * types include the result type.
     */
    private static final String RESULTDOCCONTROL="advconap1";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeSet = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        switch (key) {
            case "planstarttime": {
                // checkInputTime only shows a notification and neither throws nor restores the
                // value, so the duration is recalculated from the new dates whether or not they
                // passed the check.
                checkInputTime("planstarttime");
                calAbsoluteTime();
                break;
            }
            case "planendtime": {
                checkInputTime("planendtime");
                calAbsoluteTime();
                break;
            }
            case "responsibleperson": {
                checkResponsiblePerson("responsibleperson");
                break;
            }
            case "multicooperationperson": {
                checkResponsiblePerson("multicooperationperson");
                break;
            }
            case "transactiontype":{
                // Entries are cleared before the control is toggled; both steps decide
                // independently from the current transaction types, so removing the result type
                // both empties the entry and hides the control.
                deleteResultDocEntry();
                setTransactionEntryEnable();
                break;
            }
            case "project":{
                dealControllevel();
                break;
            }
        }
    }

    /**
     * Shows controllevel and makes it mandatory while a project is set; otherwise hides it and
     * drops the mandatory flag, so a hidden field is never required.
     */
    protected void dealControllevel(){
        if(null != getModel().getValue("project")){
            getView().setVisible(true,"controllevel");
            BasedataEdit bd = getControl("controllevel");
            bd.setMustInput(true);
        }else{
            getView().setVisible(false,"controllevel");
            BasedataEdit bd = getControl("controllevel");
            bd.setMustInput(false);
        }
    }

    /**
     * 当交易类型不包含成果时，清除成果附件
     */
    protected void deleteResultDocEntry() {
        Object trans = getModel().getValue("transactiontype");
        if(!containSpecifyType(trans,TransactionTypeEnum.RESULT.getValue())){
            getModel().deleteEntryData("taskresultdocentry");
        }
    }

    /**
     * 控制是否启用成果附件
     */
    protected void setTransactionEntryEnable(){
        Object trans = getModel().getValue("transactiontype");
        if(containSpecifyType(trans,TransactionTypeEnum.RESULT.getValue())){
            getView().setEnable(true,RESULTDOCCONTROL);
            getView().setVisible(true,RESULTDOCCONTROL);
        }else{
            getView().setEnable(false,RESULTDOCCONTROL);
            getView().setVisible(false,RESULTDOCCONTROL);
        }
    }


    /**
     * 校验时间
     *
     * @param changeSet
     * @param changeField
     */
    protected void doCheckTime(ChangeData changeSet, String changeField) {
        // If checkInputTime throws, the field is reset to the old value held in the change set and
        // the exception message is shown as a tip.
        try {
            checkInputTime(changeField);
        } catch (Exception e) {
            Date oldValue = (Date) changeSet.getOldValue();
            getModel().setValue(changeField, oldValue);
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 主办人不可以和协办人相同。
     * 变更主办人时写入主办人对应部门，变更协办人时写入协办人对应部门。
     *
     * @param operateKey
     */
    protected void checkResponsiblePerson(String operateKey) {
        IDataModel model = getModel();
        DynamicObject responsiblePerson = (DynamicObject) model.getValue("responsibleperson");
        DynamicObjectCollection cooperationPersons = (DynamicObjectCollection) model.getValue("multicooperationperson");
        // Runs on either field's change, before any department is written.
        MultiCooperationPersonUtils.hostAndCoMustBeDiffer(responsiblePerson, cooperationPersons);
        if (responsiblePerson != null && "responsibleperson".equalsIgnoreCase(operateKey)) {
            // The person's primary key is converted to a long through its string form. If the host
            // was cleared, neither branch runs and responsibledept keeps its previous value.
            long orgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(responsiblePerson.getPkValue().toString()));
            getModel().setValue("responsibledept", orgId);
        } else if ("multicooperationperson".equalsIgnoreCase(operateKey)) {
            // 先从填写的协办人上写出对应部门
            MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooperationPersons, getModel(), -1);
        }
    }


    protected void calAbsoluteTime(){
        // The duration is computed against the current user's main organization, not the
        // responsible person's.
        long mainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(RequestContext.get().getUserId()));
        Date planStartTime = (Date) getModel().getValue("planstarttime");
        Date planEndTime = (Date) getModel().getValue("planendtime");
        if(null!=planStartTime && null!=planEndTime){
            // 计算绝对工时（绝对工时=完成时间-开始时间+1）
            BigDecimal absDuration = TaskUtil.getAbsDurationByOrgId(mainOrgId, planStartTime, planEndTime, getAppId());
            // The helper's result is raised by one; for example, a returned 4 is stored as 5.
            // Nothing is written unless both dates are set.
            getModel().setValue("absoluteduration",absDuration.add(new BigDecimal(BigInteger.ONE)));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit meettask = getControl("meettask");
        // The platform's default detail view of meettask is cancelled and replaced by opening the
        // same record in the reporttaskview form, read-only, in a new main tab.
        meettask.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(viewDetail(MetaDataUtil.getEntityId(getAppId(),"reporttaskview"),beforeF7ViewDetailEvent.getPkId()));

        });
        BasedataEdit project = getControl("project");
        // Only the project field gets the selection listener that applies the filter from
        // setProjectListFilter.
        project.addBeforeF7SelectListener(this);
    }

    /**
     * Loads the bill by pkId from the given form and uses the loaded record's own primary key to
     * build a read-only show parameter opening in a new main tab.
     */
    protected BillShowParameter viewDetail(String formBillId, Object pkId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, formBillId);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(bill.getPkValue());
        showParameter.setFormId(formBillId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }


    /**
     * 校验时间
     *
     * @param changeField
     */
    protected void checkInputTime(String changeField) {
        // Only the field that just changed is checked, and a null changed date ends the check.
        // Equal start and end pass, because after() is strict. Only a new end time is compared
        // with today, by day; the start time never is.
        Date planStartTime = (Date) getModel().getValue("planstarttime");
        Date planEndTime = (Date) getModel().getValue("planendtime");
        if ("planstarttime".equals(changeField)) {
            if (planStartTime == null) {
                return;
            }
            if (planEndTime != null) {
                if (planStartTime.after(planEndTime)) {
                    getView().showTipNotification(ResManager.loadKDString("开始时间不能晚于完成时间。", "AssignTaskEditPlugin_4", "pccs-placs-formplugin"));
                    return;
                }
            }
        } else if ("planendtime".equals(changeField)) {
            if (planEndTime == null) {
                return;
            }
            if (planStartTime != null) {
                if (planStartTime.after(planEndTime)) {
                    getView().showTipNotification(ResManager.loadKDString("完成时间不能早于开始时间。", "AssignTaskEditPlugin_5", "pccs-placs-formplugin"));
                    return;
                }
            }
            if (DateUtil.compareByDay(planEndTime, new Date()) <= -1) {
                getView().showTipNotification(ResManager.loadKDString("完成时间不能早于当前时间。", "AssignTaskEditPlugin_6", "pccs-placs-formplugin"));
                return;
            }
        }

    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The flag is a boxed Boolean, so a missing parameter counts as not being a copy.
        Boolean isCopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        Object parentBillId = getView().getFormShowParameter().getCustomParam(PARENTID);
        IDataModel curTask = this.getModel();
        if(null != isCopy && isCopy && null != parentBillId){
            // The flag is removed before saving, so a later bind of this view does not raise the
            // version and copy the attachments a second time.
            this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
            this.getView().setEnable(false,"name");
            // 当前版本 = 旧版本 + 1
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");
            // The version is expected to be non-null; a copy of version 1 becomes version 2.
            BigDecimal newVersion = version.add(BigDecimal.ONE);

            curTask.setValue("version",newVersion);
            // 把附件从上一个任务带到本次任务
            String sourceBillFormId = this.getView().getFormShowParameter().getFormId();
            Object sourceBillId = parentBillId;
            String destinationFormId = this.getView().getFormShowParameter().getFormId();


            DynamicObject oldTask = BusinessDataServiceHelper.loadSingle(parentBillId,MetaDataUtil.getEntityId(getAppId(),"task"));
            // 1. 上一版本单据
            curTask.setValue("prechangetask",oldTask);
            // 2. 初始版本任务
            DynamicObject oldSourceTask = oldTask.getDynamicObject("sourcetask");
            // sourcetask always points at the first version: copying v1 (no sourcetask) stores v1,
            // and copying v2 stores v2's sourcetask, which is v1.
            if(null != oldSourceTask){
                curTask.setValue("sourcetask",oldSourceTask);
            }else{
                curTask.setValue("sourcetask",oldTask);
            }
            // 3. 沿用上一版本单据编号
            curTask.setValue("Billno",oldTask.get("Billno"));
            // 4. 状态为暂存
            curTask.setValue("status", StatusEnum.TEMPSAVE.getValue());
            // 当前不是最新版本
            curTask.setValue("islatest",DefaultEnum.NO.getValue());

            // The save must run before the copy, because the attachments need the new bill's
            // primary key; updateCache then refreshes the model after the save.
            this.getView().invokeOperation("save");
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, "attachmentpanel", destinationFormId,
                    destinationBillId, "attachmentpanel");
            this.getModel().updateCache();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if(null != getModel().getValue("project")){
            dealControllevel();
        }else{
            getView().setVisible(false,"controllevel");
        }
        FormShowParameter param = this.getView().getFormShowParameter();
        Map customMap = param.getCustomParams();
        // A passed taskId must be a Long, because of the cast below.
        Object taskId = customMap.get("taskId");
        if (null != taskId) {
            DynamicObject meetTask = BusinessDataServiceHelper.loadSingle((Long) taskId,
                    MetaDataUtil.getEntityId(getAppId(),"task"));
            this.getModel().setValue("meettask", meetTask);
        }
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        // From version 2 onward the assigner cannot be edited; the version value is expected to be
        // non-null here.
        if(version.intValue()>1){
            this.getView().setEnable(Boolean.valueOf(false), "assigner");
        }
        Object transactionType = getModel().getValue("transactiontype");
        // Unlike setTransactionEntryEnable, this only sets visibility and leaves the enabled state
        // unchanged.
        hideResultdocapByTransactionType(transactionType);
    }

    /**
     * The value is a multi-select collection. For each selected entry, the transaction-type record
     * is loaded by fbasedataid_id and its number compared, returning true on the first match. A
     * null or empty selection gives false, and each entry costs one load.
     */
    protected boolean containSpecifyType(Object transactionType,String number){
        if(null!=transactionType){
            DynamicObjectCollection transactionTypeCollections = (DynamicObjectCollection) transactionType;
            for (DynamicObject tx : transactionTypeCollections) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if(Objects.equals(number, txType.get("number"))){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 显示是否存在成果附件
     * @param transactionType
     */
    private void hideResultdocapByTransactionType(Object transactionType) {
        if (containSpecifyType(transactionType,TransactionTypeEnum.RESULT.getValue())){
            getView().setVisible(true, RESULTDOCCONTROL);
        }else{
            getView().setVisible(false, RESULTDOCCONTROL);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String propName = arg.getProperty().getName();
        if("project".equals(propName)){
            // The filter comes from setProjectListFilter, which returns an empty parameter here,
            // so projects are restricted only when that method is overridden.
            arg.setCustomQFilters(this.setProjectListFilter().getQFilters());
        }
    }

    protected List<Long> getAllPermOrgs() {
        // Returns the organizations in which the current user holds the view permission on this
        // entity within this app.
        return PermServiceHelper.getAllPermOrgsByOperate("15", RequestContext.get().getUserId(), this.getAppId(),
                this.getView().getEntityId(), "view");
    }

    /**
     * 项目F7选择的过滤条件
     */
    protected ListFilterParameter setProjectListFilter() {
        // An empty filter parameter, so it adds no conditions to the project selection by default.
        ListFilterParameter filterParameter = new ListFilterParameter();
        return filterParameter;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "audit": {
                // After an audit, the copy flag is dropped and the assigner field is redrawn from
                // the model.
                this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
                this.getView().updateView("assigner");
                break;
            }
        }
    }
}
