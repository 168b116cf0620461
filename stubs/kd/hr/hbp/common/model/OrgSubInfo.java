// Stand-in for the HR base platform's permitted admin org with or without its subordinates
// (vendor module).
package kd.hr.hbp.common.model;

import java.io.Serializable;

public class OrgSubInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private boolean containsSub;
    private String longStructNumber;

    public OrgSubInfo() {
    }

    public OrgSubInfo(Long orgId, boolean containsSub) {
        this.orgId = orgId;
        this.containsSub = containsSub;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    /** The org's long number in the admin structure. */
    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }
}
