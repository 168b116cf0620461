/*
 * Serializable row describing how one field is laid out on a card: an id, text before and after
 * the value, row count, font size, bold flag, position, size, alignment and a content adaptation
 * setting. Every member is a wrapper type, so each starts as null, and null means never set rather
 * than zero or false.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * 卡片样式上的一个字段（卡片内容分录的一行）：字段、前后缀文字、行数、字号、加粗、位置、大小、对齐，
 * 以及卡片内容是否自适应。
 */
public class CardStyleField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long id; unboxing a null into a long throws NullPointerException.
     */
    private Long cardcontentid;
    private String beforecontent;
    private String aftercontent;
    /**
     * Rows, font size, both coordinates, width and height are all Integer. Callers doing
     * arithmetic on them must check for null first, since auto-unboxing null throws.
     */
    private Integer rows;
    private Integer wordsize;
    /**
     * Boolean wrapper with three states: null, true and false. A test such as if (getBold())
     * throws NullPointerException when the flag was never set.
     */
    private Boolean bold;
    private Integer xcoordinate;
    private Integer ycoordinate;
    private Integer wide;
    private Integer high;
    private String fontjustification;
    /**
     * Integer rather than Boolean, so it can hold values other than 0 and 1; nothing here limits
     * the range.
     */
    private Integer contentadaptation;

    public Long getCardcontentid() {
        return cardcontentid;
    }

    public void setCardcontentid(Long cardcontentid) {
        this.cardcontentid = cardcontentid;
    }

    public String getBeforecontent() {
        return beforecontent;
    }

    public void setBeforecontent(String beforecontent) {
        this.beforecontent = beforecontent;
    }

    public String getAftercontent() {
        return aftercontent;
    }

    public void setAftercontent(String aftercontent) {
        this.aftercontent = aftercontent;
    }

    public Integer getRows() {
        return rows;
    }

    public void setRows(Integer rows) {
        this.rows = rows;
    }

    public Integer getWordsize() {
        return wordsize;
    }

    public void setWordsize(Integer wordsize) {
        this.wordsize = wordsize;
    }

    public Boolean getBold() {
        return bold;
    }

    public void setBold(Boolean bold) {
        this.bold = bold;
    }

    public Integer getXcoordinate() {
        return xcoordinate;
    }

    public void setXcoordinate(Integer xcoordinate) {
        this.xcoordinate = xcoordinate;
    }

    public Integer getYcoordinate() {
        return ycoordinate;
    }

    public void setYcoordinate(Integer ycoordinate) {
        this.ycoordinate = ycoordinate;
    }

    public Integer getWide() {
        return wide;
    }

    public void setWide(Integer wide) {
        this.wide = wide;
    }

    public Integer getHigh() {
        return high;
    }

    public void setHigh(Integer high) {
        this.high = high;
    }

    public String getFontjustification() {
        return fontjustification;
    }

    public void setFontjustification(String fontjustification) {
        this.fontjustification = fontjustification;
    }

    public Integer getContentadaptation() {
        return contentadaptation;
    }

    public void setContentadaptation(Integer contentadaptation) {
        this.contentadaptation = contentadaptation;
    }
}
