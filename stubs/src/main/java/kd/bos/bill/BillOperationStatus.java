// Stand-in for the Kingdee Cosmic platform's BillOperationStatus: the status a bill is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
