// Stand-in for the Kingdee Cosmic platform's BaseShowParameter: opens a basedata form like a bill.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
