/*
 * Turns the revise log rows on a list page into readable change text, one sentence per revise
 * detail. It reloads the full logs for the page's ids and collects every entity named by their
 * details. It resolves each entity's properties once through AdminOrgReviseLogHelper. For each
 * detail it then loads that entity's before and after records and formats the field's display
 * values into one localized sentence, keyed by the detail id.
 */
package kd.hr.homs.business.service.application.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.application.IAdminOrgReviseLogApplication;
import kd.hr.homs.business.service.domain.helper.AdminOrgReviseLogHelper;
import kd.hr.homs.business.service.domain.repository.AdminOrgReviseLogRepository;

/**
 * 修订内容：修订明细的字段名与修订前、后记录上的值，如 “名称”由“研发一部”修订为“研发部”。
 */
public class AdminOrgReviseLogApplicationImpl implements IAdminOrgReviseLogApplication {

    @Override
    public Map<Long, String> getLogContent(DynamicObjectCollection pageData) {
        // Page rows carry the log id. Duplicates collapse in the set, so each log is loaded once.
        Set<Long> logIds = pageData.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] logs = AdminOrgReviseLogRepository.getInstance().loadLogInfoById(logIds);
        Set<String> entityNames = new HashSet<>();
        for (DynamicObject log : logs) {
            log.getDynamicObjectCollection("entryentity").forEach(detail -> entityNames.add(detail.getString("reviseentityname")));
        }
        // Properties are fetched once per distinct entity before the loop, not once per detail.
        Map<String, Map<String, IDataEntityProperty>> properties = AdminOrgReviseLogHelper.getPropertyNameFromEntity(entityNames);
        Map<Long, String> contents = new HashMap<>();
        for (DynamicObject log : logs) {
            for (DynamicObject detail : log.getDynamicObjectCollection("entryentity")) {
                String entityName = detail.getString("reviseentityname");
                IDataEntityProperty property = properties.get(entityName).get(detail.getString("revisefieldname"));
                // A field name that is not among the entity's properties gets no entry for that
                // detail, so callers must treat a missing key as no content.
                if (property == null) {
                    continue;
                }
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
                DynamicObjectCollection after = detail.getDynamicObjectCollection("reviseafter");
                // reviseafter is a multi-valued field holding one id. A null or empty collection
                // gives a null record, which getFieldValueByProperty renders as an empty string.
                DynamicObject afterRecord = after == null || after.isEmpty() ? null
                        : helper.loadSingle(after.get(0).getLong("fbasedataid_id"));
                contents.put(detail.getLong("id"), ResManager.loadKDString("“%1$s”由“%2$s”修订为“%3$s”",
                        "AdminOrgReviseLogApplicationImpl_0", "odc-homs-business",
                        property.getDisplayName().getLocaleValue(),
                        AdminOrgReviseLogHelper.getFieldValueByProperty(helper.loadSingle(detail.getLong("revisebefore")), property),
                        AdminOrgReviseLogHelper.getFieldValueByProperty(afterRecord, property)));
            }
        }
        return contents;
    }
}
