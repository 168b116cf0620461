// Stand-in for the HR base platform's raw SQL helper (vendor module): the statement runs with its
// parameters on the stand-in store's H2 database, which the data file's "table" section fills.
package kd.hr.hbp.common.util;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;

public final class HRDBUtil {

    private HRDBUtil() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Store.sqlQuery(sql, params));
    }
}
