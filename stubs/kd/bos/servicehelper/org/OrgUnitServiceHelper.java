// Stand-in for the platform's org unit service: the platform's root org (the org service).
package kd.bos.servicehelper.org;

import kd.bos.org.api.IOrgService;
import kd.bos.service.ServiceFactory;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static Long getRootOrgId() {
        return ServiceFactory.getService(IOrgService.class).getRootOrgId();
    }
}
