/*
 * Static helpers for organization-change pages: reading and copying model fields, finding an
 * ancestor view by form id, and deleting draft organizations. It also parses strict yyyy-MM-dd
 * dates and checks that the platform root organization exists as an administrative organization.
 */
package kd.hr.homs.business.service.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织变动的公共方法。
 */
public final class OrgChgUtil {

    private static final String DEFAULT_BSLED = "2999-12-31";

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
     * 把来源对象的字段 fieldKey 赋给页面字段 prefix + fieldKey
     */
    public static void setValue(IDataModel model, DynamicObject source, String prefix, String fieldKey) {
        // The source field is read under its plain key and written under the prefixed key; for
        // example, prefix "add" with key "name" writes "addname".
        model.setValue(prefix + fieldKey, source.get(fieldKey));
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
        // Walks up the parent views and stops at the first one whose entity id matches. A null
        // start, or reaching the top with no match, returns null.
        while (current != null && !formId.equals(current.getEntityId())) {
            current = current.getParentView();
        }
        return current;
    }

    /**
     * 删除单据中新增的行政组织（暂存的主数据，含其各版本）。
     */
    public static void deleteOrgAndRelateInfo(List<Long> orgIds) {
        // Deletion is by boid, so the current record and every version of each listed organization
        // are removed together.
        new HRBaseServiceHelper("haos_adminorgdetail").deleteByFilter(new QFilter[] {new QFilter("boid", "in", orgIds)});
    }

    /**
     * A date as yyyy-MM-dd.
     */
    public static Date parseDate(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient parsing rejects a day past the end of its month with ParseException, where
        // lenient parsing would roll it over into the next month.
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * 版本的默认失效日期（长期有效）。
     */
    public static Date getDefaultBsled() {
        try {
            return parseDate(DEFAULT_BSLED);
        } catch (ParseException e) {
            // The checked exception is rethrown unchecked, so callers do not need to declare
            // ParseException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 行政组织中有平台根组织（已初始化根节点）；没有时提示并返回 false。
     */
    public static boolean checkRootInit(IFormView view) {
        // The root id comes from the platform organization service, and the check looks for a
        // record with that same id among administrative organizations.
        long rootId = ((IOrgService) ServiceFactory.getService(IOrgService.class)).getRootOrgId();
        if (new HRBaseServiceHelper("haos_adminorgdetail").isExists(rootId)) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("行政组织中没有根节点组织，请前往“HR基础服务云>初始化中心”中创建行政组织根节点。",
                "OrgDiffTempListPlugin_4", "odc-homs-formplugin"));
        return false;
    }
}
