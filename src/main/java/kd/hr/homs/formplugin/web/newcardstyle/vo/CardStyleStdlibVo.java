/*
 * Serializable mutable bean with an id, a name and a card style string; each starts as null and is
 * set and read through its own plain accessor.
 */
package kd.hr.homs.formplugin.web.newcardstyle.vo;

import java.io.Serializable;

/**
 * 卡片样式标准库中的一个预置样式。
 */
public class CardStyleStdlibVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Held as an opaque string; nothing here parses or checks its contents.
     */
    private String cardStyle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCardStyle() {
        return cardStyle;
    }

    public void setCardStyle(String cardStyle) {
        this.cardStyle = cardStyle;
    }
}
