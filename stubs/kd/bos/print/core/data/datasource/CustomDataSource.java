// Stand-in for the platform's custom print data source: the fields the template asks for, whose
// rows a print plug-in loads; it has a record id only when the template binds one.
package kd.bos.print.core.data.datasource;

import java.util.List;

public class CustomDataSource extends DataSource {

    private final Object pkId;
    private final List<String> queryField;

    public CustomDataSource(Object pkId, List<String> queryField) {
        this.pkId = pkId;
        this.queryField = queryField;
    }

    public Object getPkId() {
        return pkId;
    }

    public List<String> getQueryField() {
        return queryField;
    }
}
