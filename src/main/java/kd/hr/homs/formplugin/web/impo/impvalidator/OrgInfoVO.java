/*
 * Immutable pair of a dynamic entity object and a bill number; both are fixed at construction and
 * can only be read back through the two getters.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 在途单据中的一条组织变动及其单据编号。
 */
public class OrgInfoVO {

    private final DynamicObject dy;
    private final String billNo;

    public OrgInfoVO(DynamicObject dy, String billNo) {
        this.dy = dy;
        this.billNo = billNo;
    }

    public DynamicObject getDy() {
        return dy;
    }

    public String getBillNo() {
        return billNo;
    }
}
