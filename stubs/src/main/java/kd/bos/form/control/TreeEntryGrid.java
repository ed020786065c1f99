// Stand-in for the Kingdee Cosmic platform's TreeEntryGrid: the grid control of a tree entry field.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
