// Stand-in for the HR org service's structure-project repository (vendor module): the structure
// projects (haos_structproject) offered to the user; enabled ones only unless all are asked for.
package kd.hr.haos.business.domain.repository.structproject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class StructProjectRepository {

    private static final StructProjectRepository INSTANCE = new StructProjectRepository();

    private StructProjectRepository() {
    }

    public static StructProjectRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getUserStructProject(boolean showAll) {
        QFilter[] filters = showAll ? null : new QFilter[] {new QFilter("enable", "=", "1")};
        return Store.query("haos_structproject", "id, name", filters, "number", 0).toArray(new DynamicObject[0]);
    }

    public Collection<QFilter> createUserStructProjectFilter(boolean showAll) {
        List<QFilter> filters = new ArrayList<>();
        if (!showAll) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        return filters;
    }

    /** The structure projects offered on the new org chart: the same as getUserStructProject. */
    public DynamicObject[] getUserStructProjectNewChart(boolean showAll) {
        return getUserStructProject(showAll);
    }
}
