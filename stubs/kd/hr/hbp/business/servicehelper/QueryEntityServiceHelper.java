// Stand-in for the HR base platform's query-entity resolver (vendor module): a form's data entity
// is the form itself here.
package kd.hr.hbp.business.servicehelper;

public final class QueryEntityServiceHelper {

    private QueryEntityServiceHelper() {
    }

    public static String getDataEntityNumber(String formId) {
        return formId;
    }
}
