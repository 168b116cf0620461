/*
 * Builds permission checks and query filters for the organization and project charts by asking the
 * hrcs service which admin orgs or project teams the current user may see. checkOrgTeamPerm gives
 * a yes or no for one record. getPermCardStyleIds returns the card style ids reachable through
 * granted projects. getPermFilter and buildPermissionFilter return QFilter trees that callers
 * attach to chart or list queries. A full-permission answer for a kind of team means no id
 * restriction for that kind, and buildPermissionFilter takes its id part from the private
 * getAuthorizedOrgResult before adding the HR org restriction.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.constants.orgchart.ProjectChartConstants;
import kd.hr.homs.formplugin.web.projectchart.ProjectChartBase;

/**
 * 动态多组织图工具
 */
public class ChartHelper {

    private static final Log LOG = LogFactory.getLog(ChartHelper.class);

    /**
     * App number and service name passed to HRMServiceHelper.invokeHRMPService by the permission
     * calls made directly in this class.
     */
    private static final String HRCS = "hrcs";

    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";

    /**
     * The card dimension in field key selects the permission entity and the classify id to read
     * from the grant map. The team's boid under orgTeamKey is then looked up among the granted
     * ids. An unmatched dimension keeps the empty form id and classify id 0.
     */
    public static boolean checkOrgTeamPerm(DynamicObject dataEntity, FormShowParameter formShowParameter,String key,String orgTeamKey) {
        // The key field must hold a reference, because its id is read without a null check.
        long cardDimensionId = dataEntity.getDynamicObject(key).getLong("id");
        String formId = "";

        Long otcClassifyId = 0L;
        // Org and position cards are both checked against the admin org detail entity and the
        // default org classify. Project cards use the project team entity and the project
        // classify.
        if (cardDimensionId == OrgChartConstants.ORG_CARDDISSION || cardDimensionId == OrgChartConstants.POSITION_CARDDISSION) {
            formId = "haos_adminorgdetail";
            otcClassifyId = OrgChartConstants.DEFAULT_OTCCLASSIFY_ID;
        } else if (cardDimensionId == OrgChartConstants.PROJECT_CARDDISSION ) {
            formId = "haos_projteambaseinfo";
            otcClassifyId = ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID;
        }

        // Same permission item id that getAuthorizedOrgResult uses.
        String permItemId = "47150e89000000ac";
        Long userId = RequestContext.get().getCurrUserId();
        String permEntityId = QueryEntityServiceHelper.getDataEntityNumber(formId);
        String appIdFromShowParam = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        // Maps the app id from the show parameter to the app whose permissions govern
        // permEntityId.
        String appId = AppIdServiceHelper.getPermAppId(appIdFromShowParam, permEntityId);
        // The grant comes back grouped by classify id, with team ids expressed as boid, as the
        // last argument requests.
        AuthorizedOrgTeamResult permResult = (AuthorizedOrgTeamResult)HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAuthorizedOrgTeams", new Object[]{userId, appId, permEntityId, permItemId, "boid"});
        if (permResult.isHasAllOrgPerm()) {
            LOG.info("user has all org perm");
            return true;
        } else {
            // A classify with no grants yields an empty list, so the check returns false instead
            // of failing on null.
            List<Long> permIds = permResult.getHasPermOrgTeamMap().getOrDefault(otcClassifyId, new ArrayList<>());
            // Compares by boid, matching the key the grant list was requested in.
            long orgTeam = dataEntity.getLong(orgTeamKey + ".boid");
            return new HashSet<>(permIds).contains(orgTeam);
        }
    }

    /**
     * 获取有权限的卡片维组织视图
     */
    public static Set<Long>  getPermCardStyleIds(FormShowParameter formShowParameter){
        //有权限的项目
        ProjectChartBase projectChartBase = new ProjectChartBase();
        Set<Long> cardStyles=new HashSet<>();
        // Card styles whose configured admin orgs cover at least one granted project team are
        // returned. With full project permission, every card style id comes from
        // OrgChartServiceHelper instead.
        AuthorizedOrgTeamResult permProjectResult = projectChartBase.invokeProjectPerm(formShowParameter);
        if(!permProjectResult.isHasAllOrgPerm()) {
            Map<Long, List<Long>> hasPermOrgTeamMap = permProjectResult.getHasPermOrgTeamMap();
             List<Long> projectIds = hasPermOrgTeamMap.getOrDefault(ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID, new ArrayList<>());
            // No granted projects returns the empty set before any query runs.
            if (projectIds.isEmpty()) {
                return cardStyles;
            }
            //查询项目组织的最新架构数据
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstructure");
            // Loads current, enabled structure rows with datastatus 1 for the granted project
            // teams, narrowed by the shared org structure filter.
            QFilter idFilter = new QFilter("orgteam", "in", projectIds);
            idFilter.and(new QFilter("iscurrentversion", "=", '1'));
            idFilter.and(new QFilter("datastatus", "=", '1'));
            idFilter.and(new QFilter("enable", "=", "1"));
            idFilter.and(StructProjectConstants.ORG_STRUCTURE_FILTER.get());
            DynamicObject[] querys = helper.query("structlongnumber, id, orgteam", idFilter.toArray());
            // Long numbers of the granted teams, used for the prefix match on entries that include
            // lower levels.
            List<String> structLongNumbers = Arrays.stream(querys).map(dy -> dy.getString("structlongnumber")).collect(Collectors.toList());
            // Keyed by team id, and only the keys are read below. When a team has several rows,
            // the merge function keeps the first one, so duplicates do not throw.
            Map<Long, String> permStructLongNumberMap = Arrays.stream(querys).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), dy -> dy.getString("structlongnumber"), (a, b) -> a));
            // Joins each card-style org entry to the current structure row of its admin org and to
            // its card style, restricted to card dimension id 1020. Entries without a current
            // structure row drop out, because the where clause tests s.fiscurrentversion.
            String select = "select c.fid, c.fadminorgid, c.fiscontainslower, s.fstructlongnumber from t_homs_cardstyleorgentry c left join T_HAOS_ORGTEAMSTRUCT s on c.fadminorgid = s.forgteamid left join t_homs_cardstyle m on m.fid = c.fid where s.fiscurrentversion ='1' and m.fcarddimensionid = 1020 ";
            // try-with-resources closes the DataSet even when the loop throws.
            try (DataSet rs = HRDBUtil.queryDataSet("t_homs_cardstyleorgentry", new DBRoute("haos"), select, null)) {
                for (Row data : rs) {
                    Long adminorgId = data.getLong("fadminorgid");
                    String isContainsLower = data.getString("fiscontainslower");
                    String structLongNumber = data.getString("fstructlongnumber");
                    // An entry that includes lower levels matches when any granted team's long
                    // number starts with the entry's own. For example, entry 0102 matches granted
                    // team 010203. The break stops after the first match.
                    if ("1".equals(isContainsLower)) {
                        for (String longNumber : structLongNumbers) {
                            if (longNumber.startsWith(structLongNumber)) {
                                cardStyles.add(data.getLong("fid"));
                                break;
                            }
                        }
                    } else {
                        // Otherwise the entry's own admin org must itself be a granted project
                        // team.
                        if (permStructLongNumberMap.containsKey(adminorgId)) {
                            cardStyles.add(data.getLong("fid"));
                        }
                    }
                }
            }
            // A card style named by several entries appears once, since the result is a set.
            return cardStyles;
        }
        return OrgChartServiceHelper.getAllCardStyleIds(null);
    }

    /**
     * Filter for a chart query of one card dimension. It fixes otclassify to that dimension's
     * classify, limits id to the granted teams when the grant is partial, and limits org to the HR
     * orgs allowed for this form. getCommonFilter is then appended. Any other dimension gets
     * neither the otclassify nor the id condition.
     */
    public QFilter getPermFilter(long carddimensionId,FormShowParameter formShowParameter) {
        List<Long> ids = null;
        // An always-true 1=1 base, so every later condition is attached with and().
        QFilter permFilter = new QFilter("1","=",1);
        if (carddimensionId == OrgChartConstants.ORG_CARDDISSION || carddimensionId == OrgChartConstants.POSITION_CARDDISSION) {
            //有权限的组织
            OrgChartBase helper = new OrgChartBase();
            AuthorizedOrgResult permOrgResults = helper.getPermOrgResults(formShowParameter);

            permFilter.and(new QFilter("otclassify","=",OrgChartConstants.DEFAULT_OTCCLASSIFY_ID));
            if(!permOrgResults.isHasAllOrgPerm()){
                ids = permOrgResults.getHasPermOrgs();
            }
        }else if (carddimensionId ==OrgChartConstants.PROJECT_CARDDISSION ) {
            //有权限的项目
            ProjectChartBase projectChartBase = new ProjectChartBase();
            AuthorizedOrgTeamResult permProjectResult = projectChartBase.invokeProjectPerm(formShowParameter);
            permFilter.and(new QFilter("otclassify","=",ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID));
            if(!permProjectResult.isHasAllOrgPerm()){
                Map<Long, List<Long>> hasPermOrgTeamMap = permProjectResult.getHasPermOrgTeamMap();
                ids= hasPermOrgTeamMap.getOrDefault(ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID,new ArrayList<>());
            }
        }
        // Only a limited grant narrows by id, even when it is empty. The full-permission case leaves the list null.
        if (ids != null) {
            permFilter.and(new QFilter("id","in",ids));
        }
        // Separately applies the HR org permission of the form being shown, on the org field.
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg(formShowParameter.getFormId());
        if (!permOrg.hasAllOrgPerm()) {
            QFilter orgFilter = new QFilter("org", QCP.in, permOrg.getHasPermOrgs());
            permFilter.and(orgFilter);
        }
        LOG.info("permFilter {}",permFilter.toCurrentString());

        // and() extends permFilter itself, so the returned tree holds the common conditions as
        // well.
        return permFilter.and(getCommonFilter());
    }

    /**
     * 获取公共过滤条件
     */
    public QFilter getCommonFilter() {

        // Accepts current-version, enabled rows with datastatus 1 and initstatus 2. A new filter
        // is built on each call, so callers' and() calls do not leak into other queries.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        currentVersionFilter.and(new QFilter("datastatus", "=", "1"));
        currentVersionFilter.and(new QFilter("enable", "=", '1'));
        currentVersionFilter.and(new QFilter("initstatus", "=", "2"));
        return currentVersionFilter;
    }

    /**
     * 构建权限过滤条件
     */
    public static QFilter buildPermissionFilter(FormShowParameter formShowParameter,String key, String orgteam){
        // key names the card-dimension field. orgteam is the path to the team, or "id" when the
        // listed entity is the team itself.
        QFilter permFilter = getAuthorizedOrgResult(formShowParameter, key, orgteam);

        //	组织权限--有权限的组织id列表
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg(((ListShowParameter) formShowParameter).getBillFormId());
        // Uses the bill form id, so formShowParameter must be a ListShowParameter or the cast
        // throws.
        if (!permOrg.hasAllOrgPerm()) {
            // The org path follows orgteam: org.id directly, or orgteam.org.id through the
            // reference.
            if ("id".equals(orgteam)) {
                permFilter.and(new QFilter("org.id",QCP.in,permOrg.getHasPermOrgs()));
            } else {
                permFilter.and(new QFilter(orgteam + ".org.id",QCP.in,permOrg.getHasPermOrgs()));
            }
        }
        return permFilter;
    }

    /**
     * 获取权限框架的有权限的管理组织/项目
     */
    private static QFilter getAuthorizedOrgResult(FormShowParameter formShowParameter,String key ,String orgteam) {
        QFilter permFilter = new QFilter("1","=",1);

        Long userId =   Long.parseLong(RequestContext.get().getUserId());
        String permEntityId = "haos_adminorgdetail";
        String permItemId = "47150e89000000ac";

        // Admin org grants are checked against the admin org detail entity's data entity number.
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appIdFromShowParam = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        String appId = AppIdServiceHelper.getPermAppId(appIdFromShowParam, permEntityId);

        AuthorizedOrgResult permResult = (AuthorizedOrgResult)HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAuthorizedAdminOrgSet", new Object[]{userId, appId, permEntityId, permItemId,"boid"});
        LOG.info("getAuthorizedAdminOrgSet:{}",permResult);

        List<Long> ids = new ArrayList<>();
        if (!permResult.isHasAllOrgPerm()) {
            // With no admin orgs granted, rows of the org card dimension are excluded outright
            // instead of being added to the id list.
            if(permResult.getHasPermOrgs().isEmpty()){
                //对于行政组织视图qfilter不存在行政组织条件的拼接项目条件的
                permFilter.and(new QFilter(key, "!=",OrgChartConstants.ORG_CARDDISSION));
            }else {
                ids.addAll( permResult.getHasPermOrgs());
            }
        }

        //有权限的项目
        ProjectChartBase projectChartBase = new ProjectChartBase();
        AuthorizedOrgTeamResult permProjectResult = projectChartBase.invokeProjectPerm(formShowParameter);
        if(!permProjectResult.isHasAllOrgPerm()) {
            Map<Long, List<Long>> hasPermOrgTeamMap = permProjectResult.getHasPermOrgTeamMap();
            // A missing classify key gives null here. The containsKey test short-circuits before
            // isEmpty, so that null is never dereferenced.
            List<Long> projectIds = hasPermOrgTeamMap.get(ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID);
            if(!hasPermOrgTeamMap.containsKey(ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID) || projectIds.isEmpty()){
                permFilter.and(new QFilter(key, "!=",OrgChartConstants.PROJECT_CARDDISSION));
            }else {
                ids.addAll(projectIds);
            }
        }
        // Admin org and project ids share one IN condition, so a row passes if its id is in either
        // grant, or if its key is a kind with full permission.
        if (!ids.isEmpty()){
            // Example: admin orgs 11 and 12 granted, projects fully granted. The result is id in
            // (11, 12) OR key = project dimension, so project rows pass and org rows need a
            // granted id.
            QFilter idFilter;
            if ("id".equals(orgteam)) {
                idFilter = new QFilter("id",QCP.in,ids);
            } else {
                idFilter = new QFilter(orgteam + ".id",QCP.in,ids);
            }
            // Full admin org permission lets through every row whose key is not the project
            // dimension.
            if (permResult.isHasAllOrgPerm()) {
                idFilter.or(new QFilter(key, "!=", OrgChartConstants.PROJECT_CARDDISSION));
            }
            if (permProjectResult.isHasAllOrgPerm()) {
                idFilter.or(new QFilter(key, "=", OrgChartConstants.PROJECT_CARDDISSION));
            }
            permFilter.and(idFilter);
        }
        // If both kinds are fully granted, only the 1=1 base remains.
        return permFilter;
    }

}
