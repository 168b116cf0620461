// Stand-in for the platform's print data source: the entity a print template reads.
package kd.bos.print.core.data.datasource;

public class DataSource {

    private final String entity;

    public DataSource(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
