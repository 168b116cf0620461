/*
 * Reads records of haos_adminorgdetail for the organization-change code through a stateless
 * singleton that shares one service helper. Single records are loaded by id. Version queries use
 * boid, leave out the current record with iscurrentversion 0, and filter by datastatus.
 */
package kd.hr.homs.business.service.repository;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织（haos_adminorgdetail）的读取。组织的当前记录 id 与 boid 相同（iscurrentversion 为 1），
 * 其 sourcevid 是当前生效版本的 id；各版本记录的 iscurrentversion 为 0，datastatus 为 0 未生效、1 生效中、
 * 2 已失效，-1 为暂存，-2 为被修订替换的版本（留作修订日志的修订前记录）。
 */
public class HOMSAdminOrgRepository {

    private static final HOMSAdminOrgRepository INSTANCE = new HOMSAdminOrgRepository();

    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");

    private HOMSAdminOrgRepository() {
    }

    public static HOMSAdminOrgRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 组织的当前记录：启用状态、当前生效版本 sourcevid 等
     */
    public DynamicObject getOrgDyByBoId(long orgBoId) {
        // As the class comment states, the current record's id equals its boid, so loading by boid
        // gives the current record.
        return orgHelper.loadSingle(orgBoId);
    }

    /**
     * 一条记录（当前记录或版本）；不存在时为 null
     */
    public DynamicObject getOrgDyById(long id) {
        return orgHelper.loadSingle(id);
    }

    /**
     * 组织的各版本（不含被修订替换的），生效日期从新到旧
     */
    public DynamicObject[] getDynamicObjectArrOrderDesc(Long boId, String fields) {
        // Statuses 0, 1 and 2 leave out drafts (-1) and versions replaced by a revision (-2).
        return orgHelper.query(new QFilter[] {new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", "0"),
            new QFilter("datastatus", "in", Arrays.asList("0", "1", "2"))}, "bsed desc");
    }

    /**
     * 组织在 [bsed, bsled] 期间有效的版本（生效中或已失效）；没有时为 null
     */
    public DynamicObject getDynamicObjecByBoIdAndBsed(long boId, Date bsed, Date bsled) {
        // The version must cover the whole span: bsed on or before the start and bsled on or after
        // the end. A version from day 1 to day 31 matches a span from day 5 to day 10, but not one
        // from day 5 to day 40.
        return orgHelper.queryOne("id,boid,name", new QFilter[] {new QFilter("boid", "=", boId),
            new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "in", Arrays.asList("1", "2")),
            new QFilter("bsed", "<=", bsed), new QFilter("bsled", ">=", bsled)});
    }
}
