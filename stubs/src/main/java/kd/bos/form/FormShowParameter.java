// Stand-in for the Kingdee Cosmic platform's FormShowParameter: what a form is opened with (form id, status,
// custom params, close callback); the runner opens a form from it as the platform does.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import standin.Metadata;

public class FormShowParameter {

    private String formId;
    private String appId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();

    /**
     * 按参数表建立：键 formId 定表单，其元数据的 kind 定参数的类（bill/base 为单据参数，可带 pkId，带 pkId 时打开该单据（修改）），其余键为自定义参数
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        String formId = (String) params.get("formId");
        JSONObject meta = formId == null ? null : Metadata.json(formId);
        String kind = meta == null ? "form" : meta.getString("kind");
        FormShowParameter parameter = "base".equals(kind) ? new BaseShowParameter()
                : "bill".equals(kind) ? new BillShowParameter() : new FormShowParameter();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if ("formId".equals(entry.getKey())) {
                parameter.setFormId(formId);
            } else if ("pkId".equals(entry.getKey()) && parameter instanceof BillShowParameter) {
                ((BillShowParameter) parameter).setPkId(entry.getValue());
                parameter.setStatus(OperationStatus.EDIT);
            } else {
                parameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }
}
