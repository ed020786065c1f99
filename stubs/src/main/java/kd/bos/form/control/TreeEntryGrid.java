// Stand-in for the Kingdee Cosmic platform's TreeEntryGrid: the grid control of a tree entry field; expanding or
// collapsing one row is recorded as "grid KEY: expand|collapse ROW".
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void expand(int row) {
        record("grid " + getKey() + ": expand " + row);
    }

    public void collapse(int row) {
        record("grid " + getKey() + ": collapse " + row);
    }

    /** 焦点移到某行某列，记为 "grid KEY: focus ROW" */
    public void focus(int column, int row) {
        record("grid " + getKey() + ": focus " + row);
    }

    /** 分录的状态：选中的行 */
    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }
}
