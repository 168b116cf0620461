package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 批量组织变动单的公共方法。
 */
public final class AdminOrgBatchChgHelper {

    private static final List<String> ENTRY_PREFIXES = Arrays.asList("add", "parent", "info", "disable");

    private static final List<String> CODE_RULE_FIELDS = Arrays.asList("parentorg", "adminorgtype", "corporateorg",
            "org", "companyarea", "city");

    private AdminOrgBatchChgHelper() {
    }

    /**
     * 删除分录后，激活有数据的分录页签：先看 prefix 对应的分录（如 "add" 为 entryentity_add），
     * 再按新增、上级调整、信息变更、停用的顺序。
     */
    public static void activeHasDataEntryAfterDelete(String prefix, IFormView view) {
        List<String> prefixes = new ArrayList<>(ENTRY_PREFIXES);
        prefixes.remove(prefix);
        prefixes.add(0, prefix);
        for (String entryPrefix : prefixes) {
            if (view.getModel().getEntryRowCount("entryentity_" + entryPrefix) > 0) {
                Tab tab = view.getControl("tabap");
                tab.activeTab("tabpage_" + entryPrefix);
                return;
            }
        }
    }

    /**
     * 编码规则的上下文：由变动明细构造的 haos_adminorghr 对象。
     */
    public static DynamicObject getAdminorgHrDy(DynamicObject entry) {
        DynamicObject adminorgHr = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorghr"));
        for (String field : CODE_RULE_FIELDS) {
            if (entry.containsProperty(field)) {
                adminorgHr.set(field, entry.get(field));
            }
        }
        return adminorgHr;
    }
}
