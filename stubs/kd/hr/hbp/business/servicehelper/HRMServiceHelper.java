// Stand-in for the HR base platform's call to another HR module's service (vendor module):
// dispatched by service name to the stand-in services in host.service.
package kd.hr.hbp.business.servicehelper;

import host.Services;

public final class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return Services.invoke(serviceName, methodName, args);
    }
}
