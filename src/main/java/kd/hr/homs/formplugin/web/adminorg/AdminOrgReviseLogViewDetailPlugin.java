/*
 * Shows each revise-log entry as a row with its effective period, the revised field's display
 * name, and the value before and after. beforePackageData preloads what a page needs into four
 * maps: entries keyed "logId-entryId", org-history entries per log, property metadata per revised
 * entity, and before/after records per entity, fetched with one query per entity. packageData then
 * fills each text cell from those maps alone, so it depends on beforePackageData having run for
 * the same page. Double-click on a row is cancelled, and entries are sorted by their sequence.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.business.service.domain.helper.AdminOrgReviseLogHelper;
import kd.hr.homs.business.service.domain.repository.AdminOrgReviseLogRepository;
import kd.hr.homs.common.constants.fastchg.AdminOrgReviseLogConstants;

/**
 * @desc：行政组织调整日志已选择数据查看插件
 */
public class AdminOrgReviseLogViewDetailPlugin extends HRDataBaseList implements AdminOrgReviseLogConstants, RowClickEventListener {
    /**
     * Entity name to field name to property; gives both the field's display name and the property
     * used to format its values.
     */
    private Map<String, Map<String, IDataEntityProperty>> entityDisplayNameMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Key is the log id and entry id joined by a hyphen, e.g. log 10 with entry 3 gives "10-3";
     * packageData builds the same key to find the entry.
     */
    private Map<String, DynamicObject> reviseLogEntryMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Org-history entries per log id; packageData takes the effective period from the first row.
     */
    private Map<Long, DynamicObjectCollection> reviseLogOrgHIsEntryMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Entity name to record id to record holding the revised fields; it holds both before and
     * after records, since both ids go into one query.
     */
    private Map<String, Map<Long, DynamicObject>> reviseEntityBeforeAfterInfoMap = Maps.newHashMapWithExpectedSize(16);

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        // 需要加载的调整日志id集合
        Set<Long> reviseLogIds = event.getPageData().stream()
                .map(data -> data.getLong("id")).collect(Collectors.toSet());

        // 加载调整日志信息
        DynamicObject[] reviseInfoArr = AdminOrgReviseLogRepository.getInstance().loadLogInfoById(reviseLogIds);
        // 用来存储所有的调整实体
        Set<String> reviseEntityNameSet = Sets.newHashSetWithExpectedSize(16);

        // Each loaded log adds all of its entries to the entry map and its org-history collection
        // to the history map.
        for (DynamicObject reviseInfo : reviseInfoArr) {
            DynamicObjectCollection reviseEntry = reviseInfo.getDynamicObjectCollection("entryentity");
            reviseEntry.forEach(entry -> {
                // 查看哪些主实体进行了调整
                reviseEntityNameSet.add(entry.getString("reviseentityname"));
                // 使用组合id：调整日志id-调整明细id，作为map的key方便后续使用
                reviseLogEntryMap.put(reviseInfo.getLong("id") + "-" + entry.getLong("id"), entry);
            });
            DynamicObjectCollection reviseOrgHisEntry = reviseInfo.getDynamicObjectCollection("orgentryentity");
            // 缓存行政组织信息
            reviseLogOrgHIsEntryMap.put(reviseInfo.getLong("id"), reviseOrgHisEntry);
        }

        // 先获取所有要素的真实名称
        entityDisplayNameMap = AdminOrgReviseLogHelper.getPropertyNameFromEntity(reviseEntityNameSet);
        // 根据调整实体将数据分组
        Map<String, List<DynamicObject>> reviseEntityMap = reviseLogEntryMap.values().stream()
                .collect(Collectors.groupingBy(reviseDetail -> reviseDetail.getString("reviseentityname")));

        // 根据不同主实体，查询不同的子实体调整调整前和调整后数据
        reviseEntityMap.forEach((entityName, reviseDetailList) -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
            List<String> reviseFieldNameList = new ArrayList<>(reviseDetailList.size());
            List<Long> reviseBeforeAfter = new ArrayList<>(reviseDetailList.size());
            // Each entry adds its field to the select list and two ids to the id list: the before
            // id and the first after base-data id, or 0 when there is no after value. Example:
            // entries with before 5/after 6 and before 7/no after give ids [5, 6, 7, 0].
            reviseDetailList.forEach(entry -> {
                reviseFieldNameList.add(entry.getString("revisefieldname"));
                reviseBeforeAfter.add(entry.getLong("revisebefore"));
                DynamicObjectCollection reviseAfterDynList = entry.getDynamicObjectCollection("reviseafter");
                reviseBeforeAfter.add(CollectionUtils.isEmpty(reviseAfterDynList) ? 0 : reviseAfterDynList.get(0).getLong("fbasedataid_id"));
            });
            QFilter filter = new QFilter("id", "in", reviseBeforeAfter);
            // 查询调整前后的数据
            Map<Long, DynamicObject> reviseBeforeAfterInfoMap = Arrays.stream(helper.query(String.join(",", reviseFieldNameList), filter.toArray())).
                    collect(Collectors.toMap(entity -> entity.getLong("id"), entity -> entity));
            // Replaces any earlier map for the same entity name.
            reviseEntityBeforeAfterInfoMap.put(entityName, reviseBeforeAfterInfoMap);
        });
    }

    @Override
    public void packageData(PackageDataEvent event) {
        Object source = event.getSource();
        // 调整日志id取首次的值并缓存在页面缓存中
        long reviseLogId = getReviseLogId(event.getRowData());
        long reviseLogEntryId = event.getRowData().getLong("entryentity.id");
        // Only text columns are formatted; other column types keep their own values.
        if (source instanceof TextColumnDesc) {
            DynamicObject reviseDetail = this.reviseLogEntryMap.get(reviseLogId + "-" + reviseLogEntryId);
            String reviseEntityName = reviseDetail.getString("reviseentityname");
            String reviseFieldName = reviseDetail.getString("revisefieldname");
            Map<String, IDataEntityProperty> dataEntityPropertyMap = this.entityDisplayNameMap.get(reviseEntityName);
            IDataEntityProperty property = dataEntityPropertyMap.get(reviseFieldName);
            // A field with no property metadata on its entity leaves every text column of the row
            // unformatted.
            if (property == null) {
                return;
            }
            String key = ((TextColumnDesc) source).getKey();
            // 处理生效日期
            if ("involvedate".equals(key)) {
                // 调整字段为生效日期依据时单独处理
                if ("establishmentdate".equals(reviseFieldName)) {
                    // 把调整明细id放入id字段
                    event.getRowData().set("id", reviseDetail.getLong("id"));
                    // For the effective-date field the involvedate cell is not formatted; the
                    // row's id is set to the entry id instead.
                    return;
                }
                // 取第一条组织历史记录的生效区间
                DynamicObjectCollection reviseLogOrgHisList = this.reviseLogOrgHIsEntryMap.get(reviseLogId);
                // Period comes from the first history row's beforeorg bsed and bsled, each
                // formatted with that entity's date format and joined as "start~end"; with no
                // history rows the cell keeps its value.
                if (!CollectionUtils.isEmpty(reviseLogOrgHisList)) {
                    DynamicObject beforeOrgDyn = reviseLogOrgHisList.get(0).getDynamicObject("beforeorg");
                    Date startDate = beforeOrgDyn.getDate("bsed");
                    Date endDate = beforeOrgDyn.getDate("bsled");
                    event.setFormatValue(HRInteDateTimeUtil.formatDate(beforeOrgDyn.getDataEntityType().getName(), "bsed", startDate) +
                            "~" + HRInteDateTimeUtil.formatDate(beforeOrgDyn.getDataEntityType().getName(), "bsled", endDate));
                }
            }
            // 设置调整字段
            else if ("fieldnamevalue".equals(key)) {
                event.setFormatValue(property.getDisplayName().getLocaleValue());
            }
            // 设置调整前数据
            else if ("revisebeforevalue".equals(key)) {
                long reviseBefore = reviseDetail.getLong("revisebefore");
                Map<Long, DynamicObject> reviseBeforeAfterInfoMap =
                        this.reviseEntityBeforeAfterInfoMap.get(reviseEntityName);
                DynamicObject reviseBeforeDyn = reviseBeforeAfterInfoMap.get(reviseBefore);
                // No before record for that id leaves the cell unchanged.
                if (reviseBeforeDyn != null) {
                    event.setFormatValue(AdminOrgReviseLogHelper.getFieldValueByProperty(reviseBeforeDyn, property));
                }
            }
            // 设置调整后数据
            else if ("reviseaftervalue".equals(key)) {
                DynamicObjectCollection reviseAfterList = reviseDetail.getDynamicObjectCollection("reviseafter");
                Map<Long, DynamicObject> reviseBeforeAfterInfoMap =
                        this.reviseEntityBeforeAfterInfoMap.get(reviseEntityName);
                if (!CollectionUtils.isEmpty(reviseAfterList)) {
                    // Uses the same first after base-data id that beforePackageData put into the
                    // query.
                    long baseDataId = reviseAfterList.get(0).getLong("fbasedataid_id");
                    DynamicObject reviseAfterDyn = reviseBeforeAfterInfoMap.get(baseDataId);
                    event.setFormatValue(AdminOrgReviseLogHelper.getFieldValueByProperty(reviseAfterDyn, property));
                }
            }
        }
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        // 禁用双击行为
        evt.setCancel(true);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public QueryBuilder getQueryBuilder() {
                QueryBuilder queryBuilder = super.getQueryBuilder();
                String orderBys = queryBuilder.getOrderBys();
                // Same ordering as the log list: the entry sequence is appended after any existing
                // sort.
                orderBys = HRStringUtils.isEmpty(orderBys) ? "entryentity.seq asc" : orderBys + ",entryentity.seq asc";
                queryBuilder.setOrderBys(orderBys);
                return queryBuilder;
            }
        });
    }


    /**
     * The first call on the page reads the id from the given row and stores it under reviseOrgId
     * in the page cache; every later call on that page returns the stored id, whatever row it is
     * given.
     */
    private long getReviseLogId(DynamicObject reviseLogInfo) {
        String reviseLogIdStr = this.getPageCache().get("reviseOrgId");
        long reviseLogId;
        if (HRStringUtils.isEmpty(reviseLogIdStr)) {
            reviseLogId = reviseLogInfo.getLong("id");
            this.getPageCache().put("reviseOrgId", String.valueOf(reviseLogId));
        } else {
            reviseLogId = Long.parseLong(reviseLogIdStr);
        }
        return reviseLogId;
    }
}
