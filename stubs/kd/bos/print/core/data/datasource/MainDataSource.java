// Stand-in for the platform's main print data source: the record printed, by its filter.
package kd.bos.print.core.data.datasource;

import kd.bos.orm.query.QFilter;

public class MainDataSource extends DataSource {

    private final QFilter qFilter;

    public MainDataSource(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
