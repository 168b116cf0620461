/*
 * Serializable card style: an identifying number and name, the card dimension it belongs to, a
 * rule string, three colour strings and a list of selected fields held as fastjson JSONObject
 * entries. Every scalar value passes through a getter and setter unchecked.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 旧版卡片样式：顶边颜色与卡片上选中的字段（每项的 key 为字段标识）。
 */
public class CardStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String topbordercolor;
    /**
     * Starts as an empty ArrayList, so readers see an empty list rather than null. The class has
     * no setter for it, so its contents can only change through the list the getter returns. That
     * list is this object's own list, not a copy.
     */
    private List<JSONObject> cardStyleSelectFields = new ArrayList<>();
    private String name;
    private String number;
    private String carddimensionId;
    private String carddimensionName;
    /**
     * Kept as an opaque string; nothing here parses or validates it.
     */
    private String cardStyleRule;
    /**
     * The three colour fields are plain strings with no format check, and an unset colour stays
     * null.
     */
    private String backgroundcolor;
    private String bordercolor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTopbordercolor() {
        return topbordercolor;
    }

    public void setTopbordercolor(String topbordercolor) {
        this.topbordercolor = topbordercolor;
    }

    public List<JSONObject> getCardStyleSelectFields() {
        return cardStyleSelectFields;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCarddimensionId() {
        return carddimensionId;
    }

    public void setCarddimensionId(String carddimensionId) {
        this.carddimensionId = carddimensionId;
    }

    public String getCarddimensionName() {
        return carddimensionName;
    }

    public void setCarddimensionName(String carddimensionName) {
        this.carddimensionName = carddimensionName;
    }

    public String getCardStyleRule() {
        return cardStyleRule;
    }

    public void setCardStyleRule(String cardStyleRule) {
        this.cardStyleRule = cardStyleRule;
    }

    public String getBackgroundcolor() {
        return backgroundcolor;
    }

    public void setBackgroundcolor(String backgroundcolor) {
        this.backgroundcolor = backgroundcolor;
    }

    public String getBordercolor() {
        return bordercolor;
    }

    public void setBordercolor(String bordercolor) {
        this.bordercolor = bordercolor;
    }
}
