// Stand-in for the Kingdee Cosmic platform's IListView: the view of an entity's list, with the selected rows.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    List<Long> getSelectedMainOrgIds();
}
