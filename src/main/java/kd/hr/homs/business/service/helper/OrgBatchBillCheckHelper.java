package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;

/**
 * 批量组织变动单的校验数据。
 */
public final class OrgBatchBillCheckHelper {

    private OrgBatchBillCheckHelper() {
    }

    /**
     * 行政组织下的在职人员姓名（任职关系 hrpi_empposorgrel，业务状态 1 为在职）。
     */
    public static Map<Long, List<String>> invokePersonService(Set<Long> orgIds, Long buOrgId) {
        Map<Long, List<String>> persons = new HashMap<>();
        QFilter filter = new QFilter("adminorg", "in", orgIds).and("businessstatus", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("hrpi_empposorgrel", "adminorg, person.name name",
                new QFilter[] {filter})) {
            persons.computeIfAbsent(row.getLong("adminorg"), k -> new ArrayList<>()).add(row.getString("name"));
        }
        return persons;
    }

    /**
     * 行政组织下启用中的岗位数。
     */
    public static Map<Long, Long> getPositionCountByOrg(List<Long> orgIds) {
        QFilter filter = new QFilter("adminorg", "in", orgIds).and("enable", "=", "1");
        return QueryServiceHelper.query("hbpm_positionhr", "adminorg", new QFilter[] {filter}).stream()
                .collect(Collectors.groupingBy(row -> row.getLong("adminorg"), Collectors.counting()));
    }

    /**
     * 根组织允许的行政组织类型名称，如“集团、公司”。
     */
    public static String groupCompanyStr() {
        QFilter filter = new QFilter("id", "in", OrgBatchCheckConstants.LEVEL4_COMPANY_GROPU);
        return QueryServiceHelper.query("haos_adminorgtype", "name", new QFilter[] {filter}).stream()
                .map(row -> row.getString("name")).collect(Collectors.joining("、"));
    }

    /**
     * Both empty, or the same record.
     */
    public static boolean dynIsSame(DynamicObject left, DynamicObject right) {
        if (left == null || right == null) {
            return left == right;
        }
        return Objects.equals(left.getPkValue(), right.getPkValue());
    }
}
