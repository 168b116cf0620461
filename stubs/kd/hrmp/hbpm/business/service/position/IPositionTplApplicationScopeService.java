// Stand-in for the position module's service of where position templates apply (vendor module).
package kd.hrmp.hbpm.business.service.position;

import java.util.List;

public interface IPositionTplApplicationScopeService {

    List<Long> queryApplicationScope(long adminOrgId, String structLongNumber);
}
