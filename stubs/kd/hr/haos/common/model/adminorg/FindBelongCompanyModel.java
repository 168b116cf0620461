// Stand-in for the HR org service's belong-company query model (vendor module): an org, its
// parent and its standard type.
package kd.hr.haos.common.model.adminorg;

public class FindBelongCompanyModel {

    private long id;
    private long parentId;
    private long typeStdId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getTypeStdId() {
        return typeStdId;
    }

    public void setTypeStdId(long typeStdId) {
        this.typeStdId = typeStdId;
    }
}
