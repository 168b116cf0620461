// Stand-in for the platform's transactions: a handle that can be marked for rollback. The stand-in
// store keeps no undo log, so the handle only records the rollback mark.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    /**
     * This gives a new handle just as required() does, so nothing here separates the two. Under
     * the usual propagation rules, required joins an open transaction and requiresNew starts its
     * own.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
