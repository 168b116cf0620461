/*
 * Mutable data holder that groups the values used for new card style configuration: an example
 * tree, preset style rules, field configurations, field groups, theme colours and selected field
 * lists. It has no logic; each setter stores the given reference as is, and each getter returns
 * that same object. Only themeColorList starts with a value; every other field stays null until
 * its setter is called.
 */
package kd.hr.homs.formplugin.web.newcardstyle.vo;

import java.util.Arrays;
import java.util.List;

public class NewCardStyleInitData {
    private ExampleTreeData exampleTreeData;
    private List<CardStyleStdlibVo> presetCardStyleRuleList;
    private List<NewCardConfig> cardSelectedFields;
    /**
     * Each instance gets its own list of five hex colour strings from Arrays.asList. That list is
     * fixed-size: set works, but add or remove throws UnsupportedOperationException.
     * setThemeColorList replaces the list entirely.
     */
    private List<String> themeColorList = Arrays.asList("#276ff5","#16B8B1","#1BA854","#FF991C","#E65E67");
    private List<PresetFieldGroup> presetFieldsGroup;
    private String cardStyleRule;
    private List<NewCardConfig> allFields;
    /**
     * Both selected lists hold plain strings, unlike the NewCardConfig entries in allFields and
     * cardSelectedFields.
     */
    private List<String> selectedAllFields;
    private List<String> selectedDefaultFields;

    public ExampleTreeData getExampleTreeData() {
        return exampleTreeData;
    }

    public void setExampleTreeData(ExampleTreeData exampleTreeData) {
        this.exampleTreeData = exampleTreeData;
    }

    public List<CardStyleStdlibVo> getPresetCardStyleRuleList() {
        return presetCardStyleRuleList;
    }

    public void setPresetCardStyleRuleList(List<CardStyleStdlibVo> presetCardStyleRuleList) {
        this.presetCardStyleRuleList = presetCardStyleRuleList;
    }

    public List<NewCardConfig> getCardSelectedFields() {
        return cardSelectedFields;
    }

    public void setCardSelectedFields(List<NewCardConfig> cardSelectedFields) {
        this.cardSelectedFields = cardSelectedFields;
    }

    public List<PresetFieldGroup> getPresetFieldsGroup() {
        return presetFieldsGroup;
    }

    public void setPresetFieldsGroup(List<PresetFieldGroup> presetFieldsGroup) {
        this.presetFieldsGroup = presetFieldsGroup;
    }

    public List<String> getThemeColorList() {
        return themeColorList;
    }

    public void setThemeColorList(List<String> themeColorList) {
        this.themeColorList = themeColorList;
    }

    public String getCardStyleRule() {
        return cardStyleRule;
    }

    public void setCardStyleRule(String cardStyleRule) {
        this.cardStyleRule = cardStyleRule;
    }

    public List<NewCardConfig> getAllFields() {
        return allFields;
    }

    public void setAllFields(List<NewCardConfig> allFields) {
        this.allFields = allFields;
    }

    public List<String> getSelectedAllFields() {
        return selectedAllFields;
    }

    public void setSelectedAllFields(List<String> selectedAllFields) {
        this.selectedAllFields = selectedAllFields;
    }

    public List<String> getSelectedDefaultFields() {
        return selectedDefaultFields;
    }

    public void setSelectedDefaultFields(List<String> selectedDefaultFields) {
        this.selectedDefaultFields = selectedDefaultFields;
    }
}
