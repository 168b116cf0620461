/*
 * Builds the permission filter for administrative-organization differences from the organizations
 * the current user may access in homs_orgdifftemp.
 */
package kd.hr.homs.business.service.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;

/**
 * 行政组织差异的权限：用户有权的行政组织。
 */
public class OrgDiffPermHelper {

    private static final String ENTITY_ORG_DIFF_TEMP = "homs_orgdifftemp";

    private OrgDiffPermHelper() {
    }

    /**
     * 用户在行政组织差异上有权的组织
     */
    public static HasPermOrgResult getHasPermOrg() {
        return OrgPermHelper.getHRPermOrg(ENTITY_ORG_DIFF_TEMP);
    }

    /**
     * 差异行政组织的权限过滤：有全部组织权限时不限制，否则只取有权的组织
     */
    public static QFilter getPermOrgIdQFilter() {
        HasPermOrgResult permOrg = getHasPermOrg();
        if (permOrg.hasAllOrgPerm()) {
            // The expression 1 = 1 is true for every row, so a user with permission on all
            // organizations gets no restriction.
            return new QFilter("1", "=", 1);
        }
        return new QFilter("id", "in", permOrg.getHasPermOrgs());
    }
}
