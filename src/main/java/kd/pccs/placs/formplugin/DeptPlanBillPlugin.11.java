package kd.pccs.placs.formplugin;

import java.util.Date;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class DeptPlanBillPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {


    /**
     * 复制关联任务、任务附件
     * @param relationTask
     * @param currentTask
     */
    protected void copyTaskFile(DynamicObject relationTask, DynamicObject currentTask) {
        //完成依据/成果节点
        currentTask.get("achievementnode").toString();
        //任务成果条目
        DynamicObjectType resultDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(), "deptplan", "taskentity",
                "taskresultdocentry");
        //任务资料条目
        DynamicObjectType referDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(), "deptplan", "taskentity",
                "taskreferdocentry");
        ORM orm = ORM.create();
        DynamicObjectCollection taskResultDocEntries = relationTask.getDynamicObjectCollection("taskresultdocentry");
        //当任务成果不为空时
        if (!taskResultDocEntries.isEmpty()) {
            DynamicObjectCollection resultDocEntries = new DynamicObjectCollection();
            //产生任务成果条目主键
            long[] resultDocEntryPks = orm.genLongIds(resultDocEntryDT, taskResultDocEntries.size());
            int resultDocEntryindex = 0;
            //遍历任务成果条目赋值
            for (DynamicObject resultDocEntry : taskResultDocEntries) {
                Object resultDocEntryPk = resultDocEntryPks[resultDocEntryindex++];
                DynamicObject newResultDoc = new DynamicObject(resultDocEntryDT);
                newResultDoc.set("id", resultDocEntryPk);
                newResultDoc.setParent(currentTask);
                //成果名称
                newResultDoc.set("resultname", resultDocEntry.get("resultname"));
                //定/滚且须
                newResultDoc.set("force", resultDocEntry.get("force"));
                //频度
                newResultDoc.set("frequency", resultDocEntry.get("frequency"));
                //描述
                newResultDoc.set("resultdescription", resultDocEntry.get("resultdescription"));
                //条目填入成果单据体
                resultDocEntries.add(newResultDoc);
            }
            //父级赋值
            currentTask.set("taskresultdocentry", resultDocEntries);
        }
        //关联任务资料条目
        DynamicObjectCollection taskReferDocEntries = relationTask.getDynamicObjectCollection("taskreferdocentry");
        //任务资料条目不为空时
        if (!taskReferDocEntries.isEmpty()) {
            DynamicObjectCollection referDocEntries = new DynamicObjectCollection();
            //当前任务资料条目
            long[] referDocEntryPks = orm.genLongIds(referDocEntryDT, taskReferDocEntries.size());
            int taskReferDocIndex = 0;
            for (DynamicObject referDocEntry : taskReferDocEntries) {
                Object referDocEntryPk = referDocEntryPks[taskReferDocIndex++];
                DynamicObject newReferDoc = new DynamicObject(referDocEntryDT);
                newReferDoc.setParent(currentTask);
                newReferDoc.set("id", referDocEntryPk);
                //资料名称
                newReferDoc.set("referdocname", referDocEntry.get("referdocname"));
                //附件
                DynamicObjectCollection doces = referDocEntry.getDynamicObjectCollection("attachment");
                if (doces != null && !doces.isEmpty()) {
                    DynamicObjectCollection newDoces = new DynamicObjectCollection();
                    DynamicObjectType docDT = doces.getDynamicObjectType();
                    for (DynamicObject doc : doces) {
                        DynamicObject newDoc = new DynamicObject(docDT);
                        referDocEntry.getDataEntityType().getPrimaryKey().setValueFast(newDoc, orm.genLongId(docDT));
                        //资料附件赋值
                        newDoc.set("fbasedataid", doc.getDynamicObject("fbasedataid"));
                        newDoces.add(newDoc);
                    }
                    newReferDoc.set("attachment", newDoces);
                }
                //描述
                newReferDoc.set("description", referDocEntry.get("description"));
                //条目加入资料条目集合
                referDocEntries.add(newReferDoc);
            }
            //当前任务资料条目赋值
            currentTask.set("taskreferdocentry", referDocEntries);
        }
    }


    /**
     * 行点击赋值逻辑
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("taskentity", evt.getRow());
        if (entryRowEntity == null) {
            return;
        }
        String entryKey = entryGrid.getEntryKey();
        if (StringUtils.equals("taskentity", entryKey)) {
            //设置事务型条目可编辑
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
            this.setTransactionEntryEnable(entryCurrentRowIndex);
        }
    }

    /**
     * 设置事务型条目可编辑
     *
     * @param rowIndex
     */
    protected void setTransactionEntryEnable(int rowIndex) {
        //获取条目行数
        int count = this.getModel().getEntryRowCount("taskentity");
        if (count == 0) {
            //条目行数为0时
            return;
        }
        boolean showResultDoc = false;
        //事务类型
        Object trans = this.getModel().getValue("transactiontype", rowIndex);
        if (null != trans) {
            DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
            for (DynamicObject tx : transactionType) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                //获取到一条事务类型的数据
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));

                //成果资料
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }
        }
        //当前行分录实体的关联任务
        DynamicObject relationTask = ((DynamicObject) this.getModel().getEntryEntity("taskentity").get(rowIndex)).getDynamicObject("relationtask");
        if (relationTask != null) {
            if (showResultDoc) {
                //禁用成果文档
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
                //禁用任务成果条目
                this.getView().setEnable(Boolean.FALSE, new String[]{"taskresultdocentry"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }

            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});
            //禁用任务资料条目
            this.getView().setEnable(Boolean.FALSE, new String[]{"taskreferdocentry"});
        } else {
            if (showResultDoc) {
                //启用成果文档
                this.getView().setEnable(Boolean.TRUE, new String[]{"advconap1"});
                //启用任务成果条目
                this.getView().setEnable(Boolean.TRUE, new String[]{"taskresultdocentry"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }

            //启用任务资料条目
            this.getView().setEnable(Boolean.TRUE, new String[]{"taskreferdocentry"});

            this.getView().setEnable(Boolean.TRUE, new String[]{"advconap2"});
        }
    }

    /**
     * 设置完成依据可编辑
     *
     * @param rowIndex
     */
    protected void setAchievementEntryEnable(int rowIndex) {
        //获取条目行数
        int count = this.getModel().getEntryRowCount("taskentity");
        if (count == 0) {
            //条目行数为0时
            return;
        }
        String achievementNode = (String) this.getModel().getValue("achievementnode", rowIndex);
        DynamicObject relationTask = ((DynamicObject) this.getModel().getEntryEntity("taskentity").get(rowIndex)).getDynamicObject("relationtask");
        if (relationTask != null) {
            if (StringUtils.equals(DefaultEnum.YES.getValue(), achievementNode)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"taskresultdocentry"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"taskreferdocentry"});
        } else {
            if (StringUtils.equals(DefaultEnum.YES.getValue(), achievementNode)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"advconap1"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"taskresultdocentry"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }
            this.getView().setEnable(Boolean.TRUE, new String[]{"taskreferdocentry"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"advconap2"});
        }
    }

    /**
     * 选择分录行<任务> F7 前，判断分录行上的计划类型，如果是部门计划，则过滤掉项目任务
     *
     * @param arg0
     * @param row
     */
    protected void beforeTaskTypeSelected(BeforeF7SelectEvent arg0, int row) {
        //<计划类型>
        DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
        if (null != plantype) {
            plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "majortype"));
        }
        if (null != plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())) {
            QFilter qFilter = new QFilter("checkboxisprojecttask", "=", "0");
            ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 设置父级计划时间
     *
     * @param changeField
     * @param rowIndex
     */
    protected void settingParentPlanTime(String changeField, int rowIndex) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        //是否子级,修改父级计划开始时间
        if ("taskstarttimetx".equalsIgnoreCase(changeField)) {
            DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
            //计划开始时间
            Date planStartTime = row.getDate("taskstarttimetx");
            long pid = row.getLong("pid");
            if (pid == 0L || planStartTime == null) {
                return;
            }
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null) {
                        if (planStartTime.before(entry.getDate("taskstarttimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("\u5b50\u7ea7\u7684\u4efb\u52a1\u65f6\u95f4\u4e0d\u80fd\u65e9\u4e8e\u5f15\u5165\u4efb\u52a1\u7684\u5b8c\u6210\u65f6\u95f4\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u3002",
                                    "DeptPlanBillPlugin_119", "pccs-placs-formplugin", new Object[0]));
                        }
                        if (planStartTime.after(entry.getDate("taskendtimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("\u5b50\u7ea7\u7684\u4efb\u52a1\u65f6\u95f4\u4e0d\u80fd\u665a\u4e8e\u5f15\u5165\u4efb\u52a1\u7684\u5b8c\u6210\u65f6\u95f4\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u3002",
                                    "DeptPlanBillPlugin_120", "pccs-placs-formplugin", new Object[0]));
                        }
                        return;
                    } else {
                        Date firstPlanStartTime = getBeginTimeBySameLevelTask(entries, row);
                        getModel().setValue("taskstarttimetx", firstPlanStartTime, rowSeq);
                        return;
                    }
                }
                rowSeq++;
            }
            //是否子级,修改父级计划完成时间
        } else if ("taskendtimetx".equalsIgnoreCase(changeField)) {
            DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
            Date planEndTime = row.getDate("taskendtimetx");
            long pid = row.getLong("pid");
            if (pid == 0L || planEndTime == null) {
                return;
            }
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null) {
                        if (planEndTime.after(entry.getDate("taskendtimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("\u5b50\u7ea7\u7684\u4efb\u52a1\u65f6\u95f4\u4e0d\u80fd\u665a\u4e8e\u5f15\u5165\u4efb\u52a1\u7684\u5b8c\u6210\u65f6\u95f4\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u3002",
                                    "DeptPlanBillPlugin_120", "pccs-placs-formplugin", new Object[0]));
                        }
                        return;
                    } else {
                        Date lastPlanEndTime = getEndTimeBySameLevelTask(entries, row);
                        getModel().setValue("taskendtimetx", lastPlanEndTime, rowSeq);
                        return;
                    }
                }
                rowSeq++;
            }
            //是否子级,修改父级计划内控完成时间
        }else if ("taskmubiaotx".equalsIgnoreCase(changeField)) {
            DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
            //内控完成时间
            Date planAimTime = row.getDate("taskmubiaotx");
            long pid = row.getLong("pid");
            if (pid == 0L || planAimTime == null) {
                return;
            }
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null && entry.getDate("taskmubiaotx") != null) {
                        if (planAimTime.after(entry.getDate("taskmubiaotx"))) {
                            throw new KDBizException(ResManager.loadKDString("\u5b50\u7ea7\u4efb\u52a1\u65f6\u95f4\u4e0d\u80fd\u665a\u4e8e\u5f15\u5165\u4efb\u52a1\u7684\u5185\u63a7\u5b8c\u6210\u65f6\u95f4\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u3002",
                                    "DeptPlanBillPlugin_55", "pccs-placs-formplugin", new Object[0]));
                        }
                        return;
                    } else {
                        Date parentPlanAimTime = this.getAimFinishTimeBySameLevelTask(entries, row);
                        this.getModel().setValue("taskmubiaotx", parentPlanAimTime, rowSeq);
                        return;
                    }
                }
                rowSeq++;
            }
        }
    }

    //<计划开始时间>取同级任务中最早的一个
    protected Date getBeginTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        Date firstStartTime = currentTask.getDate("taskstarttimetx");
        long pid = currentTask.getLong("pid");
        for (DynamicObject entry : entries) {
            long entryPid = entry.getLong("pid");
            if (entryPid == pid) {
                Date planStartTime = entry.getDate("taskstarttimetx");
                if (planStartTime != null && planStartTime.compareTo(firstStartTime) < 0) {
                    firstStartTime = planStartTime;
                }
            }
        }
        return firstStartTime;
    }

    //<计划完成时间>取同级任务中最晚的一个
    protected Date getEndTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        Date lastEndTime = currentTask.getDate("taskendtimetx");
        long pid = currentTask.getLong("pid");
        for (DynamicObject entry : entries) {
            long entryPid = entry.getLong("pid");
            if (entryPid == pid) {
                Date planEndTime = entry.getDate("taskendtimetx");
                if (planEndTime != null && planEndTime.compareTo(lastEndTime) > 0) {
                    lastEndTime = planEndTime;
                }
            }
        }
        return lastEndTime;
    }

    /****
     * 按子级修改父级时间
     * <计划开始时间>取所有子级任务中最早的一个
     * <计划完成时间>取所有子级任务中最晚的一个
     * <内控完成时间>取所有子级任务中最晚的一个
     */
    protected void settingTimeByChildren(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        // <任务条目>分录实体
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        //当前行分录实体
        DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
        //当前行分录实体pk
        long id = Long.parseLong(row.getPkValue().toString());
        // 主键为0时直接结束
        if (id == 0L) {
            return;
        }
        //父级计划开始时间
        Date firstStartTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0L && id == parentId) {
                //子级计划开始时间
                Date planStartTime = entry.getDate("taskstarttimetx");
                if(null == planStartTime) {
                    continue;
                }
                if (null == firstStartTime) {
                    firstStartTime = planStartTime;
                }
                firstStartTime = (planStartTime.compareTo(firstStartTime) < 0) ? planStartTime : firstStartTime;
            }
        }
        if (null != firstStartTime) {
            // 回写<计划开始时间>(父)
            this.getModel().setValue("taskstarttimetx", firstStartTime, rowIndex);
        }
        //与子级比较，得到最大时间
        Date lastEndTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0L && id == parentId) {
                Date planEndTime = entry.getDate("taskendtimetx");
                if(null == planEndTime) {
                    continue;
                }
                if (null == lastEndTime) {
                    lastEndTime = planEndTime;
                }
                lastEndTime = (planEndTime.compareTo(lastEndTime) > 0) ? planEndTime : lastEndTime;
            }
        }
        if (null != lastEndTime) {
            // 回写<计划完成时间>(父)
            this.getModel().setValue("taskendtimetx", lastEndTime, rowIndex);
        }
        //与子级比较，得到最大时间
        Date lastAimfinishtime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0L && id == parentId) {
                Date planAimfinishTime = entry.getDate("taskmubiaotx");
                if(null == planAimfinishTime) {
                    continue;
                }
                if (null == lastAimfinishtime) {
                    lastAimfinishtime = planAimfinishTime;
                }
                lastAimfinishtime = (planAimfinishTime.compareTo(lastAimfinishtime) > 0) ? planAimfinishTime : lastAimfinishtime;
            }
        }
        if (null != lastAimfinishtime) {
            // 回写<内控完成时间> (父)
            this.getModel().setValue("taskmubiaotx", lastAimfinishtime, rowIndex);
        }
    }


    //<内控完成时间>取同级任务中最晚的一个
    protected Date getAimFinishTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        Date lastAimFinishTime = currentTask.getDate("taskmubiaotx");
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = ((DynamicObject)entries.get(i)).getLong("pid");
            if (entryPid == pid) {
                Date aimFinishTime = ((DynamicObject)entries.get(i)).getDate("taskmubiaotx");
                if (aimFinishTime != null && aimFinishTime.compareTo(lastAimFinishTime) > 0) {
                    lastAimFinishTime = aimFinishTime;
                }
            }
        }
        return lastAimFinishTime;
    }

}
