// Stand-in for the platform's remote service call: dispatched by service name to the stand-in
// services in host.service.
package kd.bos.servicehelper;

import host.Services;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        // cloudId and appId are ignored here; the platform routes the call by them.
        return Services.invoke(serviceName, methodName, args);
    }
}
