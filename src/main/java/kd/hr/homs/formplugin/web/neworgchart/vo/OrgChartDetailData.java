/*
 * Serializable container for an org detail panel: a title and subtitle plus three lists of typed
 * entries. The entries are icon items, numeric items, and named lists of people, and each person
 * carries tags. The nested classes form the tree the panel reads: OrgChartDetailData, then
 * ListInfo, then InfoList, then Tag. Every list field is created empty and has no setter, so
 * builders add to the live list a getter returns. IconInfo and NumInfo are immutable once
 * constructed; the other classes are plain mutable beans.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 组织详情面板的数据：标题、图标信息、数字信息与人员列表。
 */
public class OrgChartDetailData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String subTitle;
    /**
     * The final reference means the three lists can never be replaced, only filled. A panel built
     * without any adds serialises them as empty lists, not null.
     */
    private final List<IconInfo> iconInfos = new ArrayList<>();
    private final List<NumInfo> numInfos = new ArrayList<>();
    private final List<ListInfo> listInfos = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public List<IconInfo> getIconInfos() {
        return iconInfos;
    }

    public List<NumInfo> getNumInfos() {
        return numInfos;
    }

    public List<ListInfo> getListInfos() {
        return listInfos;
    }

    /**
     * 带图标的一项信息，如所属公司。
     */
    public static class IconInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * All four values are set only by the constructor. Value and label are free strings with
         * no checks, and id only tells the entries apart.
         */
        private final String id;
        private final String iconClass;
        private final String value;
        private final String label;

        public IconInfo(String id, String iconClass, String value, String label) {
            this.id = id;
            this.iconClass = iconClass;
            this.value = value;
            this.label = label;
        }

        public String getId() {
            return id;
        }

        public String getIconClass() {
            return iconClass;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * 一项数字信息，如下属公司数。
     */
    public static class NumInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String id;
        /**
         * Boxed, so a NumInfo may carry null as its number; readers must handle that before
         * unboxing.
         */
        private final Integer num;
        private final String label;

        public NumInfo(String id, Integer num, String label) {
            this.id = id;
            this.num = num;
            this.label = label;
        }

        public String getId() {
            return id;
        }

        /**
         * Returns exactly what the constructor received, including null.
         */
        public Integer getNum() {
            return num;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * 一个列表，如直属员工。
     */
    public static class ListInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        /**
         * Unlike id and name, this list has no setter; people are added through getList.
         */
        private final List<InfoList> list = new ArrayList<>();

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

        public List<InfoList> getList() {
            return list;
        }
    }

    /**
     * 列表中的一个人员。
     */
    public static class InfoList implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        private String number;
        private String img;
        /**
         * posTypeId and depEmpId are boxed Long values and are null when never set. Comparing them
         * to another Long with == compares references, not values.
         */
        private Long posTypeId;
        private String posType;
        private Long depEmpId;
        /**
         * Kept as a string rather than a boolean; nothing here limits which values it may hold.
         */
        private String isPrimary;
        private final List<Tag> tags = new ArrayList<>();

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

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public Long getPosTypeId() {
            return posTypeId;
        }

        public void setPosTypeId(Long posTypeId) {
            this.posTypeId = posTypeId;
        }

        public String getPosType() {
            return posType;
        }

        public void setPosType(String posType) {
            this.posType = posType;
        }

        public Long getDepEmpId() {
            return depEmpId;
        }

        public void setDepEmpId(Long depEmpId) {
            this.depEmpId = depEmpId;
        }

        public String getIsPrimary() {
            return isPrimary;
        }

        public void setIsPrimary(String isPrimary) {
            this.isPrimary = isPrimary;
        }

        public List<Tag> getTags() {
            return tags;
        }
    }

    /**
     * 人员的标签，如兼职。
     */
    public static class Tag implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        /**
         * color and info are independent strings; no format rule is enforced here.
         */
        private String color;
        private String info;
        /**
         * Not initialised, so getStyle returns null until setStyle runs. The map is stored as
         * passed.
         */
        private Map<String, String> style;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public Map<String, String> getStyle() {
            return style;
        }

        public void setStyle(Map<String, String> style) {
            this.style = style;
        }
    }
}
