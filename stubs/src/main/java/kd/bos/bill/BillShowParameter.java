// Stand-in for the Kingdee Cosmic platform's BillShowParameter: opens a bill, new or the stored one of pkId;
// the bill status also sets the form status the bill opens in.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private BillOperationStatus billStatus;
    private Object pkId;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        setStatus(OperationStatus.valueOf(billStatus.name()));
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
