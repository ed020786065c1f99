/*
 * Guards the plan template list's "adjust" operation and tags bills opened as copies. Before
 * adjust runs, beforeDoAdjust cancels it when more than one row is selected, when the bill's
 * status is not "C", or when a newer version exists. Versions are linked through each bill's
 * pretemplate reference and compared by version number. When a plan template bill opens in add-new
 * status with an iscopy custom parameter of true, beforeShowBill passes the bill's pk on to that
 * form as prePlanTempId.
 */
package kd.pccs.placs.formplugin;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsListPlugin;

/**
 * 计划模板-列表
 *
 */
public class PlanTemplateListPlugin extends AbstractPlacsListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Only the "adjust" key is intercepted; every other operation gets only the superclass
        // handling.
        if (StringUtils.equals("adjust", operate.getOperateKey())) {
            this.beforeDoAdjust(args, listSelectedData);
        }
    }

    /**
     * 点击[调整]按钮触发的操作
     *
     * @param args
     * @param listSelectedData
     */
    protected void beforeDoAdjust(BeforeDoOperationEventArgs args,
            ListSelectedRowCollection listSelectedData) {
        // Each check cancels through args.setCancel(true) and returns, so the checks that follow
        // run only while the operation is still allowed.
        if (listSelectedData.size() > 1) {
            // 调整操作不支持多选，请选中单条数据。
            this.getView().showTipNotification(ResManager.loadKDString("调整操作不支持多选，请选中单条数据。",
                    "PlanTemplateListPlugin_0", "pccs-placs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The first selected row's bill is loaded in full to read status, pretemplate and version.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(
                listSelectedData.get(0).getPrimaryKeyValue(),
                MetaDataUtil.getEntityId(this.getAppId(), "plantemplate"));
        String billStatus = bill.getString("status");
        // Any status other than "C", including null, cancels the adjust.
        if (!StringUtils.equals(billStatus, "C")) {
            // 只有已审核的数据才能调整，请重新选择。
            this.getView().showTipNotification(ResManager.loadKDString("只有已审核的数据才能调整，请重新选择。",
                    "PlanTemplateListPlugin_1", "pccs-placs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        DynamicObject prePlanTemp = bill.getDynamicObject("pretemplate");
        boolean isNotNewest = false;
        if (prePlanTemp == null) {
            // 前置计划模板为空，代表当前模板的版本最低，直接查询计划模板表中是否有前置模板为该模板的数据
            QFilter prePlanTempFilter = new QFilter("pretemplate", "=", bill.getPkValue());
            // Example: bill A has no pretemplate, and bill B has pretemplate A; the query finds B,
            // so adjusting A is cancelled.
            isNotNewest = QueryServiceHelper.exists(
                    MetaDataUtil.getEntityId(this.getAppId(), "plantemplate"), new QFilter[]{prePlanTempFilter});
        } else {
            // 前置版本不为空，且存在前置模板相同、版本更高的数据，说明有比该模板更新的版本
            QFilter versionFilter = new QFilter("version", ">", bill.get("version"));
            // Example: with pretemplate P and version 2, another template with pretemplate P and
            // version 3 makes this bill not the newest, while one with version 2 does not.
            QFilter prePlanTempFilter = new QFilter("pretemplate", "=", prePlanTemp.getPkValue());
            isNotNewest = QueryServiceHelper.exists(
                    MetaDataUtil.getEntityId(this.getAppId(), "plantemplate"),
                    new QFilter[]{versionFilter, prePlanTempFilter});
        }
        if (isNotNewest) {
            // 请在最新版本上进行调整和编辑。
            this.getView().showTipNotification(ResManager.loadKDString("请在最新版本上进行调整和编辑。",
                    "PlanTemplateListPlugin_3", "pccs-placs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent beforeshowbillformevent) {
        super.beforeShowBill(beforeshowbillformevent);
        BillShowParameter parameter = beforeshowbillformevent.getParameter();
        BillOperationStatus billStatus = parameter.getBillStatus();
        Boolean isCopy = (Boolean) parameter.getCustomParam("iscopy");
        // Both the bill status and the iscopy parameter must be present; the cast assumes iscopy
        // was stored as a Boolean.
        if (billStatus != null && isCopy != null) {
            String formId = parameter.getFormId();
            if (StringUtils.equals(formId, MetaDataUtil.getEntityId(this.getAppId(), "plantemplate"))) {
                // Only the add-new status of the plan template form qualifies; compareTo returning
                // 0 means the status equals ADDNEW.
                if (billStatus.compareTo(BillOperationStatus.ADDNEW) == 0) {
                    if (isCopy) {
                        // The pk on the show parameter is exposed to the new form under the custom
                        // parameter prePlanTempId.
                        parameter.setCustomParam("prePlanTempId", parameter.getPkId());
                    }
                }
            }
        }
    }

}
