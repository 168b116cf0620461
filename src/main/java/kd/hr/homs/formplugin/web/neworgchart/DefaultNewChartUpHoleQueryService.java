/*
 * Implements INewChartUpHoleQueryService with an upHoleQuery that does nothing, leaving chartData
 * unchanged for any node id.
 */
package kd.hr.homs.formplugin.web.neworgchart;

import kd.hr.homs.formplugin.web.neworgchart.vo.OrgChartData;

/**
 * 默认向上查询接口
 */
public class DefaultNewChartUpHoleQueryService implements INewChartUpHoleQueryService {

	@Override
	public void upHoleQuery(String preCurrentNodeId, OrgChartData chartData) {
		// 默认模型不做向上查询处理
	}

}
