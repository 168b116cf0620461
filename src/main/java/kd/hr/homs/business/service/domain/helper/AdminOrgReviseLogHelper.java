/*
 * Static helpers for the admin org revise log. They read the org ids passed to the log list, index
 * each entity's metadata properties by name, and render one field of a record as display text. The
 * property map feeds getFieldValueByProperty, which the log content builder calls once for the
 * before record and once for the after record of each detail.
 */
package kd.hr.homs.business.service.domain.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.hr.homs.common.constants.fastchg.AdminOrgReviseLogConstants;

/**
 * 行政组织修订日志：所选组织、修订字段的属性与显示值。
 */
public class AdminOrgReviseLogHelper {

    private AdminOrgReviseLogHelper() {
    }

    /**
     * 打开日志列表时所选的组织 id；直接打开时为空
     */
    public static List<String> getSelectOrgIds(IFormView view) {
        // The custom parameter may hold numbers or strings; each becomes its string form. A
        // missing parameter gives an empty list, never null.
        List<?> ids = view.getFormShowParameter().getCustomParam(AdminOrgReviseLogConstants.SELECT_ORG_IDS);
        List<String> orgIds = new ArrayList<>();
        if (ids != null) {
            ids.forEach(id -> orgIds.add(String.valueOf(id)));
        }
        return orgIds;
    }

    /**
     * 各实体的属性，按属性名
     */
    public static Map<String, Map<String, IDataEntityProperty>> getPropertyNameFromEntity(Set<String> entityNames) {
        Map<String, Map<String, IDataEntityProperty>> entityProperties = new HashMap<>();
        for (String entityName : entityNames) {
            Map<String, IDataEntityProperty> properties = new HashMap<>();
            // Keys are property names, which match the revisefieldname stored on log details.
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
                properties.put(property.getName(), property);
            }
            entityProperties.put(entityName, properties);
        }
        return entityProperties;
    }

    /**
     * 记录上该字段的显示值：基础资料取名称，日期取日期，是否取“是/否”；无记录或无值为空串
     */
    public static String getFieldValueByProperty(DynamicObject dataEntity, IDataEntityProperty property) {
        Object value = dataEntity == null ? null : dataEntity.get(property.getName());
        if (value == null) {
            return "";
        }
        // Base data values show their name field. For example, a reference to a department shows
        // that department's name, not its id.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            // Dates keep only the day part, so the time of day is dropped.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? ResManager.loadKDString("是", "AdminOrgReviseLogHelper_0", "odc-homs-business")
                    : ResManager.loadKDString("否", "AdminOrgReviseLogHelper_1", "odc-homs-business");
        }
        return String.valueOf(value);
    }
}
