/*
 * Lists the four adjustment entries of the batch-change bill, each with its field prefix, entry
 * key, change type and display name. Two static lookups scan all constants: prefix to change type,
 * and change type to entry name.
 */
package kd.hr.homs.business.service.validcommon;

import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;

/**
 * 批量调整单的调整分录：字段前缀、分录标识、变动类型与分录名称。
 */
public enum BillEntryHelperEnum {

    ADD("add", "entryentity_add", ChangeTypeEnum.ADD.getId(), "新增组织"),
    INFO("info", "entryentity_info", ChangeTypeEnum.INFO.getId(), "信息变更"),
    PARENT("parent", "entryentity_parent", ChangeTypeEnum.PARENT.getId(), "调整上级"),
    DISABLE("disable", "entryentity_disable", ChangeTypeEnum.DISABLE.getId(), "停用组织");

    private final String prefix;

    private final String entryKey;

    private final Long changeTypeId;

    private final String description;

    BillEntryHelperEnum(String prefix, String entryKey, Long changeTypeId, String description) {
        this.prefix = prefix;
        this.entryKey = entryKey;
        this.changeTypeId = changeTypeId;
        this.description = description;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    /**
     * 分录前缀（info、parent）对应的变动类型
     */
    public static Long getChangeTypeIdByPrefix(String prefix) {
        for (BillEntryHelperEnum entry : values()) {
            // entry.prefix is never null, so a null prefix matches nothing and the method returns
            // null.
            if (entry.prefix.equals(prefix)) {
                return entry.changeTypeId;
            }
        }
        return null;
    }

    /**
     * 变动类型所在分录的名称；其他变动类型为空串
     */
    public static String getEntryDescriptionByChangeType(Long changeTypeId) {
        for (BillEntryHelperEnum entry : values()) {
            // Long.equals compares values, so a null argument or a change type such as merge
            // matches nothing and gives "".
            if (entry.changeTypeId.equals(changeTypeId)) {
                return entry.description;
            }
        }
        return "";
    }
}
