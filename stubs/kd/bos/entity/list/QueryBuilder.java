// Stand-in for the platform's query of a list: its filters and order.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {

    private final List<QFilter> filters;
    private String orderBys;

    public QueryBuilder(List<QFilter> filters, String orderBys) {
        this.filters = filters;
        this.orderBys = orderBys;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}
