/*
 * Provides shared lookups for org chart tree list plugins: the user's permitted orgs, the root org
 * node for a date, the structure project id, per-org cooperative-org display flags and a default
 * personal chart style. Most lookups check the page cache under a fixed key first, and on a miss
 * they query or call the permission service and then store the result. As a result, a value stays
 * fixed for the page until its key is removed, which removePermPageCache does for the permission
 * and cooperative-org keys. The structure project id from getStructProjectId is parsed as a long
 * and feeds the root query and both user-scoped permission calls.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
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
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.HAOSPermUtils;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;

/**
 * Subclasses call the protected helpers and usually pass themselves as the plugin, so every cache
 * key lives in the page cache of the current form.
 */
public class OrgChartBase extends AbstractTreeListPlugin implements TreeNodeClickListener {

    private static final Log LOG = LogFactory.getLog(OrgChartBase.class);
    // 权限服务
    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";
    private static final String HRCS = "hrcs";
    /**
     * Page cache key for the JSON list of permitted org ids built by getPermOrgs.
     */
    private static final String PERMORGIDS = "permorgids";
    private static final String CACHE_PERM_ORG_RESULT = "perm_org_result";

    private static final String CACHE_PERM_ORG_RESULT_WITHSUB = "perm_org_result_withsub";

    private static final String CACHE_SHOW_COOP_ORG = "show_coop_org";
    /**
     * Holds the "yyyy-MM-dd" date for which the root structure long number was cached; the number
     * itself is kept under "real_rootorg_structlongnumber".
     */
    private static final String CACHE_REAL_ROOT_ORG_STRUCT_LONG_NUMBER_DATE = "root_structlongnumber_date";

    /**
     * 组织属性结构的-组织boId
     */
    private static final String PROP_KEY_BO_ID = "boid";

    /**
     * Clears the cached permission lists and results and the cooperative-org flags, so the next
     * call to each getter queries again; the root long number, its date and the structure project
     * id stay cached.
     */
    protected void removePermPageCache(AbstractFormPlugin plugin) {
        plugin.getPageCache().remove("permorgids");
        plugin.getPageCache().remove(CACHE_PERM_ORG_RESULT);
        plugin.getPageCache().remove(CACHE_PERM_ORG_RESULT_WITHSUB);
        plugin.getPageCache().remove(CACHE_SHOW_COOP_ORG);
    }

    /**
     * 根据行政组织结构的长编码类型，筛选子结构的所有结构长编码类型
     * @param belongAdminOrgStructCollection
     * @param parentStructLongNumber
     * @return 所有子节点的结构长编码类型
     */
    protected Set<String> buildChildStructLongNumbers(DynamicObjectCollection belongAdminOrgStructCollection, String parentStructLongNumber) {
        // Long numbers are '!'-separated paths; a child must start with the parent plus '!'.
        Set<String> childLongNumbers = new HashSet<>();
        // For each entry, add it if it lies strictly below the parent, then add every ancestor
        // between it and the parent. Example: with parent "1!2", entry "1!2!3!4" adds "1!2!3!4",
        // then "1!2!3", and stops when stripping reaches "1!2"; entry "1!23" adds nothing.
        belongAdminOrgStructCollection.forEach(belongAdminOrgStruct ->{
            String structLongNumber = belongAdminOrgStruct.getString("structlongnumber");
            if(structLongNumber.length() > parentStructLongNumber.length() && structLongNumber.startsWith(parentStructLongNumber + "!")){
                childLongNumbers.add(structLongNumber);
            }

            // Each pass strips the last segment, stopping at a root without '!', at the parent
            // itself, or at an entry shorter than or outside the parent.
            do  {
                int tempIndex = structLongNumber.lastIndexOf('!');
                if(-1 == tempIndex){
                    break;
                }
                if(structLongNumber.equals(parentStructLongNumber)){
                    break;
                }
                if(structLongNumber.length() < parentStructLongNumber.length()){
                    break;
                }
                // The parent must be followed by '!', so a parent "1!2" does not match an entry "1!23".
                if(!structLongNumber.startsWith(parentStructLongNumber + "!")){
                    break;
                }
                // Drops the last "!segment", moving one level up the path.
                structLongNumber = structLongNumber.substring(0, tempIndex);
                if(structLongNumber.equals(parentStructLongNumber)){
                    break;
                }
                childLongNumbers.add(structLongNumber);
            } while (true);
        });
        return childLongNumbers;
    }

    /**
     * Reuses the cached long number only when the cached date string parses to a Date equal to the
     * requested one and the number is non-empty; otherwise it queries again.
     */
    protected String getRealRootOrgStructLongNumber(AbstractFormPlugin plugin, Date date){
        // 根据pageCache获取组织结构长编码 + 日期缓存，如果有则取，无则重组
        String realRootOrgStructLongNumber = plugin.getPageCache().get("real_rootorg_structlongnumber");
        String queryDateStr = plugin.getPageCache().get(CACHE_REAL_ROOT_ORG_STRUCT_LONG_NUMBER_DATE);
        if(!StringUtils.isEmpty(queryDateStr)){
            try{
                Date datefield = HRDateTimeUtils.parseDate(queryDateStr, "yyyy-MM-dd");
                if(datefield.equals(date) && !HRStringUtils.isEmpty(realRootOrgStructLongNumber)) {
                    return realRootOrgStructLongNumber;
                }
            }
            catch(ParseException pe){
                // A malformed cached date is only logged, and the method falls through to a fresh
                // query.
                LOG.error(MessageFormat.format("root_structlongnumber_date.date:{0}",queryDateStr));
            }
        }
        // 重新查找并放入缓存
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        final QFilter rootFilter = new QFilter("isroot", "=", "1");
        final QFilter baseCommonFilterWithDate = OrgChartServiceHelper.getBaseCommonFilterWithDate(date);
        // Restricts the root to the current structure project; a non-numeric project id makes
        // parseLong throw NumberFormatException.
        final QFilter structFilter = new QFilter("structproject", "=", Long.parseLong(this.getStructProjectId()));
        final DynamicObject[] rootOrgTeam = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{rootFilter, baseCommonFilterWithDate, structFilter});
        LOG.info("rootOrgTeam:{}", rootOrgTeam);
        // Only the first root row is used and cached. If none is found, nothing is cached and the
        // value read from the cache earlier is returned, which may be null.
        if(rootOrgTeam!=null && rootOrgTeam.length > 0) {
            realRootOrgStructLongNumber = rootOrgTeam[0].getString("structlongnumber");
            plugin.getPageCache().put("real_rootorg_structlongnumber", realRootOrgStructLongNumber);
            plugin.getPageCache().put(CACHE_REAL_ROOT_ORG_STRUCT_LONG_NUMBER_DATE, HRDateTimeUtils.format(date, "yyyy-MM-dd"));
        }
        return realRootOrgStructLongNumber;
    }

    protected List<Long> getPermOrgs(AbstractFormPlugin plugin){

        // A non-empty cached JSON list, including "[]", is returned without calling the permission
        // service.
        final String orgIdsString = plugin.getPageCache().get(PERMORGIDS);
        if (!HRStringUtils.isEmpty(orgIdsString)) {
            final List<Long> orgIds = SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
            return orgIds;
        }
        final AuthorizedOrgResult orgResult = getPermOrgResult(plugin);
        List<Long> orgIds;
        // With all-org permission the result carries no explicit list, so every admin org is
        // fetched instead, filtered by isAdminOrgFilterEnable.
        if (!orgResult.isHasAllOrgPerm()) {
            orgIds = orgResult.getHasPermOrgs();
        } else {
            orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
                    "getAllAdminOrgs", new Object[]{this.isAdminOrgFilterEnable()});
        }
        plugin.getPageCache().put(PERMORGIDS, SerializationUtils.toJsonString(orgIds));
        LOG.info("getPermOrgs orgIds={}", JSONObject.toJSONString(orgIds));
        return orgIds;
    }

    /**
     * 组织选人控件是否启用管理范围，默认不启用
     * @return
     */
    protected boolean isAdminOrgFilterEnable() {
        return false;
    }

    /**
     * Same cache-then-query pattern as getPermOrgResult, but calls getUserAdminOrgsWithSub and
     * caches under its own key, so the two results are stored and cleared separately.
     */
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub(AbstractFormPlugin plugin, IFormView view){
        final String orgResultString = plugin.getPageCache().get(CACHE_PERM_ORG_RESULT_WITHSUB);
        if (!HRStringUtils.isEmpty(orgResultString)) {
            return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
        }

        final FormShowParameter formShowParameter = view.getFormShowParameter();
        final String permEntityId = "haos_adminorgdetail";
        final String permItemId = "47150e89000000ac";
        final String permEntityIdOnlyNumber = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        // The app id is resolved against the entity number here, while getPermOrgResult passes the
        // raw form id.
        final String appId = this.getAppIdWithDealThirdApp(formShowParameter, permEntityIdOnlyNumber);
        final Long userId = RequestContext.get().getCurrUserId();
        final AuthorizedOrgResultWithSub permResult = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(HRCS,
                IHRCS_PERM_SERVICE, "getUserAdminOrgsWithSub",
                new Object[]{userId, appId, permEntityIdOnlyNumber, permItemId, PROP_KEY_BO_ID, HAOSPermUtils.getStructProjectCustomInParam(PROP_KEY_BO_ID, Long.parseLong(this.getStructProjectId()))});
        plugin.getPageCache().put(CACHE_PERM_ORG_RESULT_WITHSUB, SerializationUtils.toJsonString(permResult));
        return permResult;
    }

    /**
     * 获取 组织树的根节点
     *
     * @param qFilter
     * @param rootId
     * @return
     */
    public DynamicObject getRootDynByRootId(QFilter qFilter, Long rootId) {
        final String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // Matches the org team by boid plus the caller's filter; the selected names are aliased to
        // "number" and "name", as in getRootNodeDynamicObj.
        final QFilter[] filters = {new QFilter("orgteam.boid", "=", rootId), qFilter};
        return serviceHelper.queryOriginalOne(selectFields, filters);
    }

    /**
     * 获取权限范围内的组织树根节点
     * @param qFilter
     * @param orgIds
     * @param queryDate
     * @return
     */
    public DynamicObject getRootNodeDynamicObj(QFilter qFilter, List<String> orgIds, Date queryDate){
        //获取权限
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this,  this.getView());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        final String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        List<QFilter> filters = new ArrayList<>();
        filters.add(qFilter);

        //如果没有所有权限，使用管理范围过滤
        if (!permOrgResultWithSub.isHasAllOrgPerm()){
            filters.add(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, getStructProjectId()));
        }
        // An empty or null orgIds list adds no restriction.
        if (!CollectionUtils.isEmpty(orgIds)){
            filters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
        }
        // 根据节点日期+结构长编码查询根节点
        QFilter realRootOrgStructLongNumberFilter = OrgChartServiceHelper.getRealRootOrgStructLongNumberQFilter(getRealRootOrgStructLongNumber(this, queryDate));
        // When the helper yields no filter for the cached root long number, the query runs without
        // a root restriction.
        if(realRootOrgStructLongNumberFilter != null) filters.add(realRootOrgStructLongNumberFilter);
        DynamicObjectCollection structOrgCollection = serviceHelper.queryOriginalCollection(selectFields, filters.toArray(new QFilter[]{}));

        // No node matching the filters means there is no root to show, so null is returned.
        if (null == structOrgCollection || structOrgCollection.size() == 0){
            return null;
        }

        List<String> structLongNumberList = new ArrayList<>(16);
        structOrgCollection.forEach(dyn ->{
            String structLongNumber = dyn.getString("structlongnumber");
            structLongNumberList.add(structLongNumber);
        });

        //获取与权限、行政踪组织最相近的根节点
        String commonPrefixStructLongNumber = OrgTreeUtils.getCommonPrefixStructLongNumber(structLongNumberList);
        //根据结构长编码及传入过滤条件筛选节点
        QFilter structLongNumberFilter = new QFilter("structlongnumber", "=",commonPrefixStructLongNumber);
        LOG.info("getRootNodeDynamicObj.commonPrefixStructLongNumber is:{}",commonPrefixStructLongNumber);
        // An empty common prefix means the matched nodes share no ancestor path, so there is no
        // single root.
        if(HRStringUtils.isEmpty(commonPrefixStructLongNumber)) return null;
        return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{structLongNumberFilter, qFilter});
    }

    /**
     * Cached as JSON under CACHE_PERM_ORG_RESULT; getPermOrgs builds on this result and caches its
     * own list separately.
     */
    protected AuthorizedOrgResult getPermOrgResult(AbstractFormPlugin plugin){
        final String orgResultString = plugin.getPageCache().get(CACHE_PERM_ORG_RESULT);
        if (!HRStringUtils.isEmpty(orgResultString)) {
            return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResult.class);
        }
        final FormShowParameter formShowParameter = plugin.getView().getFormShowParameter();
        final String formId = "haos_adminorgdetail";
        final String permItemId = "47150e89000000ac";
        final String permEntityId = QueryEntityServiceHelper.getDataEntityNumber(formId);
        final String appId = this.getAppIdWithDealThirdApp(formShowParameter, formId);
        final Long userId = RequestContext.get().getCurrUserId();
        final AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS,
                IHRCS_PERM_SERVICE, "getUserAdminOrgs",
                new Object[]{userId, appId, permEntityId, permItemId, PROP_KEY_BO_ID , HAOSPermUtils.getStructProjectCustomInParam(PROP_KEY_BO_ID, Long.parseLong(this.getStructProjectId()))});
        plugin.getPageCache().put(CACHE_PERM_ORG_RESULT, SerializationUtils.toJsonString(permResult));
        return permResult;
    }

    /**
     * Takes the app id from the form show parameter, then maps it to the app id used for
     * permission checks on the given entity.
     */
    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber){
        final String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }

    /**
     * Not cached; permission is taken from getPermOrgResults for the org chart entity, and the
     * all-org case always asks for every admin org with the filter flag off.
     */
    protected List<Long> getStylePermOrgIds(AbstractFormPlugin plugin) {
        final AuthorizedOrgResult orgResult = this.getPermOrgResults(plugin.getView().getFormShowParameter());
        List<Long> orgIds;
        if (!orgResult.isHasAllOrgPerm()) {
            orgIds = orgResult.getHasPermOrgs();
        } else {
            orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
                    "getAllAdminOrgs", new Object[]{Boolean.FALSE});
        }
        return orgIds;
    }

    /**
     * Queries getAuthorizedAdminOrgSet on every call, with no page cache and no structure project
     * scoping.
     */
    public AuthorizedOrgResult getPermOrgResults(FormShowParameter formShowParameter) {
        final Long userId = RequestContext.get().getCurrUserId();
        final String permItemId = "47150e89000000ac";
        final String permEntityId = "homs_orgchart_new";
        final String permEntityIdOnlyNumber = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        final String appIdFromShowParam = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        String appId = AppIdServiceHelper.getPermAppId(appIdFromShowParam, permEntityIdOnlyNumber);
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAuthorizedAdminOrgSet",
                new Object[]{userId, appId, permEntityIdOnlyNumber, permItemId, PROP_KEY_BO_ID});
    }


    /**
     * 获取默认的风格
     *
     * @param chartStyleId
     * @param orgIds
     * @return
     */
    protected DynamicObject getDefaultPersonalStyle(final String chartStyleId, final List<String> orgIds) {
        // An empty style id means there is no style to look up, so null is returned.
        if (StringUtils.isEmpty(chartStyleId)) {
            return null;
        }
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_personalstyle");
        QFilter idFilter = new QFilter("chartstyle", "=", Long.parseLong(chartStyleId));
        // Each org id string is parsed as a long; a non-numeric id throws NumberFormatException.
        if (!CollectionUtils.isEmpty(orgIds)) {
            final List<Long> orgs = Lists.newArrayListWithCapacity(orgIds.size());
            orgIds.forEach(orgId -> {
                orgs.add(Long.parseLong(orgId));
            });
            final QFilter orgFilter = new QFilter("rootorg.org", "in", orgs);
            idFilter.and(orgFilter);
        }
        // Ascending createtime puts the earliest created style first, and that style wins when
        // several match.
        final DynamicObject[] personalStyles = serviceHelper.query("id,name,rootorg.boid,rootorg.org,chartstyle,content,content_tag", new QFilter[]{idFilter}, "createtime asc");
        if (!ArrayUtils.isEmpty(personalStyles)) {
            final AuthorizedOrgResultWithSub  permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
            // A user with all-org permission gets the earliest style without any per-style check.
            if (permOrgResultWithSub.isHasAllOrgPerm()) {
                return personalStyles[0];
            }
            final List<Long> permOrgs = this.getPermOrgs(this);
            final HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
            final List<Long> hasPermOrgs = hrPermOrg.getHasPermOrgs();

            // Otherwise a style qualifies only if its root org boid is among the permitted orgs
            // and its root org id is among the HR permitted orgs; if none qualifies, the method
            // returns null.
            for (final DynamicObject personalStyle : personalStyles) {
                if (permOrgs.contains(personalStyle.getLong("rootorg.boid"))
                        && hasPermOrgs.contains(personalStyle.getLong("rootorg.org.id"))) {
                    return personalStyle;
                }
            }
        }
        return null;
    }


    /**
     * Uses the date stored in the page cache under "datefield" and falls back to the current time
     * when it is missing or fails to parse.
     */
    protected Date getDate(){
        String queryDateStr = this.getPageCache().get("datefield");
        Date datefield = new Date();
        if(!StringUtils.isEmpty(queryDateStr)){
            try{
                datefield = HRDateTimeUtils.parseDate(queryDateStr, "yyyy-MM-dd");
            }
            catch(ParseException pe){
                LOG.error(MessageFormat.format("getDate.date:{0}",queryDateStr));
            }
        }
        return datefield;
    }

    /**
     * Once filled, the cached map is returned whatever orgIds are passed, so new ids get no entry
     * until removePermPageCache clears the key.
     */
    protected Map<Long,Boolean> getShowAllCoopOrgFlag(AbstractFormPlugin plugin, Set<Long> orgIds){
        final String orgIdShowAllCoopOrgMapString = plugin.getPageCache().get(CACHE_SHOW_COOP_ORG);
        if (!HRStringUtils.isEmpty(orgIdShowAllCoopOrgMapString)) {
            final Map<Long, Boolean> orgIdShowAllCoopOrgMap = JSONObject.parseObject(orgIdShowAllCoopOrgMapString, new TypeReference<Map<Long, Boolean>>() {});
            return orgIdShowAllCoopOrgMap;
        }
        //批量查询各组织是否展示全部协作组织的参数
        Map<Long, Boolean> orgIdShowAllCoopOrgMap = SystemParamHelper.getBatchOrgParameter(orgIds, "chartshowallcooporg");
        plugin.getPageCache().put(CACHE_SHOW_COOP_ORG, SerializationUtils.toJsonString(orgIdShowAllCoopOrgMap));
        LOG.info("getShowAllCoopOrgFlag={}", JSONObject.toJSONString(orgIdShowAllCoopOrgMap));

        return orgIdShowAllCoopOrgMap;
    }

    /**
     * Resolves the id in this order: "1010" when there is no view, then the page cache, then the
     * "showStructProjectType" custom parameter, then "1010". The resolved value is cached under
     * "STRUCT_PROJECT_KEY", so later changes to the show parameter are ignored.
     */
    String getStructProjectId(){
        if(this.getView() == null){
            return "1010";
        }

        String result = this.getView().getPageCache().get("STRUCT_PROJECT_KEY");

        if(HRStringUtils.isNotEmpty(result)){
            return result;
        }


        String structProjectId = Optional
                .ofNullable(this.getView().getFormShowParameter().getCustomParam("showStructProjectType"))
                .map(Object::toString)
                .orElse("1010");

        this.getView().getPageCache().put("STRUCT_PROJECT_KEY", structProjectId);

        return structProjectId;
    }

}
