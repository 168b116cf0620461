/*
 * Fills a card editor from a JSON map passed by the parent page, and returns the edited values
 * when the card is saved. beforeBindData hides every known card field the map lacks and writes
 * each present value into the model. Dotted field paths map to control keys with underscores, so
 * "parentorg.name" becomes "parentorg_name". The virtual-organisation flag travels as the
 * localised yes or no text and is held as a boolean in between. The simple name is edited through
 * the sname field.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 编辑卡片数据插件
 */
public class CardEditPlugin extends HRDataBaseEdit {
    //所有字段
    private static final Set<String> ALL_CARDFIELDS = new HashSet<>();
    /**
     * Alternate field that carries the simple name while editing; on save its value is returned
     * under "simplename".
     */
    private static final String S_NAME = "sname";

    static {
        ALL_CARDFIELDS.add("name");
        ALL_CARDFIELDS.add("number");
        ALL_CARDFIELDS.add("simplename");
        ALL_CARDFIELDS.add("personname");
        ALL_CARDFIELDS.add("personavtor");
        ALL_CARDFIELDS.add("positionname");
        ALL_CARDFIELDS.add("personcount");
        ALL_CARDFIELDS.add("orgcount");
        ALL_CARDFIELDS.add("positioncount");
        ALL_CARDFIELDS.add("staffcount");
        ALL_CARDFIELDS.add("avaliablestaffcount");
        ALL_CARDFIELDS.add("establishmentdate");
        ALL_CARDFIELDS.add("belongcompany.name");
        ALL_CARDFIELDS.add("adminorglayer.name");
        ALL_CARDFIELDS.add("adminorgfunction.name");
        ALL_CARDFIELDS.add("adminorgtype.name");
        ALL_CARDFIELDS.add("parentorg.name");
        ALL_CARDFIELDS.add("corporateorg.name");
        ALL_CARDFIELDS.add("companyarea.name");
        ALL_CARDFIELDS.add("city.name");
        ALL_CARDFIELDS.add("workplace.name");
        ALL_CARDFIELDS.add("holdstaff");
        ALL_CARDFIELDS.add("isvirtualorg");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //获取当前卡片选择的字段
        String needShowFieldsStr = this.getView().getFormShowParameter().getCustomParam("needShowFields").toString();
        //将选择好的字段字符串转成map
        Map<String, Object> needShowFieldMap = JSONObject.parseObject(needShowFieldsStr, Map.class);
        // The parent sends the flag as display text, so only the localised "是" becomes true and
        // any other text becomes false, letting the checkbox bind.
        if (needShowFieldMap.containsKey("isvirtualorg")) {
            //判断组织是否是虚拟组织
            boolean isVirtualOrg = ResManager.loadKDString("是", "CardEditPlugin_0", "odc-homs-formplugin", new Object[0]).equals(needShowFieldMap.get("isvirtualorg"));
            //将是否虚拟组织字段赋值
            needShowFieldMap.put("isvirtualorg", isVirtualOrg);
        }
        //所有字段移除当前卡片已选择的字段，需要隐藏的字段
        List<String> allShowFields = new ArrayList<>(ALL_CARDFIELDS);
        // Whatever known field the map does not list is hidden; e.g. a map with only name and
        // number hides the other 21 entries.
        allShowFields.removeAll(needShowFieldMap.keySet());
        // Dots become underscores to match control keys; "city.name" hides the "city_name"
        // control.
        List<String> needNoShowFields = allShowFields.stream().map(dy -> dy.replace('.', '_')).collect(Collectors.toList());
        this.getView().setVisible(Boolean.FALSE, needNoShowFields.toArray(new String[0]));
        //若隐藏的字段包含了简称，则对应隐藏的简称字段为sname，同理，若没有隐藏简称，则将简称赋给sname字段
        if (needNoShowFields.contains("simplename")) {
            getView().setVisible(Boolean.FALSE, new String[]{S_NAME});
        } else {
            needShowFieldMap.put(S_NAME, needShowFieldMap.get("simplename"));
        }
        //展示、赋值已选择的字段的值
        needShowFieldMap.forEach((fieldName, value) -> this.getModel().setValue(fieldName.replace('.', '_'), value));
        // Resets the change flag so the prefilled values are not treated as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A null operation result is not treated as a failure, so the code goes on.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            //点击保存并关闭按钮，将修改后的数据传回父页面展示
            case "savecard":
                Map<String, Object> data = new HashMap<>();
                // Re-reads the same parameter as beforeBindData, so the returned map has the same
                // keys the card was opened with.
                String needShowFieldsStr = this.getView().getFormShowParameter().getCustomParam("needShowFields").toString();
                Map<String, Object> needShowFieldMap = JSONObject.parseObject(needShowFieldsStr, Map.class);
                Set<String> needShowFields = needShowFieldMap.keySet();
                //id单独处理，不在ALL_CARDFIELDS中，所以先在字段Set中移除，再单独赋值id
                data.put("id", needShowFieldMap.get("id"));
                // keySet is a view of the map, so removing id here also removes it from
                // needShowFieldMap; it was copied into data just before.
                needShowFields.remove("id");
                for (String needShowField : needShowFields) {
                    //若字段为简称，则承载的值在sname上
                    if ("simplename".equals(needShowField)) {
                        data.put(needShowField, this.getModel().getValue(S_NAME));
                        //若字符为组织头像，则需要另外获取图片地址
                    } else if ("personavtor".equals(needShowField)) {
                        Object value = this.getModel().getDataEntity().get(needShowField.replace('.', '_'));
                        // Stored avatar values are turned into a full image URL; a missing value
                        // is passed on as an empty string.
                        value = HRImageUrlUtil.getImageFullUrl(value == null ? "" : value.toString());
                        data.put(needShowField, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
                    } else if ("isvirtualorg".equals(needShowField)) {
                        boolean isVirtualOrg = this.getModel().getDataEntity().getBoolean(needShowField);
                        // Turns the boolean back into the same localised yes or no text the parent
                        // sent.
                        data.put(needShowField, isVirtualOrg ? ResManager.loadKDString("是", "CardEditPlugin_0", "odc-homs-formplugin", new Object[0])
                                : ResManager.loadKDString("否", "CardEditPlugin_1", "odc-homs-formplugin", new Object[0]));
                        //对多语字段进行国际化解析
                    } else {
                        Object value = this.getModel().getDataEntity().get(needShowField.replace('.', '_'));
                        // Multilingual values are returned as the text for the current locale
                        // rather than as the locale object.
                        data.put(needShowField, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
                    }
                }
                // Sends the map to the parent, then clears the change flag.
                this.getView().returnDataToParent(data);
                this.getModel().setDataChanged(false);
                break;
        }
    }
}
