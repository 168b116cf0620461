/*
 * Shows a pop-up listing the current user's structure projects as radio buttons and returns the
 * chosen one to the caller. loadCustomControlMetas fetches the projects from
 * StructProjectRepository, builds a panel with one radio per project, and puts all radios into one
 * group field. On OK, click reads that group field, shows a tip if nothing is selected, and
 * otherwise passes the value to the parent view and closes.
 */
package kd.hr.homs.formplugin.web.typeselect;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 弹出选择架构的插件
 */
public class StructProjectTypeSelectPlugin extends HRDynamicFormBasePlugin {

    /**
     * Must match the id of the panel on the form that receives the generated radios.
     */
    private static final String PANEL_KEY = "flexpanelap";
    private static final String RADIOGOUP_KEY = "radiogroupfield";
    private static final String LABEL_CLOSE = "labelclose";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] {BTN_OK});
        // labelclose is registered, but click has no branch for it, so clicking it does nothing in
        // this plugin.
        addClickListeners(new String[] {LABEL_CLOSE});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(key, BTN_OK)) {
            // The group field holds the id of the selected project, because each radio's item is
            // set to its own id.
            Object selectValue = this.getModel().getValue(RADIOGOUP_KEY);
            if (Objects.isNull(selectValue)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择架构。",
                    "StructProjectTypeSelectPlugin_1", "odc-homs-formplugin"));
                return;
            }
            // The raw group-field value, not a DynamicObject, is what the parent view receives.
            this.getView().returnDataToParent(selectValue);
            this.getView().close();
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // 获取架构方案
        DynamicObject[] structProjectTypes =
            StructProjectRepository.getInstance().getUserStructProject(false);
        FlexPanelAp panel = this.createPanel(structProjectTypes);
        List<Map<String, Object>> items =
            (List<Map<String, Object>>)panel.createControl().get("items");
        for (Map<String, Object> item : items) {
            Map<String, Object> subItem = (Map<String, Object>)item.get("item");
            String type = (String)subItem.get("type");
            // Grouping all radios under RADIOGOUP_KEY makes them exclusive and gives click a
            // single field to read.
            if (HRStringUtils.equals(type, "radio")) {
                subItem.put("group", RADIOGOUP_KEY);
            }
        }
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", PANEL_KEY);
        mapHead.put("items", items);
        args.getItems().add(mapHead);
    }

    /**
     * 创建Panel
     * 
     * @param structProjects
     * @return
     */
    private FlexPanelAp createPanel(DynamicObject[] structProjects) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setId(PANEL_KEY);
        panel.setKey(PANEL_KEY);
        for (DynamicObject dy : structProjects) {
            FieldAp radioField = this.createRadioField(dy.getString("id"), dy.getString("name"));
            // 设置控件样式
            Style style = new Style();
            Margin margin = new Margin();
            // 控件宽度
            radioField.setWidth(new LocaleString("230px"));
            margin.setLeft("15px");
            margin.setRight("15px");
            margin.setTop("10px");
            margin.setBottom("10px");
            style.setMargin(margin);
            radioField.setStyle(style);
            panel.getItems().add(radioField);
        }
        return panel;
    }

    /**
     * 生成单选按钮
     *
     * @param id
     * @param name
     * @return
     */
    private FieldAp createRadioField(String id, String name) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(id);
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setAutoWrap(false);
        RadioField rf = new RadioField();
        rf.setId(id);
        rf.setKey(id);
        rf.setName(new LocaleString(name));
        rf.setItems(id);
        fieldAp.setField(rf);
        return fieldAp;
    }
}
