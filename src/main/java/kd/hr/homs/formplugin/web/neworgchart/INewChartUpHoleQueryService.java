/*
 * Contract for upward queries. upHoleQuery returns void, so an implementation can act only by
 * changing the passed OrgChartData or through side effects.
 */
package kd.hr.homs.formplugin.web.neworgchart;

import kd.hr.homs.formplugin.web.neworgchart.vo.OrgChartData;

/**
 * 组织行政关系扩展点：向上查询
 *
 */
public interface INewChartUpHoleQueryService {

	String UP_HOLE_QUERY = "kd.hr.homs.formplugin.web.neworgchart.ext.INewChartUpHoleQueryService";

	void upHoleQuery(String preCurrentNodeId, OrgChartData chartData);
}
