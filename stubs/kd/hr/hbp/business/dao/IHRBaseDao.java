// Stand-in for the HR base platform's data access object of one entity (vendor module).
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IHRBaseDao {

    DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy);
}
