/*
 * A list plugin that runs the card style upgrade after the "update" operation has finished.
 */
package kd.hr.homs.formplugin.web.neworgchart;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.formplugin.web.neworgchart.vo.UpGradeHelper;

public class UpGradeListPlugin extends HRDataBaseList {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The base class handling runs first, so the upgrade comes after any standard
        // post-operation work.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 升级操作事件
        if ("update".equals(operateKey)) {
            // 1、升级卡片样式
            UpGradeHelper.upCardStyle();
        }
    }
}
