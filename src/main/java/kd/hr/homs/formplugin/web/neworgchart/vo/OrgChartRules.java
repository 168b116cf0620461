/*
 * Holds one organization chart's display settings as a serializable bean: layout type, shown
 * levels, visible field keys, field-icon and legend switches, page status, chart layout, style
 * ids, personal style, unfold level, title style status, selected fields and card style data. Only
 * the first five fields start with defaults (1, 2, a five-key list, 1, 1). All the others stay
 * null until their setter runs. The accessors only read and write the fields, with no range checks
 * and no copying, so a getter returns the very list or object that was set.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class OrgChartRules implements Serializable {

	/**
	 * Declared explicitly, so the serialized form's identity is fixed here rather than computed by
	 * the JVM from the class shape.
	 */
	private static final long serialVersionUID = 3964926080771651090L;

	// 用于后台存储：存放左树等内容
	private Integer layoutType = 1; // 组织结构图显示类型(1 左树右图、0 列表)

	/**
	 * The setter does not hold this to 1–3; any Integer, including null, is stored as given.
	 */
	private Integer showLevel = 2; // 组织结构图显示层级(1、2、3)

	/**
	 * Arrays.asList gives a fixed-size list, so calling add or remove on the default list from
	 * getShowFields throws UnsupportedOperationException. It stays that way until setShowFields
	 * replaces the list.
	 */
	private List<String> showFields = Arrays.asList("name", "personname", "personavtor", "positionname", "personcount");                                                                    // 可显字段

	private Integer showFieldIcon = 1; // 是否显示字段图标(1,0)

	private Integer showLegend = 1; // 图例(1,0)

	// 页面初始状态，用于传到前端，初始化不同的页面状态 新增，更新，编辑,复制
	private String pageStatus; // edit:编辑  copy:复制

	// 以下内容用于控制图形呈现                                                             //bcm,tb,tl,lr
    private String layout;                                                           // bottom to top, top to bottom, left to right, right to left  下 上 左 右 垂直 水平
	private String chartStyleId;                                                                                                                                         // 卡片id 组织样式id
	/**
	 * Nested personal style record, also Serializable, so it travels with this object when the
	 * rules are serialized.
	 */
	private PersonalStyleData personalStyleData;
    /**
     * Kept as a String, not a number, so callers compare or parse its text themselves.
     */
    private String unfoldLevel;                                                       // -1 >= 1                                                                     // "全部" "下1级"

    //组织结构图标题布局样式:0:默认样式，1:旧版自定义样式，2:新版自定义样式
    private Integer styleStatus;

    //选中字段
    private List<String> selectedField;

    //卡片样式数据
    private OrgChartCardStyle chartViewScheme;

    /**
     * Plain accessors follow; the numeric flags such as layoutType and showFieldIcon are boxed
     * Integers and can be set to null.
     */
    public Integer getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(Integer layoutType) {
        this.layoutType = layoutType;
    }

    public Integer getShowLevel() {
        return showLevel;
    }

    public void setShowLevel(Integer showLevel) {
        this.showLevel = showLevel;
    }

    public List<String> getShowFields() {
        return showFields;
    }

    public void setShowFields(List<String> showFields) {
        this.showFields = showFields;
    }

    public Integer getShowFieldIcon() {
        return showFieldIcon;
    }

    public void setShowFieldIcon(Integer showFieldIcon) {
        this.showFieldIcon = showFieldIcon;
    }

    public Integer getShowLegend() {
        return showLegend;
    }

    public void setShowLegend(Integer showLegend) {
        this.showLegend = showLegend;
    }

    public String getPageStatus() {
        return pageStatus;
    }

    public void setPageStatus(String pageStatus) {
        this.pageStatus = pageStatus;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getChartStyleId() {
        return chartStyleId;
    }

    public void setChartStyleId(String chartStyleId) {
        this.chartStyleId = chartStyleId;
    }

    public PersonalStyleData getPersonalStyleData() {
        return personalStyleData;
    }

    public void setPersonalStyleData(PersonalStyleData personalStyleData) {
        this.personalStyleData = personalStyleData;
    }

    public String getUnfoldLevel() {
        return unfoldLevel;
    }

    public void setUnfoldLevel(String unfoldLevel) {
        this.unfoldLevel = unfoldLevel;
    }

    public Integer getStyleStatus() {
        return styleStatus;
    }

    public void setStyleStatus(Integer styleStatus) {
        this.styleStatus = styleStatus;
    }

    public List<String> getSelectedField() {
        return selectedField;
    }

    public void setSelectedField(List<String> selectedField) {
        this.selectedField = selectedField;
    }

    public OrgChartCardStyle getChartViewScheme() {
        return chartViewScheme;
    }

    public void setChartViewScheme(OrgChartCardStyle chartViewScheme) {
        this.chartViewScheme = chartViewScheme;
    }
}
