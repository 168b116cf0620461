// Stand-in for the HR org service's structure-project constants (vendor module).
package kd.hr.haos.common.constants.structproject;

import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;

public interface StructProjectConstants {

    /** The rows of the admin-org structure project; a new filter on each call. */
    Supplier<QFilter> ORG_STRUCT_FILTER = () -> new QFilter("structproject", "=", AdminOrgConstants.ADMINORG_STRUCT);

    /** The same rows, under the name the chart helpers use. */
    Supplier<QFilter> ORG_STRUCTURE_FILTER = ORG_STRUCT_FILTER;
}
