// Stand-in for the Kingdee Cosmic platform's entry state of a grid: the rows selected on it.
package kd.bos.form.control;

public class EntryState {

    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }
}
