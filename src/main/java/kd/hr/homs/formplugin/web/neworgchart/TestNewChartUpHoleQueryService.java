package kd.hr.homs.formplugin.web.neworgchart;

import java.util.List;

import kd.hr.homs.formplugin.web.neworgchart.vo.OrgChartData;

public class TestNewChartUpHoleQueryService implements INewChartUpHoleQueryService {
    @Override
    public void upHoleQuery(String preCurrentNodeId, OrgChartData chartData) {
        if (chartData == null || preCurrentNodeId == null) {
            return;
        }
        List<OrgChartData> children = chartData.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        // Children with a null id are removed as well, because the check calls equals on the given
        // id.
        children.removeIf(next -> !preCurrentNodeId.equals(next.getId()));
    }
}
