// Stand-in for the HR base platform's data status of a history version (vendor module): in
// effect now ("1") or expired ("2").
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisDataVersionStatus {
    EFFECTING("1"), INVALIDED("2");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
