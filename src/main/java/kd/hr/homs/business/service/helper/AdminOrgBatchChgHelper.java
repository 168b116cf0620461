package kd.hr.homs.business.service.helper;

import kd.bos.context.RequestContext;
import kd.hr.haos.business.util.HAOSPermUtils;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 行政组织批量变动的公共方法。
 */
public class AdminOrgBatchChgHelper {

    private static final String PERM_ITEM_QUERY = "47150e89000000ac";

    private AdminOrgBatchChgHelper() {
    }

    /**
     * 当前用户在实体上有查询权的行政组织（按 propKey 所指的行政组织 boid），限于行政组织架构
     */
    public static AuthorizedOrgResult getOrgAuth(String entityNumber, String propKey) {
        long userId = RequestContext.get().getCurrUserId();
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getUserAdminOrgs", new Object[] {userId, "homs", entityNumber, PERM_ITEM_QUERY, propKey,
                    HAOSPermUtils.getStructProjectCustomInParam(propKey, AdminOrgConstants.ADMINORG_STRUCT)});
    }
}
