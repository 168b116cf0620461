// Stand-in for the position module's catalogue of template fields (vendor module): the keys of the
// position fields a position template may fill (hbpm_positiontplfield numbers).
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class PositionTplFieldRepository {

    private static final PositionTplFieldRepository INSTANCE = new PositionTplFieldRepository();

    public static PositionTplFieldRepository getInstance() {
        return INSTANCE;
    }

    public Set<String> queryAllNumber() {
        return new HashSet<>(queryAllNumberList());
    }

    public List<String> queryAllNumberList() {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject field : Store.load("hbpm_positiontplfield", null, "number", 0)) {
            numbers.add(field.getString("number"));
        }
        return numbers;
    }
}
