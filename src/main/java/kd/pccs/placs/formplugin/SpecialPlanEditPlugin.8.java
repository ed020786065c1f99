package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

/**
 * Edit form plugin of the special plan.
 */
public class SpecialPlanEditPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

    /**
     * 根据绝对工期计算计划完成时间
     */
    protected void calculatePlanEndTimeByAbusoluteDuration(int rowIndex) {
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if(project == null){
            throw new KDBizException(ResManager.loadKDString("请先选择项目。","SpecialPlanEditPlugin_82", "pccs-placs-formplugin"));
        }
        Date planStartTime = (Date) this.getModel().getValue("planstarttime",rowIndex);
        if(planStartTime == null){
            return;
        }
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("absoluteduration",rowIndex);
        if (absoluteDuration.compareTo(BigDecimal.ZERO)==0){
            return;
        }
        Date newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),planStartTime,absoluteDuration.intValue() - 1,this.getAppId());
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");

        DynamicObject row = this.getModel().getEntryRowEntity("taskentity",rowIndex);
        long pid = row.getLong("pid");
        for (int rowSeq = 0; rowSeq < entries.size(); rowSeq++) {
            DynamicObject entry = entries.get(rowSeq);
            if(pid == Long.parseLong(entry.getPkValue().toString())){
                DynamicObject relationTask = entry.getDynamicObject("relationtask");
                if(relationTask != null && newPlanEndTime.after(entry.getDate("planendtime"))){
                    throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能晚于主项任务的完成时间。","SpecialPlanEditPlugin_74", "pccs-placs-formplugin"));
                }
                break;
            }
        }
        this.getModel().setValue("planendtime",newPlanEndTime,rowIndex);
    }

    /**
     * 根据绝对工期计算计划开始时间
     */
    protected void calculatePlanStartTimeByAbusoluteDuration(int rowIndex) {
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if(project == null){
            throw new KDBizException(ResManager.loadKDString("请先选择项目。","SpecialPlanEditPlugin_82", "pccs-placs-formplugin"));
        }
        Date planEndTime = (Date) this.getModel().getValue("planendtime",rowIndex);
        if(planEndTime == null){
            return;
        }
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("absoluteduration",rowIndex);
        if (absoluteDuration.compareTo(BigDecimal.ZERO)!=0){
            Date newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),planEndTime,absoluteDuration.intValue() * -1,this.getAppId());
            this.getModel().setValue("planstarttime",newPlanStartTime,rowIndex);
        }
    }

    protected void calculateCompleteTimeDeviation(int curIndex) {
        Date aimFinishTime = (Date)this.getModel().getValue("aimfinishtime",curIndex);
        Date planEndTime = (Date)this.getModel().getValue("planendtime",curIndex);
        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
        if (aimFinishTime != null && planEndTime != null) {
            BigDecimal dayDiff;
            if(project != null){
                try{
                    dayDiff=TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planEndTime, aimFinishTime, this.getAppId());
                }catch(KDBizException e){
                    this.getView().showMessage(e.getMessage());
                    dayDiff=new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime,aimFinishTime));
                }
            }else{
                dayDiff=new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime,aimFinishTime));
            }
            dayDiff=dayDiff.subtract(BigDecimal.ONE);
            this.getModel().setValue("comptimedeviation", dayDiff, curIndex);
            settingEntryFieldTextColor("taskentity", "comptimedeviation", curIndex);
        } else {
            this.getModel().setValue("comptimedeviation", null, curIndex);
        }
    }

    /**
     * 获取同级任务中最早的计划开始时间
     */
    protected Date getBeginTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask){
        Date firstStartTime = currentTask.getDate("planstarttime");
        long pid = currentTask.getLong("pid");
        for(int i = 0;i < entries.size();i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                Date planStartTime = entries.get(i).getDate("planstarttime");
                if(planStartTime != null && planStartTime.compareTo(firstStartTime) < 0){
                    firstStartTime = planStartTime;
                }
            }
        }
        return firstStartTime;
    }

    /**
     * 获取同级任务中最晚的计划完成时间
     */
    protected Date getEndTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask){
        Date lastEndTime = currentTask.getDate("planendtime");
        long pid = currentTask.getLong("pid");
        for(int i = 0;i < entries.size();i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                Date planEndTime = entries.get(i).getDate("planendtime");
                if(planEndTime != null && planEndTime.compareTo(lastEndTime) > 0){
                    lastEndTime = planEndTime;
                }
            }
        }
        return lastEndTime;
    }

    /**
     * 获取同级任务中最晚的内控完成时间
     */
    protected Date getAimFinishTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask){
        Date lastAimFinishTime = currentTask.getDate("aimfinishtime");
        long pid = currentTask.getLong("pid");
        for(int i = 0;i < entries.size();i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                Date aimFinishTime = entries.get(i).getDate("aimfinishtime");
                if(aimFinishTime != null && aimFinishTime.compareTo(lastAimFinishTime) > 0){
                    lastAimFinishTime = aimFinishTime;
                }
            }
        }
        return lastAimFinishTime;
    }

    /**
     * 实时设置单据列字体颜色
     */
    protected void settingEntryFieldTextColor(String entryEntity, String fieldName, int curIndex) {
        BigDecimal comTimeDeviation=(BigDecimal)this.getModel().getValue(fieldName, curIndex);
        EntryGrid grid = this.getView().getControl(entryEntity);
        List<CellStyle> statusStyles = new ArrayList<>();
        CellStyle statusStyle = new CellStyle();
        statusStyle.setRow(curIndex);
        statusStyle.setFieldKey(fieldName);
        if (comTimeDeviation.compareTo(BigDecimal.ZERO)>0) {
            statusStyle.setForeColor("#FF0000");
        }else if (comTimeDeviation.compareTo(BigDecimal.ZERO)<0) {
            statusStyle.setForeColor("#00DD2C");
        } else {
            statusStyle.setForeColor("#666");
        }
        statusStyles.add(statusStyle);
        grid.setCellStyle(statusStyles);
    }

    protected void checkInputTime(String changeField, int rowIndex){
        Date planStartTime = (Date)this.getModel().getValue("planstarttime", rowIndex);
        Date planEndTime = (Date)this.getModel().getValue("planendtime",rowIndex);
        Date aimEndTime = (Date)this.getModel().getValue("aimfinishtime",rowIndex);
        if("planstarttime".equals(changeField)){
            if (planStartTime == null) {
                return;
            }
            if(planEndTime != null && planStartTime.after(planEndTime)){
                throw new KDBizException(ResManager.loadKDString("开始时间不能晚于完成时间。","SpecialPlanEditPlugin_58", "pccs-placs-formplugin"));
            }
        } else if ("planendtime".equals(changeField)) {
            if (planEndTime == null) {
                return;
            }
            if(planStartTime != null && planStartTime.after(planEndTime)){
                throw new KDBizException(ResManager.loadKDString("完成时间不能早于开始时间。","SpecialPlanEditPlugin_59", "pccs-placs-formplugin"));
            }
        }else if("aimfinishtime".equals(changeField)){
            if (aimEndTime == null) {
                return;
            }
            if(planStartTime != null && planStartTime.after(aimEndTime)){
                throw new KDBizException(ResManager.loadKDString("内控完成时间不能早于开始时间。","SpecialPlanEditPlugin_60", "pccs-placs-formplugin"));
            }
        }
    }
    //是否显示成果上传

    /**
     * 成果控件的界面控制
     * @param rowIndex
     */
    protected void setAchievementEntryEnable(int rowIndex){

        int count =this.getModel().getEntryRowCount("taskentity");
        if(count==0){
            this.getView().setVisible(Boolean.TRUE, "advconap1");
            this.getView().setEnable(Boolean.FALSE,  "advconap2");
            return;
        }
        String achievementNode = (String)this.getModel().getValue("achievementnode", rowIndex);
        DynamicObject relationTask =((DynamicObject)this.getModel().getEntryEntity("taskentity").get(rowIndex)).getDynamicObject("relationtask");
        if(relationTask!=null){
            if(StringUtils.equals("1", achievementNode)){
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.TRUE, "advconap1");
                this.getView().setEnable(Boolean.FALSE,  "taskresultdocentry");
            }else{
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.FALSE, "advconap1");
            }
            this.getView().setEnable(Boolean.FALSE,  "advconap2");
            this.getView().setEnable(Boolean.FALSE,  "taskreferdocentry");
        }else{
            if(StringUtils.equals("1", achievementNode)){
                this.getView().setEnable(Boolean.TRUE, "advconap1");
                this.getView().setEnable(Boolean.TRUE,  "taskresultdocentry");
                this.getView().setVisible(Boolean.TRUE, "advconap1");
            }else{
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.FALSE, "advconap1");
            }
            this.getView().setEnable(Boolean.TRUE,  "taskreferdocentry");
            this.getView().setEnable(Boolean.TRUE,  "advconap2");

        }
    }
    //事务类型包括结果选中的时候，成果上传界面才可以操作
    protected void setTransactionEntryEnable(int rowIndex){

        int count =this.getModel().getEntryRowCount("taskentity");
        if(count==0){
            this.getView().setVisible(Boolean.TRUE, "advconap1");
            this.getView().setEnable(Boolean.FALSE,  "advconap2");
            return;
        }
        boolean isShowResult= false;
        Object trans=this.getModel().getValue("transactiontype",rowIndex);
        if(null!=trans)
        {
            DynamicObjectCollection transactionType = (DynamicObjectCollection)trans;
            for (DynamicObject tx : transactionType) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    isShowResult=true;
                }
            }
        }

        DynamicObject relationTask =((DynamicObject)this.getModel().getEntryEntity("taskentity").get(rowIndex)).getDynamicObject("relationtask");
        if(relationTask!=null){
            if(isShowResult){
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.TRUE, "advconap1");
                this.getView().setEnable(Boolean.FALSE,  "taskresultdocentry");
            }else{
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.FALSE, "advconap1");
            }
            this.getView().setEnable(Boolean.FALSE,  "advconap2");
            this.getView().setEnable(Boolean.FALSE,  "taskreferdocentry");
        }else{
            if(isShowResult){
                this.getView().setEnable(Boolean.TRUE, "advconap1");
                this.getView().setEnable(Boolean.TRUE,  "taskresultdocentry");
                this.getView().setVisible(Boolean.TRUE, "advconap1");
            }else{
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.FALSE, "advconap1");
            }
            this.getView().setEnable(Boolean.TRUE,  "taskreferdocentry");
            this.getView().setEnable(Boolean.TRUE,  "advconap2");

        }
    }

    /**
     * 删除前置任务
     * @param deleteTasks
     */
    protected void deletePreTask(Set<String> deleteTasks){
        DynamicObjectCollection tasks = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject task : tasks) {
            DynamicObject preTask=task.getDynamicObject("pretask");
            if (null==preTask)
            {
                continue;
            }

            String pretaskPk= preTask.getPkValue().toString();
            if(deleteTasks.contains(pretaskPk))
            {
                task.set("pretask",null);
                task.set("logical",null);
            }
        }
        this.getModel().updateEntryCache(tasks);
        this.getView().updateView("taskentity");
    }

    protected void rebuildTreeStructure(){
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        if (entries.isEmpty()) {
            return;
        }
        Set<String> pidSet = new HashSet<>();
        for(DynamicObject entry: entries){
            String pid = entry.getString("pid");
            if(pid != null){
                pidSet.add(pid);
            }
        }
        for(int index = 0; index < entries.size(); index++){
            DynamicObject entry = entries.get(index);
            String id = entry.getPkValue().toString();
            if(pidSet.contains(id)){
                entry.set("isleaf",Boolean.FALSE);
            }else{
                entry.set("isleaf",Boolean.TRUE);
                entry.set("isGroupNode",Boolean.FALSE);
            }
        }
    }

    private void settingTimeByChildren(int rowIndex){
        if (rowIndex < 0) {
            return;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
        long id = Long.parseLong(row.getPkValue().toString());
        if (id == 0) {
            return;
        }

        Date firstStartTime =null;
        for(DynamicObject entry:entries){
            Long parentId= entry.getLong("pid");
            if(parentId == 0){
                continue;
            }
            if(id!=parentId){
               continue;
            }
            Date planStartTime=entry.getDate("planstarttime");
            if(null==planStartTime){
                continue;
            }
            if(null==firstStartTime){
                firstStartTime=planStartTime;
            }

            firstStartTime=(planStartTime.compareTo(firstStartTime)<0)?planStartTime:firstStartTime;
        }
        if(null!=firstStartTime)
        {
            this.getModel().setValue("planstarttime", firstStartTime, rowIndex);
        }


        Date lastEndTime=null;
        for(DynamicObject entry:entries){
            Long parentId= entry.getLong("pid");
            if(parentId == 0){
                continue;
            }
            if(id!=parentId){
                continue;
            }
            Date planEndTime=entry.getDate("planendtime");
            if(null==planEndTime){
                continue;
            }
            if(null==lastEndTime){
                lastEndTime=planEndTime;
            }

            lastEndTime=(planEndTime.compareTo(lastEndTime)>0)?planEndTime:lastEndTime;
        }
        if(null!=lastEndTime)
        {
            this.getModel().setValue("planendtime", lastEndTime, rowIndex);
        }

        Date lastAimfinishtime=null;
        for(DynamicObject entry:entries){
            Long parentId= entry.getLong("pid");
            if(parentId == 0){
                continue;
            }
            if(id!=parentId){
                continue;
            }
            Date planAimfinishTime=entry.getDate("aimfinishtime");
            if(null==planAimfinishTime){
                continue;
            }
            if(null==lastAimfinishtime){
                lastAimfinishtime=planAimfinishTime;
            }

            lastAimfinishtime=(planAimfinishTime.compareTo(lastAimfinishtime)>0)?planAimfinishTime:lastAimfinishtime;
        }
        if(null!=lastAimfinishtime)
        {
            this.getModel().setValue("aimfinishtime", lastAimfinishtime, rowIndex);
        }
    }

    /**
     * 树形结构新增一行时的处理
     */
    protected void settingTreeStructureAfterNew(){
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selectRows = grid.getSelectRows();
        if(selectRows.length == 0){
            return;
        }
        int index = selectRows[0];
        DynamicObject entry = this.getModel().getEntryRowEntity("taskentity",index);
        long pid = entry.getLong("pid");
        int rows = this.getModel().getEntryRowCount("taskentity");
        if(pid != 0){
            for(int i = 0; i < rows; i++){
                DynamicObject row = this.getModel().getEntryRowEntity("taskentity",i);
                if(pid == Long.parseLong(row.getPkValue().toString())){
                    DynamicObject relationTask = row.getDynamicObject("relationtask");
                    if(relationTask == null){
                        this.getModel().setValue("pretask", null,i);
                        this.getModel().setValue("logical", null,i);
                        if(this.getModel().getValue("planstarttime",i) == null
                                || this.getModel().getValue("planendtime",i) == null){
                            this.getModel().setValue("absoluteduration",0,i);
                        }
                    }
                    //子节点的等级是父节点等级+1
                    this.getModel().setValue("isleaf", DefaultEnum.NO.getValue(),i);
                    this.getModel().setValue("level",row.getInt("level") + 1,index);
                    this.getModel().setValue("isleaf", DefaultEnum.YES.getValue(),index);
                    break;
                }
            }
        }else{
            //根节点的等级是1
            this.getModel().setValue("level",1,index);
            this.getModel().setValue("isleaf", DefaultEnum.YES.getValue(),index);
        }
        DynamicObject majorType = (DynamicObject)this.getModel().getValue("majortype");
        if(majorType != null){
            this.getModel().setValue("specialtype",majorType,index);
        }
    }

    /**
     * 切换主项计划
     * @param pk
     */
    protected void switchMasterPlan(Object pk){
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(pk, MetaDataUtil.getEntityId(getAppId(),"masterplan"));
        if(plan == null){
            return;
        }
        this.getModel().setValue("masterplan",plan.getPkValue());
        this.getModel().deleteEntryData("taskentity");
        setMajorTypeFilter();
        this.getModel().setValue("version",plan.getBigDecimal("version").add(BigDecimal.ONE.divide(BigDecimal.TEN)));
    }

}
