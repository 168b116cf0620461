/*
 * Runs the edit form of a structure-chart style bill (homs_chartstyle, plus the older
 * homs_position_chartstyle form), keeping the bill's card style entry and applicable-organization
 * entry in step with a custom control that renders the card styles. On a new bill,
 * afterCreateNewData pushes the chosen card dimension to the control; on a saved bill,
 * beforeBindData and afterBindData switch to VIEW and push the stored styles. When the control
 * raises "cardstyleselect", a lookup list of card styles opens, and closedCallBack writes the pick
 * into chartstyleentry for that dimension and pushes it back to the control. The orgteamadd
 * operation opens an organization lookup whose rows are added to chastyorgentry. State is shared
 * through the page cache: ORGTEAMTOENTRY, "carddimensionlist" (the cached dimension ids) and
 * "oldCarddimensionid" (used when a dimension change is undone).
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.homs.business.service.orgchart.OrgChartNewServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.formplugin.web.newcardstyle.vo.NewCardConfig;
import kd.hr.homs.formplugin.web.neworgchart.vo.NewChartHelper;

/**
 * 
 * homs_chartstyle   结构图样式
 *
 */
public class OrgChartStyleEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

	   /**
	    *  logger
	    */
	   private static final Log LOG = LogFactory.getLog(OrgChartStyleEditPlugin.class);

		/**
		 * Operation key that opens the applicable-organization lookup. beforeDoOperation checks it
		 * needs a card dimension, and afterDoOperation opens the list.
		 */
		private static final String ORGTEAMADD = "orgteamadd";
		/**
		 * Page-cache key. It holds "1" while a new, non-copied bill may seed its first
		 * chastyorgentry row from orgteam, and "0" once seeding is done or not wanted.
		 */
		private static final String ORGTEAMTOENTRY ="orgteamtoentry";
		private static final String FLAG = "flag";
		/**
		 * Card style id excluded with "!=" from the card style lookup filter in showCardStyleVie,
		 * so that record never appears in the list.
		 */
		private static final Long VIRTUAL_ORG_TYPE_ID = 1010L;
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		String formId = e.getFormShowParameter().getFormId();
		if (e.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
			if(HRStringUtils.equals(formId, "homs_position_chartstyle")){
				//兼容旧单据
				e.getFormShowParameter().setCaption(ResManager.loadKDString("新增关系结构样式","OrgChartStyleEditPlugin_10","odc-homs-formplugin",new Object[0]));
			}else{
				e.getFormShowParameter().setCaption(ResManager.loadKDString("新增结构图样式","OrgChartStyleEditPlugin_1","odc-homs-formplugin",new Object[0]));
			}
		}else if (OperationStatus.EDIT == e.getFormShowParameter().getStatus()){
			HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_chartstyle");
			// The primary key comes from the BaseShowParameter event source; only the name field
			// is loaded, because the caption needs nothing else.
			DynamicObject dy = helper.queryOne("name",(Object) ((BaseShowParameter)e.getSource()).getPkId());
			if(HRStringUtils.equals(formId, "homs_position_chartstyle")){
				//兼容旧单据
				String message = String.format(Locale.ROOT,
						ResManager.loadKDString("关系结构样式-%s","OrgChartStyleEditPlugin_11","odc-homs-formplugin",new Object[0]),
						dy.getString("name"));
				e.getFormShowParameter().setCaption(message);
			}else{
				String message = String.format(Locale.ROOT,
						ResManager.loadKDString("结构图样式-%s","OrgChartStyleEditPlugin_5","odc-homs-formplugin",new Object[0]),
						dy.getString("name"));
				e.getFormShowParameter().setCaption(message);
			}

		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		if (HRStringUtils.equals("carddimensionid",name)) {
			showConfirm(args);
		}

		if(HRStringUtils.equals("orgteam", name)){
			// Seeding happens only while the cache flag is "1", which beforeBindData sets only for
			// brand-new bills without the iscopy parameter. The flag is put back to "0" after
			// seeding, so it happens at most once.
			String orgteamToEntry = getPageCache().get(ORGTEAMTOENTRY);
			//如果是通过适用组织选中了内容，则需要在分录处插入第一条记录=适用组织
			if(HRStringUtils.isNotEmpty(orgteamToEntry) && HRStringUtils.equals("1", orgteamToEntry)){
				DynamicObject orgTeam = getModel().getDataEntity().getDynamicObject("orgteam");
				DynamicObjectCollection entryEntity = getModel().getEntryEntity("chastyorgentry");
				//如果有适用组织而且分录没有内容时
				if(!HRObjectUtils.isEmpty(orgTeam) && entryEntity.size() == 0){
					getModel().createNewEntryRow("chastyorgentry");
					getModel().setValue("adminorg",orgTeam,0);
					//适用组织下面的编号
					String orgNumber = orgTeam.getString("number");
					// The display number drops the first four characters of the org number. For
					// example, "ABCD1001" becomes "1001"; empty numbers or numbers of four
					// characters or fewer give null.
					getModel().setValue("adminorgnumber",HRStringUtils.isNotEmpty(orgNumber) && orgNumber.length() > 4 ? orgNumber.substring(4) : null,0);
					getPageCache().put(ORGTEAMTOENTRY,"0");
				}
			}
		}else if(HRStringUtils.equals("adminorg",name)){
			IDataModel dataModel = getModel();
			// The current row of chastyorgentry is the row whose adminorg changed, and the same
			// index is used to write the number back.
			int chaStyOrgEntryRowIndex = dataModel.getEntryCurrentRowIndex("chastyorgentry");
			DynamicObject org = (DynamicObject)dataModel.getValue("adminorg", chaStyOrgEntryRowIndex);
			String adminOrgNumber = null;
			if(!HRObjectUtils.isEmpty(org)) {
				String orgNumber = org.getString("number");
				if (HRStringUtils.isNotEmpty(orgNumber) && orgNumber.length() > 4){
					adminOrgNumber = orgNumber.substring(4);
				}
			}
			// Also written when the org was cleared, so the number column is emptied to null in
			// that case.
			dataModel.setValue("adminorgnumber", adminOrgNumber, chaStyOrgEntryRowIndex);
		}

	}
	
	/**
	 * Saves the previous dimension id under "oldCarddimensionid" before prompting, because the
	 * model already holds the new value when the dialog closes. On Cancel, confirmCallBack
	 * restores the saved id. Only the first change-set entry is read, and a null old value is
	 * cached as null.
	 */
	private void showConfirm(PropertyChangedArgs e) {
		DynamicObject oldDimension = (DynamicObject) e.getChangeSet()[0].getOldValue();
		getPageCache().put("oldCarddimensionid", oldDimension == null ? null : oldDimension.getString("id"));
		// The callback id "carddimensionidChange" routes the user's answer to confirmCallBack.
		ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("carddimensionidChange", this);
		final MessageBoxOptions options = MessageBoxOptions.OKCancel;
		this.getView().showConfirm(ResManager.loadKDString("若更换卡片维度,"
				+ " 已选择的卡片样式、所属组织和适用组织范围将被清空，"
				+ " 请确认是否继续？","OrgChartStyleEditPlugin_7","odc-homs-formplugin",new Object[0]), options, confirmCallBackListener);
		
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if("carddimensionidChange".equals(messageBoxClosedEvent.getCallBackId())){
			if(messageBoxClosedEvent.getResult()== MessageBoxResult.Yes) {
				// On confirmation, orgteam and both entries are cleared before the control is
				// rebuilt, matching what the confirmation message warns about. Choosing Cancel
				// sets the old dimension back without asking again.
				IDataModel model = getModel();
	            model.setValue("orgteam",null);
				DynamicObject dataEntity = model.getDataEntity(true);
				// Row counts are read before deleting. getIntArray(size) gives indices 0..size-1,
				// so one call removes every row; for example, size 3 gives {0,1,2}.
				int size = dataEntity.getDynamicObjectCollection("chastyorgentry").size();
				getModel().deleteEntryRows("chastyorgentry", getIntArray(size));
				int cardStyleEntrySize = dataEntity.getDynamicObjectCollection("chartstyleentry").size();
				getModel().deleteEntryRows("chartstyleentry", getIntArray(cardStyleEntrySize));
				getView().updateView("chastyorgentry");
				getView().updateView("chartstyleentry");

				// Pushes the new dimension, or the empty state if it was cleared, to the custom
				// control without init events.
				afterCarddimensionChange(false);
			} else {
				// The old id string from the page cache is set inside beginInit/endInit.
				// updateView then redraws the field with the restored value.
				getModel().beginInit();
				getModel().setValue("carddimensionid", getPageCache().get("oldCarddimensionid"));
				getModel().endInit();
				getView().updateView("carddimensionid");
			}
		}
	}

	/**
	 * Builds a one-element payload for the selected dimension: its id, its name in the current
	 * locale (falling back to the full LocaleString text) and its default color. It pushes this
	 * payload to customcontrolap under flag "carddimensionid". With no dimension, it sends a null
	 * list and empties chartstyleentry instead. Otherwise it caches the id list for closedCallBack
	 * and removes style rows of other dimensions through checkCardDimension.
	 */
	private void afterCarddimensionChange(boolean initevents) {
		DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("carddimensionid");
		if (HRObjectUtils.isEmpty(dynamicObject)) {
			setDataForCustomControl("carddimensionid", null,initevents,OrgChartNewServiceHelper.isUseNewStructureChart());
			getModel().deleteEntryData("chartstyleentry");
			return;
		}
		List<Map<String, Object>> numberList = new ArrayList<>();
		List<String> cardDimensionList = new ArrayList<>();
		Map<String, Object>  cardDimensionMap = new HashMap<>();
		cardDimensionMap.put("carddimensionId", dynamicObject.getString("id"));
		String localeValue = dynamicObject.getLocaleString("name").getLocaleValue();
		if (HRStringUtils.isEmpty(localeValue)) {
			cardDimensionMap.put("carddimensionName", dynamicObject.getLocaleString("name").toString());
		} else {
			cardDimensionMap.put("carddimensionName", localeValue);
		}
		// The default color is looked up in a static map keyed by the dimension id string. A
		// missing key yields null, and the null is still put into the payload.
		JSONObject defaultColor = OrgChartServiceHelper.CARDDIMENSION_ID_DEFAULT_COLOR.get(dynamicObject.getString("id"));
		cardDimensionMap.put("defaultColor", defaultColor);
		numberList.add(cardDimensionMap);//用于返回的卡片维度数据
		cardDimensionList.add(dynamicObject.get("id").toString());//用于与列表页面缓存的卡片维度进行比较
		// String.valueOf of the list gives text such as "[123]". closedCallBack matches lookup
		// action ids against this text with contains.
		getPageCache().put("carddimensionlist", String.valueOf(cardDimensionList));
		checkCardDimension(cardDimensionList);
		boolean newStructureChart = OrgChartNewServiceHelper.isUseNewStructureChart();

		// Only the new structure chart receives a default style rule and the selectable field
		// list. The old chart gets just id, name and default color.
		if (newStructureChart) {
			//设置默认样式数据
			cardDimensionMap.put("cardStyleRule",
					"{\"id\":\"10001\",\"name\":\"样式一\",\"card\":{\"border\":[1,\"#d9d9d9\",\"\",0],\"background\":\"#fff\",\"cardSize\":{\"w\":180,\"xSpace\":20,\"ySpace\":66,\"xSpace2r\":36,\"ySpace2v\": 36},\"mark\":{\"tag\":\"rect\",\"x\":0,\"y\":0,\"w\":\"1\",\"h\":28,\"rx\":0,\"fill\":\"#276FF5\",\"stroke\":\"#276FF5\"}},\"sortValues\":[\"0\",\"1\",\"3\",\"2\"],\"fieldGroupMap\":{\"0\":{\"toggleIcon\":false,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":false},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"w\":\"1\",\"h\":28,\"fontSize\":14,\"fontWeight\":600,\"color\":\"#fff\",\"valign\":\"center\",\"textAnchor\":\"middle\"}}},\"1\":{\"toggleIcon\":false,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":true,\"dy\":4},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"w\":\"2/3\",\"h\":18,\"dx\":4,\"fontSize\":12,\"color\":\"#212121\",\"valign\":\"center\",\"textAnchor\":\"start\",\"valueRule\":{\"onlyOne\":true,\"sort\":\"time\"}},\"2\":{\"tag\":\"img\",\"dy\":0,\"dx\":16,\"w\":36,\"h\":36,\"rx\":18}}},\"2\":{\"toggleIcon\":true,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":true},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"w\":\"1/2\",\"h\":18,\"fontSize\":12,\"color\":\"#212121\",\"valign\":\"center\",\"textAnchor\":\"start\"}}},\"3\":{\"toggleIcon\":false,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":true},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"w\":\"1\",\"h\":18,\"fontSize\":12,\"color\":\"#212121\",\"valign\":\"center\",\"textAnchor\":\"start\"}}}},\"defaultData\":{\"presetFields\":[\"name\",\"personname\",\"personavtor\",\"positionname\",\"personcount\"],\"showIcon\":1}}");
			cardDimensionMap.put("cardStyleSelectFields", new CardStyle().getCardStyleSelectFields());
		}

		// setMapDataForCustomControl always adds allFields, which queries homs_cardconfig for the
		// current dimension.
		setMapDataForCustomControl("carddimensionid",numberList,initevents,newStructureChart);
	}

	/**
	 * Returns an empty list when no dimension is set, otherwise one map from getDimensionMap.
	 * Unlike the payload in afterCarddimensionChange, it carries only id and name, with no color
	 * or style rule.
	 */
	private List<Map<String, Object>> getCardDimensionInfo() {
		DynamicObject row = this.getModel().getDataEntity().getDynamicObject("carddimensionid");
		List<Map<String, Object>> cardDimensionList = new ArrayList<>();
		if (!HRObjectUtils.isEmpty(row)) {
			Map<String, Object> cardDimensionMap = getDimensionMap(row);
			cardDimensionList.add(cardDimensionMap);
		}
		return cardDimensionList;
	}

	private Map<String, Object> getDimensionMap(DynamicObject row) {
		Map<String, Object> cardDimensionMap = new HashMap<>();
		cardDimensionMap.put("carddimensionId", row.getString("id"));
		// An empty value for the current locale falls back to the LocaleString's toString text.
		String localeValue = row.getLocaleString("name").getLocaleValue();
		if (HRStringUtils.isEmpty(localeValue)) {
			cardDimensionMap.put("carddimensionName", row.getLocaleString("name").toString());
		} else {
			cardDimensionMap.put("carddimensionName", localeValue);
		}
		return cardDimensionMap;
	}

	/**
	 * 校验更换后的卡片维度，删除不属于该维度的卡片样式分录
	 *
	 * @param cardDimensionList  更换后的卡片维度
	 */
	private void checkCardDimension(List<String> cardDimensionList) {
		DynamicObjectCollection cardStyleCollection = getModel().getEntryEntity("chartstyleentry");
		// 倒序遍历，删除行后不影响后续行的下标
		for(int index = cardStyleCollection.size() - 1; index >= 0; index--){
			// Rows are compared by dimension id string. With the single-element list built in
			// afterCarddimensionChange, every row that belongs to a different dimension is
			// deleted.
			DynamicObject dynamicObject = cardStyleCollection.get(index).getDynamicObject("carddimension");
			String id = dynamicObject.getString("id");
			if (!cardDimensionList.contains(id)){
				getModel().deleteEntryRow("chartstyleentry", index);
			}
		}
	}

	@Override
	public void customEvent(CustomEventArgs args) {
		if (HRStringUtils.equals("cardstyleselect", args.getEventName())) {
			String data = args.getEventArgs();
			Map map =  (Map) JSONObject.parse(data);
			Long cardDimensionId = Long.parseLong(map.get("carddimensionId").toString());
			showCardStyleVie(cardDimensionId);
			this.getView().setVisible(Boolean.valueOf(false), new String[]{ "bar_enable", "bar_disable"});
		}
	}

	/**
	 * Opens a modal, single-select lookup of card styles for one dimension. The list bill depends
	 * on the form and the new-chart switch: homs_chartstyle uses homs_cardstyle_new or
	 * homs_cardstyle, and homs_position_chartstyle uses homs_position_cardstyle. The dimension id
	 * becomes the close-callback action id, so closedCallBack knows which dimension the pick
	 * belongs to.
	 */
	private void showCardStyleVie(Long cardDimensionId) {
		ListShowParameter showParameter = new ListShowParameter();
		// 设置打开方式
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("bos_listf7");
		String formId = this.getView().getFormShowParameter().getFormId();
		boolean isNewStructChart = OrgChartNewServiceHelper.isUseNewStructureChart();
		if(HRStringUtils.equals("homs_chartstyle", formId)){
			if (isNewStructChart){
				showParameter.setBillFormId("homs_cardstyle_new");
			} else {
				showParameter.setBillFormId("homs_cardstyle");
			}
		} else if (HRStringUtils.equals("homs_position_chartstyle", formId)) {
			//兼容旧版单据
			showParameter.setBillFormId("homs_position_cardstyle");
		}
		StyleCss cssValue = new StyleCss();
		cssValue.setWidth("960px");
		cssValue.setHeight("620px");
		showParameter.getOpenStyle().setInlineStyleCss(cssValue);

		showParameter.setLookUp(true);
		showParameter.setShowTitle(false);
		// The base filter from buildCardStyleFilter limits the list to permitted style ids of this
		// dimension. enable=1 and the id exclusion are ANDed onto it afterwards.
		ListFilterParameter listFilterParameter = buildCardStyleFilter(cardDimensionId);
		showParameter.setListFilterParameter(listFilterParameter);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		enableFilter.and(new QFilter("id", "!=", VIRTUAL_ORG_TYPE_ID));

		//新结构图，添加过滤条件 1:外置样式 2:通用样式
		if (isNewStructChart && "homs_cardstyle_new".equals(showParameter.getBillFormId())){
				enableFilter.and(new QFilter("cardstyleflag", "in", Arrays.asList("1", "2")));
		} else if ("homs_cardstyle_new".equals(showParameter.getBillFormId())){
			// 旧结构图，不显示外置样式的
				enableFilter.and(new QFilter("cardstyleflag", "!=", "1"));
		}
		// Merges the permission and dimension filter with the enable and flag conditions, then
		// sorts by number ascending.
		listFilterParameter.setFilter(listFilterParameter.getFilter().and(enableFilter));
		listFilterParameter.setOrderBy("number asc");
		showParameter.setMultiSelect(false);

		// Passes the dimension id as text, for example "123", which closedCallBack compares with
		// the cached "carddimensionlist".
		CloseCallBack closeCallBack = new CloseCallBack(this, cardDimensionId.toString());
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * Loads the enabled homs_cardconfig rows of the current dimension, ordered by index, and maps
	 * each to a NewCardConfig. Only the field identified as "name" is marked not editable (isEdit
	 * 0). fieldtype must be integer text, or Integer.parseInt throws.
	 */
	private List<NewCardConfig> getAllFields() {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardconfig");
		// When no dimension is chosen this reads 0, the same value beforeDoOperation and
		// beforeF7Select treat as "no dimension", so the query then matches carddimension 0.
		long carddimensionid = this.getModel().getDataEntity(true).getLong("carddimensionid.id");
		QFilter cardDimensionFilter = new QFilter("carddimension", "=", carddimensionid);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		DynamicObject[] allFieldConfig = helper.queryOriginalArray("id,name,fieldidentifier,fieldtype,fieldgroup,iconcode,iconclassname,iconurl,index,sampledate", new QFilter[]{cardDimensionFilter,enableFilter},"index");
		return Arrays.stream(allFieldConfig).map(dy->{
			NewCardConfig cardConfig = new NewCardConfig();
			cardConfig.setId(dy.getString("id"));
			cardConfig.setName(dy.getString("name"));
			cardConfig.setKey(dy.getString("fieldidentifier"));
			cardConfig.setRender(Integer.parseInt(dy.getString("fieldtype")));
			cardConfig.setFieldSort(dy.getString("fieldgroup"));
			cardConfig.setIndex(dy.getInt("index"));
			cardConfig.setIconClassName(dy.getString("iconclassname"));
			cardConfig.setIconCode(dy.getString("iconcode"));
			cardConfig.setIconUrl(dy.getString("iconurl"));
			if("name".equals(dy.getString("fieldidentifier"))){
				cardConfig.setIsEdit(0);
			} else {
				cardConfig.setIsEdit(1);
			}
			return cardConfig;
		}).collect(Collectors.toList());
	}

	/**
	 * Sends a list of CardStyle objects to customcontrolap, tagged with a flag naming the
	 * triggering event. dataVersion 2 and the example tree are sent only when the new chart is on
	 * and the form is homs_chartstyle, so the position form always gets version 1. With initevents
	 * true, dimension info and all fields are added too.
	 */
	private void setDataForCustomControl(String dataFlag, List<CardStyle> dataList, boolean initevents,boolean isUseNewChart) {
		CustomControl customControl = (CustomControl) this.getView().getControl("customcontrolap");
		Map<String, Object> data = new HashMap<>();
		// 新老版本结构图切换
		String formId = this.getView().getFormShowParameter().getFormId();
		if (isUseNewChart && HRStringUtils.equals("homs_chartstyle", formId)){
			data.put("exampleTreeData",NewChartHelper.getExampleTreeData());
			data.put("dataVersion", 2);
		} else {
			data.put("dataVersion", 1);
		}
		data.put("data", dataList);
		data.put("flag", dataFlag);
		if (initevents == true) {
			data.put("initevents", initevents);
			data.put("cardDimensionInfo", getCardDimensionInfo());
			data.put("allFields", getAllFields());
		}
		customControl.setData(data);
	}

	/**
	 * Pushes one CardStyle in the version-1 format. closedCallBack uses it when the new-format
	 * branch does not apply.
	 */
	private void setSingleDataForCustomControl(String dataFlag, CardStyle cardStyle) {
		CustomControl customControl = (CustomControl) this.getView().getControl("customcontrolap");
		Map<String, Object> data = new HashMap<>();
		data.put("dataVersion", 1);
		data.put("data", cardStyle);
		data.put("flag", dataFlag);
		customControl.setData(data);
	}

	/**
	 * Unlike setDataForCustomControl, the version depends only on isNewStructure and not on the
	 * form id, and allFields is sent every time rather than only with init events.
	 */
	private void setMapDataForCustomControl(String dataFlag, List<Map<String, Object>> dataList, boolean initevents,boolean isNewStructure) {
		CustomControl customControl = (CustomControl) this.getView().getControl("customcontrolap");
		Map<String, Object> data = new HashMap<>();

		if (isNewStructure){
			data.put("dataVersion", 2);
			data.put("exampleTreeData",NewChartHelper.getExampleTreeData());
		} else {
			data.put("dataVersion", 1);
		}
		data.put("data", dataList);
		data.put("flag", dataFlag);
		data.put("allFields", getAllFields());
		if (initevents == true) {
			data.put("initevents", initevents);
			data.put("cardDimensionInfo", getCardDimensionInfo());
		}
		customControl.setData(data);
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){
			super.beforeDoOperation(args);
			AbstractOperate operate = (AbstractOperate) args.getSource();
			String operateKey =	operate.getOperateKey();
			if (HRStringUtils.equals("save",operateKey)){
				int entryCount = this.getModel().getEntryRowCount("chartstyleentry");
				if (entryCount <1){
					args.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString("请添加卡片样式。","OrgChartStyleEditPlugin_0","odc-homs-formplugin",new Object[0]));
				}
			}
			if("disable".equals(operateKey)||"enable".equals(operateKey)|| "modify".equals(operateKey)){
				DynamicObject dataEntity = this.getModel().getDataEntity();
				if(!ChartHelper.checkOrgTeamPerm(dataEntity ,this.getView().getFormShowParameter(), "carddimensionid", "orgteam")){

					args.setCancel(true);
					// The %s in the template is filled with the bill number through the ResManager
					// argument array.
					this.getView().showErrorNotification(ResManager.loadKDString("%s：无数据的所属组织权限，请联系管理员。","OrgChartStyleEditPlugin_8","odc-homs-formplugin",new Object[]{this.getModel().getDataEntity().getString("number")}));
				}
			}else if(ORGTEAMADD.equals(operateKey)){
				//判断是否已经选择了卡片维度
				long carddimensionId = this.getModel().getDataEntity().getLong("carddimensionid.id");
				// A dimension id of 0 means none is chosen, so the organization lookup is not
				// opened.
				if(0 == carddimensionId){
					this.getView().showTipNotification(ResManager.loadKDString("请先选择卡片维度。","CardStylePlugin_10","odc-homs-formplugin",new Object[0]));
					args.setCancel(true);
					return;
				}
			}
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey =	operate.getOperateKey();
		switch (operateKey){
			case "modify" :
				this.getView().setVisible(Boolean.valueOf(false), new String[]{"bar_enable", "bar_disable"});
				// Sends flag "modify" with a null list and no init events, so the control learns
				// the bill entered modify mode.
				setDataForCustomControl("modify",null,false,OrgChartNewServiceHelper.isUseNewStructureChart());
				break;
			case "enable" :
				this.getView().setVisible(Boolean.valueOf(false), new String[]{"bar_enable"});
				this.getView().setVisible(Boolean.valueOf(true), new String[]{"bar_disable", "bar_modify"});
				// Redraws the whole form after switching to VIEW so the toolbar and fields match
				// the new status.
				this.getView().setStatus(OperationStatus.VIEW);
				this.getView().updateView();
				break;
			case "disable" :
				if(args.getOperationResult() != null){
					boolean success = args.getOperationResult().isSuccess();
					if(success){
						this.getView().setVisible(Boolean.valueOf(false), new String[]{"bar_disable", "bar_modify"});
						this.getView().setVisible(Boolean.valueOf(true), new String[]{"bar_enable"});
						this.getView().setStatus(OperationStatus.VIEW);
					}
				}
				break;
			case "orgteamadd":
				showOrgTeamView();
				this.getView().setVisible(Boolean.valueOf(false), new String[]{"bar_enable", "bar_disable"});
				break;
			case "save":
			case "adminorgdeleteentry" :
				//获取保存后的状态
				OperationStatus status = this.getView().getFormShowParameter().getStatus();
				// The log text starts with "adminorgdeleteentry" for both save and
				// adminorgdeleteentry.
				LOG.info("adminorgdeleteentry"+status.toString());

				//防止出现保存之后变成EDIT状态，添加适用组织之后的状态也是VIEW状态
				this.getView().setStatus(status);
				break;
			default:
				break;
		}
	}

	/**
	 * Opens a modal lookup of haos_adminorgteam, filtered by setListFilter. Its close callback id
	 * "close" routes the returned rows to setChastyorgentry through closedCallBack.
	 * setHasRight(true) is passed to the list parameters.
	 */
	private void showOrgTeamView() {
		ListShowParameter showParameter = new ListShowParameter();
		// 设置打开方式
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("bos_listf7");
		showParameter.setBillFormId("haos_adminorgteam");

		//设置弹出页面大小
		StyleCss cssValue = new StyleCss();
		cssValue.setWidth("960px");
		cssValue.setHeight("620px");
		showParameter.getOpenStyle().setInlineStyleCss(cssValue);
		showParameter.setLookUp(true);// 设置返回值模式
		showParameter.setShowTitle(false);// 设置不显示页签标题
		showParameter.setCaption(ResManager.loadKDString("适用组织","OrgChartStyleEditPlugin_4","odc-homs-formplugin",new Object[0]));
		ListFilterParameter listFilterParameter = setListFilter();
		showParameter.setListFilterParameter(listFilterParameter);
		// 是否有权限
		showParameter.setHasRight(true);
		CloseCallBack closeCallBack = new CloseCallBack(this, "close");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * Combines three conditions: ChartHelper's permission filter for the current dimension,
	 * exclusion of organizations already in chastyorgentry, and enable=1. For example, if the rows
	 * hold org ids 11 and 12, the filter adds id not in (11, 12).
	 */
	private ListFilterParameter setListFilter() {
		// 设置缺省过滤条件（默认过滤条件，用于控制列表的数据范围）
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		long carddimensionId = this.getModel().getDataEntity().getLong("carddimensionid.id");
		ChartHelper helper = new ChartHelper();
		QFilter qFilter = helper.getPermFilter(carddimensionId ,getView().getFormShowParameter());
		QFilter selectedOrgFilter = buildSelectedFilter("chastyorgentry", "adminorg");
		qFilter.and(selectedOrgFilter);
		qFilter.and(new QFilter("enable", "=", "1"));
		listFilterParameter.setFilter(qFilter);

		return listFilterParameter;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//已保存的单据以查看状态打开
		Long id = this.getModel().getDataEntity().getLong("id");
		if (id != 0) {
			this.getView().setStatus(OperationStatus.VIEW);
		}
		Boolean iscopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
		if(iscopy != null && iscopy) {
			setCardStyleToCustom("copy");
		}
		if(id == 0 && iscopy == null) {
			getPageCache().put(ORGTEAMTOENTRY,"1");
		}else{
			getPageCache().put(ORGTEAMTOENTRY,"0");
		}

		updateOrgEntryNumber();
		// Clears the changed flag after updateOrgEntryNumber, so the recomputed numbers do not
		// count as user edits.
		getModel().setDataChanged(false);

		String formId = this.getView().getFormShowParameter().getFormId();
		if(HRStringUtils.equals(formId, "homs_position_chartstyle")){
			//兼容旧单据
			this.getView().getPageCache().put("ue_param", "true");
		}
	}

	/**
	 * Walks chastyorgentry by index, so row i of the loaded collection is written as row i of the
	 * model; an empty entry is skipped entirely.
	 */
	private void updateOrgEntryNumber() {
		DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("chastyorgentry");
		if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
			getModel().beginInit();
			DynamicObject entryDy;
			for(int i = 0; i < dynamicObjectCollection.size(); ++i) {
				entryDy = dynamicObjectCollection.get(i);
				// Each row's number is recomputed from adminorg.number minus its first four
				// characters; numbers of four characters or fewer leave it null. It runs inside
				// beginInit/endInit so the refresh raises no change events and does not mark the bill dirty.
				String orgNumber = entryDy.getString("adminorg.number");
				getModel().setValue("adminorgnumber",HRStringUtils.isNotEmpty(orgNumber) && orgNumber.length() > 4 ? orgNumber.substring(4) : null,i);
			}
			getModel().endInit();
			getView().updateView("chastyorgentry");
		}
	}

	/**
	 * Rebuilds the "carddimensionlist" cache from the bill's dimension; for example, id 123 gives
	 * "[123]". With no dimension, the cached value is left unchanged.
	 */
	private void setCardDimensionCache() {
		DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("carddimensionid");
		if (dynamicObject != null){
			List<String> cardDimension = new ArrayList<>();
			cardDimension.add(dynamicObject.get("id").toString());//用于与列表页面缓存的卡片维度进行比较
			getPageCache().put("carddimensionlist", String.valueOf(cardDimension));
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setBillStatus();
	}

	/**
	 * Acts only on saved bills. It sets VIEW, then hides the enable button when enable is "1", or
	 * the disable and modify buttons otherwise. System-preset bills also lose disable and modify
	 * whatever their state. Finally the stored styles are pushed with event "initialize".
	 */
	private void setBillStatus() {
		Long id = this.getModel().getDataEntity().getLong("id");
		if (id != 0) {
			this.getView().setStatus(OperationStatus.VIEW);
			String enable = this.getModel().getDataEntity().getString("enable");
			if(HRStringUtils.equals("1", enable)){
				this.getView().setVisible(Boolean.valueOf(false), new String[]{ "bar_enable"});
			}else{
				this.getView().setVisible(Boolean.valueOf(false), new String[]{ "bar_disable", "bar_modify"});
			}
			Boolean isSysPreset = this.getModel().getDataEntity().getBoolean("issyspreset");
			if(isSysPreset){
				this.getView().setVisible(Boolean.valueOf(false), new String[]{ "bar_disable", "bar_modify"});
			}
			setCardStyleToCustom("initialize");
		}
	}

	/**
	 * Collects the card style id of each chartstyleentry row in row order and loads the styles in
	 * one of two ways. The new chart on homs_chartstyle uses OrgChartNewServiceHelper, taking the
	 * rule from cardstyle_tag; anything else uses OrgChartServiceHelper.toCardStyle. The styles
	 * are pushed with init events. The dimension cache is refreshed even when there are no rows.
	 */
	private void setCardStyleToCustom(String event) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("chartstyleentry");
		if (entryEntity != null && entryEntity.size() > 0) {
			List<String> cardStyleList = new ArrayList<>();
			List<CardStyle> cardStyles = new ArrayList<>();
			entryEntity.forEach(entry-> cardStyleList.add(entry.getDynamicObject("cardstyle").getString("id")));
			boolean useNewStructureChart = OrgChartNewServiceHelper.isUseNewStructureChart();
			String formId = this.getView().getFormShowParameter().getFormId();
			if (useNewStructureChart && HRStringUtils.equals("homs_chartstyle", formId)){
				DynamicObject[] cardStyleById = OrgChartNewServiceHelper.getCardStyleById(cardStyleList);
				Arrays.stream(cardStyleById).forEach(cardStyle -> {
					CardStyle card = new CardStyle();
					card.setId(cardStyle.getString("id"));
					card.setName(cardStyle.getString("name"));
					card.setNumber(cardStyle.getString("number"));
					card.setCarddimensionId(cardStyle.getString("carddimension.id"));
					card.setCarddimensionName(cardStyle.getString("carddimension.name"));
					card.setCardStyleRule(cardStyle.getString("cardstyle_tag"));
					cardStyles.add(card);
				});
			} else {
				Map<String, CardStyle> longCardStyleMap = OrgChartServiceHelper.toCardStyle(cardStyleList);
				// The list is rebuilt in entry order from the id-keyed map; an id missing from the
				// map adds a null element.
				cardStyleList.forEach(card-> cardStyles.add(longCardStyleMap.get(card)));
			}

			setDataForCustomControl(event, cardStyles,true,useNewStructureChart);
		}
		setCardDimensionCache();
	}

	/*********
	 * 新建时清空分录并初始化卡片维度数据
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//如果是复制的方式新增不执行清空
		long id = this.getModel().getDataEntity().getLong("id");
		// Only records that are not yet saved are handled. A copy keeps its entries, and then
		// afterCarddimensionChange(true) sends the initial control data with dimension info and
		// fields.
		if(id == 0) {
			Boolean iscopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
			if (iscopy == null || !iscopy) {
				getModel().deleteEntryData("chastyorgentry");
				getModel().deleteEntryData("chartstyleentry");
			}
			afterCarddimensionChange(true);
		}
	}

	@Override
	public void registerListener(EventObject e ){
		 super.registerListener(e);
		BasedataEdit orgTeam = (BasedataEdit) this.getView().getControl("orgteam");
		orgTeam.addBeforeF7SelectListener(this);
		BasedataEdit adminOrg = (BasedataEdit) this.getView().getControl("adminorg");
		adminOrg.addBeforeF7SelectListener(this);
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		long carddimensionId = this.getModel().getDataEntity().getLong("carddimensionid.id");
		ChartHelper helper = new ChartHelper();
		switch (fieldKey) {
			case "orgteam":
				if(0 == carddimensionId){
					this.getView().showTipNotification(ResManager.loadKDString("请先选择卡片维度。","CardStylePlugin_10","odc-homs-formplugin",new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				formShowParameter.setFormId("bos_listf7");
				QFilter orgTeamFilter = helper.getPermFilter(carddimensionId ,getView().getFormShowParameter());
				setListShowFilter(beforeF7SelectEvent, orgTeamFilter );
				beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("所属组织","OrgChartStyleEditPlugin_3","odc-homs-formplugin",new Object[0]));
				break;
			case "adminorg":
				ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				listShowParameter.setFormId("bos_listf7");
				QFilter adminOrgFilter = helper.getPermFilter(carddimensionId ,getView().getFormShowParameter());
				QFilter selectedOrgFilter = buildSelectedFilter("chastyorgentry", "adminorg");
				adminOrgFilter.and(selectedOrgFilter);
				setListShowFilter(beforeF7SelectEvent, adminOrgFilter );
				beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("适用组织","OrgChartStyleEditPlugin_4","odc-homs-formplugin",new Object[0]));
				break;
			default:
				break;
		}
	}

	/**
	 * Replaces the list's current filter with qFilter rather than ANDing it onto the existing
	 * filter.
	 */
	private void setListShowFilter( BeforeF7SelectEvent args,QFilter qFilter){
		ListShowParameter formShowParameter = (ListShowParameter)args.getFormShowParameter();
		formShowParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * Collects the ids of the non-empty base data in field across every row of entry into a set,
	 * so repeated organizations appear once. It returns "id not in" that set.
	 */
	private QFilter buildSelectedFilter(String entry,String field) {
		DynamicObjectCollection collection = getModel().getEntryEntity(entry);

		Set<Long> idSet =new HashSet<>();
		collection.stream().forEach(dy->{
			DynamicObject data = dy.getDynamicObject(field);
			if (!HRObjectUtils.isEmpty(data)){
				Long id =data.getLong("id");
				idSet.add(id);
			}

		});
		return  new QFilter("id","not in",idSet);
	}
	/**
	 * 构建卡片样式列表的过滤条件
	 * @param cardDimesion 卡片维度
	 * @return 列表过滤参数
	 */
	private ListFilterParameter buildCardStyleFilter(long  cardDimesion) {
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		OrgChartBase chartBase = new OrgChartBase();
		Set<Long>cardStyleIds = new HashSet<>();
		// The PROJECT_CARDDISSION dimension takes its ids from ChartHelper's permission lookup.
		// Any other dimension derives card style ids from the organizations, with subordinates,
		// that OrgChartBase returns for this view.
		if( cardDimesion == OrgChartConstants.PROJECT_CARDDISSION.longValue()){
				cardStyleIds = ChartHelper.getPermCardStyleIds(getView().getFormShowParameter());
		}else{
			cardStyleIds = OrgChartServiceHelper.getCardStyleIds(chartBase.getPermOrgResultWithSub(this,getView()));
		}
		LOG.info("buildCardStyleFilter:"+cardStyleIds.toString());

		// If no id is found, falls back to the ids of all system-preset card styles rather than
		// filtering with an empty set.
		if(cardStyleIds.isEmpty()){
			cardStyleIds.addAll(OrgChartServiceHelper.getAllCardStyleIds(new QFilter("issyspreset","=","1")));
		}
		QFilter idFilter = new QFilter("id","in",cardStyleIds);
		// Also keeps only styles of the requested dimension, so a permitted style of another
		// dimension is not listed.
		idFilter.and(new QFilter("carddimension","=",Long.valueOf(cardDimesion)));
		listFilterParameter.setFilter(idFilter);
		return listFilterParameter;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String carddimensionlist = getPageCache().get("carddimensionlist");
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		//防止出现保存之后变成EDIT状态，添加适用组织之后的状态也是VIEW状态
		this.getView().setStatus(status);
		if(HRStringUtils.equals("close", closedCallBackEvent.getActionId())){
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if(!CollectionUtils.isEmpty(selectedRows)){
				setChastyorgentry(selectedRows);
			}
		}else if (!HRStringUtils.isEmpty(carddimensionlist) && carddimensionlist.contains(closedCallBackEvent.getActionId())){
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (selectedRows != null && selectedRows.size() > 0) {
					ListSelectedRow listSelectedRow = selectedRows.get(0);
					String  cardStyleId = listSelectedRow.getPrimaryKeyValue().toString();
					setCardStyleEntry(cardStyleId, closedCallBackEvent.getActionId());

					/**
					 * 新旧结构图切换，确认卡片样式是否需要修改
					 */
					boolean isNewStructChart = OrgChartNewServiceHelper.isUseNewStructureChart();
					// The version-2 payload with allFields is built only when the new chart is on
					// and the cached dimension text contains "1010". Otherwise the style goes out
					// in version 1 through setSingleDataForCustomControl.
					if (isNewStructChart && carddimensionlist.contains("1010")){
						// 新版结构图：按新版格式推送卡片样式数据
						DynamicObject cardStyleById = OrgChartNewServiceHelper.getCardStyleById(cardStyleId);
						CardStyle cardStyle  = new CardStyle();
						cardStyle.setId(cardStyleById.getString("id"));
						cardStyle.setName(cardStyleById.getString("name"));
						cardStyle.setNumber(cardStyleById.getString("number"));
						cardStyle.setCardStyleRule(cardStyleById.getString("cardstyle_tag"));
						cardStyle.setCarddimensionId(cardStyleById.getString("carddimension.id"));
						cardStyle.setCarddimensionName(cardStyleById.getString("carddimension.name"));
						CustomControl customControl = (CustomControl) this.getView().getControl("customcontrolap");
						Map<String, Object> data = new HashMap<>();
						data.put("dataVersion", 2);
						data.put("data", cardStyle);
						data.put("flag", "cardstyle");
						data.put("allFields", getAllFields());
						customControl.setData(data);
					} else {
						List<String> list = new ArrayList<>(); list.add(cardStyleId);
						Map<String, CardStyle> longCardStyleMap = OrgChartServiceHelper.toCardStyle(list);
						setSingleDataForCustomControl("cardstyle",longCardStyleMap.get(cardStyleId));
					}
				}
		}
	}

	/**
	 * Fills one TableValueSetter with adminorg and its display number for each selected row, using
	 * the same four-character suffix rule as propertyChanged. Because init mode raises no change
	 * events, propertyChanged does not compute adminorgnumber, so it is set here. ORGTEAMTOENTRY
	 * goes to "0", so a later orgteam choice seeds no row.
	 */
	private void setChastyorgentry(ListSelectedRowCollection selectedRows) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		selectedRows.forEach(selectRow->{
			vs.addField("adminorg", new Object[] {selectRow.getPrimaryKeyValue()});
			//适用组织的编号
			String orgNumber = selectRow.getNumber();
			vs.addField("adminorgnumber", new Object[] {HRStringUtils.isNotEmpty(orgNumber) && orgNumber.length() > 4 ? orgNumber.substring(4) : null});
		});
		// All selected organizations are added in one batch inside init mode.
		model.batchCreateNewEntryRow("chastyorgentry", vs);
		model.endInit();
		getView().updateView("chastyorgentry");
		getPageCache().put(ORGTEAMTOENTRY,"0");
	}
	/**
	 * Keeps one style row per dimension. If getCardStyleIndex finds a row for actionId, that row's
	 * style is replaced; otherwise a row is appended. For example, with rows for dimensions 5 and
	 * 7, action "7" updates row 1 and action "9" appends row 2. actionId must be numeric text for
	 * Long.parseLong.
	 */
	private void setCardStyleEntry(String cardStyle,String actionId){
		DynamicObjectCollection collection = getModel().getEntryEntity("chartstyleentry");

		if (collection != null && collection.size() >0){
			// rowCount is read before createNewEntryRow, so it is the index the appended row
			// receives.
			int rowCount =collection.getRowCount();
			int index = getCardStyleIndex(collection, actionId);
			if (index == -1) {
				getModel().createNewEntryRow("chartstyleentry");
				getModel().setValue("cardstyle",cardStyle,rowCount);
				getModel().setValue("carddimension", Long.parseLong(actionId),rowCount);
			}else{
				getModel().setValue("cardstyle",cardStyle,index);
				getModel().setValue("carddimension", Long.parseLong(actionId),index);
			}

		}else{
			getModel().createNewEntryRow("chartstyleentry");
			getModel().setValue("cardstyle",cardStyle,0);
			getModel().setValue("carddimension", Long.parseLong(actionId),0);
		}


	}

	/**
	 * Returns the first row whose carddimension id equals actionId as a string, or -1 when no row
	 * matches or the entry is empty.
	 */
	private int getCardStyleIndex(DynamicObjectCollection collection, String actionId) {
		for(int index = 0; index < collection.size() ; index++){
			DynamicObject cardDy = collection.get(index);
			DynamicObject carDimensionDy = cardDy.getDynamicObject("carddimension");
			String cardDimensionId = carDimensionDy.getString("id");
			if (HRStringUtils.equals(actionId,cardDimensionId)){
				return index;
			}
		}
		return -1;
	}

	/**
	 * Returns {0, 1, ..., rowCount-1} for deleteEntryRows; for example, rowCount 0 gives an empty
	 * array.
	 */
	private int[] getIntArray(int rowCount) {
		int[] intArray = new int[rowCount];
		for (int rowI = 0; rowI < intArray.length; rowI++) {
			intArray[rowI] = rowI;
		}
		return intArray;
	}

}
