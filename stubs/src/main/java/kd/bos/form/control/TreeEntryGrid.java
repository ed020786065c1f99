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
}
