// Stand-in for the platform's transaction handle: when the outermost handle closes after
// markRollback, the stand-in store goes back to what it held when the transaction began.
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {

    private static int depth;
    private static boolean rollback;
    private static Object snapshot;

    TXHandle() {
        if (depth++ == 0) {
            rollback = false;
            snapshot = Store.snapshot();
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--depth == 0 && rollback) {
            Store.restore(snapshot);
        }
    }
}
