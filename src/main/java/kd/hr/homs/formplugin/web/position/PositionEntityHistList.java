/*
 * Builds the position history list that shows positions as they stood on a chosen search date. The
 * search date comes from the page cache entry "searchdate", or today when none is stored.
 * setFilter adds a history-version filter for that date, equality filters from the cached
 * "queryData" JSON, and an HR org permission filter. beforePackageData fills each page row's
 * first-effective date from the position's main record, then has the history helper rework the
 * rows as of the same date. Detail pages opened from a row get "showHistory" parameters so they
 * also open at that date.
 */
package kd.hr.homs.formplugin.web.position;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PermHelper;
import kd.hrmp.hbpm.business.utils.PositionHisQueryPageUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.common.constants.PositionHisEnum;

public class PositionEntityHistList extends PositionEntityList {

	@Override
	public void setEnableCustomSum(EnableCustomSumEvent args) {
		// Custom sum is turned off on the event before the base handler runs.
		args.setEnableCustomSum(false);
		super.setEnableCustomSum(args);
	}

	/**
	 * Replaces the base hook entirely, so no page id is set here. The detail page gets the history
	 * mode, the formatted search date and the fields to read historically.
	 */
	@Override
	protected void subBindShowParameter(BillShowParameter showParameter, IListView listview) {
		showParameter.setCustomParam("operationStatus", "showHistory");
		showParameter.setCustomParam("historyDate", getSearchDate());
		showParameter.setCustomParam("historyField", "adminorg,parent");
	}

	/**
	 * 按查询日期对要显示的历史数据进行筛选，并加入普通查询条件与权限过滤
	 *
	 * @param setFilterEvent 设置过滤事件
	 */
	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		super.setFilter(setFilterEvent);

		// The search date is formatted once more before the history filter is built, so the list
		// uses the same date that the detail page receives.
		QFilter hisFilter = PositionUtils.getHisFilter(PositionUtils.formatDate(getSearchDate()));

		// 执行过滤
		List<QFilter> qFilters = setFilterEvent.getQFilters();

		qFilters.add(hisFilter);
		// 普通查询
		String queryData = this.getView().getPageCache().get("queryData");
		bindFilterByQueryFlex(qFilters, queryData);
		// 加入历史组织权限过滤
		qFilters.add(PermHelper.getHrPermFilter("homs_positionhis", "org"));
	}

	/**
	 * Turns each non-empty value in the query JSON into an "=" filter, using each PositionHisEnum
	 * operate name as the key. "isleader" is read as a string and skipped when empty. Every other
	 * key is read as a Long and skipped when missing or 0. For example, {"jobfamily":12} becomes
	 * job.jobfamily = 12 if jobfamily is one of the enum's names.
	 */
	private void bindFilterByQueryFlex(List<QFilter> qFilters, String queryData) {
		if (HRStringUtils.isEmpty(queryData)) {
			return;
		}
		JSONObject data = (JSONObject) JSONObject.parse(queryData);
		if (Objects.isNull(data)) {
			return;
		}
		for (PositionHisEnum en : PositionHisEnum.values()) {
			String key = en.getOperateName();
			Object ob;
			if (Collections.singletonList("isleader").contains(key)) {
				ob = data.getString(key);
				if (HRStringUtils.isEmpty((String) ob)) {
					continue;
				}
			} else {
				ob = data.getLong(key);
				if (Objects.isNull(ob) || (Long) ob == 0L) {
					continue;
				}
			}
			// These three fields sit under the job reference, so the key gets the "job." prefix to
			// reach them.
			if (Arrays.asList("jobclass", "jobseq", "jobfamily").contains(key)) {
				key = "job." + key;
			}
			qFilters.add(new QFilter(key, "=", ob));
		}
	}

	/**
	 * The page id is stored under "positionHisQueryCache", so the refresh runs only on the first
	 * bind. Later binds find the cache set and skip it, which keeps the refresh from running again
	 * on every bind.
	 */
	public void beforeBindData(EventObject e) {
		String cache = this.getPageCache().get("positionHisQueryCache");
		// 首次绑定数据时记录缓存并刷新列表
		if (HRStringUtils.isEmpty(cache)) {
			this.getPageCache().put("positionHisQueryCache", this.getView().getPageId());
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void beforePackageData(BeforePackageDataEvent event) {
		super.beforePackageData(event);
		DynamicObjectCollection pageData = event.getPageData();
		// Rows are matched to positions by their "boid". The position query returns records whose
		// "id" equals that boid.
		List<Long> boIds = pageData.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList());
		DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionInfo(boIds);
		Map<Long, Date> boToFirstBsedMap = Maps.newHashMapWithExpectedSize(positions.length);
		for (DynamicObject position : positions) {
			boToFirstBsedMap.put(position.getLong("id"), position.getDate("firstbsed"));
		}
		// A row whose boid has no matching position gets null for firstbsed, because that is what
		// the map lookup returns.
		pageData.forEach(dy -> dy.set("firstbsed", boToFirstBsedMap.get(dy.getLong("boid"))));
		String date = this.getSearchDate();
		PositionHisQueryPageUtil.batchPositionHisList("adminorg", pageData, PositionUtils.formatDate(date));
	}

	/**
	 * Returns the search date as a formatted string. The cached value is JSON for a Date, and
	 * today's date is used when nothing is cached.
	 */
	private String getSearchDate() {
		String searchDateStr = this.getPageCache().get("searchdate");
		if (searchDateStr == null) {
			return HRDateTimeUtils.format(HRDateTimeUtils.getNowDate());
		}
		Date date = JSON.parseObject(searchDateStr, Date.class);
		return HRDateTimeUtils.format(date);
	}
}
