// Stand-in for the HR base platform's query-entity helper (vendor module): the data entity behind
// an entity number is the entity itself here (no query entities are defined).
package kd.hr.hbp.business.servicehelper;

public final class QueryEntityServiceHelper {

    private QueryEntityServiceHelper() {
    }

    public static String getDataEntityNumber(String entityNumber) {
        return entityNumber;
    }
}
