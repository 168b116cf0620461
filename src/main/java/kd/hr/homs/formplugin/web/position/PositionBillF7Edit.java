/*
 * Narrows F7 lookups on the position bill form. registerListener attaches this class to the
 * reporttype, parent, targetworkrole, city, positiontpl and adminorg controls and lets
 * JobLevelGradeRangeUtil register against the same view. beforeF7Select first applies the shared
 * caption renaming, then chooses one filter by field name; any other field, including parent,
 * falls to JobLevelGradeRangeUtil. Afterwards, parent and targetworkrole get an extra
 * date-dependent rule. The admin-org permission result is cached in a field and in the page cache,
 * keyed by this form's app id and form id.
 */
package kd.hr.homs.formplugin.web.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.service.position.IPositionTplApplicationScopeService;
import kd.hrmp.hbpm.business.service.position.PositionTplApplicationScopeServiceImpl;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeUtil;
import kd.hrmp.hbpm.business.utils.PermHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.common.constants.WorkRolesConstants;

/**
 * 岗位F7
 */
public class PositionBillF7Edit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Filled lazily by getPermOrgResult and reused for every later adminorg lookup on this
     * instance.
     */
    private HasPermOrgResult hasPermOrgResult;

    public static final String ORG_PERM_CACHE_KEY = "org_perm_result";


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit reportTypeEdit = this.getView().getControl("reporttype");
        //协作类型不批量填充
        reportTypeEdit.setF7BatchFill(false);
        reportTypeEdit.addBeforeF7SelectListener(this);
        // Fields not matched by name in beforeF7Select fall to the final else branch, which hands
        // them to this same utility.
        JobLevelGradeRangeUtil.getInstance().registerListener(this.getView(), this, this);
        List<String> registerDataColl = Arrays.asList("parent", "targetworkrole", "city");
        for (String registerData : registerDataColl) {
            BasedataEdit basedataEdit = this.getView().getControl(registerData);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit positiontpl = this.getView().getControl("positiontpl");
        positiontpl.addBeforeF7SelectListener(this);
        BasedataEdit adminorg = this.getView().getControl("adminorg");
        adminorg.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // This runs for every field before any field-specific filter is added.
        PositionUtils.reNameF7Capture("homs_positionbill", ",parent,job,", beforeF7SelectEvent);
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        if (HRStringUtils.equals(property.getName(), "reporttype")) {
            // setCustomQFilters replaces any existing filters with just these two: the id must not
            // be 1010, and orgteamtype must contain 1010.
            QFilter qFilter = new QFilter("id", "!=", 1010);
            QFilter orgteamFilter = new QFilter("orgteamtype.fbasedataid", "=", 1010);
            List<QFilter> customQFilters = new ArrayList<>();
            customQFilters.add(qFilter);
            customQFilters.add(orgteamFilter);
            beforeF7SelectEvent.setCustomQFilters(customQFilters);
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("协作类型", "PositionBillF7Edit_0",
                    "odc-homs-formplugin", new Object[0]));
        } else if (HRStringUtils.equals(property.getName(), "city")) {
            DynamicObject countryregion = (DynamicObject) getModel().getValue("countryregion");
            // Without a selected country no filter is set, so cities of every country are offered.
            if (!ObjectUtils.isEmpty(countryregion)) {
                // 只允许选择选择国家下面的城市，不显示其他国家的城市
                QFilter qFilter = new QFilter("country.id", "=", countryregion.getLong("id"));
                List<QFilter> customQFilters = new ArrayList<>();
                customQFilters.add(qFilter);
                beforeF7SelectEvent.setCustomQFilters(customQFilters);
            }
        } else if (HRStringUtils.equals(property.getName(), "targetworkrole")) {
            // 任职角色不显示标准岗位来源
            QFilter qFilter = new QFilter("rolesourcetype.id", "!=", WorkRolesConstants.ROLE_SOURCE_TYPE_STDPOS);
            List<QFilter> customQFilters = new ArrayList<>();
            customQFilters.add(qFilter);
            beforeF7SelectEvent.setCustomQFilters(customQFilters);
        } else if (HRStringUtils.equals(property.getName(), "positiontpl")) {
            DynamicObject adminorg = (DynamicObject) getModel().getValue("adminorg");
            // Without an admin org the template lookup gets no scope filter at all.
            if (adminorg == null) {
                return;
            }
            long adminorgId = adminorg.getLong("id");
            String structlongnumber = adminorg.getString("structlongnumber");
            IPositionTplApplicationScopeService positionTplApplicationScopeService = new PositionTplApplicationScopeServiceImpl();
            List<Long> longs = positionTplApplicationScopeService.queryApplicationScope(adminorgId, structlongnumber);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", longs));
        } else if (HRStringUtils.equals(property.getName(), "adminorg")) {
            // The admin-org filter comes from the same cached permission result used by
            // getPermOrgResult below.
            HasPermOrgResult permOrgResult = getPermOrgResult();
            if (!permOrgResult.hasAllOrgPerm()) {
                QFilter baseDataFilter = PermHelper.getBaseDataFilter("haos_adminorghr", permOrgResult.getHasPermOrgs());
                beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
            }
        } else {
            // parent reaches this branch because no named branch above matches it, so it gets the
            // job-level handling and then the date rule below.
            JobLevelGradeRangeUtil.getInstance().beforeF7Select(beforeF7SelectEvent, getModel(), getView());
        }
        // This runs after the branch above and adds to its filters.
        if (HRStringUtils.equals(property.getName(), "targetworkrole") || HRStringUtils.equals(property.getName(), "parent")) {
            // 生效日期晚于今天时显示未来数据，否则排除数据状态为0的数据
            Date bsed = getModel().getDataEntity().getDate("bsed");
            if (bsed != null && HRDateTimeUtils.dayAfter(bsed, HRDateTimeUtils.getNowDate())) {
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("showfuture", "true");
            } else {
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("datastatus", "!=", "0"));
            }
        }
    }


    /**
     * Follows the same field, then page cache, then PermHelper order as in PositionAddDiaLogEdit,
     * but takes the app id and entity from this form's show parameter.
     */
    public HasPermOrgResult getPermOrgResult() {
        if (hasPermOrgResult == null) {

            String orgPermString = getPageCache().get(ORG_PERM_CACHE_KEY);
            if (orgPermString == null) {
                // 提前计算权限
                hasPermOrgResult = PermHelper.getHRPermOrg(getAppId(), getEntityName());
                getPageCache().put(ORG_PERM_CACHE_KEY, ((HasPermOrgResultImpl) hasPermOrgResult).toSerializeStr());
            } else {
                hasPermOrgResult = HasPermOrgResultImpl.fromSerializeStr(orgPermString);
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                    for (int i = 0; i < hasPermOrgs.size(); i++) {
                        // 兼容以前的缓存字符串中hasPermOrgs是List<Integer>类型
                        hasPermOrgs.set(i, Long.parseLong(hasPermOrgs.get(i) + ""));
                    }
                }
            }
        }
        return hasPermOrgResult;
    }

    public String getEntityName() {
        return getView().getFormShowParameter().getFormId();
    }

    public String getAppId() {
        return getView().getFormShowParameter().getAppId();
    }
}
