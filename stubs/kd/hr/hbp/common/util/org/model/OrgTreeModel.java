// Stand-in for the HR base platform's org tree settings (vendor module): the structure entity the
// tree is built from and the org entity its nodes stand for; the three switches are kept as given.
package kd.hr.hbp.common.util.org.model;

public class OrgTreeModel {

    private final String structEntity;
    private final String mainEntity;

    public OrgTreeModel(String structEntity, String mainEntity, Boolean first, Boolean second, Boolean third) {
        this.structEntity = structEntity;
        this.mainEntity = mainEntity;
    }

    public String getStructEntity() {
        return structEntity;
    }

    public String getMainEntity() {
        return mainEntity;
    }
}
