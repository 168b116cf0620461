/*
 * Decides whether a new position starts from a template by returning a predicate over the
 * organization's template parameters. The predicate loads the administrative organization each
 * time it is tested. If the caller's map is empty, it fills that map with the system parameters of
 * the organization's org. The switch is then checked, then the scope mode, and finally whether the
 * organization is inside the configured scope.
 */
package kd.hr.homs.business.service.position;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;

/**
 * 岗位校验服务：按组织的岗位模板参数判断新增岗位是否使用岗位模板。
 * <p>
 * 参数 openpositiontpl 为真时启用岗位模板；radiogroupfield 为 "2"（指定管理组织）时，
 * 仅参数 adminorgscope 所列的行政组织及其下级组织使用岗位模板。
 */
public class PositionValidateServiceImpl implements IPositionValidateService {

    private static final String ADMIN_ORG = "haos_adminorghr";

    @Override
    public Predicate<Map<String, Object>> openDialogOrPositionBill(Long adminorgId) {
        return parameter -> {
            // The lookup runs inside the lambda, so every test queries again and sees current
            // data.
            DynamicObject adminOrg = new HRBaseServiceHelper(ADMIN_ORG).loadDynamicObject(new QFilter("id", "=", adminorgId));
            if (parameter.isEmpty() && adminOrg != null) {
                String orgId = String.valueOf(adminOrg.getLong("org.id"));
                Map<String, Map<String, Object>> batchParameter = SystemParamHelper.getBatchParameter(
                        Collections.singletonList(adminOrg.getLong("org.id")));
                // The caller's map is filled in place, so after the call it holds the fetched
                // parameters. An org with no entry adds nothing, and the switch then reads as off.
                parameter.putAll(batchParameter.getOrDefault(orgId, Collections.emptyMap()));
            }
            // Only a Boolean true turns templates on. A missing value or a "true" string counts as
            // off.
            if (!Boolean.TRUE.equals(parameter.get("openpositiontpl"))) {
                return false;
            }
            if (!"2".equals(parameter.get("radiogroupfield"))) {
                return true;
            }
            // A missing organization cannot be in any scope, so scoped mode then returns false.
            return adminOrg != null && inScope(adminOrg, parameter.get("adminorgscope"));
        };
    }

    /**
     * 行政组织是否为指定的管理组织或其下级（按结构长编码）
     */
    @SuppressWarnings("unchecked")
    private boolean inScope(DynamicObject adminOrg, Object scope) {
        // The scope must be a non-empty list of organization ids; any other value means no
        // organization qualifies.
        if (!(scope instanceof List) || ((List<Object>) scope).isEmpty()) {
            return false;
        }
        String longNumber = adminOrg.getString("structlongnumber");
        for (DynamicObject scopeOrg : new HRBaseServiceHelper(ADMIN_ORG).loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", scope)})) {
            String scopeNumber = scopeOrg.getString("structlongnumber");
            // The separator is appended before prefix matching. With scope A!B, the organization
            // A!B!C matches, but A!BC does not, because its number only shares leading characters
            // with A!B.
            if (scopeOrg.getLong("id") == adminOrg.getLong("id") || longNumber != null && scopeNumber != null
                    && longNumber.startsWith(scopeNumber + "!")) {
                return true;
            }
        }
        return false;
    }
}
