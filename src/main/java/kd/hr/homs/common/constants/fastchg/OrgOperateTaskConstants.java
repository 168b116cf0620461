/*
 * Holds the ids of the five wizard steps, from 1010 to 1050 in steps of 10, in the order the steps
 * appear.
 */
package kd.hr.homs.common.constants.fastchg;

/**
 * 组织操作任务的五个步骤（homs_orgoperatestep 的 id），按向导中的顺序。
 */
public interface OrgOperateTaskConstants {

    Long SETPS_FIRST = 1010L;

    Long SETPS_SECOND = 1020L;

    Long SETPS_THIRD = 1030L;

    Long SETPS_FOURTH = 1040L;

    Long SETPS_FIFTH = 1050L;
}
