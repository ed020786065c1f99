// Stand-in for the Kingdee Cosmic platform's FormOperate: the operation a user or plug-in starts on a form,
// with the list rows selected when it runs on a list.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {

    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, ListSelectedRowCollection listSelectedData) {
        super(operateKey);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
