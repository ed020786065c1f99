package kd.pccs.placs.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.PlanningCycleEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

/**
 * <p>
 * Title:部门计划单据插件
 * </p>
 **/
public class DeptPlanBillPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(DeptPlanBillPlugin.class);

    protected void adjustPlan(Object parentbill) {
        adjustTasks(parentbill);
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        if (null != org) {
            boolean isBefore = this.isBeforePlanAudit(org.getPkValue(), parentbill);
            if (isBefore) {
                this.getView().showConfirm(ResManager.loadKDString("\u68c0\u6d4b\u90e8\u95e8\u65e5\u5386\u5df2\u4fee\u6539\uff0c\u662f\u5426\u9700\u8981\u91cd\u65b0\u8ba1\u7b97\u65f6\u95f4\uff1f", "DeptPlanBillPlugin_96", "pccs-placs-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("calmodify"));
            }
        }

        copyAttachments();
    }

    protected void copyAttachments() {
        QFilter filter = new QFilter("finterid", "=", String.valueOf(this.getModel().getValue("prechangeplan")));
        filter.and(new QFilter("fbilltype", "=", MetaDataUtil.getEntityId(this.getAppId(), "deptplan")));
        filter.and(new QFilter("fattachmentpanel", "=", "attachmentpanel"));
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", "ffileid,fattachmentname", new QFilter[]{filter});
        long[] newIds = ORM.create().genLongIds("bos_attachment", attachments.length);
        int index = 0;

        for (DynamicObject attachment : attachments) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            String attachmentName = attachment.getString("fattachmentname");
            String attachmentUrl = attachment.getString("ffileid");
            InputStream inputStream = service.getInputStream(attachmentUrl);
            String utf8Name = "";

            try {
                utf8Name = URLEncoder.encode(attachmentName, "utf-8");
            } catch (UnsupportedEncodingException e) {
                logger.error(e);
            }

            String path = "/deptplanattachment_" + System.currentTimeMillis() + '/' + attachmentName;
            int fileSize = 0;

            try {
                fileSize = inputStream.available();
            } catch (IOException e) {
                logger.error(e);
            }

            FileItem fileItem = new FileItem(utf8Name, path, inputStream);
            fileItem.setCreateNewFileWhenExists(true);
            String copyUrl = service.upload(fileItem);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            long id = newIds[index++];
            dynamicObject.set("id", id);
            dynamicObject.set("fnumber", UUID.randomUUID().toString());
            dynamicObject.set("fbilltype", MetaDataUtil.getEntityId(this.getAppId(), "deptplan"));
            dynamicObject.set("fattachmentpanel", "attachmentpanel");
            dynamicObject.set("finterid", this.getModel().getDataEntity().getPkValue());
            dynamicObject.set("fmodifytime", new Date());
            dynamicObject.set("fcreatetime", new Date());
            dynamicObject.set("faliasfilename", attachmentName);
            dynamicObject.set("fattachmentname", attachmentName);
            dynamicObject.set("fextname", attachmentName.substring(attachmentName.lastIndexOf(46) + 1));
            dynamicObject.set("fattachmentsize", fileSize);
            dynamicObject.set("fcreatemen", RequestContext.get().getUserId());
            dynamicObject.set("fdescription", ResManager.loadKDString("\u90e8\u95e8\u4efb\u52a1\u9644\u4ef6", "DeptPlanBillPlugin_8", "pccs-placs-formplugin"));
            dynamicObject.set("ffileid", copyUrl);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

        this.getView().updateView("attachmentpanel");
    }

    protected void adjustTasks(Object parentBillId) {
        IDataModel model = this.getModel();
        DynamicObject parentBill = BusinessDataServiceHelper.loadSingle(parentBillId, MetaDataUtil.getEntityId(this.getAppId(), "deptplan"));
        DynamicObjectCollection parentTaskEntries = (DynamicObjectCollection) parentBill.getDynamicObjectCollection("taskentity");
        int rowCount = model.getEntryRowCount("taskentity");
        for(int i = 0; i < rowCount; ++i) {
            DynamicObject parentEntry = (DynamicObject) parentTaskEntries.get(i);
            if (model.getValue("sourcetask", i) == null) {
                model.setValue("sourcetask", parentEntry.getPkValue(), i);
            }
            model.setValue("prechangetask", parentEntry.getPkValue(), i);
            model.setValue("taskversion", parentEntry.getInt("taskversion") + 1, i);
            model.setValue("status", StatusEnum.TEMPSAVE.getValue(), i);
            model.setValue("islatest", DefaultEnum.NO.getValue(), i);
        }

    }

    protected void setDateEditRange() {
        DateEdit planStartTime = (DateEdit) this.getControl("taskstarttimetx");
        DateEdit planEndTime = (DateEdit) this.getControl("taskendtimetx");
        DateEdit aimFinishTime = (DateEdit) this.getControl("taskmubiaotx");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null != org) {
            Object taskResDeptId = org.getPkValue();
            Date firstDay = TaskUtil.getFirstDayByOrg(taskResDeptId, this.getAppId()).getTime();
            Date endDay = TaskUtil.getEndDayByOrg(taskResDeptId, this.getAppId()).getTime();
            planStartTime.setMinDate(firstDay);
            planStartTime.setMaxDate(endDay);
            planEndTime.setMinDate(firstDay);
            planEndTime.setMaxDate(endDay);
            aimFinishTime.setMinDate(firstDay);
            aimFinishTime.setMaxDate(endDay);
        }

    }

    protected void lockEntry() {
        int rowCount = this.getModel().getEntryRowCount("taskentity");
        for(int i = 0; i < rowCount; ++i) {
            DynamicObject taskEntry = this.getModel().getEntryRowEntity("taskentity", i);
            int percent = taskEntry.getInt("percent");
            if (percent == 100) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"tasknametx", "taskstarttimetx", "taskendtimetx", "taskmubiaotx", "taskjdgqtx", "respersontx", "resdepttx", "multicooperationperson", "multicooperationdept", "achievementnode", "transactiontype"});
            } else {
                DynamicObject planType = taskEntry.getDynamicObject("belongplantype");
                if (null != planType && !StringUtils.equalsIgnoreCase(planType.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue()) && !StringUtils.equalsIgnoreCase(planType.getString("plantype"), PlanTypeEnum.PRIVATEPLAN.getValue())
                        && !StringUtils.equalsIgnoreCase(planType.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue()) || taskEntry.getDynamicObject("relationtask") != null) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"tasknametx", "taskstarttimetx", "taskendtimetx", "taskmubiaotx", "taskjdgqtx", "achievementnode", "transactiontype", "tasktype"});
                }

                if (null != planType && PlanTypeEnum.DEPTFENJIEPLAN.getValue().equals(planType.getString("plantype"))) {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"achievementnode"});
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"transactiontype"});
                } else if (null != planType && PlanTypeEnum.DEPTPLAN.getValue().equals(planType.getString("plantype"))) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"achievementnode"});
                }
            }
        }

    }

    protected void updateImportTask() {
        String billStatus = (String) (getModel().getValue("billstatus"));
        Map<String, DynamicObject> relationNewTaskMap = checkRelationNewTasks();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("taskentity");
        Set<Object> entryRelateTaskSet = getExcludeTaskSet(relationNewTaskMap, entryEntity);
        DynamicObject[] increaseTasks = null;
        if (!entryRelateTaskSet.isEmpty()) {
            QFilter excludeTaskFilter = new QFilter("id", "not in", entryRelateTaskSet);
            increaseTasks =  getMonthOrWeekTask(excludeTaskFilter);
        }else{
            increaseTasks =  getMonthOrWeekTask(null);//属于包月包周的周月任务
        }


        if (relationNewTaskMap.isEmpty() && (increaseTasks==null || increaseTasks.length == 0)) {
            return;
        }
        if (StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
            if (increaseTasks != null && increaseTasks.length != 0) {
                DynamicObjectCollection deptTaskEntries = new DynamicObjectCollection();
                if (entryEntity != null && !entryEntity.isEmpty()) {
                    updateDeptRelateTask(relationNewTaskMap, entryEntity);

                    for (DynamicObject task : entryEntity) {
                        deptTaskEntries.add(task);
                    }
                }

                convertToDeptTaskEntry(deptTaskEntries, increaseTasks, relationNewTaskMap);
            } else if (entryEntity != null && !entryEntity.isEmpty()) {
                updateDeptRelateTask(relationNewTaskMap, entryEntity);
            }

            getModel().updateCache();
            getView().updateView("taskentity");
            getView().showTipNotification(ResManager.loadKDString("\u5f15\u5165\u7684\u4efb\u52a1\u6709\u8c03\u6574\uff0c\u5df2\u66f4\u65b0\u5230\u6700\u65b0\u7248\u672c\u3002", "DeptPlanBillPlugin_9", "pccs-placs-formplugin"), 3000);
        } else if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue()) || StringUtils.equals(billStatus, StatusEnum.UNCHECKED.getValue())) {
            String planStatus = (String) getModel().getValue("planstatus");
            if (PlanEnum.PUBLISHED.getValue().equalsIgnoreCase(planStatus)) {
                List<Integer> linesOfChanging = getLinesOfChanging(relationNewTaskMap, entryEntity);
                if (linesOfChanging.size() > 0) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u4efb\u52a1\u5f15\u5165\u65f6\u95f4\u5df2\u8c03\u6574\u3002\u5982\u9700\u540c\u6b65\uff0c\u8bf7\u9009\u62e9\u6700\u65b0\u7684\u90e8\u95e8\u8ba1\u5212\u7248\u672c\u8fdb\u884c\u8c03\u6574\u3002", "DeptPlanBillPlugin_97", "pccs-placs-formplugin"), linesOfChanging), 3000);
                }
            }
        }

    }

    protected List<Integer> getLinesOfChanging(Map<String, DynamicObject> relationNewTaskMap, DynamicObjectCollection entryEntity) {
        List<Integer> lines = new ArrayList<>();
        Set<String> keySet = relationNewTaskMap.keySet();

        for(int i = 0; i < entryEntity.size(); ++i) {
            DynamicObject row = (DynamicObject)entryEntity.get(i);
            DynamicObject relationTask = row.getDynamicObject("relationtask");
            if (relationTask != null) {
                String relationTaskId = relationTask.getPkValue().toString();
                if (keySet.contains(relationTaskId)) {
                    Date rowStartTime = row.getDate("taskstarttimetx");
                    Date rowEndTime = row.getDate("taskendtimetx");
                    DynamicObject newTask = (DynamicObject)relationNewTaskMap.get(relationTaskId);
                    if (newTask != null) {
                        Date newStartTime = newTask.getDate("planstarttime");
                        Date newEndTime = newTask.getDate("planendtime");
                        if (newStartTime.compareTo(rowStartTime) != 0) {
                            lines.add(i + 1);
                        } else if (newEndTime.compareTo(rowEndTime) != 0) {
                            lines.add(i + 1);
                        }
                    }
                }
            }
        }

        return lines;
    }

    protected Set<Object> getExcludeTaskSet(Map<String, DynamicObject> relationNewTaskMap, DynamicObjectCollection entryEntity) {
        Set<Object> excludeTaskSet = new HashSet<>(entryEntity.size());

        for (DynamicObject entryTask : entryEntity) {
            DynamicObject relateTask = entryTask.getDynamicObject("relationtask");
            if (relateTask != null) {
                excludeTaskSet.add(relateTask.getPkValue());
            } else {
                DynamicObject preChangeTask = entryTask.getDynamicObject("prechangetask");
                if (preChangeTask != null) {
                    excludeTaskSet.add(preChangeTask.getPkValue());
                    excludeTaskSet.add(entryTask.getPkValue());
                } else {
                    excludeTaskSet.add(entryTask.getPkValue());
                }
            }
        }

        Set<String> oldRelateTaskSet = new HashSet<>(relationNewTaskMap.size());

        for (Map.Entry<String, DynamicObject> entry : relationNewTaskMap.entrySet()) {
            oldRelateTaskSet.add(entry.getKey());
            excludeTaskSet.add(entry.getValue().getPkValue());
        }

        excludeTaskSet.removeAll(oldRelateTaskSet);
        return excludeTaskSet;
    }

    protected DynamicObject[] getMonthOrWeekTask(QFilter conditionFilter) {
        Object planningcycle = this.getModel().getValue("planningcycle");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Object startTime = this.getModel().getValue("STARTTIME");
        Object endTime = this.getModel().getValue("ENDTIME");
        if (null != planningcycle) {
            String planCycle = planningcycle.toString();
            if (!planCycle.equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue()) && !planCycle.equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue())) {
                return null;
            } else {
                if (null != startTime && null != endTime && null != org) {
                    Object orgId = org.getPkValue();
                    QFilter deptFilter = (new QFilter("responsibledept", "=", orgId)).or("multicooperationdept.fbasedataid.id", "=", orgId);
                    QFilter time1 = (new QFilter("planstarttime", ">=", startTime)).and(new QFilter("planstarttime", "<=", endTime));
                    QFilter time2 = (new QFilter("planendtime", ">=", startTime)).and(new QFilter("planendtime", "<=", endTime));
                    QFilter time3 = (new QFilter("planstarttime", "<=", startTime)).and(new QFilter("planendtime", ">=", endTime));
                    QFilter jJtime = time1.or(time2).or(time3);
                    QFilter beginTime=new QFilter("planendtime", "<=", startTime);
                    QFilter timeFilter=jJtime.or(beginTime);
                    QFilter completionStatus = (new QFilter("completionstatus", "<>", CompletionStatusEnum.ONTIMECOMPLETE.getValue())).and("completionstatus", "<>", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
                    QFilter latestTaskFilter = (new QFilter("islatest", "=", "1")).and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
                    QFilter projectTaskFilter = this.getProjectTaskFilter();
                    QFilter[] filters;
                    if (conditionFilter == null) {
                        filters = new QFilter[]{projectTaskFilter, completionStatus, timeFilter, deptFilter, latestTaskFilter};
                    } else {
                        filters = new QFilter[]{projectTaskFilter, completionStatus, timeFilter, deptFilter, latestTaskFilter, conditionFilter};
                    }


                    DynamicObject[] importTasks =  BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),"task"), TaskConstant.AllProperty, filters);
                    return importTasks;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }


}
