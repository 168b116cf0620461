// Stand-in for the platform's grid of an entry: the rows the user selected (the runner's
// "select" on a form), the first of them being the focus row; cell styles set on it are kept.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {

    private List<CellStyle> cellStyles = new ArrayList<>();

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public int[] getSelectRows() {
        return ((FormView) getView()).getSelectedEntryRows();
    }

    public EntryState getEntryState() {
        int[] rows = getSelectRows();
        return new EntryState(rows.length == 0 ? 0 : rows[0], rows);
    }

    /** The grid's state: its focus row. */
    public static class EntryState {

        private final int focusRow;
        private final int[] selectedRows;

        public EntryState(int focusRow) {
            this(focusRow, new int[] {focusRow});
        }

        public EntryState(int focusRow, int[] selectedRows) {
            this.focusRow = focusRow;
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
