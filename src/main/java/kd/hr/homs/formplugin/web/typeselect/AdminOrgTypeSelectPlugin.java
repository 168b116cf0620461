/*
 * Shows a pop-up in which the user picks one administrative organization type from radio buttons
 * built at runtime. getOrgTypeDys queries enabled types with status "C", narrows them by the
 * parent organization type and by permission custom parameters, and orders them by standard type
 * then id. That same query feeds both loadCustomControlMetas, which builds the radio controls, and
 * getEntityType, which registers one text property per type. On OK the selected id is checked
 * against the parent organization's standard type, possibly after a confirm dialog, and then
 * returned to the parent view. A per-user "don't show again" list kept in the "homs" app cache
 * decides which user-guide panel is visible.
 */
package kd.hr.homs.formplugin.web.typeselect;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.homs.common.constants.fastchg.OrgFastChgBillConstants;

public class AdminOrgTypeSelectPlugin extends HRDynamicFormBasePlugin {
	/**
	 * Id and key of the dynamic panel; it must match the panel container on the form, since
	 * loadCustomControlMetas sends its items under this id.
	 */
	private static final String PANEL_KEY = "flexpanelap";
	/**
	 * Shared group field of all generated radios; the selected radio's id is read from this field.
	 */
	private static final String RADIOGOUP_KEY = "radiogroupfield";
	private static final String LABEL_CLOSE = "labelclose";
	private static final String BTN_OK = "btnok";
	private static final String PANEL_USERGUIDE = "flexpanelap2";
	private static final String CHK_TIPNOMORE = "checkboxfield";
	private static final Log logger = LogFactory.getLog(AdminOrgTypeSelectPlugin.class);
	/**
	 * Cache key of the list of user ids who ticked "don't show again".
	 */
	public static final String SELECT_ORG_TYPE = "haos_selectorgtype_userguide";
	public static final String CURRENT_PROJECT = "hrmp-haos-formplugin";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[] {BTN_OK});
		addClickListeners(new String[] {LABEL_CLOSE});
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
		FormShowParameter parameter = (FormShowParameter)args.getSource();
		DynamicObject[] results = getOrgTypeDys(parameter);
		FlexPanelAp panel = createPanel(results);
		Map<String, Object> mapHead = new HashMap<>();
		mapHead.put("id", PANEL_KEY);
		// The panel metadata is serialized so each radio item can be rewritten before it is handed
		// to the client.
		List<Map<String, Object>> items = (List<Map<String, Object>>)panel.createControl().get("items");
		for (Map<String, Object> item : items) {
			Map<String, Object> subItem = (Map<String, Object>)item.get("item");
			String type = (String)subItem.get("type");
			if (HRStringUtils.equals(type, "radio")) {
				// Putting every radio into one group makes them mutually exclusive and makes each
				// choice write its id into RADIOGOUP_KEY.
				subItem.put("group", RADIOGOUP_KEY);
			}
		}
		mapHead.put("items", items);
		args.getItems().add(mapHead);
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		// The user list comes from the app cache, so it is shared by every view of this form in
		// the "homs" cache and is null until someone first ticks the checkbox.
		ArrayList<String> users = (ArrayList<String>)HRAppCache.get("homs").get(SELECT_ORG_TYPE, List.class);
		if (users != null && users.contains(RequestContext.get().getUserId())) {
			// Users on the list see the compact panel "flexpanelap21" instead of the full guide
			// "flexpanelap2"; everyone else keeps the full guide only.
			getView().setVisible(Boolean.FALSE, PANEL_USERGUIDE);// 隐藏控件
			getView().setVisible(Boolean.TRUE, PANEL_USERGUIDE + "1");// 显示控件
		} else {
			getView().setVisible(Boolean.FALSE, PANEL_USERGUIDE + "1");// 隐藏控件
		}
	}

	/**
	 * 获取组织类型数据包
	 *
	 * @param parameter
	 * @return
	 */
	private DynamicObject[] getOrgTypeDys(FormShowParameter parameter) {
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and(new QFilter("status", "=", "C"));
		String parentOrgTypeStr = (String)parameter.getCustomParam("parentOrgType");
		String enable = (String)parameter.getCustomParam("enable");
		Boolean auth = (Boolean)parameter.getCustomParam("auth");
		// 上级组织类型
		if (!HRStringUtils.isEmpty(parentOrgTypeStr) && "1".equals(enable) && auth != null && auth) {
			Long parentOrgType = Long.valueOf(parentOrgTypeStr);
			if (parentOrgType.equals(OrgFastChgBillConstants.ID_ORGTYPE_GROUP)) {
				// 全选
			} else if (parentOrgType.equals(OrgFastChgBillConstants.ID_ORGTYPE_COMPANY)) {
				// Under a company, only standard types 1020, 1030 and 1040 are offered; under a
				// department, only 1030 and 1040; under a group or a region, nothing is removed.
				filter.and(new QFilter("adminorgtypestd", "in", new long[] {1020, 1030, 1040}));
			} else if (parentOrgType.equals(OrgFastChgBillConstants.ID_ORGTYPE_REGION)) {
				// 全选
			} else if (parentOrgType.equals(OrgFastChgBillConstants.ID_ORGTYPE_DEPARTMENT)) {
				filter.and(new QFilter("adminorgtypestd", "in", new long[] {1030, 1040}));
			}
		}
		// 管理权限限制
		Boolean orgFilter = (Boolean)parameter.getCustomParam("orgFilter");
		// With master_org given, the types come from that org's base data; otherwise a user
		// without all-org HR permission is limited to types usable by the orgs they hold.
		if (orgFilter != null && orgFilter) {
			String orgid = (String)parameter.getCustomParam("master_org");
			if (!StringUtils.isEmpty(orgid)) {
				// 有主数据，要根据主数据来源限制组织类型范围
				filter.and(BaseDataHelper.getBaseDataFilter("haos_adminorgtype", Long.parseLong(orgid)));
			} else {
				HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
				if (!hrPermOrg.hasAllOrgPerm()) {
					// 有管理权限限制且未拥有全部权限，要根据组织权限来限制组织类型范围
					filter.and(BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgtype",
							hrPermOrg.getHasPermOrgs()));
				}
			}
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
		// The order by standard type and then id fixes the order of the radios and of the
		// registered properties, because both consume this query.
		DynamicObject[] results = serviceHelper.query(filter.toArray(), "adminorgtypestd, id asc");
		return results;
	}

	/**
	 * 创建Panel
	 *
	 * @param orgTypeDys
	 * @return
	 */
	private FlexPanelAp createPanel(DynamicObject[] orgTypeDys) {
		FlexPanelAp panel = new FlexPanelAp();
		panel.setId(PANEL_KEY);
		panel.setKey(PANEL_KEY);
		for (DynamicObject dy : orgTypeDys) {
			FieldAp radioField = getRadioField(dy.getString("id"), dy.getString("name"));
			// 设置控件样式
			radioField = modifyStyle(radioField, orgTypeDys.length);
			panel.getItems().add(radioField);
		}
		return panel;
	}

	private FieldAp modifyStyle(FieldAp radioField, int length) {
		Style style = new Style();
		Margin margin = new Margin();
		// 控件宽度
		radioField.setWidth(new LocaleString("120px"));
		// The method is reached only from inside the loop over query results, so length is at
		// least 1 and 100 / length cannot divide by zero. Example: 3 types give 100/3 - 15 = 18px
		// top and bottom in one column.
		if (length < 6) {// 如果数量小于6个，单列显示
			margin.setLeft("145px");
			margin.setTop(100 / length - 15 + "px");
			margin.setBottom(100 / length - 15 + "px");
		} else {// 否则多列显示
			margin.setLeft("55px");
			margin.setRight("0px");
			// From 6 types on, rows are (length + 1) / 2, i.e. two columns. Example: 8 types give
			// 100/4 - 15 = 10px; 20 types give 100/10 - 15 = -5, so the 1px fallback is used
			// instead.
			int size = 100 / ((length + 1) / 2) - 15;
			if (size > 0) {
				margin.setTop(100 / ((length + 1) / 2) - 15 + "px");
				margin.setBottom(100 / ((length + 1) / 2) - 15 + "px");
			} else {
				margin.setTop("1px");
				margin.setBottom("1px");
			}
		}
		style.setMargin(margin);
		radioField.setStyle(style);
		return radioField;
	}

	/**
	 * 生成单选按钮
	 *
	 * @param id
	 * @param name
	 * @return
	 */
	private FieldAp getRadioField(String id, String name) {
		FieldAp fieldAp = new FieldAp();
		fieldAp.setId(id);
		fieldAp.setKey(id);
		fieldAp.setName(new LocaleString(name));
		fieldAp.setAutoWrap(false);
		RadioField rf = new RadioField();
		rf.setId(id);
		rf.setKey(id);
		rf.setName(new LocaleString(name));
		// The item of the radio field is its own id, so selecting it stores that id in the group
		// field.
		rf.setItems(id);
		fieldAp.setField(rf);
		return fieldAp;
	}

	/**
	 * 根据数据包动态生成实体
	 *
	 * @param args
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs args) {
		MainEntityType oldMainType = args.getOriginalEntityType();
		MainEntityType newMainType = null;
		// 克隆类型
		try {
			// If cloning fails, newMainType stays null, the properties are skipped, and null is
			// handed to the args.
			newMainType = (MainEntityType)oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			logger.error(exp.getMessage());
		}
		// 生成属性
		DynamicObject[] orgTypes = getOrgTypeDys(getView().getFormShowParameter());
		for (DynamicObject dy : orgTypes) {
			String txtHidden = dy.getString("name");
			TextProp textProp = new TextProp();
			textProp.setName(txtHidden);
			if (newMainType != null) {
				newMainType.registerSimpleProperty(textProp);
			}
		}
		// 加载实体到模型
		args.setNewEntityType(newMainType);
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control)evt.getSource();
		String clickingButton = source.getKey();
		// Only btnok and labelclose have listeners, so every other click here is OK.
		if (clickingButton.equals(LABEL_CLOSE)) {
			getView().setVisible(Boolean.FALSE, PANEL_USERGUIDE);// 隐藏控件
			getView().setVisible(Boolean.TRUE, PANEL_USERGUIDE + "1");// 显示控件
		} else {
			if ((Boolean)getModel().getValue(CHK_TIPNOMORE)) {
				setTipNomore();
			}
			// The check treats both null and 0 as "nothing selected".
			Long createOrgTypeId = getAdminOrgTypeId();
			if (createOrgTypeId == null || createOrgTypeId.equals(0L)) {
				getView().showErrorNotification(
						ResManager.loadKDString("请选择行政组织类型。", "AdminOrgSelectOrgtypePlugIn_1", "hrmp-haos-formplugin"));
				return;
			}
			// When the chosen type ranks above the organization picked in the tree, the user must
			// confirm; confirmCallBack then finishes the same way.
			if (isOrgAllowed()) {
				showPage(true, createOrgTypeId);
			} else {
				ConfirmCallBackListener confirmCallBackListener =
						new ConfirmCallBackListener("callBackId", this);
				getView().showConfirm(
						ResManager.loadKDString("所选组织类型高于左侧行政组织树所定位组织，是否继续？",
								"AdminOrgSelectOrgtypePlugIn_0", "hrmp-haos-formplugin"),
						MessageBoxOptions.OKCancel, confirmCallBackListener);
			}
		}
	}

	private void setTipNomore() {
		ArrayList<String> users = (ArrayList<String>)HRAppCache.get("homs").get(SELECT_ORG_TYPE, List.class);
		if (users == null) {
			users = new ArrayList<>();
		}
		// The current user id is appended and the whole list is written back to the shared cache.
		users.add(RequestContext.get().getUserId());
		HRAppCache.get("homs").put(SELECT_ORG_TYPE, users);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// Only this dialog's callback id and a Yes result continue; any other result leaves the
		// pop-up open.
		if (event.getCallBackId().equals("callBackId")
				&& event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
			Long createOrgTypeId = getAdminOrgTypeId();
			showPage(false, createOrgTypeId);
		}
	}

	/**
	 * 判断所选组织类型是否允许在左侧当前选中组织下创建
	 *
	 * @return
	 */
	private boolean isOrgAllowed() {
		Long createOrgTypeId = getAdminOrgTypeId();

		HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
		QFilter filter = new QFilter("id", "=", createOrgTypeId);
		DynamicObject dy = helper.queryOne("adminorgtypestd.id", new QFilter[] {filter});
		Long stdId = dy.getLong("adminorgtypestd.id");
		// 获得左侧当前选中组织的组织类型
		Long orgtypestdId = this.getParentOrgTypeId();
		return this.isContains(orgtypestdId, stdId);
	}

	/**
	 * 获取上级组织的组织类型标准id
	 *
	 * @return
	 */
	private Long getParentOrgTypeId() {
		// 获得行政组织ID
		String adminOrgTypeId = (String)this.getView().getFormShowParameter().getCustomParam("parent");
		QFilter filter = new QFilter("id", "=", adminOrgTypeId);
		QFilter[] filters = {filter};

		HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
		DynamicObject dy = helper.queryOne("adminorgtype.adminorgtypestd.id", filters);
		if (dy == null) {
			return null;
		}
		long orgtypestdId = dy.getLong("adminorgtype.adminorgtypestd.id");
		return orgtypestdId;

	}

	/**
	 * 判断行政组织树中选中组织是否为所创建组织的父节点
	 *
	 * @param parentTypeId:行政组织树中选中组织的组织类型
	 * @param targetId：所创建组织的组织类型
	 * @return
	 */
	private boolean isContains(Long parentTypeId, Long targetId) {
		// A missing or zero type on either side allows the selection. Otherwise a group or region
		// parent accepts any type, a company parent rejects a group, and a department parent
		// rejects a group or a company. Example: company parent with a department target gives
		// true; a parent of any other standard type gives false.
		if (parentTypeId == null || parentTypeId == 0L) {
			return true;
		} else if (targetId == null || targetId == 0L) {
			return true;
		}
		if (parentTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_GROUP)
				|| parentTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_REGION)) {
			return true;
		} else if (parentTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_COMPANY)) {
			// 不等于集团
			return !OrgFastChgBillConstants.ID_ORGTYPE_GROUP.equals(targetId);
		} else if (parentTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_DEPARTMENT)) {
			// 不等于集团或公司
			return !OrgFastChgBillConstants.ID_ORGTYPE_GROUP.equals(targetId)
					&& !OrgFastChgBillConstants.ID_ORGTYPE_COMPANY.equals(targetId);
		} else {
			return false;
		}

	}

	// 关闭当前弹窗，打开配置页面
	private void showPage(boolean allow, Long adminorglayerStdId) {
		// The standard type is resolved only to check that it maps to a known page; the value
		// returned to the parent is the selected type id passed in, not the page string.
		Long typeId = getAdminOrgTypeId();
		Long typeStdId = getOrgTypeStd(typeId);
		String pageInfoString = getOpenPageString(typeStdId);
		if (pageInfoString == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择一个行政组织类型。", "AdminOrgSelectOrgtypePlugIn_2", "hrmp-haos-formplugin"));
			return;
		}
		getView().returnDataToParent(adminorglayerStdId);
		IDataModel model = this.getModel();
		// Clearing the changed flag lets close() proceed without prompting about unsaved changes.
		model.setDataChanged(false);
		getView().close();
	}

	/**
	 * 根据组织id获取组织类型标准id
	 *
	 * @param typeId
	 * @return
	 */
	public Long getOrgTypeStd(Long typeId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
		QFilter filter = new QFilter("id", "=", typeId);
		DynamicObject dy = helper.queryOne("adminorgtypestd.id", new QFilter[] {filter});
		return dy.getLong("adminorgtypestd.id");
	}

	/**
	 * 取当前组织类型ID
	 *
	 * @return
	 */
	private Long getAdminOrgTypeId() {
		Long key = ((Long)getModel().getDataEntity().getLong(RADIOGOUP_KEY));
		return key;
	}

	/**
	 * 获取页面地址
	 *
	 * @param orgStd
	 * @return
	 */
	private String getOpenPageString(Long orgStd) {
		Long key = getAdminOrgTypeId();
		if (key == null) {
			return null;
		}
		// Only the four standard types group, region, company and department produce a value; any
		// other type yields null, and showPage then stops with a tip.
		if (OrgFastChgBillConstants.ID_ORGTYPE_GROUP.equals(orgStd)) {
			return "OrgFastChgBillConstants.PAGE_ORG_GROUP";
		} else if (OrgFastChgBillConstants.ID_ORGTYPE_REGION.equals(orgStd)) {
			return "OrgFastChgBillConstants.PAGE_ORG_REGION";
		} else if (OrgFastChgBillConstants.ID_ORGTYPE_COMPANY.equals(orgStd)) {
			return "OrgFastChgBillConstants.PAGE_ORG_COMPANY";
		} else if (OrgFastChgBillConstants.ID_ORGTYPE_DEPARTMENT.equals(orgStd)) {
			return "OrgFastChgBillConstants.PAGE_ORG_DEPARTMENT";
		}
		return null;
	}
}
