// Stand-in for the platform's listener of row clicks on a grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
