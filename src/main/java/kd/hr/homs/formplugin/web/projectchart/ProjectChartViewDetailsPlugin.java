/*
 * Handles the events that the project chart page's two custom controls raise and dispatches them
 * by event name in customEvent: "customcontrolap" is the main chart and "customcontrolap1" is the
 * advanced search. Some events send data straight back to one or both controls. Others open an F7
 * list of organizations or chart styles with a close callback, and closedCallBack routes the
 * selection to a handler that reports it to the search control. Viewing team details first checks
 * a query permission, then loads the team record valid on the given date and opens it in a new
 * tab.
 */
package kd.hr.homs.formplugin.web.projectchart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.homs.business.service.orgchart.CommonOrgChartServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.business.service.orgchart.ProjectChartServiceHelper;
import kd.hr.homs.common.constants.orgchart.ProjectChartConstants;
import kd.hr.homs.common.model.ChartStyle;

/**
 * Hr-homs-项目图插件类
 *
 */
public class ProjectChartViewDetailsPlugin extends ProjectChartBase {
    /**
     * Used only when opening team details, to log the incoming boid and date and the record that
     * was found.
     */
    private static final Log LOG = LogFactory.getLog(ProjectChartViewDetailsPlugin.class);
    @Override
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        // Switching on a null event name throws NullPointerException; any unknown name falls to
        // default and does nothing.
        switch (operateName){
            case "viewdetails":
                openOrgDetail(eventArgs);
                break;
            case "openOrgChartStyleF7":
                openOrgChartStyleF7();
                break;
            case "dataRouteKey":
                dataRoute(eventArgs);
                break;
            case "projectChartPermQuery":
                permQuery();
                break;
            case "closeProjectChart":
            	this.getView().close();
            	break;
            case "openOrgF7":
            	// The event arguments are a JSON object whose "orgs" array holds the organizations
            	// already chosen, which become the F7's preselected rows.
            	JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
            	JSONArray orgList = jsonObject.getJSONArray("orgs");
            	openOrgF7(orgList);
            	break;
            case "addChartExportOperateLog":
            	// The operation name passed here is always "addChartExportOperateLog", since only
            	// that case reaches this line.
            	CommonOrgChartServiceHelper.addChartExportOperateLog("homs_projectchart", operateName);
            	break;
            default:
                break;
        }
    }
    
    private void openOrgF7(JSONArray orgList) {
		// The list offers enabled organizations only, limited to the project chart's default
		// organization ids and sorted by number ascending.
		QFilter filterEnable = new QFilter("enable", "=", "1");
        QFilter initFilter = new QFilter("id", "in", OrgChartServiceHelper.getDefaultOrg("homs_projectchart"));
        filterEnable.and(initFilter);
        ListShowParameter showParameter = OrgChartServiceHelper.getListShowParameter("bos_org", "bos_listf7", filterEnable, "number asc");
        showParameter.setListSelectedRowCollection(OrgChartServiceHelper.getListSelectedRowCollection(orgList));
        showParameter.setMultiSelect(true);
        showParameter.setCaption(ResManager.loadKDString("组织体系管理组织", "ProjectChartViewDetailsPlugin_1", "odc-homs-formplugin", new Object[0]));
        // The action id "openOrgF7" must match the string tested in closedCallBack, or the
        // confirmed selection is never handled.
        showParameter.setCloseCallBack(new CloseCallBack(this, "openOrgF7"));
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
	}
    
    /**
    * 高级查询组件权限初始化
    */
    private void permQuery() {
    	// ProjectChartServiceHelper fills this map in place, and the same map is then sent to the
    	// search control and the main control under one event key.
    	Map<String, Object> result = new HashMap<>(16);
    	// 项目图高级查询权限查询
    	ProjectChartServiceHelper.projectChartPermQuery(result);
    	OrgChartServiceHelper.setSimpleDataForSearchCustomControl("projectChartPermQuery", result, (CustomControl) getView().getControl("customcontrolap1"));
    	OrgChartServiceHelper.setSimpleDataForCustomControl("projectChartPermQuery", result, (CustomControl) getView().getControl("customcontrolap"));
    }

    /**
     * 根据目标控件数据渲染
     */
    private void dataRoute(String eventArgs) {
        JSONObject parseObject = JSONObject.parseObject(eventArgs);
        // A routeTarget of 1 renders only the main chart and 2 only the advanced search; any other
        // value sends the same data to both controls.
        Integer routeTarget = parseObject.getInteger("routeTarget");
        // The "data" value is forwarded as a raw string and is not parsed here.
        String data = parseObject.getString("data");
        Map<String, Object> dataInfo = new HashMap<>();
        dataInfo.put("data", data);
        switch (routeTarget){
            case 1://主屏幕渲染
                OrgChartServiceHelper.setSimpleDataForCustomControl("dataRouteKey", dataInfo, (CustomControl) getView().getControl("customcontrolap"));
                break;
            case 2://高级查询渲染
                OrgChartServiceHelper.setSimpleDataForSearchCustomControl("dataRouteKey", dataInfo, (CustomControl) getView().getControl("customcontrolap1"));
                break;
            default://全部渲染
                OrgChartServiceHelper.setSimpleDataForCustomControl("dataRouteKey", dataInfo, (CustomControl) getView().getControl("customcontrolap"));
                OrgChartServiceHelper.setSimpleDataForSearchCustomControl("dataRouteKey", dataInfo, (CustomControl) getView().getControl("customcontrolap1"));
                break;
        }
    }
    
    private void openOrgChartStyleF7() {
		AuthorizedOrgResultWithSub permOrgResult = getPermOrgResultWithSub(this, this.getView());
		List<Long> projectPermOrgIds = getPermProjectOrgs(this);
		// The style ids come from the user's authorized admin organizations and their project
		// organizations, taken for the default card dimension.
		Set<String> permChartStyleIds = ProjectChartServiceHelper.getChartStyleIds(permOrgResult, projectPermOrgIds, ProjectChartConstants.DEFAULT_CARD_DIMENSION_ID);
		QFilter filterEnable = new QFilter("enable", "=", "1");
		// Id "1003" is added to whatever ids are permitted, so the set is never empty when the
		// emptiness check runs; every id is parsed with Long.parseLong, and a non-numeric id
		// throws NumberFormatException.
		permChartStyleIds.add("1003");
		List<Long> newChartStyleIds = new ArrayList<>();
		if(!CollectionUtils.isEmpty(permChartStyleIds)) {
			newChartStyleIds = permChartStyleIds.stream().map(Long::parseLong).collect(Collectors.toList());
		}
        QFilter initFilter = new QFilter("id", "in", newChartStyleIds);
        filterEnable.and(initFilter);
        ListShowParameter showParameter = OrgChartServiceHelper.getListShowParameter("homs_chartstyle", "bos_listf7", filterEnable, "number asc");
        // Action id "openOrgChartStyleF7" sends the chosen row to afterSelectChartStyle through
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "openOrgChartStyleF7"));
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
	}
    
    private void openOrgDetail(String eventArgs) {
    	String appId = BizAppServiceHelp.getAppIdByFormNum("homs_projectchart");
		// The result of this check for the current user on the project chart form decides between
		// an error notification and opening the details.
		boolean hasclickqueryperm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "11", appId, "homs_projectchart", "2O23MLUIT2BS");
		if (!hasclickqueryperm) {
			this.getView().showErrorNotification( ResManager.loadKDString("您没有“项目团队详情”的“查询”权限，如有需要，请联系管理员。", "ProjectChartViewDetailsPlugin_2", "odc-homs-formplugin", new Object[0]));
		} else {
			openOrgDetailsView(eventArgs);
		}
    }
    
    private void openOrgDetailsView(String eventArgs) {
    	JSONObject jsonObject = JSONObject.parseObject(eventArgs);
    	Long boId = jsonObject.getLong("boid");
    	Date date = jsonObject.getDate("date");
    	LOG.info("ProjectChartViewDetailsPlugin.openOrgDetailsView boid:{},date:{}", boId, date);
		// Details open only when boid is nonzero and a date is present; otherwise nothing is shown
		// and no message appears.
		if (boId != 0L && !HRObjectUtils.isEmpty(date)) {
			DynamicObject info = getAdminOrgInfo(boId, date);
			LOG.info("ProjectChartViewDetailsPlugin info:{}", info);
			// If no team record is valid on that date, the method returns silently.
			if (!HRObjectUtils.isEmpty(info)) {
				BaseShowParameter bsp = new BaseShowParameter();
				bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				bsp.setFormId("haos_projteambaseinfo");
				bsp.setCustomParam("hideSafeInfo", "1");
				// The business id is passed both as currentObjectPKId and as boid, while the
				// page's primary key is the id of the dated record found by getAdminOrgInfo.
				bsp.setCustomParam("currentObjectPKId", boId.toString());
				bsp.setCustomParam("boid", boId.toString());
				bsp.setCustomParam("searchdate", date);
				bsp.setPkId(info.getLong("id"));
				String orgDetails = ResManager.loadKDString("项目团队", "ProjectChartViewDetailsPlugin_0", "odc-homs-formplugin", new Object[0]);
				// The caption joins the localized label and the record name with a hyphen, so a
				// team named "Alpha" gets "项目团队-Alpha".
				bsp.setCaption(orgDetails + "-" + info.getString("name"));
				this.getView().showForm(bsp);
			}
		}
    }
    
	/**
	 * Finds the record of team boid whose effective range contains the date, counting both ends: a
	 * row with bsed on or before the date and bsled on or after it matches, and queryOne returns a
	 * single row with id and name.
	 */
	private DynamicObject getAdminOrgInfo(Long boid, Date date) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
		QFilter boidFilter = new QFilter("boid", "=", boid);
		QFilter bsedFilter = new QFilter("bsed", "<=", date);
		QFilter bsledFilter = new QFilter("bsled", ">=", date);
		return serviceHelper.queryOne("id,name", new QFilter[] { boidFilter, bsedFilter, bsledFilter });
	}
	
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		// Action ids other than the two set by the F7 openers are ignored.
		if("openOrgChartStyleF7".equals(actionId)) {
			afterSelectChartStyle(closedCallBackEvent);
		}else if("openOrgF7".equals(actionId)) {
			afterOrgF7Select(closedCallBackEvent);
		}
    }
	
	private void afterOrgF7Select(ClosedCallBackEvent closedCallBackEvent) {
		//获取值
		ListSelectedRowCollection collection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		// A cancelled or empty selection changes nothing, so the cached "newOrgId" keeps its
		// earlier value.
		if (!CollectionUtils.isEmpty(collection)) {
			List<JSONObject> orgTeamInfos = Lists.newArrayListWithExpectedSize(collection.size());
			List<String> orgIds = Lists.newArrayListWithExpectedSize(collection.size());
			collection.forEach(org -> {
				JSONObject orgTeamInfo = new JSONObject();
				// Each id is stored as a string both in the JSON sent to the page and in orgIds,
				// so the two lists stay in the same order.
				orgTeamInfo.put("id", String.valueOf(org.getPrimaryKeyValue()));
				orgTeamInfo.put("name", org.getName());
				orgTeamInfo.put("number", org.getNumber());
				orgIds.add(org.getPrimaryKeyValue().toString());
				orgTeamInfos.add(orgTeamInfo);
			});
			Map<String, Object> result = new HashMap<>();
			result.put("orgs", orgTeamInfos);
			// The cache holds the selected ids as a JSON string array, for example ["101","102"]
			// for two picks.
			this.getPageCache().put("newOrgId", JSONObject.toJSONString(orgIds));
			CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap1");
			// 通知页面，项目团队F7点击确定之后
			OrgChartServiceHelper.setSimpleDataForSearchCustomControl("openOrgF7", result, customcontrol);
		}
	}
	
	private void afterSelectChartStyle(ClosedCallBackEvent closedCallBackEvent) {
		ListSelectedRowCollection collection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		if (!CollectionUtils.isEmpty(collection)) {
			Map<String, Object> data = new HashMap<>();
			// Only the first selected row is used; if getChartStyles returns no entry for that id,
			// the control receives null as its "data" value.
			String chartStyleId = collection.get(0).getPrimaryKeyValue().toString();
			List<String> chartStyleIds = new ArrayList<>();
			chartStyleIds.add(chartStyleId);
			Map<String, ChartStyle> map = OrgChartServiceHelper.getChartStyles(chartStyleIds);
			data.put("data", map.get(chartStyleId));
			CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap1");
			// 通知页面，样式数据发送成功
			OrgChartServiceHelper.setSimpleDataForSearchCustomControl("openOrgChartStyleF7", data, customcontrol);
		}
	}
}
