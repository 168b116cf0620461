/*
 * Moves non-preset organization card styles to the new card style format inside one transaction.
 * upCardStyle loads the enabled, non-preset card configurations and the card styles not yet
 * flagged 1 or 2. For each style it builds a copy of the JSON template with the style's mark color
 * and preset fields, rebuilds its card content rows and flags it 2, then saves all changed styles
 * in one call. After that save it sets the isUseNewStructureChart parameter to 1. Any exception
 * marks the transaction for rollback and is rethrown as a KDBizException.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.model.CardStyle;

/**
 * 升级新版组织结构图
 */
public class UpGradeHelper {
    private static final Log LOG = LogFactory.getLog(UpGradeHelper.class);
    /**
     * Entity helpers are built once per class and shared by every call.
     */
    private static final HRBaseServiceHelper HOMS_CARD_STYLE_NEW = new HRBaseServiceHelper("homs_cardstyle_new");
    private static final HRBaseServiceHelper HOMS_PERSONAL_STYLE = new HRBaseServiceHelper("homs_personalstyle");
    private static final HRBaseServiceHelper HOMS_CHRAT_STYLE = new HRBaseServiceHelper("homs_chartstyle");
    private static final HRBaseServiceHelper HAOS_ODC_CONFIG = new HRBaseServiceHelper("haos_odcconfigparam");
    /**
     * Template copied for each upgraded style; only card.mark.fill, card.mark.stroke and
     * defaultData.presetFields are replaced per style, and every other key is kept as written
     * here.
     */
    static String updateGradeStyle = "{\"id\":\"10001\",\"name\":\"样式一\",\"card\":{\"border\":[1,\"#d9d9d9\",\"\",0],\"background\":\"#fff\",\"cardSize\":{\"w\":180,\"xSpace\":20,\"ySpace\":66,\"xSpace2r\":20},\"mark\":{\"tag\":\"rect\",\"x\":0,\"y\":0,\"w\":\"1\",\"h\":3,\"rx\":0,\"fill\":\"#276FF5\",\"stroke\":\"#276FF5\"}},\"sortValues\":[\"0\",\"1\",\"3\",\"2\"],\"fieldGroupMap\":{\"0\":{\"toggleIcon\":false,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":false},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"dx\":12,\"w\":\"1\",\"h\":28,\"fontSize\":14,\"fontWeight\":600,\"color\":\"#212121\",\"valign\":\"center\",\"textAnchor\":\"middle\"}}},\"1\":{\"toggleIcon\":false,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":true,\"dy\":4},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"w\":\"2/3\",\"h\":18,\"dx\":4,\"fontSize\":12,\"color\":\"#212121\",\"valign\":\"center\",\"textAnchor\":\"start\",\"valueRule\":{\"onlyOne\":true,\"sort\":\"time\"}},\"2\":{\"tag\":\"img\",\"dy\":0,\"dx\":16,\"w\":36,\"h\":36,\"rx\":18}}},\"2\":{\"toggleIcon\":true,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":true},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"w\":\"1/2\",\"h\":18,\"fontSize\":12,\"color\":\"#212121\",\"valign\":\"center\",\"textAnchor\":\"middle\"}}},\"3\":{\"toggleIcon\":false,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":true},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"w\":\"1/2\",\"h\":18,\"fontSize\":12,\"color\":\"#212121\",\"valign\":\"center\",\"textAnchor\":\"start\"}}}},\"defaultData\":{\"presetFields\":[\"name\", \"personavtor\", \"personname\", \"positionname\", \"personcount\", \"positioncount\"],\"showIcon\":1}}";

    public static void upCardStyle() {
        // Style saves and the parameter update share this transaction handle, so a failure in
        // either undoes both.
        try (TXHandle required = TX.required()) {
            try {
                QFilter cardDimensionFilter = new QFilter("carddimension", "=", 1010L);
                // Styles already flagged 1 or 2 are left out; since each upgraded style is flagged
                // 2 below, a second run does not upgrade it again.
                QFilter cardStyleFlagFilter = new QFilter("cardstyleflag", "not in", Arrays.asList("1", "2"));
                QFilter notIsPresetFilter = new QFilter("issyspreset", "!=", "1");
                QFilter virtualFilter = new QFilter("id", "!=", 1010L);
                // 先获取卡片配置
                HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardconfig");
                QFilter carddimensionFilter = new QFilter("carddimension", "=", 1010L);
                QFilter enableFilter = new QFilter("enable", "=", "1");
                QFilter isPresetFilter = new QFilter("issyspreset", "!=", "1");
                // Card configurations in the same dimension that are enabled and not system
                // preset; each one becomes a content row on every upgraded style.
                DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{carddimensionFilter, enableFilter, isPresetFilter});
                // Keyed by fieldidentifier so selected field keys can be matched below.
                // Collectors.toMap throws IllegalStateException on a duplicate key, which the
                // catch turns into a rollback and a KDBizException.
                Map<String, DynamicObject> idToMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dyn -> dyn.getString("fieldidentifier"), dyn -> dyn));
                DynamicObject[] needUpGradeData = HOMS_CARD_STYLE_NEW.loadDynamicObjectArray(new QFilter[]{cardStyleFlagFilter, cardDimensionFilter, notIsPresetFilter, virtualFilter});
                // With nothing to upgrade the method returns before any save, and the
                // isUseNewStructureChart parameter is left unchanged.
                if (needUpGradeData == null || needUpGradeData.length == 0) {
                    LOG.info("no data need upgrade");
                    return;
                }
                List<String> cardIds = Arrays.stream(needUpGradeData).map(dyn -> dyn.getString("id")).collect(Collectors.toList());
                // Styles with no entry in this map are skipped below and are not saved or flagged.
                Map<String, CardStyle> stringCardStyleMap = OrgChartServiceHelper.toCardStyle(cardIds);
                List<DynamicObject> needUpdateDynamicObject = Lists.newArrayListWithExpectedSize(10);
                for (DynamicObject dynamicObject : needUpGradeData) {
                    CardStyle cardStyle = stringCardStyleMap.get(dynamicObject.getString("id"));
                    if (cardStyle != null) {
                        // Parsed afresh for each style, so changes made to one style's JSON never
                        // carry over to the next.
                        JSONObject jsonObject = JSON.parseObject(updateGradeStyle, JSONObject.class);
                        //修改标记颜色
                        String backgroundcolor = cardStyle.getTopbordercolor();
                        // The legacy top border color becomes both the fill and the stroke of the
                        // card's mark.
                        jsonObject.getJSONObject("card").getJSONObject("mark").put("fill", backgroundcolor);
                        jsonObject.getJSONObject("card").getJSONObject("mark").put("stroke", backgroundcolor);
                        //预置字段
                        List<JSONObject> cardStyleSelectFields = cardStyle.getCardStyleSelectFields();
                        List<String> selectedField = Lists.newArrayListWithExpectedSize(10);
                        List<String> finalSelected = null;
                        for (JSONObject cardStyleSelectField : cardStyleSelectFields) {
                            selectedField.add(cardStyleSelectField.getString("key"));
                        }
                        // The style's selected keys win; only when it has none are the default
                        // selected fields used. For example, keys ["name","personcount"] become
                        // presetFields ["name","personcount"].
                        if (!selectedField.isEmpty()) {
                            jsonObject.getJSONObject("defaultData").put("presetFields", selectedField);
                            finalSelected = selectedField;
                        } else {
                            jsonObject.getJSONObject("defaultData").put("presetFields", OrgChartPageStatus.DEFAULT_SELECTED_FIELDS);
                            finalSelected = OrgChartPageStatus.DEFAULT_SELECTED_FIELDS;
                        }
                        dynamicObject.set("cardstyle_tag", JSON.toJSONString(jsonObject));
                        //设定标志位
                        dynamicObject.set("cardstyleflag", "2");
                        //设置卡片内容
                        //将原有的卡片内容标记为默认
                        DynamicObjectCollection cardentryentity = dynamicObject.getDynamicObjectCollection("cardentryentity");
                        // Existing rows are kept and turned into defaults before any new rows are
                        // appended.
                        cardentryentity.forEach(entity -> {
                            entity.set("isdefault", "1");
                        });
                        // Taken before rows are added. Example: 2 original rows, 5 configurations
                        // and 3 selected keys of which 2 match end with 2 default originals, 5
                        // non-default config rows, 2 default selected rows and 2 non-default
                        // copies, 11 rows in all.
                        int originalSize = cardentryentity.size();
                        //添加全部卡片配置，标记为非默认
                        idToMap.forEach((key,value)->{
                            DynamicObject entity = cardentryentity.addNew();
                            entity.set("cardcontentid", value);
                            entity.set("isdefault", "0");
                        });
                        //这里需要添加指定字段
                        if (finalSelected != null) {
                            // Selected keys that match a configuration also get a default row;
                            // keys with no matching configuration are skipped.
                            for (String fk : finalSelected) {
                                DynamicObject cardConfig = idToMap.get(fk);
                                if (cardConfig == null) {
                                    continue;
                                }
                                DynamicObject entity = cardentryentity.addNew();
                                entity.set("cardcontentid", cardConfig);
                                entity.set("isdefault", "1");
                            }
                        }
                        //将现有卡片内容各复制一行，标记为非默认
                        DynamicObject needUpdateCardStyle = dynamicObject;
                        // This is the same object and collection as above, so the size taken before
                        // the rows were added is used, and only the original rows get copied.
                        DynamicObjectCollection needUpdateCardentryentity = needUpdateCardStyle.getDynamicObjectCollection("cardentryentity");
                        int size = originalSize;
                        for (int i = 0; i < size; i++) {
                            DynamicObject newRow = cardentryentity.addNew();
                            DynamicObject row = needUpdateCardentryentity.get(i);
                            newRow.set("cardcontentid", row.get("cardcontentid"));
                            newRow.set("isdefault", "0");
                        }
                        needUpdateDynamicObject.add(dynamicObject);
                    }
                }
                if (!needUpdateDynamicObject.isEmpty()) {
                    // All changed styles are saved in one call; if none had a CardStyle entry,
                    // nothing is saved and the parameter stays as it was.
                    HOMS_CARD_STYLE_NEW.save(needUpdateDynamicObject.toArray(new DynamicObject[0]));
                    //修改isUseNewStructureChart参数
                    DynamicObject dynamicObject = HAOS_ODC_CONFIG.loadDynamicObject(new QFilter[]{new QFilter("number", "=", "isUseNewStructureChart")});
                    // If the parameter row is missing, the styles are still saved and no error is
                    // raised.
                    if (dynamicObject != null) {
                        dynamicObject.set("value", "1");
                        HAOS_ODC_CONFIG.save(new DynamicObject[]{dynamicObject});
                    }
                    LOG.info("upgrade success");
                }
            } catch (Exception ex) {
                // Rollback is marked before logging and rethrowing, so none of this run's saves
                // are kept.
                required.markRollback();
                LOG.error("upgrade error", ex);
                throw new KDBizException("update error");
            }
        }
    }
}
