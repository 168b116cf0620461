// Stand-in for the platform's ORM: new record ids, large longs as the platform's are.
package kd.bos.orm;

import host.Store;

public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Store.genLongId();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genLongId();
        }
        return ids;
    }
}
