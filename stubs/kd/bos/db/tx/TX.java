// Stand-in for the platform's transactions: required() joins the transaction in progress or
// begins one on the stand-in store.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
