/*
 * Creates a rule-engine policy in hrcs_policy. addPolicy fills an empty policy, stores the
 * condition JSON as filtercondition on a new first entryrulelist row, saves it and returns the
 * saved key cast to Long.
 */
package kd.hr.homs.business.service.orgchart;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 结构图配色规则的规则引擎策略（hrcs_policy）。
 */
public class OrgChartPolicyService {

    private final HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("hrcs_policy");

    /** 新建一个以该条件为第一条规则的策略，返回其 id */
    public Long addPolicy(String conditionJson) {
        DynamicObject policy = policyHelper.generateEmptyDynamicObject();
        policy.getDynamicObjectCollection("entryrulelist").addNew().set("filtercondition", conditionJson);
        return (Long) policyHelper.saveOne(policy);
    }
}
