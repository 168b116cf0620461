/*
 * Chooses the comma-separated field list selected when base data is loaded for an entity. A
 * constant listed here wins. Otherwise extension plugins may supply a list, and the default list
 * is used when they give none.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.ext.function.DefaultOrgBatchBillServiceExtend;
import kd.sdk.odc.homs.service.IOrgBatchBillServiceExtend;

/**
 * 写死的实体的默认 select 字段
 */
public enum BaseSelectEnum {
    /**
     * 变动类型
     */
    CHANGESCENE("haos_changescene", "id,name,number,status,enable,orgchangetype,changereason"),
    /**
     * 默认
     */
    DEFAULT("", "id,name,number,status,enable");


    /**
     * Entity id this constant applies to; DEFAULT uses the empty string.
     */
    private final String baseEntityId;
    private final String selectProps;

    BaseSelectEnum(String baseEntityId, String selectProps) {
        this.baseEntityId = baseEntityId;
        this.selectProps = selectProps;
    }

    public String getSelectProps() {
        return selectProps;
    }

    /**
     * 根据实体标识获取默认的 select 属性
     *
     * @param baseEntityId 基础资料实体标识
     * @return select 属性字段
     */
    public static String getBaseSelectByEntityId(String baseEntityId) {
        // Constants are checked in declaration order, so "haos_changescene" gets the CHANGESCENE
        // list and an empty id matches DEFAULT. A null id matches none and falls through to the
        // extension lookup.
        for (BaseSelectEnum value : BaseSelectEnum.values()) {
            if (value.baseEntityId.equals(baseEntityId)) {
                return value.selectProps;
            }
        }
        String selectFields = getBaseSelectByEntityIdExt(baseEntityId);
        // An empty or null extension result gives the default list "id,name,number,status,enable".
        return HRStringUtils.isEmpty(selectFields) ? BaseSelectEnum.DEFAULT.selectProps : selectFields;
    }

    /**
     * 扩展方法，查询基础资料时默认的 select 属性
     * @param baseEntityId 基础资料实体标识
     * @return 默认的 select 属性字段
     */
    public static String getBaseSelectByEntityIdExt(String baseEntityId) {
        // A new proxy is built on each call, with DefaultOrgBatchBillServiceExtend as its default
        // implementation.
        PluginProxy<IOrgBatchBillServiceExtend> extendPluginProxy = PluginProxy.create(new DefaultOrgBatchBillServiceExtend(), IOrgBatchBillServiceExtend.class, "kd.hr.homs.business.service.ext.function.DefaultOrgBatchBillServiceExtend");
        Map<String, String> baseDataSelectFieldMap = Maps.newHashMapWithExpectedSize(16);

        extendPluginProxy.callReplace(proxyArg -> {
            Map<String, String> selectFieldMap = proxyArg.importBaseDataSelectField();
            // 这里再判断一次是否为空
            if (!CollectionUtils.isEmpty(selectFieldMap)) {
                // If the callback runs for more than one extension, later maps overwrite equal
                // keys of earlier ones.
                baseDataSelectFieldMap.putAll(selectFieldMap);
            }

            // The return value of callReplace is not used; results are gathered in the captured
            // map.
            return null;
        });

        // Returns null when no extension names this entity.
        return baseDataSelectFieldMap.get(baseEntityId);
    }
}
