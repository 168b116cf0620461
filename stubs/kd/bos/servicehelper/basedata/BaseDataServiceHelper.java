// Stand-in for the platform's base-data control service: base data whose records carry a creating
// org ("createorg") are controlled, and an org may use the records it created and the shared ones
// (no creating org).
package kd.bos.servicehelper.basedata;

import java.util.List;

import host.Metadata;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static boolean checkBaseDataCtrl(String entityNumber) {
        return Metadata.entityType(entityNumber).getProperty("createorg") != null;
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeShared) {
        QFilter filter = new QFilter("createorg", "in", orgIds);
        return includeShared ? filter.or(new QFilter("createorg", "is null", null)) : filter;
    }
}
