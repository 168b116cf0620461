/*
 * Turns serialized rule-engine conditions into readable text. Base-data ids are replaced by the
 * records' names.
 */
package kd.hr.homs.business.service.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 规则引擎条件的预览文字：“字段 比较 值”，基础资料（参数形如 字段.实体.id）的值显示名称，多个条件以
 * “且”连接。
 */
public class RulePreviewUtil {

    private RulePreviewUtil() {
    }

    public static String getConditionPreviewStr(String ruleConditionJson) {
        // Null or blank input gives an empty preview without parsing.
        if (ruleConditionJson == null || ruleConditionJson.trim().isEmpty()) {
            return "";
        }
        RuleConditionInfo info = SerializationUtils.fromJsonString(ruleConditionJson, RuleConditionInfo.class);
        List<String> parts = new ArrayList<>();
        for (ConditionInfo condition : info.getConditionList()) {
            // The parameter is split on dots; a parameter with no dots gives one segment, so the
            // id lookup below is skipped.
            String[] param = condition.getParam() == null ? new String[0] : condition.getParam().split("\\.");
            List<String> values = condition.getValue() == null ? new ArrayList<>() : condition.getValue();
            // Names are looked up only when the parameter has three segments ending in "id" and
            // every value is all digits. With "org.haos_adminorghr.id" and values 100 and 200, the
            // names are read from haos_adminorghr. Names follow query order, and an id with no
            // record drops out.
            if (param.length == 3 && "id".equals(param[2]) && values.stream().allMatch(v -> v.matches("\\d+"))) {
                QFilter filter = new QFilter("id", "in", values.stream().map(Long::parseLong).collect(Collectors.toList()));
                values = new ArrayList<>();
                for (DynamicObject record : new HRBaseServiceHelper(param[1]).queryOriginalArray("name", filter.toArray())) {
                    values.add(record.getString("name"));
                }
            }
            // Each condition becomes field, operator and values joined with "、", such as "org in
            // A、B".
            parts.add((param.length == 0 ? "" : param[0]) + " " + condition.getOperator() + " " + String.join("、", values));
        }
        return String.join(" 且 ", parts);
    }
}
