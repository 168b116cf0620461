// Stand-in for the platform's entry grid control: the rows the user selected, the first of them
// being the focused row.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private final EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /** Stand-in only: the user selects rows of the grid. */
    public void select(int[] rows) {
        entryState.selectedRows = rows.clone();
        entryState.focusRow = rows.length == 0 ? -1 : rows[0];
    }

    /** The grid's selection state. */
    public static class EntryState {

        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }
}
