// Stand-in for the platform's list column: its key.
package kd.bos.list;

public interface IListColumn {

    String getKey();
}
