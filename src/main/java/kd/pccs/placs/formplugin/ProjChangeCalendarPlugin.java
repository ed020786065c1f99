/*
 * Confirmation dialog for changing a project calendar. After data binding it shows a warning in
 * the "htmlap" control. On the save operation it reads the duration or end-time priority flag and
 * returns "1" or "2" to the parent view, with the opener's dateList and dateType custom parameters
 * appended when both are present, then closes. Any other operation just closes the dialog.
 */
package kd.pccs.placs.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;

/**
 * 修改项目日历的提示信息界面
 */
public class ProjChangeCalendarPlugin extends AbstractPlacsFormPlugin {

	@Override
	public void initialize() {

		// Only these two buttons are registered; their operations reach beforeDoOperation below.
		this.addClickListeners(new String[] { "btncancel", "btnsave" });
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operation = operate.getOperateKey();
		if ("save".equals(operation)) {
			
			boolean durationpriority = (boolean) this.getModel().getValue("durationpriority");
			boolean endtimepriority = (boolean) this.getModel().getValue("endtimepriority");
			
			Object dateList1 = this.getView().getFormShowParameter().getCustomParam("dateList");
			Object dateType1 = this.getView().getFormShowParameter().getCustomParam("dateType");
			
			String dateList = "";
			String dateType = "";
			
			// Missing parameters stay empty strings, so the result falls back to the bare priority
			// code.
			if (dateList1 != null) {
				dateList = dateList1.toString();
			}
			if (dateType1 != null) {
				dateType = this.getView().getFormShowParameter().getCustomParam("dateType").toString();
			}

			// Duration priority is checked first, so if both flags are true "1" wins; with
			// dateList "L" and dateType "T" the parent receives "1LT".
			if (durationpriority) {
				if (!StringUtils.isEmpty(dateList) && !StringUtils.isEmpty(dateType)) {
					this.getView().returnDataToParent("1" + dateList + dateType);
				} else {
					this.getView().returnDataToParent("1");
				}
			} else if (endtimepriority) {
				if (!StringUtils.isEmpty(dateList) && !StringUtils.isEmpty(dateType)) {
					this.getView().returnDataToParent("2" + dateList + dateType);
				} else {
					this.getView().returnDataToParent("2");
				}
			} else {
				this.getView().showErrorNotification(
						ResManager.loadKDStringExt("请选择优先级。", "ProjChangeCalendarPlugin_2", "pccs-placs-formplugin", new Object[0]));
				// Cancelling and returning before close keeps the dialog open so the user can pick
				// a priority.
				args.setCancel(true);
				return;
			}
			this.getView().close();
		} else {
			this.getView().close();
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// A changed field whose value reads "1" or "2" sets the matching priority flag to true;
		// the other flag is left as it is.
		String value = this.getModel().getValue(name).toString();
		if ("1".equals(value)) {
			this.getModel().setValue("durationpriority", Boolean.TRUE);
		}
		if ("2".equals(value)) {
			this.getModel().setValue("endtimepriority", Boolean.TRUE);
		}
	}

	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);

		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("<html>");
		sBuilder.append("<body>");
		sBuilder.append("<span style=\"padding-top:50px;line-height:10px;text-align:center;font-size:large;\">");
		sBuilder.append(
				ResManager.loadKDString("修改日历会影响项目任务的计划时间和工期，是否确定要修改？", "ProjChangeCalendarPlugin_3", "pccs-placs-formplugin", new Object[0]));
		sBuilder.append("</span>");
		sBuilder.append("<br>");
		sBuilder.append("</body>");
		sBuilder.append("</html>");
		// The control key must match the form's HTML control for the warning text to appear.
		Html htmlap = (Html) this.getView().getControl("htmlap");
		htmlap.setConent(sBuilder.toString());
	}
}
