/*
 * Holds one base-data query: the base data field to query, extra equality conditions, the import
 * values collected for one import key, the fields to select and which rows supplied each value.
 * getQFilters turns this state into filters for BaseDataContainer. The container loads records
 * with those filters, clears the import values afterwards and reads the row record to report
 * ambiguous values.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 根据 baseEntityId和 QFilter查询 基础资料
 */
public class BaseDataQueryDesc {
    /**
     * Field whose base entity id names the entity loaded and whose display name appears in error
     * messages.
     */
    private IBasedataField prop;
    /**
     * Each entry becomes an equality filter of the form field = value.
     */
    private Map<String, Object> whereMap;
    // 用来存储查询用的导入值
    private Set<String> importValues;
    // 用来保存查询条件来自哪个字段
    private String importKey;

    private Set<String> selectProp;
    // 导入值与行号的对应关系
    private Map<String, List<Integer>> importValueRowNumRecord;

    /**
     * Uses the default select set of id, name, number, status and enable.
     */
    public BaseDataQueryDesc(BasedataProp prop, String importKey) {
        this(prop, importKey, Sets.newHashSet("id,name,number,status,enable".split(",")));
    }

    /**
     * Starts with an empty where map and an empty import value set. The value-to-row record stays
     * null until setImportValueRowNumRecord is called.
     */
    public BaseDataQueryDesc(BasedataProp prop, String importKey, Set<String> selectProp) {
        this.prop = prop;
        this.importKey = importKey;
        this.selectProp = selectProp;
        this.whereMap = Maps.newHashMap();
        this.importValues = Sets.newHashSet();
    }

    /**
     * Same setup for a multi-select base data field, but with no default select set, so the caller
     * must supply one.
     */
    public BaseDataQueryDesc(MulBasedataProp prop, String importKey, Set<String> selectProp) {
        this.prop = prop;
        this.importKey = importKey;
        this.selectProp = selectProp;
        this.whereMap = Maps.newHashMap();
        this.importValues = Sets.newHashSet();
    }

    /**
     * Returns null when no import values are held, and callers read that as nothing to query.
     * Otherwise it builds, in order: one equality filter per where entry, an in filter on the
     * import key, enable = "1" when the entity has an enable property, and oprsts = "1" for
     * hbss_lawentity.
     */
    public QFilter[] getQFilters() {
        if (this.importValues.size() == 0) {
            return null;
        }

        List<QFilter> filters = whereMap.entrySet()
                .stream()
                .map(entry -> {
                    QFilter qFilter = new QFilter(entry.getKey(), "=", entry.getValue());
                    return qFilter;
                })
                .collect(Collectors.toList());

        // Matches records whose import-key field equals any collected value, for example key
        // "name" with values {"A","B"}.
        QFilter qf_in = new QFilter(this.importKey, "in", this.importValues);
        filters.add(qf_in);

        // The check reads entity metadata on each call, so entities without an enable property are
        // not filtered by it.
        if (hasProp("enable")) {
            QFilter qf_enable = new QFilter("enable", "=", "1");
            filters.add(qf_enable);
        }
        // 法律实体只查询 oprsts 为 1 的数据
        if (HRStringUtils.equals(prop.getBaseEntityId(), "hbss_lawentity")) {
            filters.add(new QFilter("oprsts", "=", "1"));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Reads the base entity's metadata and checks whether any of its properties has exactly this
     * name.
     */
    private boolean hasProp(String propName) {
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(prop.getBaseEntityId());
        return mainType.getProperties()
                .stream()
                .map(IMetadata::getName)
                .anyMatch(pro -> pro.equals(propName));
    }

    /**
     * A later call with the same field replaces the earlier value.
     */
    public void putWhere(String queryField, Object value) {
        this.whereMap.put(queryField, value);
    }

    public IBasedataField getProp() {
        return prop;
    }

    public Map<String, Object> getWhereMap() {
        return whereMap;
    }

    public Set<String> getSelectProp() {
        return selectProp;
    }

    public String getImportKey() {
        return importKey;
    }

    public void setImportKey(String importKey) {
        this.importKey = importKey;
    }

    public Set<String> getImportValues() {
        return importValues;
    }

    public void setImportValues(Set<String> importValues) {
        this.importValues = importValues;
    }

    public Map<String, List<Integer>> getImportValueRowNumRecord() {
        return importValueRowNumRecord;
    }

    public void setImportValueRowNumRecord(Map<String, List<Integer>> importValueRowNumRecord) {
        this.importValueRowNumRecord = importValueRowNumRecord;
    }
}
