// Stand-in for the HR org service's team cooperation constants (vendor module).
package kd.hr.haos.common.constants;

public interface TeamCoopRelConstants {

    /** 隶属关系的协作关系类型 */
    Long AFFILIATION_ID = 1010L;
}
