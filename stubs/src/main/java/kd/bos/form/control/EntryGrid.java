// Stand-in for the Kingdee Cosmic platform's EntryGrid: the grid control of an entry field.
package kd.bos.form.control;

public class EntryGrid extends Control {
}
