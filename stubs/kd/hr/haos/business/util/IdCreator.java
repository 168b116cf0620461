// Stand-in for the HR org service's id sequence (vendor module): increasing ids, unique within one
// creator.
package kd.hr.haos.business.util;

public class IdCreator {

    private long next = 1L;

    public long getId() {
        return next++;
    }
}
