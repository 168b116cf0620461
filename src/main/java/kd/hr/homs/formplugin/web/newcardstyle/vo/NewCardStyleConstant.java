/*
 * String keys for the new card style feature. CUSTOM_CONTROL_LAP is the custom control key that
 * both chart plugins pass to getControl when sending results back to the client.
 */
package kd.hr.homs.formplugin.web.newcardstyle.vo;

/**
 * 新卡片样式控件的常量类
 */
public interface NewCardStyleConstant {

    /**
     * 新的卡片样式
     */
    String HOMS_CARD_STYLE_NEW = "homs_cardstyle_new";

    String HOMS_CARD_STYLE_STD_LIB = "homs_cardstylestdlib";

    String HOMS_CARD_CONFIG = "homs_cardconfig";

    String CUSTOM_CONTROL_LAP = "customcontrolap";

    /**
     * 卡片样式标准库标识
     */
    String CARD_STYLE_STD_LIB_ID = "cardstylestdlibid";

    /**
     * 当前组织卡片样式
     */
    String CARD_STYLE = "cardstyle_tag";

    /**
     * 组织视角
     */
    String ADMIN_ORG = "adminorg";
}
