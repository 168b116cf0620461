// Stand-in for the platform's org service interface.
package kd.bos.org.api;

public interface IOrgService {

    long getRootOrgId();
}
