// Stand-in for the platform's compare operators of a query filter.
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";
    public static final String less_than_or_equals = "<=";
    public static final String large_than_or_equals = ">=";

    private QCP() {
    }
}
