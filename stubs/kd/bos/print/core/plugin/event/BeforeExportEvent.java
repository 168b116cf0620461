// Stand-in for the platform's print event before the file is made: its name may be set.
package kd.bos.print.core.plugin.event;

public class BeforeExportEvent {

    private String fileTplName;

    public BeforeExportEvent(String fileTplName) {
        this.fileTplName = fileTplName;
    }

    public String getFileTplName() {
        return fileTplName;
    }

    public void setFileTplName(String fileTplName) {
        this.fileTplName = fileTplName;
    }
}
