/*
 * Maps the four chart change types to their legend codes. The ids match the add, info, parent and
 * disable constants in OrgBatchChgBillConstants.
 */
package kd.hr.homs.common.constants.batchchg;

/**
 * 批量调整中组织图节点可显示的变动类型：id 为变动类型，number 为组织图图例中的编码。
 */
public enum ChangeTypeEnum {

    ADD(1010L, "add"),
    INFO(1020L, "info"),
    PARENT(1030L, "parent"),
    DISABLE(1040L, "disable");

    private final Long id;

    private final String number;

    ChangeTypeEnum(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 变动类型 id 对应的编码，不在图例中的类型为空
     */
    public static String getNumberById(long id) {
        for (ChangeTypeEnum type : values()) {
            // The stored Long is unboxed for the compare. Merge (1080) and any other id not listed
            // return null.
            if (type.id == id) {
                return type.number;
            }
        }
        return null;
    }
}
