// Stand-in for the HR base platform's org-tree constants (vendor module): a structure number has
// four digits, so one level of a long number ("0001!0002") takes five characters.
package kd.hr.hbp.common.constants.org;

public interface TreeTemplateConstants {

    int LONG_NUMBER_AND_SPLIT_LENGTH = 5;
}
