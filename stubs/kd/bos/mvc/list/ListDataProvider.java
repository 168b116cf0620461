// Stand-in for the platform's list data provider: the rows of the listed entity that pass the
// list's filters, in its order, from the stand-in store.
package kd.bos.mvc.list;

import java.util.Arrays;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    public DynamicObjectCollection getData(String entity, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = Store.load(entity, filters, orderBy, 0);
        return new DynamicObjectCollection(Store.newObject(entity).getDataEntityType(), null, Arrays.asList(rows));
    }
}
