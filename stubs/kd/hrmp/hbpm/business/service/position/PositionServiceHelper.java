// Stand-in for the position module's position service (vendor module): numbers of new positions;
// a number taken from the code rule goes back to it when the bill does not keep it.
package kd.hrmp.hbpm.business.service.position;

import java.util.Random;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class PositionServiceHelper {

    private static final Random RANDOM = new Random();

    private PositionServiceHelper() {
    }

    /** Gives the numbers of the bills back to the code rule of homs_positionbill, under their org. */
    public static void recycleNumber(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String number = bill.getString("number");
            long org = bill.getLong("org.id");
            String orgId = org == 0L ? null : String.valueOf(org);
            if (number != null && !number.isEmpty() && CodeRuleServiceHelper.isExist("homs_positionbill", bill, orgId)) {
                CodeRuleServiceHelper.recycleNumber("homs_positionbill", bill, orgId, number);
            }
        }
    }

    /** A random number of the given count of digits, for a bill number. */
    public static String getRandomNumber(int digits) {
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            number.append(RANDOM.nextInt(10));
        }
        return number.toString();
    }
}
