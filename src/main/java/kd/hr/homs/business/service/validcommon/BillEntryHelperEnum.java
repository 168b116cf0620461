package kd.hr.homs.business.service.validcommon;

import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;

/**
 * 批量调整单的调整分录：字段前缀、分录标识与变动类型。
 */
public enum BillEntryHelperEnum {

    ADD("add", "entryentity_add", ChangeTypeEnum.ADD.getId()),
    INFO("info", "entryentity_info", ChangeTypeEnum.INFO.getId()),
    PARENT("parent", "entryentity_parent", ChangeTypeEnum.PARENT.getId()),
    DISABLE("disable", "entryentity_disable", ChangeTypeEnum.DISABLE.getId());

    private final String prefix;

    private final String entryKey;

    private final Long changeTypeId;

    BillEntryHelperEnum(String prefix, String entryKey, Long changeTypeId) {
        this.prefix = prefix;
        this.entryKey = entryKey;
        this.changeTypeId = changeTypeId;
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
            if (entry.prefix.equals(prefix)) {
                return entry.changeTypeId;
            }
        }
        return null;
    }
}
