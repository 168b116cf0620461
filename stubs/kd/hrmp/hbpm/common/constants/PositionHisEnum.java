// Stand-in for the position module's query fields of the position history list (vendor module):
// the fields the list's query panel filters by, as the query JSON names them.
package kd.hrmp.hbpm.common.constants;

public enum PositionHisEnum {
    ADMINORG("adminorg"),
    JOBCLASS("jobclass"),
    JOBSEQ("jobseq"),
    JOBFAMILY("jobfamily"),
    ISLEADER("isleader");

    private final String operateName;

    PositionHisEnum(String operateName) {
        this.operateName = operateName;
    }

    public String getOperateName() {
        return operateName;
    }
}
