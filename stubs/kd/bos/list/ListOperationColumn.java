// Stand-in for the platform's operation column of a list (a column of row operation links).
package kd.bos.list;

public class ListOperationColumn implements IListColumn {

    private final String key;

    public ListOperationColumn(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
