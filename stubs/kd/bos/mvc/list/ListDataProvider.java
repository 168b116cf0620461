// Stand-in for the platform's data provider of a list: the query the list runs; a plug-in may
// hand the list its own provider that changes the query.
package kd.bos.mvc.list;

import kd.bos.entity.list.QueryBuilder;

public class ListDataProvider {

    private QueryBuilder queryBuilder;

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /** Stand-in only: the list hands its query to the provider. */
    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }
}
