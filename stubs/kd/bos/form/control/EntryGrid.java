// Stand-in for the platform's entry grid: cell styles set on it are kept for the form's life.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public class EntryGrid extends Control {

    private List<CellStyle> cellStyles = new ArrayList<>();

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
