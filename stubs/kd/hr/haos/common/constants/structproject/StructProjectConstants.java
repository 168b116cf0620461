// Stand-in for the HR org service's structure-project constants (vendor module): a new filter on
// the admin structure project each time (filters change when joined).
package kd.hr.haos.common.constants.structproject;

import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;

public interface StructProjectConstants {

    Supplier<QFilter> ORG_STRUCT_FILTER = () -> new QFilter("structproject", "=", AdminOrgConstants.ADMINORG_STRUCT);
}
