/*
 * Shared helpers for project-team org chart plugins: permission lookups, the real root structure
 * long number, and the root node of the visible project tree. Most helpers follow one pattern.
 * They read a page-cache key on the given plugin and return the stored value if present; otherwise
 * they call a service, store the result as a string and return it. getRootNodeDynamicObj combines
 * them: it limits project structure rows by permission, the caller's orgs and the real root, then
 * fetches the row at the common prefix of their long numbers. removePermPageCache clears the
 * permission keys so the next call fetches them again.
 */
package kd.hr.homs.formplugin.web.projectchart;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.business.service.orgchart.ProjectChartServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.constants.orgchart.ProjectChartConstants;

/**
 * <h1>项目组织架构图</h1>
 */
public class ProjectChartBase extends AbstractTreeListPlugin implements TreeNodeClickListener {

    private static final Log LOG = LogFactory.getLog(ProjectChartBase.class);

    /**
     * Service and app names passed to HRMServiceHelper.invokeHRMPService by the permission calls
     * below.
     */
    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";
    private static final String HRCS = "hrcs";
    /**
     * Page-cache keys. Each holds either a JSON string or a plain string written by one helper in
     * this class.
     */
    private static final String PERM_PROJECT_ORGIDS = "perm_project_org_ids";
    private static final String CACHE_PERM_PROJECT_ORG_RESULT = "perm_project_org_result";
    private static final String CACHE_PERM_ADMIN_ORG_RESULT = "perm_admin_org_result";
    private static final String CACHE_PERM_PROJECT_ORG_RESULT_WITHSUB = "perm_project_org_result_withsub";
    private static final String CACHE_REAL_ROOT_ORG_STRUCT_LONG_NUMBER = "real_rootorg_structlongnumber";

    /**
     * 删除权限相关缓存信息
     */
    protected void removePermPageCache(AbstractFormPlugin plugin) {
        // The real-root long number key is not removed, so it survives a permission reset.
        plugin.getPageCache().remove(PERM_PROJECT_ORGIDS);
        plugin.getPageCache().remove(CACHE_PERM_PROJECT_ORG_RESULT);
        plugin.getPageCache().remove(CACHE_PERM_PROJECT_ORG_RESULT_WITHSUB);
        plugin.getPageCache().remove(CACHE_PERM_ADMIN_ORG_RESULT);
    }

    /**
     * 构造组织长编码集合
     *
     * @param belongAdminOrgStructCollection 组织架构信息集合
     * @param parentStructLongNumber         上级组织的长编码
     * @return 上级组织长编码下的各级组织长编码
     */
    protected Set<String> buildChildStructLongNumbers(DynamicObjectCollection belongAdminOrgStructCollection, String parentStructLongNumber) {
        // Collects long numbers at or below the parent from every entry into an unordered set.
        Set<String> childLongNumbers = new HashSet<>();
        belongAdminOrgStructCollection.forEach(belongAdminOrgStruct -> {
            String structLongNumber = belongAdminOrgStruct.getString("structlongnumber");
            // Entries strictly longer than the parent and starting with it followed by '!' are kept
            // whole. An entry equal to the parent is not added here.
            if (structLongNumber.length() > parentStructLongNumber.length() && structLongNumber.startsWith(parentStructLongNumber + "!")) {
                childLongNumbers.add(structLongNumber);
            }
            // Walks up one '!' segment at a time. With parent "A!B" and entry "A!B!C!D", the entry
            // was added above; this loop then adds "A!B!C" and "A!B" and stops once the value
            // equals the parent. So the parent itself is added whenever any entry lies below it.
            // Entry "A!X" fails the prefix test and adds nothing, and a value without '!' also
            // ends the loop.
            while (true) {
                int tempIndex = structLongNumber.lastIndexOf('!');
                if (-1 == tempIndex || structLongNumber.equals(parentStructLongNumber) || structLongNumber.length() < parentStructLongNumber.length() || !structLongNumber.startsWith(parentStructLongNumber + "!")) {
                    break;
                }
                structLongNumber = structLongNumber.substring(0, tempIndex);
                childLongNumbers.add(structLongNumber);
            }
        });
        return childLongNumbers;
    }

    /**
     * 获取真实的根组织长编码
     */
    protected String getRealRootOrgStructLongNumber(AbstractFormPlugin plugin) {
        String realRootOrgStructLongNumber = plugin.getPageCache().get(CACHE_REAL_ROOT_ORG_STRUCT_LONG_NUMBER);
        // A cached empty string counts as a miss.
        if(!HRStringUtils.isEmpty(realRootOrgStructLongNumber)){
            return realRootOrgStructLongNumber;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter orgTeamFilter = new QFilter("orgteam", "=", PlatformRootUtils.getLongRootIdOfPlatform());
        QFilter structProjectFilter = new QFilter("structproject", "=", OrgChartConstants.DEFAULT_OTCCLASSIFY_ID);
        // Looks for the current-version structure row of the platform root team in the default
        // classify project.
        DynamicObject rootOrgTeam = serviceHelper.queryOne("structlongnumber", new QFilter[]{currentVersionFilter,orgTeamFilter,structProjectFilter});
        // When no row matches, nothing is cached and null is returned, so the next call queries
        // again.
        if(rootOrgTeam!=null){
            realRootOrgStructLongNumber =  rootOrgTeam.getString("structlongnumber");
            plugin.getPageCache().put(CACHE_REAL_ROOT_ORG_STRUCT_LONG_NUMBER, realRootOrgStructLongNumber);
        }
        return realRootOrgStructLongNumber;
    }

    /**
     * 获取有权限的项目团队ID
     */
    public List<Long> getPermProjectOrgs(AbstractFormPlugin plugin){
        String projectOrgIdsString = plugin.getPageCache().get(PERM_PROJECT_ORGIDS);
        // The cached JSON list is returned as is; an empty list is stored as "[]" and still counts
        // as a hit.
        if (!HRStringUtils.isEmpty(projectOrgIdsString)) {
            List<Long> projectOrgIds = SerializationUtils.fromJsonStringToList(projectOrgIdsString, Long.class);
            return projectOrgIds;
        }

        Map<Long, List<Long>> hasPermOrgTeamMap = getPermProjectResult(plugin).getHasPermOrgTeamMap();
        // Only the team ids under the default project classify key are used. A missing key yields
        // an empty list, which is cached too.
        List<Long> projectOrgIds = hasPermOrgTeamMap.getOrDefault(ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID, new ArrayList<>());
        plugin.getPageCache().put(PERM_PROJECT_ORGIDS, SerializationUtils.toJsonString(projectOrgIds));
        LOG.info("getPermProjectOrgs projectOrgIds={}", JSONObject.toJSONString(projectOrgIds));
        return projectOrgIds;
    }

    /**
     * 获取带下级信息的行政组织授权结果
     */
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub(AbstractFormPlugin plugin, IFormView view) {
        Long userId = RequestContext.get().getCurrUserId();
        // userId is only needed when the cache misses.
        String orgResultString = plugin.getPageCache().get(CACHE_PERM_PROJECT_ORG_RESULT_WITHSUB);
        if (!HRStringUtils.isEmpty(orgResultString)) {
            return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
        }

        // 管理员权限
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String permEntityId = "haos_adminorgdetail";
        String permItemId = "47150e89000000ac";
        // The entity number is first mapped through getDataEntityNumber, and that mapped number is
        // used for both the app id and the service call.
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appId = getAppIdWithDealThirdApp(formShowParameter, permEntityId);
        // Calls getAuthorizedAdminOrgsWithSubInfo on the hrcs service with user, app, entity,
        // permission item and TRUE, and casts the result to AuthorizedOrgResultWithSub.
        AuthorizedOrgResultWithSub permResult = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(HRCS,
                IHRCS_PERM_SERVICE, "getAuthorizedAdminOrgsWithSubInfo",
                new Object[]{userId, appId, permEntityId, permItemId, Boolean.TRUE});

        plugin.getPageCache().put(CACHE_PERM_PROJECT_ORG_RESULT_WITHSUB, SerializationUtils.toJsonString(permResult));
        return permResult;
    }

    /**
     * 获取项目根组织架构信息
     */
    public DynamicObject getRootDynByRootId(QFilter qFilter, Long rootId) {

        // Aliases number and name, so callers read the team's number and name under those short
        // keys.
        String selectFields = "id,orgteam.id," +
                "orgteam.number number, orgteam.boid ," +
                "orgteam.org,orgteam.name name,orgteam.otclassify," +
                "structlongnumber,parentorgteam,isleaf,level";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // Matches the team by boid together with the caller's filter, and queryOriginalOne returns
        // a single row.
        QFilter[] filters = {new QFilter("orgteam.boid", "=", rootId), qFilter};
        //单条数据
        return serviceHelper.queryOriginalOne(selectFields, filters);
    }

    /**
     * 获取项目根节点动态对象
     *
     * @param qFilter 过滤条件qfilter
     * @return 项目团队根页面节点
     */
    public DynamicObject getRootNodeDynamicObj(QFilter qFilter, List<String> orgIds) {
        // 1.获取项目团队管理员的权限
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, getView());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify," +
                "structlongnumber,parentorgteam,isleaf,level";

        List<QFilter> filters = new ArrayList<>();
        filters.add(qFilter);

        // 2.管理员权限过滤条件
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            List<Long> permOrgIds = getPermProjectOrgs(this);
            QFilter permOrgFilter = new QFilter("orgteam.boid", "in", permOrgIds);
            filters.add(permOrgFilter);
        }
        // 3.选择的组织过滤
        if (!CollectionUtils.isEmpty(orgIds)){
            filters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
        }

        // 4.增加根组织过滤
        QFilter realRootOrgStructLongNumberFilter =
                OrgChartServiceHelper.getRealRootOrgStructLongNumberQFilter(getRealRootOrgStructLongNumber(this));
        if (realRootOrgStructLongNumberFilter != null) {
            filters.add(realRootOrgStructLongNumberFilter);
        }

        filters.add(ProjectChartServiceHelper.getOtClassifyFilter());
        DynamicObjectCollection projectOrgCollection = serviceHelper.queryOriginalCollection(selectFields, filters.toArray(new QFilter[0]));

        if (null == projectOrgCollection || projectOrgCollection.size() == 0) {
            return null;
        }
        // The row returned is not taken from the matched rows. It is the row whose long number
        // equals their common prefix, as computed by OrgTreeUtils, queried again with only the
        // caller's filter.
        List<String> structLongNumberList = new ArrayList<>(16);
        projectOrgCollection.forEach(dyn -> {
            String structLongNumber = dyn.getString("structlongnumber");
            structLongNumberList.add(structLongNumber);
        });
        String commonPrefixStructLongNumber = OrgTreeUtils.getCommonPrefixStructLongNumber(structLongNumberList);
        QFilter structLongNumberFilter = new QFilter("structlongnumber", "=", commonPrefixStructLongNumber);
        // An empty prefix ends the method with null, before any second query.
        if (HRStringUtils.isEmpty(commonPrefixStructLongNumber)) {
            LOG.info("getRootNodeDynamicObj.commonPrefixStructLongNumber is null");
            return null;
        }
        return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{structLongNumberFilter, qFilter});
    }

    /**
     * 获取有权限的项目团队明细信息
     */
    public AuthorizedOrgTeamResult getPermProjectResult(AbstractFormPlugin plugin){
        Long userId = RequestContext.get().getCurrUserId();
        // Uses the same cache pattern as above under perm_project_org_result, and it feeds
        // getPermProjectOrgs.
        String orgResultString = plugin.getPageCache().get(CACHE_PERM_PROJECT_ORG_RESULT);
        if (!HRStringUtils.isEmpty(orgResultString)) {
            return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgTeamResult.class);
        }

        AuthorizedOrgTeamResult permResult = invokeProjectPerm(plugin.getView().getFormShowParameter());
        plugin.getPageCache().put(CACHE_PERM_PROJECT_ORG_RESULT, SerializationUtils.toJsonString(permResult));
        return permResult;
    }

    public AuthorizedOrgTeamResult invokeProjectPerm(FormShowParameter formShowParameter){
        String permItemId = "47150e89000000ac";
        String permEntityId = QueryEntityServiceHelper.getDataEntityNumber("haos_projteambaseinfo");

        String appId = getAppIdWithDealThirdApp(formShowParameter, "haos_projteambaseinfo");
        // The current time is passed as both date arguments of getAuthorizedOrgTeamsWithDate.
        Date searchDate = new Date();
        AuthorizedOrgTeamResult permResult = (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService(HRCS,
                IHRCS_PERM_SERVICE, "getAuthorizedOrgTeamsWithDate",
                new Object[]{RequestContext.get().getCurrUserId(), appId, permEntityId, permItemId,
                        "boid", searchDate, searchDate});
        return permResult;
    }

    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        // Takes the entry app id from the show parameter and lets AppIdServiceHelper map it to the
        // app used for permission checks on the entity.
        String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }

    //获取页面时间
    protected Date getDate() {
        String datefieldStr = this.getPageCache().get("datefield");
        // Defaults to now. A missing "datefield" cache value keeps that default, and so does one
        // that fails yyyy-MM-dd parsing, after the bad string is logged.
        Date datefield = new Date();
        if (!StringUtils.isEmpty(datefieldStr)) {
            try {
                datefield = HRDateTimeUtils.parseDate(datefieldStr, "yyyy-MM-dd");
            } catch (ParseException e) {
                LOG.error(MessageFormat.format("getDate.date:{0}", datefieldStr));
            }
        }
        return datefield;
    }
}
