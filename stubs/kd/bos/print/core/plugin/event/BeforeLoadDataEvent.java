// Stand-in for the platform's print event before a data source is loaded.
package kd.bos.print.core.plugin.event;

import kd.bos.print.core.data.datasource.DataSource;

public class BeforeLoadDataEvent {

    private final DataSource dataSource;

    public BeforeLoadDataEvent(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
