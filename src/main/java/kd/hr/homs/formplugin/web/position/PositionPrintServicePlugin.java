/*
 * Fills a position print template and names its export file. beforeLoadData stores the main data
 * source's filter in a thread-local. loadCustomData then builds one custom row per call: it loads
 * the position by primary key, or by that stored filter when no key is given, from hbpm_positionhr
 * and falls back to homs_positionbill. The requested fields are copied first, then derived columns
 * are added. beforeExport reuses the same filter to set the file name and then removes it, so the
 * three handlers must run in that order on one thread for the fallback to work.
 */
package kd.hr.homs.formplugin.web.position;

import java.sql.Timestamp;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeExportEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PositionPrintServicePlugin extends AbstractPrintPlugin {
    /**
     * Carries the main data source filter from beforeLoadData to the later events on the same
     * thread; beforeExport is the only place it is removed.
     */
    private final static ThreadLocal<QFilter> threadLocal = new ThreadLocal();


    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource source = evt.getDataSource();
        Object id = evt.getDataSource().getPkId();
        QFilter idFilter;
        // A primary key from the data source wins; the thread-local filter is used only when the
        // key is empty, and it is null if beforeLoadData stored nothing on this thread.
        if (!ObjectUtils.isEmpty(id)) {
            idFilter = new QFilter("id", "=", id);
        } else {//无法获取id时，使用线程变量中记录的主数据源过滤条件
            idFilter = threadLocal.get();
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbpm_positionhr");
        DynamicObject position = hrBaseServiceHelper.loadDynamicObject(idFilter);
        // The bill entity is tried with the same filter, so an id that matches no position master
        // record can still print from a change bill.
        if (ObjectUtils.isEmpty(position)) {//岗位主数据不存在时，查询岗位变更单
            hrBaseServiceHelper = new HRBaseServiceHelper("homs_positionbill");
            position = hrBaseServiceHelper.loadDynamicObject(idFilter);
        }

        // When neither entity matches, no row is added and the custom data source stays empty.
        if (!ObjectUtils.isEmpty(position)) {
            //添加分录
            DataRowSet row = new DataRowSet();
            //添加分录字段
            List<String> queryFields = source.getQueryField();

            //根据获取的字段值，进行设值
            setValueByDataSource(row, position, queryFields);

            //设置特殊字段
            setSpecialColByDataSource(row, position, queryFields);
            evt.getCustomDataRows().add(row);
        }
    }

    /**
     * 加载数据之前，对数据源进行处理
     * 此处获取过滤条件，并记录到线程变量
     *
     * @param evt 加载主数据源事件参数
     */
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        if (evt.getDataSource() instanceof MainDataSource) {
            MainDataSource source = (MainDataSource) evt.getDataSource();
            threadLocal.set(source.getQFilter());
        }
    }

    /**
     * 根据所给字段名，设置字段所对应的值至新增的分录中
     *
     * @param row       分录数据
     * @param position  岗位信息
     * @param keyFields 分录字段名
     */
    public void setValueByDataSource(DataRowSet row, DynamicObject position, List<String> keyFields) {
        //行或dto或字段为空，不处理
        if (ObjectUtils.isEmpty(row) || ObjectUtils.isEmpty(position) || ObjectUtils.isEmpty(keyFields)) return;

        // Only the fields the template asks for are copied; empty values are skipped, so those
        // columns get no entry in the row.
        for (String field : keyFields) {
            Object value = position.get(field);
            //值为空时不处理
            if (ObjectUtils.isEmpty(value)) continue;
            //日期
            if (value instanceof Timestamp) {
                // Timestamps become date-time print fields. Multilingual values are read back
                // through getString, so the row gets text rather than the locale value object.
                row.put(field, new kd.bos.print.core.data.field.DateTimeField((Timestamp) value));
            }
            //多语言
            else if (value instanceof OrmLocaleValue) {
                row.put(field, new TextField(position.getString(field)));
            } else {
                // Any other value is printed as its String.valueOf text, and an empty result adds
                // no field.
                if (HRStringUtils.isNotEmpty(String.valueOf(value))) {
                    row.put(field, new TextField(String.valueOf(value)));
                }
            }
        }
    }

    /**
     * 设置非主数据字段对应的值至新增的分录中
     *
     * @param row       末行新增的分录数据
     * @param position  岗位主数据
     * @param keyFields 分录字段名
     */
    public void setSpecialColByDataSource(DataRowSet row, DynamicObject position, List<String> keyFields) {
        //行或dto或字段为空,不处理
        if (ObjectUtils.isEmpty(row) || ObjectUtils.isEmpty(position) || ObjectUtils.isEmpty(keyFields)) return;

        //直接上级
        String parentOrgName = position.getString("parent.adminorg.name");
        String parentName = position.getString("parent.name");
        if (!ObjectUtils.isEmpty(parentOrgName) && !ObjectUtils.isEmpty(parentName)) {
            row.put("parent.name", new TextField(parentOrgName + " | " + parentName));
        }
        //负责人
        String isleader = position.getString("isleader");
        // Only the string "1" prints the localized "yes"; anything else, including a null isleader
        // (which String.valueOf turns into "null"), prints "no". This column is written even when
        // the template did not request it.
        String isleaderStr = HRStringUtils.equals("1", String.valueOf(isleader)) ?
                ResManager.loadKDString("是", "PositionPrintServicePlugin_1"
                        , "odc-homs-formplugin", new Object[0]) :
                ResManager.loadKDString("否", "PositionPrintServicePlugin_2",
                        "odc-homs-formplugin", new Object[0]);
        row.put("isleader", new TextField(isleaderStr));
        //职务职级范围
        String lowjoblevelname = position.getString("lowjoblevel.name");
        String highjoblevelname = position.getString("highjoblevel.name");
        if (!ObjectUtils.isEmpty(lowjoblevelname) && !ObjectUtils.isEmpty(highjoblevelname)) {
            // The range is low and high level names joined by a hyphen, for example "P3-P5", and
            // is written only when both ends have a name.
            row.put("joblevelrange", new TextField(lowjoblevelname + "-" + highjoblevelname));
        }
        //职务等级范围
        String lowjobgradename = position.getString("lowjobgrade.name");
        String highjobgradename = position.getString("highjobgrade.name");
        if (!ObjectUtils.isEmpty(lowjobgradename) && !ObjectUtils.isEmpty(highjobgradename)) {
            row.put("jobgraderange", new TextField(lowjobgradename + "-" + highjobgradename));
        }
    }


    /**
     * 导出前处理文件名称
     *
     * @param evt 文件导出事件参数
     */
    @Override
    public void beforeExport(BeforeExportEvent evt) {
        super.beforeExport(evt);
        // Runs only if beforeLoadData stored a filter on this thread; otherwise the template's
        // file name is left unchanged.
        if (!ObjectUtils.isEmpty(threadLocal.get())) {
            QFilter idFilter = threadLocal.get();

            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbpm_positionhr");
            // Only the name is queried, from the position master first and from the change bill if
            // the master returns nothing.
            DynamicObject[] positions = hrBaseServiceHelper.query("name", new QFilter[]{idFilter});
            if (ObjectUtils.isEmpty(positions)) {
                hrBaseServiceHelper = new HRBaseServiceHelper("homs_positionbill");
                positions = hrBaseServiceHelper.query("name", new QFilter[]{idFilter});
            }

            // The file name is set only when exactly one record matches; a filter that matches
            // several positions keeps the template's name.
            if (!ObjectUtils.isEmpty(positions) && positions.length == 1) {
                evt.setFileTplName(positions[0].getString("name"));
            }

            // Clearing here stops a later print on the same pooled thread from picking up this
            // filter. It is cleared only on this branch, after a filter was found.
            threadLocal.remove();
        }

    }


}
