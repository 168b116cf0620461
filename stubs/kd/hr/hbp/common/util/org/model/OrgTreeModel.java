// Stand-in for the HR base platform's org-tree model (vendor module): the structure and main
// entities of an org tree.
package kd.hr.hbp.common.util.org.model;

public class OrgTreeModel {

    private final String structEntity;
    private final String mainEntity;

    public OrgTreeModel(String structEntity, String mainEntity, Boolean showVirtual, Boolean lazyLoad,
            Boolean checkBox) {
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
