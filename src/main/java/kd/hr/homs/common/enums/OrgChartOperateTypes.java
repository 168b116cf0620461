/*
 * Numeric operation codes sent back to the front end with org-chart replies.
 */
package kd.hr.homs.common.enums;

/**
 * 组织结构图回复前端时的操作类型。
 */
public enum OrgChartOperateTypes {

    /** 操作失败 */
    FAIL(0),
    /** 条件查询 */
    CONDITION_QUERY(1),
    /** 点击左树节点 */
    NODE_CLICK(2),
    /** 保存个性化样式 */
    SAVE_PERSONAL_STYLE(3),
    /** 更新个性化样式 */
    UPDATE_PERSONAL_STYLE(4),
    /** 隐藏左树 */
    HIDE_LEFT_TREE(5),
    /** 显示左树 */
    SHOW_LEFT_TREE(6);

    /**
     * This number, not the constant name, is what the front end receives; 0 marks a failed
     * operation.
     */
    private final int value;

    OrgChartOperateTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
