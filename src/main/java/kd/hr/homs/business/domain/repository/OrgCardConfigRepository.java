/*
 * Singleton access to the card field configuration entity (homs_cardconfig). It reads records by
 * one id or by a list of ids, with the fields the caller chooses, and lists the fields a color
 * scheme can be based on. All reads go through one HRBaseServiceHelper bound to that entity and
 * return original query-form objects.
 */
package kd.hr.homs.business.domain.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;

/**
 * 卡片字段配置（homs_cardconfig）的仓储。
 */
public class OrgCardConfigRepository {

    private static final OrgCardConfigRepository INSTANCE = new OrgCardConfigRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardconfig");

    private OrgCardConfigRepository() {
    }

    public static OrgCardConfigRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryByPk(String selectFields, Long id) {
        return helper.queryOriginalOne(selectFields, id);
    }

    public DynamicObject[] queryByPks(String selectFields, List<Long> ids) {
        return helper.queryOriginalArray(selectFields, new QFilter("id", "in", ids).toArray());
    }

    /** 可作配色方案维度的字段：行政组织卡片维度中启用且有数据类型的字段 */
    public DynamicObject[] queryColorSchemaDimensions() {
        // Only enabled fields of the administrative org card dimension that have a data type
        // qualify. Results are sorted by index, so the dimension list keeps the configured order.
        QFilter filter = new QFilter("carddimension", "=", OrgChartConstants.ORG_CARDDISSION)
                .and("enable", "=", "1").and("fielddatatype", "is not null", null);
        return helper.queryOriginalArray("id,name,fielddatatype,fieldidentifier,entityidentifier", filter.toArray(),
                "index");
    }
}
