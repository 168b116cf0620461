// Stand-in for the HR org service's structure-project constants (vendor module): the admin-org
// structure is project 1010.
package kd.hr.haos.common.constants.structproject;

import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;

public final class StructProjectConstants {

    public static final Supplier<QFilter> ORG_STRUCTURE_FILTER = () -> new QFilter("structproject", "=", 1010L);

    private StructProjectConstants() {
    }
}
