package kd.hr.homs.business.service.validcommon;

import java.util.Arrays;
import java.util.Collection;

/**
 * 批量组织变动校验的常量。
 */
public interface OrgBatchCheckConstants {

    /**
     * 根组织可用的行政组织类型：集团、公司。
     */
    Collection<Long> LEVEL4_COMPANY_GROPU = Arrays.asList(1010L, 1020L);
}
