/*
 * Drives a color-scheme dialog that pairs a rule condition with a color. On open, the rule control
 * is bound to a rule scene chosen from the colordimension parameter. The user picks one of five
 * preset color labels, or turns on the custom-color checkbox and types a hex color. The chosen
 * preset key is kept in the page cache, the typed value and the checkbox are kept in the data
 * model, and the colorlabelap200 label shows a live preview. On OK the condition is validated and
 * turned into a policy by OrgChartPolicyService. The result goes back to the parent view as a
 * ColorSchemaBo holding the policy id, the condition text and the final color, and then the dialog
 * closes.
 */
package kd.hr.homs.formplugin.web.newcardstyle;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.haos.common.util.protype.IProType;
import kd.hr.haos.common.util.protype.imp.ProType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.OrgChartPolicyService;
import kd.hr.homs.common.model.ColorSchemaBo;

public class ColorSchemaPlugin extends AbstractFormPlugin {

    private final static String BTN_OK = "btnok";
    private static final String RULECONDITIONAP = "ruleconditionap";
    private static final String SELECT_COLOR_CONTROL_KEY = "select_color_control_key";
    private static final String KEY_COLOR_USER_INPUT = "coloruserinput";
    private static final String KEY_PREFIX_COLOR_LABEL = "colorlabelap";
    private static final String KEY_COLOR_LABEL_USER = "colorlabelap100";
    private static final String KEY_COLOR_LABEL_SELECTED = "colorlabelap200";
    private static final String KEY_CUSTOM_COLOR_CHECKBOX = "customcolorcheckbox";

    /**
     * Maps each preset label key, colorlabelap1 to colorlabelap5, to its hex color; built by the
     * supplier passed to apVsColorMap.get.
     */
    private IProType<Map<String, String>> apVsColorMap = new ProType<>();
    
    private Map<String, String> getApVsColorMap() {
        return apVsColorMap.get(() -> {
            Map<String, String> map = new HashMap<>();
            map.put("colorlabelap1", "#276ff5");
            map.put("colorlabelap2", "#16b8b1");
            map.put("colorlabelap3", "#1ba854");
            map.put("colorlabelap4", "#ff991c");
            map.put("colorlabelap5", "#e65e67");
            return map;
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button okButton = (Button) getView().getControl(BTN_OK);
        okButton.addClickListener(this);

        // Indexes 1 to 5 match the preset keys in getApVsColorMap, so each preset label sends its
        // clicks to click.
        for (int i = 1; i < 6; i++) {
            Label colorLabel = getControl(KEY_PREFIX_COLOR_LABEL + i);
            colorLabel.addClickListener(this);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String colorDimension = (String) this.getView().getFormShowParameter().getCustomParam("colordimension");
        // 初始化规则控件
        if (colorDimension != null) {
            // Only colordimension values "1" and "2" choose a scene; any other non-null value
            // leaves 0, and the control is still set up with scene 0. A null parameter skips setup
            // entirely.
            long ruleSceneId = 0;
            if (colorDimension.equals("1")) {
                ruleSceneId = 1891380309275109376L;
            } else if (colorDimension.equals("2")) {
                ruleSceneId = 1898666026321598464L;
            }
            // No rule is passed, so the control starts with no value.
            initControl(ruleSceneId, null);
        }
    }

    /**
     * 初始化控件
     * 
     * @param ruleScene
     * @param rule
     */
    private void initControl(long ruleScene, String rule) {
        RuleControl ruleControl = getRuleCondition();
        ruleControl.setBizApp("217WYC/L9U7E");
        ruleControl.setScene(String.valueOf(ruleScene));
        // 设置控件值
        if (StringUtils.isNotEmpty(rule)) {
            ruleControl.setValue(rule);
        }
    }

    /**
     * 获取规则控件
     *
     * @return
     */
    private RuleCondition getRuleCondition() {
        return (RuleCondition) getControl(RULECONDITIONAP);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        // OK closes the dialog only when the rule condition passes validation; otherwise a tip is
        // shown and the dialog stays open.
        if (BTN_OK.equals(itemKey)) {
            boolean check = checkAndShowTips();
            if (check) {
                closeAndReturnData();
            }
        } else if (itemKey != null && itemKey.contains(KEY_PREFIX_COLOR_LABEL)) {
            // Preset clicks are ignored while the custom checkbox is on, so the typed color keeps
            // priority. The clicked key is cached so getSelectColor can resolve it later.
            boolean customColorCheckbox = getCustomColorCheckbox();
            if (!customColorCheckbox) {
                // 记录用户选了哪个颜色
                getView().getPageCache().put(SELECT_COLOR_CONTROL_KEY, itemKey);

                // 更新控件颜色
                Map<String, Object> param = new HashMap<>(1);
                // The preview label's "bc" metadata is set to the color resolved for the clicked
                // preset.
                param.put("bc", getSelectColor());
                getView().updateControlMetadata(KEY_COLOR_LABEL_SELECTED, param);
            }
        }
    }

    /**
     * 校验条件是否填写，提示用户
     * 
     * @return 是否通过
     */
    private boolean checkAndShowTips() {

        RuleCondition ruleCondition = getRuleCondition();
        String conditionJson = ruleCondition.getValue();
        // RuleValidateUtil decides validity, and any failed result gets the same empty-condition
        // tip.
        RuleValidateInfo conditionInfo = RuleValidateUtil.validCondition(conditionJson);
        if (!conditionInfo.isSuccess()) {
            // 1. 条件不符合
            getView().showTipNotification(
                ResManager.loadKDString("配色方案条件值不能为空，请填写。", "ColorSchemaPlugin_0", "odc-homs-formplugin"));
            return false;
        }
        return true;
    }

    private boolean isColorCodeMatchesAll(String userInputColor) {
        // Accepts only a complete code: '#' plus exactly six characters from the class. For
        // example, "#1BA854" passes and "#1ba85" fails.
        return userInputColor.matches("#[a-f|0-9|A-F]{6}");
    }

    private boolean isColorCodeMatches(String userInputColor) {
        // Accepts partial codes of zero to six characters after '#', so in-between input while
        // typing, such as "#" or "#1b", is allowed.
        return userInputColor.matches("#[a-f|0-9|A-F]{0,6}");
    }

    /**
     * 关闭页面并返回数据
     */
    private void closeAndReturnData() {

        // 构建规则引擎filter
        String filterCondition = getRuleCondition().getValue();
        // 生成规则引擎可用的规则
        OrgChartPolicyService orgChartPolicyService = new OrgChartPolicyService();
        // The condition is read again here and gives the same text as filterCondition; addPolicy
        // returns the id stored as the rule id.
        Long policyId = orgChartPolicyService.addPolicy(getRuleCondition().getValue());

        ColorSchemaBo colorSchemaBo = new ColorSchemaBo();
        colorSchemaBo.setRuleId(policyId);
        // 条件
        colorSchemaBo.setRule(filterCondition);
        // 用户选择的颜色色值
        colorSchemaBo.setColor(getSelectColor());

        getView().returnDataToParent(colorSchemaBo);
        getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // 用户输入了自定义颜色值
        if (KEY_COLOR_USER_INPUT.equals(key)) {
            // 用户输入顺序：删除原来的颜色值，输入1 输入1、#，输入#1，...
            ChangeData changeData = e.getChangeSet()[0];
            // The check runs on the '#'-prefixed value. Typing "12" is checked as "#12" and kept,
            // while "12x" becomes "#12x", fails, and the previous value from the change set is
            // restored.
            if (!isColorCodeMatches(getUserInputColor())) {
                // 1. 用户输入值不合法，Revert
                getModel().getDataEntity().set(KEY_COLOR_USER_INPUT, changeData.getOldValue());
            }

            // The preview shows the value read after any revert, even while it is still an
            // incomplete code; getSelectColor applies the stricter full-code check later.
            boolean customColorCheckbox = getCustomColorCheckbox();
            if (customColorCheckbox) {
                // 2. 实时显示，合法或非法
                Map<String, Object> param = new HashMap<>(1);
                String userColor = getUserInputColor();
                param.put("bc", userColor);
                getView().updateControlMetadata(KEY_COLOR_LABEL_SELECTED, param);
            }

        }
    }

    // 获取用户输入的颜色色值
    private String getUserInputColor() {
        String userInputColorCode = getModel().getDataEntity().getString(KEY_COLOR_USER_INPUT);
        String afterConcat;
        // A missing '#' is added, so stored input "ff991c" and "#ff991c" both give "#ff991c".
        if (!userInputColorCode.startsWith("#")) {
            afterConcat = "#" + userInputColorCode;
        } else {
            afterConcat = userInputColorCode;
        }
        return afterConcat;
    }

    // 自定义颜色按钮是否被选中
    private boolean getCustomColorCheckbox() {
        return getModel().getDataEntity().getBoolean(KEY_CUSTOM_COLOR_CHECKBOX);
    }

    // 获取最终用户选择的颜色
    private String getSelectColor() {
        boolean customColorCheckbox = getCustomColorCheckbox();
        if (customColorCheckbox) {
            // 自定义颜色，取用户选择的色值
            String userColor = getUserInputColor();
            // substring(1) drops the '#'. Blank or incomplete input such as "#12ab" falls back to
            // "#276ff5", the same color as the first preset.
            if (HRStringUtils.isBlank(userColor.substring(1)) || !isColorCodeMatchesAll(userColor)) {
                userColor = "#276ff5";
            }
            return userColor;
        } else {
            // 预置颜色，取点击的颜色色值
            String selectControlKey = getView().getPageCache().get(SELECT_COLOR_CONTROL_KEY);
            return getApVsColorMap().getOrDefault(selectControlKey, "#276ff5");
        }

    }

}
