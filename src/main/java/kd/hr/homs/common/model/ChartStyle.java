/*
 * Serializable chart style holding an id, name, number, card dimension id and a list of CardStyle
 * objects.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 结构图样式：编码、名称、卡片维度与各卡片维度选用的卡片样式。
 */
public class ChartStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private String carddimensionId;
    /**
     * Starts as an empty list, but setCardStyles keeps whatever reference it is given, null
     * included. The getter returns that same list, so changes through it alter this style.
     */
    private List<CardStyle> cardStyles = new ArrayList<>();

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

    public List<CardStyle> getCardStyles() {
        return cardStyles;
    }

    public void setCardStyles(List<CardStyle> cardStyles) {
        this.cardStyles = cardStyles;
    }
}
