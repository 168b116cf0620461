/*
 * Assembles and persists the state behind a new-style organisation chart page: it reads card,
 * chart, filter and personal style records, turns an OrgChartTreeNode tree into an OrgChartData
 * tree breadth-first, and pushes payloads into a CustomControl through setData, choosing the
 * payload by a dataFlag string. A per-user page status record is shared by most methods;
 * getChartPageStatus creates it with defaults on first read, the change methods update and save
 * it, and the init builders read layout, style, unfold level and selected fields from it. Other
 * methods save, list and delete the user's personal styles and switch toolbar buttons between edit
 * and view mode. Further methods resolve ids to display names, count subordinate organisations,
 * and fetch personnel through a dispatched business service.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.repository.OrgCardConfigRepository;
import kd.hr.homs.business.domain.repository.OrgCardStyleNewRepository;
import kd.hr.homs.business.service.orgchart.ColorSchemaRuleServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartNewServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.ChartFilterConfig;
import kd.hr.homs.common.model.NewPersonalStyleData;
import kd.hr.homs.common.model.OrgChartColorMatchBo;
import kd.hr.homs.common.model.OrgChartLegendBO;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;
import kd.hr.homs.formplugin.web.newcardstyle.service.ColorSchemaServiceHelper;
import kd.hr.homs.formplugin.web.neworgchart.INewChartUpHoleQueryService;
import kd.hr.homs.formplugin.web.neworgchart.TestNewChartUpHoleQueryService;

public class NewChartHelper {
    private static final Log LOG = LogFactory.getLog(NewChartHelper.class);

    /**
     * 常量
     */
    private static final HRBaseServiceHelper ODC_CONFIG_HELPER = new HRBaseServiceHelper("haos_odcconfigparam");
    /**
     * 视图
     */
    private static final HRBaseServiceHelper HOMS_CHRAT_STYLE = new HRBaseServiceHelper("homs_chartstyle");
    /**
     * Used both to load card styles for personal style filtering and to read entity metadata in
     * the static block below.
     */
    private static final HRBaseServiceHelper HOMS_CARD_STYLE_NEW = new HRBaseServiceHelper("homs_cardstyle_new");
    /**
     * Every personal style query here also filters on creator, so each user only sees, updates and
     * deletes their own rows.
     */
    private static final HRBaseServiceHelper HOMS_PERSONAL_STYLE = new HRBaseServiceHelper("homs_personalstyle");
    /**
     * Read only by getExampleTreeData to collect sample values per field.
     */
    private static final HRBaseServiceHelper HOMS_CARD_CONFIG = new HRBaseServiceHelper("homs_cardconfig");

    /**
     * Source of the chart filter configurations turned into ChartFilterConfig objects by
     * getChartFilterConfigList.
     */
    private static final HRBaseServiceHelper HOMS_CHART_FILTER_CONFIG = new HRBaseServiceHelper("homs_chartfilterconfig");
    /**
     * Holds one page status row per creator; getChartPageStatus reads or creates it and the change
     * methods write it back.
     */
    private static final HRBaseServiceHelper HOMS_CHARTPAGESTAUS = new HRBaseServiceHelper("homs_chartpagestatus");
    /**
     * 统计
     */

    private static final HRBaseServiceHelper HOMS_ADMIN_STRUCT = new HRBaseServiceHelper("haos_adminorgstruct");
    /**
     * Detail rows give the standard organisation type that getDownCompany counts by.
     */
    private static final HRBaseServiceHelper HOMS_ADMIN_DEDETAIL = new HRBaseServiceHelper("haos_adminorgdetail");

    /**
     * 全局静态变量
     */
    private static final List<String> SELECTED_FIELDS = Arrays.asList(new String[]{"name", "personname", "personavtor", "positionname", "personcount", "positioncount"});

    /**
     * Filled once by the static block that follows and read by getComValue to reach the
     * colordimension combo property.
     */
    private static DataEntityPropertyCollection properties = null;

    static {
        // An empty object is created only to reach the entity's property metadata; this runs at
        // class load, so an exception here surfaces as ExceptionInInitializerError on first use of
        // the class.
        DynamicObject dynamicObject = HOMS_CARD_STYLE_NEW.generateEmptyDynamicObject();
        properties = dynamicObject.getDataEntityType().getProperties();
    }

    /**
     * Capacity 8 holds the six style entries without resizing; the same map is handed to every tag
     * that getPersonalData creates.
     */
    private static final Map<String, String> TAG_DEFAULT_STYLE = new HashMap<>(8);

    static {
        TAG_DEFAULT_STYLE.put("color", "#666666");
        TAG_DEFAULT_STYLE.put("border", "1px solid #999999");
        TAG_DEFAULT_STYLE.put("border-radius", "10px");
        TAG_DEFAULT_STYLE.put("background-color", "#fff");
        TAG_DEFAULT_STYLE.put("height", "18px");
        TAG_DEFAULT_STYLE.put("padding", "0 6px");
    }

    public static HRBaseServiceHelper getHomsChratStyle() {
        return HOMS_CHRAT_STYLE;
    }

    public static HRBaseServiceHelper getHomsCardStyleNew() {
        return HOMS_CARD_STYLE_NEW;
    }

    /**
     * Ids are matched on org.id within the structure view whose number is "21"; names come back in
     * query order, not in the order of ids, and ids absent from that view are dropped, so the
     * result may be shorter than the input.
     */
    public static List<String> getOrgNamesById(List<Long> ids) {
        List<String> result = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
        QFilter viewFilter = new QFilter("view.number", "=", "21");
        QFilter idQFilter = new QFilter("org.id", "in", ids);
        // Both the id and the name are selected, yet only org.name is read into the result.
        DynamicObject[] orgStructures = helper.query("org.id,org.name",
                new QFilter[]{viewFilter, idQFilter});
        if (!ArrayUtils.isEmpty(orgStructures)) {
            for (DynamicObject dyn : orgStructures) {
                result.add(dyn.getString("org.name"));
            }
        }
        return result;
    }

    /**
     * Same shape as getOrgNamesById but against admin organisation types and without a view
     * filter; unknown ids are silently skipped.
     */
    public static List<String> getAdminTypeNameById(List<Long> ids) {
        List<String> result = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
        QFilter idQFilter = new QFilter("id", "in", ids);
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("name",
                new QFilter[]{idQFilter});
        if (!ArrayUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject dyn : dynamicObjects) {
                result.add(dyn.getString("name"));
            }
        }
        return result;
    }

    /**
     * Returns an empty string rather than null when no row matches, which is what callers test
     * against before using the name.
     */
    public static String getCooprelNameById(Long id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_teamcoopreltype");
        QFilter idQFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = helper.queryOne("name",
                new QFilter[]{idQFilter});
        if (dynamicObject != null) {
            return dynamicObject.getString("name");
        }
        return "";
    }

    /**
     * Generic id-to-name lookup for whatever entity number is passed in; that entity must expose
     * id and name fields, and names come back in query order.
     */
    public static List<String> getNameById(List<Long> ids, String entityNumber) {
        List<String> result = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        QFilter idQFilter = new QFilter("id", "in", ids);
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("name",
                new QFilter[]{idQFilter});
        if (!ArrayUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject dyn : dynamicObjects) {
                result.add(dyn.getString("name"));
            }
        }
        return result;
    }

    /**
     * 在参数配置表里配置组织图的最大展示层数
     */
    public static Integer getOrgChartMaxLevelFromOdcConfig() {
        // A missing parameter row yields the default of 3; a row whose value is not an integer
        // throws NumberFormatException.
        DynamicObject dynamicObject = ODC_CONFIG_HELPER.loadDynamicObject(new QFilter[]{new QFilter("number", "=", "orgChartMaxLevel")});
        return dynamicObject != null ? Integer.parseInt(dynamicObject.getString("value")) : 3;
    }

    /**
     * 转换数据，保存maxLevel
     */
    public static OrgChartDataWrap buildChartDataWrapFromNode(OrgChartTreeNode orgChartRootNode) {
        // Copies the tree breadth-first with two queues kept in lockstep, so each OrgChartTreeNode
        // polled is paired with the OrgChartData built for it, and counts layers as it goes.
        // Example: a root with two children, one of which has a child, gives three layers, so
        // maxLevel is 3. A null root yields maxLevel 0 and no chart data.
        OrgChartDataWrap result = new OrgChartDataWrap();
        if (orgChartRootNode == null) {
            result.setMaxLevel(0);
            return result;
        }
        int level = 0;
        OrgChartData orgChartData = new OrgChartData();
        orgChartData.setId(orgChartRootNode.getId());
        // getIsUphole is parsed as an integer, so a null or non-numeric value on any node throws
        // NumberFormatException and aborts the whole conversion.
        orgChartData.setIsUphole(Integer.parseInt(orgChartRootNode.getIsUphole()));
        orgChartData.setShowFields(orgChartRootNode.getShowFields());
        // The nullable virtual-org flag becomes 1 only for TRUE; null and FALSE both become 0.
        orgChartData.setIsvirtualorg(Boolean.TRUE.equals(orgChartRootNode.getVirtualOrgFlag()) ? 1 : 0);
        orgChartData.setParentId(orgChartRootNode.getParentid());

        Queue<OrgChartTreeNode> originQueue = new LinkedList<>();
        originQueue.offer(orgChartRootNode);
        Queue<OrgChartData> newOrgChartDataQueue = new LinkedList<>();
        newOrgChartDataQueue.offer(orgChartData);
        while (!originQueue.isEmpty()) {

            // The queue size is captured before the inner loop so only the current layer is
            // drained before level is incremented; children added meanwhile wait for the next
            // pass.
            int size = originQueue.size();
            while (size-- > 0) {
                OrgChartTreeNode originalPoll = originQueue.poll();
                OrgChartData newOrgChartDataPoll = newOrgChartDataQueue.poll();
                if (originalPoll.getChildren() != null) {
                    for (TreeNode node : originalPoll.getChildren()) {
                        // Children are cast, so every child TreeNode must really be an
                        // OrgChartTreeNode or a ClassCastException follows.
                        OrgChartTreeNode castNode = (OrgChartTreeNode) node;
                        OrgChartData cloneData = new OrgChartData();
                        cloneData.setId(castNode.getId());
                        cloneData.setIsUphole(Integer.parseInt(castNode.getIsUphole()));
                        cloneData.setShowFields(castNode.getShowFields());
                        cloneData.setIsvirtualorg(Boolean.TRUE.equals(castNode.getVirtualOrgFlag()) ? 1 : 0);
                        cloneData.setParentId(castNode.getParentid());
                        // The copy is attached to its parent's copy before both are queued, which
                        // is what keeps the two queues in the same order.
                        newOrgChartDataPoll.getChildren().add(cloneData);
                        originQueue.offer(castNode);
                        newOrgChartDataQueue.offer(cloneData);
                    }
                }
            }
            // Counted once per drained layer, including the last layer whose nodes have no
            // children, so a lone root gives a level of 1.
            level++;
        }
        result.setOrgChartData(orgChartData);
        result.setMaxLevel(level);
        return result;
    }

    /**
     * Same breadth-first copy as buildChartDataWrapFromNode without the layer count; a null root
     * returns null instead of an empty wrapper.
     */
    public static OrgChartData buildChartDataFromNode(OrgChartTreeNode orgChartRootNode) {
        if (orgChartRootNode == null) {
            return null;
        }
        OrgChartData orgChartData = new OrgChartData();
        orgChartData.setId(orgChartRootNode.getId());
        orgChartData.setIsUphole(Integer.parseInt(orgChartRootNode.getIsUphole()));
        orgChartData.setShowFields(orgChartRootNode.getShowFields());
        orgChartData.setIsvirtualorg(Boolean.TRUE.equals(orgChartRootNode.getVirtualOrgFlag()) ? 1 : 0);
        orgChartData.setParentId(orgChartRootNode.getParentid());
        Queue<OrgChartTreeNode> originQueue = new LinkedList<>();
        originQueue.offer(orgChartRootNode);
        Queue<OrgChartData> newOrgChartDataQueue = new LinkedList<>();
        newOrgChartDataQueue.offer(orgChartData);
        while (!originQueue.isEmpty()) {

            int size = originQueue.size();
            while (size-- > 0) {
                OrgChartTreeNode originalPoll = originQueue.poll();
                OrgChartData newOrgChartDataPoll = newOrgChartDataQueue.poll();
                if (originalPoll.getChildren() != null) {
                    for (TreeNode node : originalPoll.getChildren()) {
                        OrgChartTreeNode castNode = (OrgChartTreeNode) node;
                        OrgChartData cloneData = new OrgChartData();
                        cloneData.setId(castNode.getId());
                        cloneData.setIsUphole(Integer.parseInt(castNode.getIsUphole()));
                        cloneData.setShowFields(castNode.getShowFields());
                        cloneData.setIsvirtualorg(Boolean.TRUE.equals(castNode.getVirtualOrgFlag()) ? 1 : 0);
                        cloneData.setParentId(castNode.getParentid());
                        newOrgChartDataPoll.getChildren().add(cloneData);
                        originQueue.offer(castNode);
                        newOrgChartDataQueue.offer(cloneData);
                    }
                }
            }
        }
        return orgChartData;
    }

    /**
     * Builds the reduced payload used after the structure project changes: filter configs, the
     * matching project, query schemes, filter form text, chart data and colours. Unlike
     * getInitDataToCustomControl it sets no field list, card styles, personal styles, chart rules
     * or legend, and it does not depend on a page status row existing.
     */
    public static NewInitData getInitDataToCustomControlForChangeStructProject(IFormView thisView, SearchChartData searchChartData, OrgChartTreeNode orgChartRootNode, String structProjectId) {
        NewInitData newData = new NewInitData();
        OrgChartEnumList orgChartEnumList = new OrgChartEnumList();
        // 除了orgChartRules外的所有数据
        if (searchChartData.getChartFilterConfigs() != null) {
            orgChartEnumList.setChartFilterConfigs(searchChartData.getChartFilterConfigs());
        } else {
            orgChartEnumList.setChartFilterConfigs(getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION));
            // The fetched defaults are written back into searchChartData so that
            // getDefaultSchemeMap, called later with the same object, sees a non-null config list.
            searchChartData.setChartFilterConfigs(orgChartEnumList.getChartFilterConfigs());
        }
        // structProjectId is dereferenced in the loop, so it must not be null; if no project id
        // matches, the filter form gets a null project type.
        DynamicObject[] structProjectArray = StructProjectRepository.getInstance().getUserStructProject(true);
        StructProjectType defaultStructProjectType = null;
        // There is no break, so if several rows share the id the last one wins.
        for (DynamicObject structProject : structProjectArray) {
            if (structProjectId.equals(structProject.getString("id"))) {
                defaultStructProjectType = new StructProjectType();
                defaultStructProjectType.setId(structProject.getString("id"));
                defaultStructProjectType.setName(structProject.getString("name"));
            }
        }

        //获取 组织图所有可用查询方案
        List<FilterScheme> filterSchemes = OrgChartServiceHelper.getSchemeWithFilter("homs_adminorgchart_new", RequestContext.get().getUserId(), false, structProjectId);
        List<QueryScheme> querySchemes = new ArrayList<>(filterSchemes.size());
        // 默认查询方案
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultSchemeWithFilter("homs_adminorgchart_new", RequestContext.get().getUserId(), structProjectId);
        for (FilterScheme filterScheme : filterSchemes) {
            QueryScheme queryScheme = new QueryScheme();
            // The default scheme is recognised by id equality; at most the matching entry gets
            // isDefault 1, the others keep the field unset.
            if (defaultScheme != null && defaultScheme.getId().equals(filterScheme.getId())) {
                queryScheme.setIsDefault(1);
            }
            queryScheme.setId(filterScheme.getId());
            queryScheme.setName(filterScheme.getSchemeName());
            querySchemes.add(queryScheme);
        }
        if (orgChartRootNode == null) {
            orgChartEnumList.setOrgLevel(0);
        }
        OrgChartFilterForm orgChartFilterForm = new OrgChartFilterForm();
        // With a default scheme, display text is derived from the scheme's parsed query parameters
        // and set as a scheme; without one, it is derived from searchChartData and set as filter
        // fields instead.
        if (defaultScheme != null) {
            OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
            OrgChartScheme orgChartScheme = new OrgChartScheme();
            OrgChartSchemeField orgChartSchemeField = new OrgChartSchemeField();
            orgChartSchemeField.setOrgs(getOrgNamesById(orgChartQueryParam.getOrgs().stream().map(Long::parseLong).collect(Collectors.toList())));
            orgChartSchemeField.setShowAdminOrgTypes(getAdminTypeNameById(orgChartQueryParam.getAdminOrgTypes().stream().map(Long::parseLong).collect(Collectors.toList())));
            // Only the first cooperation relation type is shown; an empty list leaves an empty
            // string, which skips the name lookup below.
            orgChartSchemeField.setShowCooprelTypes(orgChartQueryParam.getCoopRelTypes().isEmpty() ? "" : orgChartQueryParam.getCoopRelTypes().get(0));
            if (!"".equals(orgChartSchemeField.getShowCooprelTypes())) {
                String cooprelNameById = getCooprelNameById(Long.parseLong(orgChartSchemeField.getShowCooprelTypes()));
                orgChartSchemeField.setShowCooprelTypes(cooprelNameById);
            }
            orgChartScheme.setSchemeField(getDefaultSchemeMap(orgChartSchemeField, orgChartQueryParam, searchChartData));
            orgChartScheme.setId(defaultScheme.getId());
            orgChartScheme.setSchemeName(defaultScheme.getSchemeName());
            orgChartScheme.setIsDefault(1);
            orgChartFilterForm.setScheme(orgChartScheme);
        } else {
            OrgChartSchemeField schemeField = new OrgChartSchemeField();
            schemeField.setOrgs(getOrgNamesById(searchChartData.getOrgs().stream().map(Long::parseLong).collect(Collectors.toList())));
            schemeField.setShowAdminOrgTypes(getAdminTypeNameById(searchChartData.getAdminOrgTypes().stream().map(Long::parseLong).collect(Collectors.toList())));
            schemeField.setShowCooprelTypes(searchChartData.getCoopRelTypes().isEmpty() ? "" : searchChartData.getCoopRelTypes().get(0));
            if (!"".equals(schemeField.getShowCooprelTypes())) {
                String cooprelNameById = getCooprelNameById(Long.parseLong(schemeField.getShowCooprelTypes()));
                schemeField.setShowCooprelTypes(cooprelNameById);
            }
            orgChartFilterForm.setFilterFields(getDefaultSchemeMap(schemeField, null, searchChartData));
        }
        orgChartFilterForm.setStructProjectType(defaultStructProjectType);
        orgChartEnumList.setSchemeList(querySchemes);

        newData.setEnumList(orgChartEnumList);
        newData.setFilterForms(orgChartFilterForm);
        OrgChartDataWrap orgChartDataWrap = buildChartDataWrapFromNode(orgChartRootNode);

        // Colours are computed only when the tree is non-null and the page status row names a
        // chart style; the page status call may create that row.
        if (orgChartDataWrap.getOrgChartData() != null) {
            List<String> orgIdsFromOrgChartData = getOrgIdsFromOrgChartData(orgChartDataWrap.getOrgChartData());
            OrgChartColorMatchBo orgChartColorMatchBo = new OrgChartColorMatchBo();
            orgChartColorMatchBo.setAdminOrgIdList(orgIdsFromOrgChartData);
            DynamicObject chartPageStatus = getChartPageStatus();
            if (chartPageStatus != null && chartPageStatus.getString("chartstyle.id") != null) {
                orgChartColorMatchBo.setCardStyleId(getCardIdByChartId(chartPageStatus.getString("chartstyle.id")));
                newData.setOrgColor(ColorSchemaServiceHelper.getOrgChartColorMap(orgChartDataWrap.getOrgChartData(), orgChartColorMatchBo.getCardStyleId()));
            }
        }
        newData.setChartData(orgChartDataWrap.getOrgChartData());
        // The level sent to the front end is always the configured maximum, read after the chart
        // data is built.
        orgChartEnumList.setOrgLevel(getOrgChartMaxLevelFromOdcConfig());
        return newData;
    }


    /**
     * Builds display text for a filter form. Example: orgs ["A","B"] become "A;B" while admin
     * types ["X","Y"] become "X,Y". Extra non-default filter configs whose type is "1" then add an
     * entry keyed by config number, with ids resolved to names in the config's metadata entity,
     * e.g. ids ["5","7"] under number "n" give n -> "name5;name7".
     */
    private static Map<String, Object> getDefaultSchemeMap(OrgChartSchemeField orgChartSchemeField, OrgChartQueryParam orgChartQueryParam, SearchChartData searchChartData) {
        Map<String, Object> result = new HashMap<>();
        result.put("orgs", String.join(";", orgChartSchemeField.getOrgs()));
        result.put("showAdminOrgTypes", String.join(",", orgChartSchemeField.getShowAdminOrgTypes()));
        result.put("showCooprelTypes", orgChartSchemeField.getShowCooprelTypes());
        // Ids come from the scheme's ext data when a parsed scheme is passed; the next block
        // handles the case where it is null and reads searchChartData instead, so at most one of
        // the two blocks runs.
        if (orgChartQueryParam != null && searchChartData.getChartFilterConfigs() != null && orgChartQueryParam.getExtSearchData() != null) {
            searchChartData.getChartFilterConfigs().stream().filter(chartFilterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(chartFilterConfig.getNumber())).forEach(config -> {
                List<String> strings = orgChartQueryParam.getExtSearchData().get(config.getNumber());
                // An empty or missing id list adds no entry, so that config's key is absent from
                // the map rather than set to an empty string.
                if (strings == null || strings.isEmpty()) {
                    return;
                }
                // Configs with any other type add nothing here, as their values are not ids to
                // resolve.
                if ("1".equals(config.getType())) {
                    List<Long> collect = strings.stream().map(Long::parseLong).collect(Collectors.toList());
                    result.put(config.getNumber(), String.join(";", getNameById(collect, config.getMetaDataNumber())));
                }
            });
        }
        if (orgChartQueryParam == null && searchChartData.getChartFilterConfigs() != null && searchChartData.getExtSearchData() != null) {
            searchChartData.getChartFilterConfigs().stream().filter(chartFilterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(chartFilterConfig.getNumber())).forEach(config -> {
                List<String> strings = searchChartData.getExtSearchData().get(config.getNumber());
                if (strings == null || strings.isEmpty()) {
                    return;
                }
                if ("1".equals(config.getType())) {
                    List<Long> collect = strings.stream().map(Long::parseLong).collect(Collectors.toList());
                    result.put(config.getNumber(), String.join(";", getNameById(collect, config.getMetaDataNumber())));
                }
            });
        }
        return result;
    }

    /**
     * 针对初始化的场景
     * <p>
     * 在自定义控件准备好以后
     * 1、封装属性
     * 2、封装树结构
     * 3、封装enums
     */
    public static NewInitData getInitDataToCustomControl(IFormView thisView, SearchChartData searchChartData, OrgChartTreeNode orgChartRootNode, String structProjectId, AuthorizedOrgResultWithSub permOrgResultWithSub, String dataFlag) {
        // Builds the full first-load payload. Order matters: the card config fields are read
        // first, then the page status row; if that row is null the method returns an empty
        // NewInitData and the enum list built so far is not attached. Afterwards it fills card
        // styles, structure projects, schemes, filter form, personal styles, chart rules clamped
        // to the chosen card style, chart data, colours and legend.
        NewInitData newData = new NewInitData();
        OrgChartEnumList orgChartEnumList = new OrgChartEnumList();
        // 除了orgChartRules外的所有数据
        if (searchChartData.getChartFilterConfigs() != null) {
            orgChartEnumList.setChartFilterConfigs(searchChartData.getChartFilterConfigs());
        } else {
            orgChartEnumList.setChartFilterConfigs(getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION));
        }
        // Only enabled card configs with card dimension 1010 are read, ordered by their index
        // column, which sets the field order sent to the front end.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardconfig");
        QFilter carddimensionFilter = new QFilter("carddimension", "=", 1010L);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("id,name,customname,fieldtype,fieldgroup,iconcode,iconclassname,iconurl,number,carddimension.name,index,sampledate,entityidentifier,fieldidentifier", new QFilter[]{carddimensionFilter, enableFilter}, "index");
        List<NewOrgChartField> newOrgChartFields = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dyn : dynamicObjects) {
            NewOrgChartField newOrgChartField = new NewOrgChartField();
            newOrgChartField.setId(dyn.getString("id"));
            newOrgChartField.setKey(dyn.getString("fieldidentifier"));
            newOrgChartField.setIndex(dyn.getInt("index"));
            // fieldtype is parsed as an integer, so a null or non-numeric value throws.
            newOrgChartField.setRender(Integer.parseInt(dyn.getString("fieldtype")));
            newOrgChartField.setName(dyn.getString("name"));
            // A non-empty custom name overrides the configured name.
            if (dyn.getString("customname") != null && !"".equals(dyn.getString("customname"))) {
                newOrgChartField.setName(dyn.getString("customname"));
            }
            newOrgChartField.setFieldSort(dyn.getString("fieldgroup"));
            newOrgChartField.setIconClassName(dyn.getString("iconclassname"));
            newOrgChartField.setIconCode(dyn.getString("iconcode"));
            newOrgChartField.setIconUrl(dyn.getString("iconurl"));
            newOrgChartFields.add(newOrgChartField);
            // The field has already been added to the list; setting isEdit afterwards still takes
            // effect because the same object is referenced.
            if ("name".equals(dyn.getString("fieldidentifier"))) {
                newOrgChartField.setIsEdit(0);
            }
        }

        DynamicObject chartPageStatus = getChartPageStatus();
        if (chartPageStatus == null) {
            return newData;
        }
        LOG.info("newOrgChartFields:{}", newOrgChartFields);
        // Keyed by config id; if two fields share an id the first one is kept.
        Map<String, NewOrgChartField> idToNewOrgChartFieldMap = newOrgChartFields.stream().collect(Collectors.toMap(NewOrgChartField::getId, filed -> filed, (v1, v2) -> v1));
        OrgChartCardStyleWrap orgChartCardStyleWrap = getOrgChartCardStyle(permOrgResultWithSub, idToNewOrgChartFieldMap, chartPageStatus);
        orgChartEnumList.setChartViewSchemeList(orgChartCardStyleWrap.getOrgChartCardStyles());
        orgChartEnumList.setFields(newOrgChartFields);
        // The showAllAreas form parameter, when the string "true", is passed on to widen the
        // structure project query.
        boolean showAllFlag = "true".equals(thisView.getFormShowParameter().getCustomParam("showAllAreas"));
        DynamicObject[] structProjectArray = StructProjectRepository.getInstance().getUserStructProjectNewChart(showAllFlag);
        List<StructProjectType> structProjectTypes = new ArrayList<>(structProjectArray.length);
        StructProjectType defaultStructProjectType = null;
        // Every project is listed, and the one whose id equals structProjectId is also copied as
        // the default; without a match the default stays null.
        for (DynamicObject structProject : structProjectArray) {
            StructProjectType structProjectType = new StructProjectType();
            if (structProjectId.equals(structProject.getString("id"))) {
                defaultStructProjectType = new StructProjectType();
                defaultStructProjectType.setId(structProject.getString("id"));
                defaultStructProjectType.setName(structProject.getString("name"));
            }
            structProjectType.setId(structProject.getString("id"));
            structProjectType.setName(structProject.getString("name"));
            structProjectTypes.add(structProjectType);
        }
        orgChartEnumList.setStructProjectTypes(structProjectTypes);
        //获取 组织图所有可用查询方案
        List<FilterScheme> filterSchemes = OrgChartServiceHelper.getSchemeWithFilter("homs_adminorgchart_new", RequestContext.get().getUserId(), false, structProjectId);
        List<QueryScheme> querySchemes = new ArrayList<>(filterSchemes.size());
        // 默认查询方案
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultSchemeWithFilter("homs_adminorgchart_new", RequestContext.get().getUserId(), structProjectId);
        for (FilterScheme filterScheme : filterSchemes) {
            QueryScheme queryScheme = new QueryScheme();
            if (defaultScheme != null && defaultScheme.getId().equals(filterScheme.getId())) {
                queryScheme.setIsDefault(1);
            }
            queryScheme.setId(filterScheme.getId());
            queryScheme.setName(filterScheme.getSchemeName());
            querySchemes.add(queryScheme);
        }
        OrgChartFilterForm orgChartFilterForm = new OrgChartFilterForm();
        if (defaultScheme != null) {
            OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
            OrgChartScheme orgChartScheme = new OrgChartScheme();
            OrgChartSchemeField orgChartSchemeField = new OrgChartSchemeField();
            orgChartSchemeField.setOrgs(getOrgNamesById(orgChartQueryParam.getOrgs().stream().map(Long::parseLong).collect(Collectors.toList())));
            orgChartSchemeField.setShowAdminOrgTypes(getAdminTypeNameById(orgChartQueryParam.getAdminOrgTypes().stream().map(Long::parseLong).collect(Collectors.toList())));
            orgChartSchemeField.setShowCooprelTypes(orgChartQueryParam.getCoopRelTypes().isEmpty() ? "" : orgChartQueryParam.getCoopRelTypes().get(0));
            if (!"".equals(orgChartSchemeField.getShowCooprelTypes())) {
                String cooprelNameById = getCooprelNameById(Long.parseLong(orgChartSchemeField.getShowCooprelTypes()));
                orgChartSchemeField.setShowCooprelTypes(cooprelNameById);
            }
            orgChartScheme.setSchemeField(getDefaultSchemeMap(orgChartSchemeField, orgChartQueryParam, searchChartData));
            orgChartScheme.setId(defaultScheme.getId());
            orgChartScheme.setSchemeName(defaultScheme.getSchemeName());
            orgChartScheme.setIsDefault(1);
            orgChartFilterForm.setScheme(orgChartScheme);
        } else {
            OrgChartSchemeField schemeField = new OrgChartSchemeField();
            schemeField.setOrgs(getOrgNamesById(searchChartData.getOrgs().stream().map(Long::parseLong).collect(Collectors.toList())));
            schemeField.setShowAdminOrgTypes(getAdminTypeNameById(searchChartData.getAdminOrgTypes().stream().map(Long::parseLong).collect(Collectors.toList())));
            schemeField.setShowCooprelTypes(searchChartData.getCoopRelTypes().isEmpty() ? "" : searchChartData.getCoopRelTypes().get(0));
            if (!"".equals(schemeField.getShowCooprelTypes())) {
                String cooprelNameById = getCooprelNameById(Long.parseLong(schemeField.getShowCooprelTypes()));
                schemeField.setShowCooprelTypes(cooprelNameById);
            }
            orgChartFilterForm.setFilterFields(getDefaultSchemeMap(schemeField, null, searchChartData));
        }
        orgChartEnumList.setPersonalStyleList(getPersonalStyleList());

        orgChartFilterForm.setStructProjectType(defaultStructProjectType);
        orgChartEnumList.setSchemeList(querySchemes);

        OrgChartRules orgChartRules = new OrgChartRules();
        orgChartRules.setPageStatus(chartPageStatus.getString("pagestatus"));
        orgChartRules.setLayout(chartPageStatus.getString("layout"));
        orgChartRules.setUnfoldLevel(chartPageStatus.getString("unfoldlevel"));
        // Personal style data is attached only when the row references a style id other than "0";
        // the "0" comparison is safe even when the id is null.
        if (!"0".equals(chartPageStatus.getString("personalstyle.id")) && chartPageStatus.getString("personalstyle.id") != null) {
            PersonalStyleData personalStyleData = new PersonalStyleData();
            personalStyleData.setPersonalStyleId(chartPageStatus.getString("personalstyle.id"));
            DynamicObject personalStyle = getPersonalStyleById(chartPageStatus.getString("personalstyle.id"));
            // If the referenced style row still exists its saved content is used; otherwise the
            // first style from getPersonalStyleList, which is the newest visible one, takes its
            // place.
            if (personalStyle != null) {
                String content = personalStyle.getString("content_tag");
                NewPersonalStyleData newPersonalStyleData = JSONObject.parseObject(content, NewPersonalStyleData.class);
                personalStyleData.setPersonalStyleText(newPersonalStyleData.getPersonalStyleText());
                personalStyleData.setPersonalName(newPersonalStyleData.getPersonalName());
                // For personalToNormalQuery the cached personal style id is removed and no style
                // data is attached, so the check below then forces page status "1".
                if ("personalToNormalQuery".equals(dataFlag)) {
                    // 此时，需要删除个性化样式id，避免弹出保存对话框
                    thisView.getPageCache().remove("cachPersonalId");
                } else {
                    orgChartRules.setPersonalStyleData(personalStyleData);
                }
            } else {
                List<PersonalStyleData> personalStyleList = orgChartEnumList.getPersonalStyleList();
                if (!personalStyleList.isEmpty()) {
                    personalStyleData.setPersonalStyleId(personalStyleList.get(0).getPersonalStyleId());
                    personalStyleData.setPersonalName(personalStyleList.get(0).getPersonalName());
                    personalStyleData.setPersonalStyleText(personalStyleList.get(0).getPersonalStyleText());
                    if ("personalToNormalQuery".equals(dataFlag)) {
                        // 此时，需要删除个性化样式id，避免弹出保存对话框
                        thisView.getPageCache().remove("cachPersonalId");
                    } else {
                        orgChartRules.setPersonalStyleData(personalStyleData);
                    }
                }
            }
        }
        // Whenever no personal style ends up attached, the page status sent to the front end is
        // forced to "1" regardless of the stored value.
        if (orgChartRules.getPersonalStyleData() == null) {
            orgChartRules.setPageStatus("1");
        }
        // stylestatus must hold an integer string; null or other text throws
        // NumberFormatException.
        orgChartRules.setStyleStatus(Integer.parseInt(chartPageStatus.getString("stylestatus")));
        // selectedfield is stored as one string separated by ";"; an empty stored value yields a
        // list holding one empty string.
        orgChartRules.setSelectedField(Arrays.stream(chartPageStatus.getString("selectedfield").split(";")).collect(Collectors.toList()));
        orgChartRules.setChartViewScheme(orgChartCardStyleWrap.getSelectedOrgChartCardStyle());
        // 让 orgChartRules的 selectedField的范围不能超过选中的viewscheme
        List<OrgChartCardStyle> orgChartCardStyles = orgChartCardStyleWrap.getOrgChartCardStyles();
        String chartStyleId = chartPageStatus.getString("chartstyle.id");
        // The stored selection is replaced with the card style's default fields as soon as one
        // selected key is not in that style's allowed fields. Example: selected [name, phone]
        // against allowed [name, personcount] fails on phone, so the whole selection becomes the
        // defaults.
        if (chartStyleId != null) {
            for (OrgChartCardStyle chartCardStyle : orgChartCardStyles) {
                if (chartStyleId.equals(chartCardStyle.getId())) {
                    if (orgChartRules.getSelectedField() != null && chartCardStyle.getSelectedAllFields() != null) {
                        List<String> selectedField = orgChartRules.getSelectedField();
                        List<String> selectedDefaultFields = chartCardStyle.getSelectedAllFields();
                        for (String de : selectedField) {
                            if (!selectedDefaultFields.contains(de)) {
                                orgChartRules.setSelectedField(chartCardStyle.getSelectedDefaultFields());
                                break;
                            }
                        }
                    }
                    // Stops after the card style with the stored chart style id; later styles are
                    // not checked.
                    break;
                }
            }
        }
        newData.setChartRules(orgChartRules);
        newData.setEnumList(orgChartEnumList);
        newData.setFilterForms(orgChartFilterForm);


        OrgChartDataWrap orgChartDataWrap = buildChartDataWrapFromNode(orgChartRootNode);
        orgChartEnumList.setOrgLevel(getOrgChartMaxLevelFromOdcConfig());

        OrgChartData orgChartData = orgChartDataWrap.getOrgChartData();
        // Legend and colours are looked up only when the page status names a chart style; the
        // colour call receives the card style id, not the chart style id.
        if (chartStyleId != null) {
            String cardStyleId = getCardIdByChartId(chartStyleId);
            newData.setLegendList(queryLegendByChartId(chartStyleId));
            newData.setOrgColor(ColorSchemaServiceHelper.getOrgChartColorMap(orgChartData, cardStyleId));
        }
        newData.setChartData(orgChartData);
        return newData;
    }

    /**
     * Lists the current user's personal styles, newest first, keeping only those whose chart style
     * points at a card style with cardstyleflag "1". The chain runs personal style to chart style
     * to card style, then back to the allowed chart ids; whenever a step finds nothing the result
     * is an empty list.
     */
    private static List<PersonalStyleData> getPersonalStyleList() {
        DynamicObject[] dynamicObjects = HOMS_PERSONAL_STYLE.query("id,name,content_tag,chartstyle,chartstyle.id", new QFilter[]{new QFilter("creator", "=", RequestContext.get().getCurrUserId())}, "createtime desc");
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        // Collected as a set so each chart style is loaded once even if many personal styles share
        // it.
        Set<Long> charStyleIdSet = Arrays.stream(dynamicObjects).map(dyn -> dyn.getLong("chartstyle.id")).collect(Collectors.toSet());
        if (charStyleIdSet.isEmpty()) {
            return new ArrayList<>();
        }
        // 批量加载图表样式
        DynamicObject[] chartStyleDynamicObjects = HOMS_CHRAT_STYLE.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", charStyleIdSet)});
        if (chartStyleDynamicObjects == null || chartStyleDynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        List<Long> cardStyleIds = new ArrayList<>(chartStyleDynamicObjects.length);
        Map<Long, Long> cardIdToChartId = new HashMap<>(chartStyleDynamicObjects.length);
        // Each chart style entry contributes its card style id; the map points back from card
        // style to chart style so allowed card styles can be turned into chart ids.
        for (DynamicObject dynamicObject : chartStyleDynamicObjects) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("chartstyleentry");
            dynamicObjectCollection.forEach(entry -> {
                cardStyleIds.add(entry.getLong("cardstyle.id"));
                cardIdToChartId.put(entry.getLong("cardstyle.id"), dynamicObject.getLong("id"));
            });
        }
        if (cardStyleIds.isEmpty()) {
            return new ArrayList<>();
        }
        // 批量加载卡片样式
        DynamicObject[] cardStyleDynamicObjects = HOMS_CARD_STYLE_NEW.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", cardStyleIds)});
        if (cardStyleDynamicObjects == null || cardStyleDynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        List<Long> canShowCardStyleIds = new ArrayList<>(cardStyleDynamicObjects.length);
        for (DynamicObject dynamicObject : cardStyleDynamicObjects) {
            // Only card styles flagged "1" qualify here, while getOrgChartCardStyle also accepts
            // "2".
            if ("1".equals(dynamicObject.getString("cardstyleflag"))) {
                canShowCardStyleIds.add(dynamicObject.getLong("id"));
            }
        }
        if (canShowCardStyleIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<Long> canShowChartIds = new ArrayList<>(canShowCardStyleIds.size());
        cardIdToChartId.forEach((key, value) -> {
            if (canShowCardStyleIds.contains(key)) {
                canShowChartIds.add(value);
            }
        });
        // Filtering the original array keeps the createtime descending order, which the init
        // builder relies on when it picks the first entry as a fallback.
        List<DynamicObject> canShowDynamicObjects = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (canShowChartIds.contains(dynamicObject.getLong("chartstyle.id"))) {
                canShowDynamicObjects.add(dynamicObject);
            }
        }
        if (canShowDynamicObjects.isEmpty()) {
            return new ArrayList<>();
        }
        // 构建返回结果
        List<PersonalStyleData> result = new ArrayList<>(canShowDynamicObjects.size());
        for (DynamicObject dynamicObject : canShowDynamicObjects) {
            PersonalStyleData personalStyleData = new PersonalStyleData();
            personalStyleData.setPersonalStyleId(dynamicObject.getString("id"));
            personalStyleData.setPersonalName(dynamicObject.getString("name"));

            String contentTag = dynamicObject.getString("content_tag");
            // The stored content is JSON for NewPersonalStyleData; only its style text is taken,
            // while id and name come from the row itself.
            NewPersonalStyleData newPersonalStyleData = JSONObject.parseObject(contentTag, NewPersonalStyleData.class);
            personalStyleData.setPersonalStyleText(newPersonalStyleData.getPersonalStyleText());
            result.add(personalStyleData);
        }
        return result;
    }

    /**
     * Routes a refresh by dataFlag: init and personalToNormalQuery send the full init payload,
     * openF7 and changeQueryDate send only chart data plus filter text, and changeStructProject
     * sends the reduced payload. Any other flag sends nothing to the control.
     */
    public static void setDataRefreshTree(IFormView thisView, String dataFlag, SearchChartData searchChartData, OrgChartTreeNode orgChartRootNode, CustomControl customcontrolap, String structProjectId, AuthorizedOrgResultWithSub permOrgResultWithSub) {
        if ("init".equals(dataFlag) || "personalToNormalQuery".equals(dataFlag)) {
            Map<String, Object> result = ResultDataHelper.buildInitSuccessData(NewChartHelper.getInitDataToCustomControl(thisView, searchChartData, orgChartRootNode, structProjectId, permOrgResultWithSub, dataFlag));
            if ("personalToNormalQuery".equals(dataFlag)) {
                // Only personalToNormalQuery is tagged with eventName and eventStatus "update";
                // plain init is not.
                result.put("eventName", dataFlag);
                result.put("eventStatus", "update");
            }
            customcontrolap.setData(result);
        } else if ("openF7".equals(dataFlag) || "changeQueryDate".equals(dataFlag)) {
            OrgChartDataWrap orgChartDataWrap = buildChartDataWrapFromNode(orgChartRootNode);
            Map<String, Object> result = new HashMap<>();
            result.put("chartData", orgChartDataWrap.getOrgChartData());
            // For changeQueryDate, wrapF7Value adds nothing, as it reacts only to openF7 and to
            // flags starting with openOther_.
            wrapF7Value(thisView, dataFlag, result, searchChartData);
            customcontrolap.setData(ResultDataHelper.buildSuccessResultData(result, dataFlag));
        } else if ("changeStructProject".equals(dataFlag)) {
            Map<String, Object> result = ResultDataHelper.buildInitSuccessData(NewChartHelper.getInitDataToCustomControlForChangeStructProject(thisView, searchChartData, orgChartRootNode, structProjectId));
            result.put("eventName", dataFlag);
            result.put("eventStatus", "update");
            customcontrolap.setData(result);
        }
    }

    /**
     * Fills result with a showText map built from ids cached on the page. The page cache keys
     * queryOrgId, queryCooprelTypes and queryAdminOrgTypes must hold JSON arrays of numeric
     * strings, and the cooperation list must have at least one element, because get(0) is read
     * unguarded.
     */
    public static void wrapF7Value(IFormView thisView, String dataFlag, Map<String, Object> result, SearchChartData searchChartData) {
        if ("openF7".equals(dataFlag)) {
            Map<String, String> showText = new HashMap<>();
            List<String> orgNamesById = NewChartHelper.getOrgNamesById(JSONObject.parseArray(thisView.getPageCache().get("queryOrgId"), String.class).stream().map(Long::parseLong).collect(Collectors.toList()));
            showText.put("orgs", String.join(";", orgNamesById));
            String cooprelNameById = NewChartHelper.getCooprelNameById(Long.parseLong(JSONObject.parseArray(thisView.getPageCache().get("queryCooprelTypes"), String.class).get(0)));
            showText.put("showCooprelTypes", cooprelNameById);
            List<String> adminTypeNameById = NewChartHelper.getAdminTypeNameById(JSONObject.parseArray(thisView.getPageCache().get("queryAdminOrgTypes"), String.class).stream().map(Long::parseLong).collect(Collectors.toList()));
            // Admin type names are joined with ";" here, whereas getDefaultSchemeMap joins them
            // with ",".
            showText.put("showAdminOrgTypes", String.join(";", adminTypeNameById));
            result.put("showText", showText);
        }
        if (dataFlag.startsWith("openOther_")) {
            Map<String, String> showText = new HashMap<>();
            List<String> orgNamesById = NewChartHelper.getOrgNamesById(JSONObject.parseArray(thisView.getPageCache().get("queryOrgId"), String.class).stream().map(Long::parseLong).collect(Collectors.toList()));
            showText.put("orgs", String.join(";", orgNamesById));
            String cooprelNameById = NewChartHelper.getCooprelNameById(Long.parseLong(JSONObject.parseArray(thisView.getPageCache().get("queryCooprelTypes"), String.class).get(0)));
            showText.put("showCooprelTypes", cooprelNameById);
            List<String> adminTypeNameById = NewChartHelper.getAdminTypeNameById(JSONObject.parseArray(thisView.getPageCache().get("queryAdminOrgTypes"), String.class).stream().map(Long::parseLong).collect(Collectors.toList()));
            showText.put("showAdminOrgTypes", String.join(";", adminTypeNameById));
            result.put("showText", showText);
            List<ChartFilterConfig> chartFilterConfigs = searchChartData.getChartFilterConfigs();
            // Defaults are stored back into searchChartData so the stream below always has a list
            // to iterate and later callers see the same configs.
            if (chartFilterConfigs == null) {
                searchChartData.setChartFilterConfigs(NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION));
            }
            // Unlike getDefaultSchemeMap, no type check is made: every extra config with ids is
            // resolved, and one with no ids gets an empty string so the key is still present. If
            // the ext data map itself is null, no extra keys are added.
            searchChartData.getChartFilterConfigs().stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber())).forEach(config -> {
                Map<String, List<String>> extSearchData = searchChartData.getExtSearchData();
                if (extSearchData != null) {
                    List<String> strings = extSearchData.get(config.getNumber());
                    if (strings == null || strings.isEmpty()) {
                        showText.put(config.getNumber(), "");
                        return;
                    }
                    List<Long> collect = strings.stream().map(Long::parseLong).collect(Collectors.toList());
                    showText.put(config.getNumber(), String.join(";", NewChartHelper.getNameById(collect, config.getMetaDataNumber())));
                }
            });
        }
    }


    /**
     * Routes node and query events by dataFlag. The init flags and changeSchemeQuery check
     * showErrorInfo themselves; every other flag is sent as an error first whenever showErrorInfo
     * is not empty. A null showErrorInfo counts as an error, because "".equals(null) is false.
     */
    public static void setDataNodeClick(IFormView thisView, SearchChartData searchChartData, String dataFlag, OrgChartTreeNode orgChartRootNode, String showErrorInfo, CustomControl customcontrolap, String structProjectId, AuthorizedOrgResultWithSub permOrgResultWithSub) {
        if ("init".equals(dataFlag) || "personalToNormalQuery".equals(dataFlag)) {
            if (!"".equals(showErrorInfo)) {
                // The init path passes dataFlag as the third argument, where the other error paths
                // pass "update".
                customcontrolap.setData(ResultDataHelper.buildErrorInfoResultData(showErrorInfo, dataFlag, dataFlag));
            } else {
                Map<String, Object> result = ResultDataHelper.buildInitSuccessData(NewChartHelper.getInitDataToCustomControl(thisView, searchChartData, orgChartRootNode, structProjectId, permOrgResultWithSub, dataFlag));
                if ("personalToNormalQuery".equals(dataFlag)) {
                    result.put("eventName", dataFlag);
                    result.put("eventStatus", "update");
                }
                customcontrolap.setData(result);
            }
        } else if ("changeSchemeQuery".equals(dataFlag)) {
            if (!"".equals(showErrorInfo)) {
                customcontrolap.setData(ResultDataHelper.buildErrorInfoResultData(showErrorInfo, dataFlag, "update"));
            } else {
                OrgChartDataWrap orgChartDataWrap = buildChartDataWrapFromNode(orgChartRootNode);
                Map<String, Object> result = new HashMap<>();
                OrgChartSchemeField orgChartSchemeField = new OrgChartSchemeField();
                // With no cooperation type the field stays null and no name lookup is made.
                orgChartSchemeField.setShowCooprelTypes(searchChartData.getCoopRelTypes() == null || searchChartData.getCoopRelTypes().isEmpty() ? null : searchChartData.getCoopRelTypes().get(0));
                orgChartSchemeField.setShowAdminOrgTypes(searchChartData.getAdminOrgTypes());
                orgChartSchemeField.setOrgs(searchChartData.getOrgs());
                if (orgChartSchemeField.getShowCooprelTypes() != null) {
                    orgChartSchemeField.setShowCooprelTypes(NewChartHelper.getCooprelNameById(Long.valueOf(orgChartSchemeField.getShowCooprelTypes())));
                }
                // Ids are replaced in place by names, so from here the scheme field lists hold
                // display text rather than ids.
                orgChartSchemeField.setOrgs(NewChartHelper.getOrgNamesById(orgChartSchemeField.getOrgs().stream().map(Long::valueOf).collect(Collectors.toList())));
                orgChartSchemeField.setShowAdminOrgTypes(NewChartHelper.getAdminTypeNameById(orgChartSchemeField.getShowAdminOrgTypes().stream().map(Long::valueOf).collect(Collectors.toList())));
                Map<String, Object> schemeList = new HashMap<>();
                schemeList.put("orgs", String.join(";", orgChartSchemeField.getOrgs()));
                // Same separators as getDefaultSchemeMap: ";" for orgs and "," for admin types.
                schemeList.put("showAdminOrgTypes", String.join(",", orgChartSchemeField.getShowAdminOrgTypes()));
                schemeList.put("showCooprelTypes", orgChartSchemeField.getShowCooprelTypes());
                if (searchChartData.getChartFilterConfigs() != null && searchChartData.getExtSearchData() != null) {
                    searchChartData.getChartFilterConfigs().stream().filter(chartFilterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(chartFilterConfig.getNumber())).forEach(config -> {
                        List<String> strings = searchChartData.getExtSearchData().get(config.getNumber());
                        if (strings == null || strings.isEmpty()) {
                            return;
                        }
                        if ("1".equals(config.getType())) {
                            List<Long> collect = strings.stream().map(Long::parseLong).collect(Collectors.toList());
                            schemeList.put(config.getNumber(), String.join(";", NewChartHelper.getNameById(collect, config.getMetaDataNumber())));
                        }
                    });
                }
                result.put("schemeField", schemeList);
                result.put("chartData", orgChartDataWrap.getOrgChartData());
                customcontrolap.setData(ResultDataHelper.buildSuccessResultData(result, dataFlag));
            }
        } else if (!"".equals(showErrorInfo)) {
            customcontrolap.setData(ResultDataHelper.buildErrorInfoResultData(showErrorInfo, dataFlag, "update"));
        } else if ("nodeUpholeQuery".equals(dataFlag)) {
            OrgChartDataWrap orgChartDataWrap = buildChartDataWrapFromNode(orgChartRootNode);
            // The extension point is created with TestNewChartUpHoleQueryService as its default
            // instance; registered plugins are invoked through callReplace only when at least one
            // exists.
            PluginProxy<INewChartUpHoleQueryService> iNewChartUpHoleQueryServicePluginProxys = PluginProxy.create(new TestNewChartUpHoleQueryService(), INewChartUpHoleQueryService.class, "kd.hr.homs.formplugin.web.neworgchart.ext.INewChartUpHoleQueryService");
            boolean hasExtendPlugins = iNewChartUpHoleQueryServicePluginProxys.getPlugins().size() != 0;
            if (hasExtendPlugins) {
                iNewChartUpHoleQueryServicePluginProxys.callReplace(extendPlugin -> {
                    INewChartUpHoleQueryService plugin = (INewChartUpHoleQueryService) extendPlugin;
                    // The plugin receives the same chart data object that is put into the result
                    // below, so whatever it does to that object is what the control receives.
                    plugin.upHoleQuery(searchChartData.getPreCurrentNode(), orgChartDataWrap.getOrgChartData());
                    return null;
                });
            }

            Map<String, Object> result = new HashMap<>();
            result.put("chartData", orgChartDataWrap.getOrgChartData());

            customcontrolap.setData(ResultDataHelper.buildSuccessResultData(result, dataFlag));
        } else if ("treeNodeClick".equals(dataFlag)) {
            OrgChartDataWrap orgChartDataWrap = buildChartDataWrapFromNode(orgChartRootNode);
            Map<String, Object> result = new HashMap<>();
            result.put("chartData", orgChartDataWrap.getOrgChartData());
            DynamicObject chartPageStatus = getChartPageStatus();
            // Colours for treeNodeClick require a non-null tree and a page status row that names a
            // chart style.
            if (orgChartDataWrap.getOrgChartData() != null && chartPageStatus != null && chartPageStatus.getString("chartstyle.id") != null) {
                String cardIdByChartId = NewChartHelper.getCardIdByChartId(chartPageStatus.getString("chartstyle.id"));
                if (!"".equals(cardIdByChartId)) {
                    OrgChartColorMatchBo orgChartColorMatchBo = new OrgChartColorMatchBo();
                    orgChartColorMatchBo.setAdminOrgIdList(NewChartHelper.getOrgIdsFromOrgChartData(orgChartDataWrap.getOrgChartData()));
                    orgChartColorMatchBo.setCardStyleId(cardIdByChartId);
                    result.put("orgColor", ColorSchemaServiceHelper.getOrgChartColorMap(orgChartDataWrap.getOrgChartData(), orgChartColorMatchBo.getCardStyleId()));
                }
            }
            customcontrolap.setData(ResultDataHelper.buildSuccessResultData(result, dataFlag));
        } else {
            // 其余操作不需要触发设置样式
            OrgChartDataWrap orgChartDataWrap = buildChartDataWrapFromNode(orgChartRootNode);
            Map<String, Object> result = new HashMap<>();
            result.put("chartData", orgChartDataWrap.getOrgChartData());
            customcontrolap.setData(ResultDataHelper.buildSuccessResultData(result, dataFlag));
        }
    }


    /**
     * Builds the card style choices for the user. Permitted chart style ids, minus 1004, select
     * enabled chart styles; each chart is mapped to a card style through its entries, and card
     * styles flagged "1" or "2" become OrgChartCardStyle items. System preset styles go to the
     * front of the list. The selected style is the one stored in the page status if it is
     * permitted, otherwise the first item.
     */
    public static OrgChartCardStyleWrap getOrgChartCardStyle(AuthorizedOrgResultWithSub permOrgResultWithSub, Map<String, NewOrgChartField> idToNewOrgChartFieldMap, DynamicObject chartPageStatus) {
        OrgChartCardStyleWrap orgChartCardStyleWrap = new OrgChartCardStyleWrap();
        Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub, OrgChartConstants.ORG_CARDDISSION);
        LOG.info("OrgChartServiceHelper.getChartStyleIds {}", chartStyleIds);

        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 排除id为1004的样式
        List<Long> chartStyleIdList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(chartStyleIds)) {
            // Ids are parsed as long, so every permitted id must be numeric.
            chartStyleIdList = chartStyleIds.stream().map(Long::parseLong).filter(id -> !id.equals(1004L)).collect(Collectors.toList());
        }
        QFilter idFilter = new QFilter("id", "in", chartStyleIdList);
        enableFilter.and(idFilter);
        DynamicObject[] query = HOMS_CHRAT_STYLE.loadDynamicObjectArray(new QFilter[]{enableFilter});
        if (query == null || query.length == 0) {
            return orgChartCardStyleWrap;
        }
        List<Long> cardStyleIds = new ArrayList<>();
        Map<Long, Long> chartIdToCardId = new HashMap<>();
        for (DynamicObject dy : query) {
            DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("chartstyleentry");
            // A chart with several entries keeps only the card style of its last entry in the map,
            // while cardStyleIds still collects all of them.
            dynamicObjectCollection.forEach(entry -> {
                cardStyleIds.add(entry.getLong("cardstyle.id"));
                chartIdToCardId.put(dy.getLong("id"), entry.getLong("cardstyle.id"));
            });
        }
        if (cardStyleIds.isEmpty()) {
            return orgChartCardStyleWrap;
        }
        LOG.info("cardStyleIds is {}", cardStyleIds);
        DynamicObject[] cardQuery = OrgCardStyleNewRepository.getInstance().queryByPks("id,cardstyle_tag,issyspreset,cardstyleflag,cardentryentity,cardentryentity.isdefault,cardentryentity.cardcontentid", cardStyleIds);
        if (cardQuery == null || cardQuery.length == 0) {
            return orgChartCardStyleWrap;
        }
        List<String> allFiled = idToNewOrgChartFieldMap.values().stream().map(NewOrgChartField::getKey).collect(Collectors.toList());
        // Built with toMap and no merge function, so a repeated card style id would throw
        // IllegalStateException.
        Map<Long, DynamicObject> cardIdMap = Arrays.stream(cardQuery).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        List<OrgChartCardStyle> resultList = new ArrayList<>(cardQuery.length);
        for (DynamicObject dy : query) {
            // A chart whose card style was not returned by the query is skipped.
            Long cardId = chartIdToCardId.get(dy.getLong("id"));
            DynamicObject dynamicObject = cardIdMap.get(cardId);
            if (dynamicObject == null) {
                continue;
            }
            if (!"1".equals(dynamicObject.getString("cardstyleflag")) && !"2".equals(dynamicObject.getString("cardstyleflag"))) {
                continue;
            }
            OrgChartCardStyle orgChartCardStyle = new OrgChartCardStyle();
            orgChartCardStyle.setId(dy.getString("id"));
            orgChartCardStyle.setName(dy.getString("name"));
            orgChartCardStyle.setCardStyle(dynamicObject.getString("cardstyle_tag"));
            // The stored chart style must also be among the permitted ids; otherwise nothing is
            // selected here and the fallback below picks the first item.
            if (chartStyleIds.contains(chartPageStatus.getString("chartstyle.id")) && chartPageStatus.getString("chartstyle.id").equals(dy.getString("id"))) {
                orgChartCardStyleWrap.setSelectedOrgChartCardStyle(orgChartCardStyle);
            }
            // Each preset is inserted at index 0, so several presets end up in reverse order of
            // loading, ahead of all other styles.
            if (dy.getBoolean("issyspreset")) {
                resultList.add(0, orgChartCardStyle);
            } else {
                resultList.add(orgChartCardStyle);
            }
            DynamicObjectCollection cardentryentity = dynamicObject.getDynamicObjectCollection("cardentryentity");
            // With no entry rows, every configured field key is allowed and SELECTED_FIELDS are
            // the defaults.
            if (cardentryentity.isEmpty()) {
                orgChartCardStyle.getSelectedAllFields().addAll(allFiled);
                orgChartCardStyle.getSelectedDefaultFields().addAll(SELECTED_FIELDS);
            } else {
                List<String> defaultList = new ArrayList<>();
                for (DynamicObject object : cardentryentity) {
                    // Entries with a null or empty isdefault are ignored when deciding whether any
                    // defaults exist.
                    if ("".equals(object.getString("isdefault")) || object.getString("isdefault") == null) {
                        continue;
                    }
                    defaultList.add(object.getString("isdefault"));
                }

                if (defaultList.isEmpty()) {
                    orgChartCardStyle.getSelectedAllFields().addAll(allFiled);
                    orgChartCardStyle.getSelectedDefaultFields().addAll(SELECTED_FIELDS);
                } else {
                    for (DynamicObject entity : cardentryentity) {
                        String isDefault = entity.getString("isdefault");
                        NewOrgChartField newOrgChartField = idToNewOrgChartFieldMap.get(entity.getString("cardcontentid.id"));
                        // Entries with isdefault "1" feed the default list and entries with "0"
                        // feed the allowed list; entries whose card content id is not among the
                        // enabled fields are dropped.
                        if ("1".equals(isDefault)) {
                            if (newOrgChartField != null) {
                                orgChartCardStyle.getSelectedDefaultFields().add(newOrgChartField.getKey());
                            }
                        } else if ("0".equals(isDefault)) {
                            if (newOrgChartField != null) {
                                orgChartCardStyle.getSelectedAllFields().add(newOrgChartField.getKey());
                            }
                        }
                    }
                }
            }
        }
        if (orgChartCardStyleWrap.getSelectedOrgChartCardStyle() == null && !resultList.isEmpty()) {
            orgChartCardStyleWrap.setSelectedOrgChartCardStyle(resultList.get(0));
        }
        orgChartCardStyleWrap.setOrgChartCardStyles(resultList);
        return orgChartCardStyleWrap;
    }


    /**
     * Switches the toolbar into edit mode: the left panel is hidden, save and exit appear, and
     * edit, both export buttons, refresh and close are hidden.
     */
    public static void editDoNothing(IFormView thatView) {
        SplitContainer splitContainer = (SplitContainer) thatView.getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.left, true);
        String mode = thatView.getPageCache().get("chart_mode");
        String saveError = thatView.getPageCache().get("saveError");
        // saveother is shown only when chart_mode is "0" and saveError is not "1"; a missing cache
        // value counts as not "1".
        if ("0".equals(mode) && !"1".equals(saveError)) {
            thatView.setVisible(Boolean.TRUE, new String[]{"saveother"});
        } else {
            thatView.setVisible(Boolean.FALSE, new String[]{"saveother"});
        }
        thatView.setVisible(Boolean.TRUE, new String[]{"save"});
        thatView.setVisible(Boolean.TRUE, new String[]{"exit"});
        thatView.setVisible(Boolean.FALSE, new String[]{"edit"});
        thatView.setVisible(Boolean.FALSE, new String[]{"export"});
        thatView.setVisible(Boolean.FALSE, new String[]{"exportnoppt"});
        thatView.setVisible(Boolean.FALSE, new String[]{"refresh"});
        thatView.setVisible(Boolean.FALSE, new String[]{"close"});

    }

    /**
     * Switches the toolbar back to view mode. The left panel stays hidden when chart_mode is "0"
     * or there is no page status row; otherwise it is shown again, the cached personal style id is
     * dropped, and the export button is chosen by the stored layout.
     */
    public static void exitDoNothing(IFormView thatView) {

        String mode = thatView.getPageCache().get("chart_mode");
        DynamicObject chartPageStatus = NewChartHelper.getChartPageStatus();
        if ("0".equals(mode) || chartPageStatus == null) {
            SplitContainer splitContainer = (SplitContainer) thatView.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left, true);

        } else {
            SplitContainer splitContainer = (SplitContainer) thatView.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left, Boolean.FALSE);
            thatView.getPageCache().remove("cachPersonalId");
            String layout = chartPageStatus.getString("layout");
            // Layout "1" shows export; any other layout shows exportnoppt.
            if ("1".equals(layout)) {
                thatView.setVisible(Boolean.TRUE, new String[]{"export"});
                thatView.setVisible(Boolean.FALSE, new String[]{"exportnoppt"});
            } else {
                thatView.setVisible(Boolean.FALSE, new String[]{"export"});
                thatView.setVisible(Boolean.TRUE, new String[]{"exportnoppt"});
            }
            // 需要根据layout来确定设置哪个按钮
        }
        thatView.setVisible(Boolean.FALSE, new String[]{"save"});
        thatView.setVisible(Boolean.FALSE, new String[]{"saveother"});
        thatView.setVisible(Boolean.FALSE, new String[]{"exit"});
        thatView.setVisible(Boolean.TRUE, new String[]{"edit"});
        thatView.setVisible(Boolean.TRUE, new String[]{"refresh"});
        thatView.setVisible(Boolean.TRUE, new String[]{"close"});

    }

    /**
     * Saves a personal style from the front-end JSON and returns its id, or null when the name is
     * empty, a new name duplicates one of the user's names, or an existing id does not belong to
     * the current user. A new id is generated when personalStyleId is blank, and only new styles
     * are checked for name clashes.
     */
    public static String savePersonalStyle(JSONObject jsonObject, IFormView thatView) {
        String personalName = jsonObject.getString("personalName");
        if (personalName == null || "".equals(personalName)) {
            thatView.showTipNotification(ResManager.loadKDString("个性化样式名称不能为空。", "NewChartHelper_0", "odc-homs-formplugin", new Object[0]));
            return null;
        }
        String personalStyleId = jsonObject.getString("personalStyleId");
        boolean isNew = false;
        if (personalStyleId == null || "".equals(personalStyleId.trim())) {
            isNew = true;
            long homsPersonalstyle = ORM.create().genLongId("homs_personalstyle");
            personalStyleId = String.valueOf(homsPersonalstyle);
        }
        if (isNew) {
            DynamicObject[] nameDyns = HOMS_PERSONAL_STYLE.query("name",
                    new QFilter[]{new QFilter("creator", "=", RequestContext.get().getCurrUserId())});
            Set<String> names = Arrays.stream(nameDyns).map(dyn -> dyn.getString("name")).collect(Collectors.toSet());
            if (names.contains(personalName)) {
                thatView.showTipNotification(ResManager.loadKDString("个性化样式名称不能重复。", "NewChartHelper_1", "odc-homs-formplugin", new Object[0]));
                return null;
            }
        }
        // When a personal style id is cached on the page, its saved search data is reused;
        // otherwise the search data is rebuilt from the page cache below.
        String personalId = thatView.getPageCache().get("cachPersonalId");
        NewPersonalStyleData newPersonalStyleDataFromData = null;
        if (personalId != null && !"".equals(personalId)) {
            DynamicObject dynamicObject = HOMS_PERSONAL_STYLE.queryOne(Long.valueOf(personalId));
            String contentTag = dynamicObject.getString("content_tag");
            newPersonalStyleDataFromData = JSONObject.parseObject(contentTag, NewPersonalStyleData.class);
        }
        NewPersonalStyleData newPersonalStyleData = new NewPersonalStyleData();
        newPersonalStyleData.setPersonalStyleId(personalStyleId);
        newPersonalStyleData.setPersonalName(personalName);
        String chartStyleId = jsonObject.getString("chartStyleId");
        newPersonalStyleData.setChartStyleId(chartStyleId);
        String personalStyleText = jsonObject.getString("personalStyleText");
        newPersonalStyleData.setPersonalStyleText(personalStyleText);
        newPersonalStyleData.setStructProjectId(getStructProjectId(thatView));
        if (newPersonalStyleDataFromData != null) {
            newPersonalStyleData.setSearchChartData(newPersonalStyleDataFromData.getSearchChartData());
        } else {
            // 从页面缓存保存数据
            SearchChartData searchChartData = new SearchChartData();
            // An unparsable datefield cache value is ignored and the date stays null.
            Date date = null;
            try {
                date = HRDateTimeUtils.parseDate(thatView.getPageCache().get("datefield"));
            } catch (ParseException ignored) {
            }
            searchChartData.setDateField(date);
            // AdminOrgTypes
            searchChartData.setAdminOrgTypes(JSONObject.parseArray(thatView.getPageCache().get("queryAdminOrgTypes"), String.class));
            // 组织视角
            searchChartData.setOrgs(JSONObject.parseArray(thatView.getPageCache().get("queryOrgId"), String.class));
            // 当前节点_组织id
            searchChartData.setCurrentOrgChartRootNodeId(thatView.getPageCache().get("CURRENT_NODE_ID"));
            // 合作关系
            searchChartData.setCoopRelTypes(JSONObject.parseArray(thatView.getPageCache().get("queryCooprelTypes"), String.class));
            List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
            searchChartData.setChartFilterConfigs(chartFilterConfigList);
            // Extra filter values are read from page cache keys named after each config number;
            // getExtSearchData must already return a map for the put to work.
            chartFilterConfigList.stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber())).forEach(config -> searchChartData.getExtSearchData().put(config.getNumber(), JSONObject.parseArray(thatView.getPageCache().get(config.getNumber()), String.class)));
            newPersonalStyleData.setSearchChartData(searchChartData);
        }
        DynamicObject dynamicObject;
        if (isNew) {
            dynamicObject = HOMS_PERSONAL_STYLE.generateEmptyDynamicObject();
            dynamicObject.set("id", Long.valueOf(personalStyleId));
        } else {
            // The existing row is loaded only when the current user created it; otherwise nothing
            // is saved.
            dynamicObject = HOMS_PERSONAL_STYLE.loadDynamicObject(new QFilter[]{new QFilter("id", "=", Long.parseLong(personalStyleId)),
                    new QFilter("creator", "=", RequestContext.get().getCurrUserId())});
            if (dynamicObject == null) {
                return null;
            }
        }

        dynamicObject.set("name", personalName);
        // chartStyleId from the JSON is parsed as long, so it must be present and numeric.
        DynamicObject chartStyleDyn = HOMS_CHRAT_STYLE.queryOne(new QFilter[]{new QFilter("id", "=", Long.parseLong(chartStyleId))});
        dynamicObject.set("chartstyle", chartStyleDyn);
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("content_tag", JSONObject.toJSONString(newPersonalStyleData));
        HOMS_PERSONAL_STYLE.save(new DynamicObject[]{dynamicObject});
        return personalStyleId;
    }


    /**
     * Returns the structure project id cached under STRUCT_PROJECT_KEY; on first call it takes the
     * showStructProjectType form parameter, or "1010" if absent, and caches it so later calls
     * agree. A null view returns "1010" without caching.
     */
    static String getStructProjectId(IFormView thatView) {
        if (thatView == null) {
            return "1010";
        }
        String result = thatView.getPageCache().get("STRUCT_PROJECT_KEY");
        if (HRStringUtils.isNotEmpty(result)) {
            return result;
        }
        String structProjectId = Optional.ofNullable(thatView.getFormShowParameter().getCustomParam("showStructProjectType"))
                .map(Object::toString).orElse("1010");
        thatView.getPageCache().put("STRUCT_PROJECT_KEY", structProjectId);
        return structProjectId;
    }


    /**
     * Deletes only a row the current user created; any exception, including an unparsable id,
     * makes it return false, while a filter matching no row still returns true.
     */
    public static boolean deletePersonalStyle(String personalStyleId) {
        boolean success = true;
        try {
            HOMS_PERSONAL_STYLE.deleteByFilter(new QFilter[]{new QFilter("id", "=", Long.parseLong(personalStyleId)),
                    new QFilter("creator", "=", RequestContext.get().getCurrUserId())});
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    /**
     * Builds a fixed three-node sample tree, a root with two children, from the preset card
     * configs of dimension 1010. Each sampledate holds three values split on "!", for the root and
     * the two children in that order. Example: "A!B!C" puts A, B and C on the three nodes; "A!B!"
     * splits to two parts because Java drops trailing empty strings, so that field is skipped.
     */
    public static ExampleTreeData getExampleTreeData() {
        QFilter carddimensionFilter = new QFilter("carddimension", "=", 1010L);
        QFilter enableFilter = new QFilter("issyspreset", "=", "1");
        DynamicObject[] dynamicObjects = HOMS_CARD_CONFIG.loadDynamicObjectArray(new QFilter[]{carddimensionFilter, enableFilter});
        // Collected with toMap without a merge function, so two preset configs with the same
        // fieldidentifier and sample data throw IllegalStateException.
        Map<String, String> fieldMap = Arrays.stream(dynamicObjects).filter(dyn -> dyn.getString("sampledate") != null).collect(Collectors.toMap(dyn -> dyn.getString("fieldidentifier"), dyn -> dyn.getString("sampledate")));
        List<String> fieldidentifier = Arrays.stream(dynamicObjects).map(dyn -> dyn.getString("fieldidentifier")).collect(Collectors.toList());
        ExampleTreeData root = new ExampleTreeData();
        ExampleTreeData children1 = new ExampleTreeData();
        ExampleTreeData children2 = new ExampleTreeData();
        for (String fieldKey : fieldidentifier) {
            String sampleData = fieldMap.get(fieldKey);
            if (sampleData == null) {
                continue;
            }
            String[] sample = sampleData.split("!");
            if (sample.length != 3) {
                continue;
            }
            // 目前样板数据不包含图片
            if (fieldKey.equals("personavtor")) {
                root.getShowFields().put(fieldKey, "");
                children1.getShowFields().put(fieldKey, "");
                children2.getShowFields().put(fieldKey, "");
                continue;
            }
            root.getShowFields().put(fieldKey, sample[0]);
            children1.getShowFields().put(fieldKey, sample[1]);
            children2.getShowFields().put(fieldKey, sample[2]);

        }
        root.setId("1001");
        children1.setId("1002");
        children2.setId("1003");
        root.getChildren().add(children1);
        root.getChildren().add(children2);
        return root;
    }

    /**
     * Converts every filter config row for the given card dimension into a ChartFilterConfig,
     * including its enum entries; no rows gives an empty list.
     */
    public static List<ChartFilterConfig> getChartFilterConfigList(Long cardDimensionId) {
        QFilter qFilter = new QFilter("carddimension", "=", cardDimensionId);
        DynamicObject[] dynamicObjects = HOMS_CHART_FILTER_CONFIG.loadDynamicObjectArray(new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        List<ChartFilterConfig> result = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            ChartFilterConfig chartFilterConfig = new ChartFilterConfig();
            chartFilterConfig.setNumber(dynamicObject.getString("number"));
            chartFilterConfig.setName(dynamicObject.getString("name"));
            chartFilterConfig.setType(dynamicObject.getString("columntype"));
            chartFilterConfig.setMetaDataNumber(dynamicObject.getString("metadatakey"));
            chartFilterConfig.setIdentifier(dynamicObject.getString("identifier"));
            chartFilterConfig.setMustInput(dynamicObject.getString("mustinput"));
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                // Enum entries are stored by enum name, so a repeated name keeps the later value.
                chartFilterConfig.getEnumKey().put(entry.getString("enumname"), entry.getString("enumvalue"));
            }
            result.add(chartFilterConfig);
        }
        return result;
    }


    public static DynamicObject getPersonalStyleById(String id) {
        return HOMS_PERSONAL_STYLE.loadDynamicObject(new QFilter[]{new QFilter("id", "=", Long.parseLong(id))});
    }

    /**
     * Returns the current user's page status row, creating and saving one from
     * OrgChartPageStatus.getDefaultSelf when none exists. The creation runs inside a required
     * transaction, and the default chart style id is parsed as long and loaded as a reference.
     * Every call reads the database, and each change method below starts with this call so the row
     * exists before it is updated.
     */
    public static DynamicObject getChartPageStatus() {
        DynamicObject dynamicObject = HOMS_CHARTPAGESTAUS.loadDynamicObject(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
        if (dynamicObject == null) {
            try (TXHandle ignored = TX.required()) {
                dynamicObject = HOMS_CHARTPAGESTAUS.generateEmptyDynamicObject();
                if (dynamicObject != null) {
                    dynamicObject.set("id", ORM.create().genLongId("homs_chartpagestatus"));
                    OrgChartPageStatus defaultSelf = OrgChartPageStatus.getDefaultSelf();
                    dynamicObject.set("creator", RequestContext.get().getCurrUserId());
                    dynamicObject.set("pagestatus", defaultSelf.getPageStatus());
                    dynamicObject.set("layout", defaultSelf.getLayout());
                    dynamicObject.set("chartstyle", HOMS_CHRAT_STYLE.loadDynamicObject(new QFilter("id", "=", Long.parseLong(defaultSelf.getChartStyle()))));
                    dynamicObject.set("unfoldlevel", defaultSelf.getUnfoldLevel());
                    dynamicObject.set("stylestatus", defaultSelf.getStyleStatus());
                    dynamicObject.set("selectedfield", String.join(";", defaultSelf.getSelectedField()));
                    HOMS_CHARTPAGESTAUS.save(new DynamicObject[]{dynamicObject});
                }
            }

        }
        return dynamicObject;
    }

    /**
     * Like the other change methods, it overwrites one column of the page status row and saves it
     * immediately; the value is stored as passed, unvalidated.
     */
    public static void changeUnfoldLevel(String newLevel) {
        DynamicObject chartPageStatus = getChartPageStatus();
        if (chartPageStatus != null) {
            chartPageStatus.set("unfoldlevel", newLevel);
            HOMS_CHARTPAGESTAUS.save(new DynamicObject[]{chartPageStatus});
        }
    }

    public static void changePageStatus(String newPageStatus) {
        DynamicObject chartPageStatus = getChartPageStatus();
        if (chartPageStatus != null) {
            chartPageStatus.set("pagestatus", newPageStatus);
            HOMS_CHARTPAGESTAUS.save(new DynamicObject[]{chartPageStatus});
        }
    }

    public static void changeLayout(String newLayout) {
        DynamicObject chartPageStatus = getChartPageStatus();
        if (chartPageStatus != null) {
            chartPageStatus.set("layout", newLayout);
            HOMS_CHARTPAGESTAUS.save(new DynamicObject[]{chartPageStatus});
        }
    }

    /**
     * Changing the chart style also resets the selected fields to the card style's default fields
     * and the style status to its default. Example: a chart style whose card style marks name and
     * personcount as default stores "name;personcount".
     */
    public static void changeChartStyle(String newChartStyle) {
        DynamicObject chartPageStatus = getChartPageStatus();
        if (chartPageStatus != null) {
            chartPageStatus.set("chartstyle", Long.parseLong(newChartStyle));
            String cardStyleId = getCardIdByChartId(newChartStyle);
            // 这里的是否默认永远取真
            List<String> defaultSelectedFields = NewChartHelper.getSelectedFields(Long.parseLong(cardStyleId), "1");
            chartPageStatus.set("selectedfield", String.join(";", defaultSelectedFields));
            chartPageStatus.set("stylestatus", OrgChartPageStatus.DEFAULT_STYLE_STATUS);
            HOMS_CHARTPAGESTAUS.save(new DynamicObject[]{chartPageStatus});
        }
    }

    /**
     * Resolves the card style's entries whose isdefault equals the given value to field
     * identifiers; the order follows the repository query, and a missing card style, no entries or
     * no matching configs give an empty list.
     */
    public static List<String> getSelectedFields(Long cardStyleId, String isDefault) {
        QFilter filter = new QFilter("id", "=", cardStyleId);
        DynamicObject cardStyle = HOMS_CARD_STYLE_NEW.queryOne(String.join(",", "cardentryentity.cardcontentid", "cardentryentity.isdefault"),
                filter.toArray());
        if (HRObjectUtils.isEmpty(cardStyle)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection cardEntry = cardStyle.getDynamicObjectCollection("cardentryentity");
        if (cardEntry.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> cardConfigIds = cardEntry.stream()
                .filter(dy -> HRStringUtils.equals(dy.getString("isdefault"), isDefault))
                .map(dy -> dy.getLong("cardcontentid.id")).collect(Collectors.toList());
        DynamicObject[] cardConfigs = OrgCardConfigRepository.getInstance().queryByPks("fieldidentifier", cardConfigIds);
        if (cardConfigs.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.stream(cardConfigs).map(dy -> dy.getString("fieldidentifier"))
                .collect(Collectors.toList());
    }

    public static void changeStyleStatus(String newStyleStatus) {
        DynamicObject chartPageStatus = getChartPageStatus();
        if (chartPageStatus != null) {
            chartPageStatus.set("stylestatus", newStyleStatus);
            HOMS_CHARTPAGESTAUS.save(new DynamicObject[]{chartPageStatus});
        }
    }

    public static void changeSelectedField(List<String> newSelectedField) {
        DynamicObject chartPageStatus = getChartPageStatus();
        if (chartPageStatus != null) {
            chartPageStatus.set("selectedfield", String.join(";", newSelectedField));
            HOMS_CHARTPAGESTAUS.save(new DynamicObject[]{chartPageStatus});
        }
    }

    public static void changePersonalStyle(String newPersonalStyleId) {
        DynamicObject chartPageStatus = getChartPageStatus();
        if (chartPageStatus != null) {
            // The personal style is stored as a loaded reference; an id with no row stores null.
            chartPageStatus.set("personalstyle", HOMS_PERSONAL_STYLE.loadDynamicObject(new QFilter("id", "=", Long.parseLong(newPersonalStyleId))));
            HOMS_CHARTPAGESTAUS.save(new DynamicObject[]{chartPageStatus});
        }
    }

    /**
     * Builds the legend for a chart style from the card style of its first entry: a title from
     * that card style's dimension name plus a list of LegendData. An entry-less chart style or one
     * with no legend gives an empty map.
     */
    public static Map<String, Object> queryLegendByChartId(String chartStyleId) {
        DynamicObject dynamicObject = HOMS_CHRAT_STYLE.loadDynamicObject(new QFilter("id", "=", Long.parseLong(chartStyleId)));
        DynamicObjectCollection chartstyleentry = dynamicObject.getDynamicObjectCollection("chartstyleentry");
        if (chartstyleentry.isEmpty()) {
            return new HashMap<>();
        }
        DynamicObject cardDynamicObject = chartstyleentry.get(0);
        String cardStyleId = cardDynamicObject.getString("cardstyle.id");

        Map<String, List<OrgChartLegendBO>> legendByCardStyle = OrgChartNewServiceHelper.getLegendByCardStyle(Collections.singletonList(cardStyleId));
        if (legendByCardStyle == null) {
            return new HashMap<>();
        }
        List<OrgChartLegendBO> orgChartLegendBOS = legendByCardStyle.get(cardStyleId);
        if (orgChartLegendBOS == null || orgChartLegendBOS.isEmpty()) {
            return new HashMap<>();
        }
        List<LegendData> resultList = new ArrayList<>(orgChartLegendBOS.size());
        orgChartLegendBOS.forEach(bo -> resultList.add(LegendData.fromOrgChartLegendBO(bo)));
        Map<String, Object> result = new HashMap<>();
        result.put("title", ColorSchemaRuleServiceHelper.getDimensionName(cardStyleId));
        result.put("list", resultList);
        return result;
    }

    /**
     * Takes the card style of the chart style's first entry; with no entries the fixed id "1011"
     * is returned.
     */
    public static String getCardIdByChartId(String charStyleId) {
        DynamicObject dynamicObject = HOMS_CHRAT_STYLE.loadDynamicObject(new QFilter("id", "=", Long.parseLong(charStyleId)));
        DynamicObjectCollection chartstyleentry = dynamicObject.getDynamicObjectCollection("chartstyleentry");

        if (chartstyleentry.isEmpty()) {
            return "1011";
        }
        DynamicObject cardDynamicObject = chartstyleentry.get(0);
        return String.valueOf(cardDynamicObject.getLong("cardstyle.id"));
    }

    /**
     * Collects node ids breadth-first, root first and then layer by layer. Example: root R with
     * children A and B, where A has child C, gives [R, A, B, C]. Null child lists and null
     * children are skipped; a null root gives an empty list.
     */
    public static List<String> getOrgIdsFromOrgChartData(OrgChartData orgChartData) {
        if (orgChartData == null) {
            return new ArrayList<>();
        }
        Queue<OrgChartData> queue = new LinkedList<>();
        queue.offer(orgChartData);
        List<String> result = new LinkedList<>();
        result.add(orgChartData.getId());
        while (!queue.isEmpty()) {
            int size = queue.size();
            while (size-- > 0) {
                OrgChartData poll = queue.poll();
                if (poll.getChildren() == null) {
                    continue;
                }
                for (OrgChartData node : poll.getChildren()) {
                    if (node == null) {
                        continue;
                    }
                    result.add(node.getId());
                    queue.offer(node);
                }
            }
        }

        return result;
    }

    /**
     * Asks the hrpi service for employee and position relations of the given organisations at the
     * date and turns each entry into an InfoList with a fresh id from idCreator. Only the data
     * under the first organisation id is read. Any exception is logged and whatever was gathered
     * so far is returned; date is dereferenced before the try block, so a null date throws to the
     * caller.
     */
    public static List<OrgChartDetailData.InfoList> getPersonalData(List<Long> adminOrgList, IdCreator idCreator, Date date) {
        Map<String, Object> map = new HashMap<>();
        map.put("sign", "adminorg");
        map.put("signList", adminOrgList);
        map.put("dateOne", date.getTime());
        map.put("qTimeModel", "-1");
        List<OrgChartDetailData.InfoList> infoLists = new ArrayList<>();
        try {
            Object result = DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "listEmpOrgRelByPos", new Object[]{map});
            if (result instanceof Map) {
                Map<String, Object> resultMap = (Map<String, Object>) result;
                Object success = resultMap.get("success");
                if (success instanceof Boolean && (Boolean) success) {
                    // An empty adminOrgList makes get(0) throw, which the catch below turns into
                    // an empty result.
                    Object data = ((Map<?, ?>) resultMap.get("data")).get(String.valueOf(adminOrgList.get(0)));
                    if (data instanceof List) {
                        List<?> listdata = (List<?>) data;
                        for (Object listdatum : listdata) {
                            if (listdatum instanceof Map) {
                                OrgChartDetailData.InfoList infoList = new OrgChartDetailData.InfoList();
                                Map<?, ?> listMap = (Map<?, ?>) listdatum;
                                infoList.setId(String.valueOf(idCreator.getId()));
                                infoList.setName((String) ((Map<?, ?>) listMap.get("hrpi_person")).get("name"));
                                infoList.setNumber((String) ((Map<?, ?>) listMap.get("hrpi_person")).get("number"));
                                infoList.setImg(HRImageUrlUtil.getImageFullUrl((String) ((Map<?, ?>) listMap.get("hrpi_person")).get("headsculpture")));
                                Map<String, Object> empposorgrel = (Map<String, Object>) listMap.get("hrpi_empposorgrel");
                                // postype_id and depemp_id are cast to Long; a value of another
                                // type throws ClassCastException, which ends the loop through the
                                // outer catch.
                                infoList.setPosTypeId((Long) empposorgrel.get("postype_id"));
                                infoList.setPosType((String) empposorgrel.get("postype"));
                                infoList.setDepEmpId((Long) empposorgrel.get("depemp_id"));
                                infoList.setIsPrimary((String) empposorgrel.get("isprimary"));
                                Object postTypeId = ((Map<?, ?>) listMap.get("hrpi_empposorgrel")).get("postype_id");
                                if (postTypeId instanceof Long) {
                                    // Only position type 1020 adds a tag; its label is a localized
                                    // resource string and its style is the shared default map.
                                    if (((Long) postTypeId).equals(1020L)) {
                                        OrgChartDetailData.Tag tag = new OrgChartDetailData.Tag();
                                        tag.setColor("#212121");
                                        tag.setStyle(TAG_DEFAULT_STYLE);
                                        tag.setInfo(ResManager.loadKDString("兼职", "NewChartHelper_2", "odc-homs-formplugin", new Object[0]));
                                        tag.setId(String.valueOf(idCreator.getId()));
                                        infoList.getTags().add(tag);
                                    }
                                }

                                infoLists.add(infoList);
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            LOG.error("getPersonalData error", ex);
        }

        return infoLists;

    }


    /**
     * Counts organisations below adminBoId in the structure project at the date, restricted to
     * permOrgs. It finds the organisation's structlongnumber, collects every organisation whose
     * long number starts with it, keeps permitted ones, excludes the organisation itself, and
     * counts enabled details by standard type. Both counts stay 0 when the organisation is not
     * found.
     */
    public static Map<String, Integer> getDownCompany(String structProjectId, String adminBoId, Date date, List<Long> permOrgs) {
        Map<String, Integer> map = new HashMap<>();
        map.put("companyCount", 0);
        map.put("departmentCount", 0);
        DynamicObject[] query = HOMS_ADMIN_STRUCT.query("structlongnumber",
                new QFilter[]{new QFilter("structproject", "=", Long.parseLong(structProjectId)),
                        new QFilter("adminorg", "=", Long.parseLong(adminBoId)),
                        QFilterHelper.createValidHisVersionFilterByOnePoint(date)});
        if (query == null || query.length == 0) {
            return map;
        }
        String structLongNumber = query[0].getString("structlongnumber");
        DynamicObject[] adminOrgIdDyn = HOMS_ADMIN_STRUCT.query("adminorg.id",
                new QFilter[]{new QFilter("structproject", "=", Long.parseLong(structProjectId)),
                        QFilterHelper.createValidHisVersionFilterByOnePoint(date),
                        new QFilter("structlongnumber", "like", structLongNumber + "%")});
        if (adminOrgIdDyn == null || adminOrgIdDyn.length == 0) {
            return map;
        }

        // Ids not present in permOrgs are dropped; contains on a list is linear, so large
        // permission lists make this step slower.
        List<Long> allIds = Arrays.stream(adminOrgIdDyn).map(dyn1 -> dyn1.getLong("adminorg.id")).filter(permOrgs::contains).collect(Collectors.toList());


        DynamicObject[] adminList = HOMS_ADMIN_DEDETAIL.query("adminorgtype.adminorgtypestd.id",
                new QFilter[]{QFilterHelper.createValidHisVersionFilterByOnePoint(date),
                        QFilterHelper.createEnabledFilter(),
                        new QFilter("boid", "!=", Long.parseLong(adminBoId)),
                        new QFilter("boid", "in", allIds),
                });
        int companyCount = 0;
        int departmentCount = 0;
        for (DynamicObject dyn : adminList) {
            // Standard type 1020 adds to companyCount and 1040 to departmentCount; other types are
            // not counted.
            if (dyn.getLong("adminorgtype.adminorgtypestd.id") == 1020L) {
                companyCount++;
            }
            if (dyn.getLong("adminorgtype.adminorgtypestd.id") == 1040L) {
                departmentCount++;
            }
        }

        map.put("companyCount", companyCount);
        map.put("departmentCount", departmentCount);

        return map;
    }

    /**
     * Exactly one export button is shown: exportnoppt when noPPT is true, export otherwise.
     */
    public static void showOrHideExport(IFormView thatView, boolean noPPT) {
        if (noPPT) {
            thatView.setVisible(Boolean.FALSE, new String[]{"export"});
            thatView.setVisible(Boolean.TRUE, new String[]{"exportnoppt"});
        } else {
            thatView.setVisible(Boolean.TRUE, new String[]{"export"});
            thatView.setVisible(Boolean.FALSE, new String[]{"exportnoppt"});
        }

    }

    /**
     * Looks up the colordimension combo property in the card style entity metadata loaded at class
     * init and returns what getItemByName gives for the given name.
     */
    public static String getComValue(String value) {
        ComboProp comboProp = (ComboProp) properties.get("colordimension");
        return comboProp.getItemByName(value);
    }


}
