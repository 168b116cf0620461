package kd.hr.homs.business.service.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 组织调整页面的公共方法：取值、赋值与查找批量调整单页面。
 */
public class OrgChgUtil {

    private static final String BATCH_BILL = "homs_orgbatchchgbill";

    private OrgChgUtil() {
    }

    /**
     * 字段的原值：多语言文本为 LocaleString，基础资料为其对象
     */
    public static Object getValue(IDataModel model, String key) {
        return model.getValue(key);
    }

    /**
     * 把来源对象的字段 f 赋给页面字段 prefix + f
     */
    public static void setValue(IDataModel model, DynamicObject source, String prefix, String f) {
        model.setValue(prefix + f, source.get(f));
    }

    /**
     * 本页面或其上层页面中的批量调整单
     */
    public static IFormView getView(IFormView view) {
        return getView(view, BATCH_BILL);
    }

    /**
     * 本页面或其上层页面中表单为 formId 的页面，没有时为空
     */
    public static IFormView getView(IFormView view, String formId) {
        IFormView current = view;
        while (current != null && !formId.equals(current.getEntityId())) {
            current = current.getParentView();
        }
        return current;
    }
}
