// Stand-in for the HR org service's cooperation relation (vendor module): an org, the org it is
// related to, the relation type and the period.
package kd.hr.haos.common.model;

import java.util.Date;

public class CoopInfoModel<T> {

    private T org;
    private T coopOrg;
    private Long cooprelType;
    private Date bsed;
    private Date bsled;

    public T getOrg() {
        return org;
    }

    public void setOrg(T org) {
        this.org = org;
    }

    public T getCoopOrg() {
        return coopOrg;
    }

    public void setCoopOrg(T coopOrg) {
        this.coopOrg = coopOrg;
    }

    public void setCooprelType(Long cooprelType) {
        this.cooprelType = cooprelType;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }
}
