// Stand-in for the HR org service's admin-org changes (vendor module): a quick-maintenance bill
// takes effect on the admin-org history model of the stand-in store. An org has a current record
// (id == boid, iscurrentversion "1", sourcevid = the version in effect) and versions
// (iscurrentversion "0", datastatus "1" in effect, "2" ended); records hold their parent as its
// boid, a bill as the parent's version id. Each org has a row in the admin structure
// (haos_adminorgstruct, project 1010) with a four-character structure number under its parent's
// long number, and its type records (company, group, department), enabled as the org is. A
// disable or enable bill leaves a finished operation task per org, as the info and parent changes do.
package host.service;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import host.Host;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;

public class IAdminOrgChangeService {

    private static final String ORG = "haos_adminorgdetail";
    private static final String STRUCT = "haos_adminorgstruct";
    private static final Long ADMIN_STRUCT = 1010L;
    private static final List<String> FIELDS = Arrays.asList("name", "number", "simplename", "org", "adminorgtype",
            "corporateorg", "adminorglayer", "adminorgfunction", "companyarea", "city", "workplace", "detailaddress",
            "index", "description", "establishmentdate", "tobedisableflag", "tobedisabledate", "positioning",
            "mainduty", "safelevel", "safetype", "safedescription");

    /** The fast add bill: a new org under the bill's parent, and the bill's entry row; its boid. */
    public Long addOrg(DynamicObject bill) {
        long boid = Store.genLongId();
        long versionId = Store.genLongId();
        DynamicObject parentVersion = bill.getDynamicObject("parentorg");
        long parentBoId = parentVersion == null ? 0L : parentVersion.getLong("boid");
        DynamicObject current = Store.newObject(ORG);
        FIELDS.forEach(field -> current.set(field, bill.get(field)));
        current.set("id", boid);
        current.set("boid", boid);
        current.set("sourcevid", versionId);
        current.set("parentorg", parentBoId == 0L ? null : parentBoId);
        current.set("status", "C");
        current.set("enable", "1");
        current.set("datastatus", "1");
        current.set("initstatus", "2");
        current.set("iscurrentversion", "1");
        current.set("bsed", effectDate(bill));
        current.set("bsled", Values.toDate("2999-12-31"));
        current.set("belongcompany", belongCompany(current));
        String structNumber = nextStructNumber();
        DynamicObject parentStruct = struct(parentBoId);
        String longNumber = parentStruct == null ? structNumber
                : parentStruct.getString("structlongnumber") + "!" + structNumber;
        current.set("structnumber", structNumber);
        current.set("structlongnumber", longNumber);
        Store.save(current);
        saveVersion(current, versionId);
        DynamicObject struct = Store.newObject(STRUCT);
        struct.set("adminorg", boid);
        struct.set("parentorg", current.get("parentorg"));
        struct.set("structproject", ADMIN_STRUCT);
        struct.set("structnumber", structNumber);
        struct.set("structlongnumber", longNumber);
        struct.set("iscurrentversion", "1");
        struct.set("enable", "1");
        struct.set("datastatus", "1");
        struct.set("bsed", current.get("bsed"));
        struct.set("bsled", current.get("bsled"));
        Store.save(struct);
        saveTypeInfo(bill, boid);
        saveCoopRelations(bill, boid, current.getDate("bsed"));
        DynamicObject entry = Store.newObject("homs_batchorgentity");
        entry.set("id", bill.getLong("entryid"));
        entry.set("billid", bill.getPkValue());
        entry.set("adminorg", versionId);
        entry.set("parentorg", parentVersion);
        entry.set("name", bill.get("name"));
        entry.set("changetype", 1010L);
        for (String field : Arrays.asList("changescene", "changereason", "changedescription", "org")) {
            entry.set(field, bill.get(field));
        }
        Store.save(entry);
        Host.print("saved " + ORG + " " + boid);
        return boid;
    }

    /** The info change bill: a new version of its org with the bill's values; the org's boid. */
    public Long changeInfo(DynamicObject bill) {
        return change(bill, false, null);
    }

    /** The parent change bill: a new version under the bill's parent, the structure moved; the boid. */
    public Long changeParent(DynamicObject bill) {
        return change(bill, true, null);
    }

    /** The disable bill: each row's org gets a disabled version, its structure row disabled, a finished task. */
    public void disable(DynamicObject bill) {
        changeEnable(bill, "0");
    }

    /** The enable bill: each row's org gets an enabled version, its structure row enabled, a finished task. */
    public void enable(DynamicObject bill) {
        changeEnable(bill, "1");
    }

    private void changeEnable(DynamicObject bill, String enable) {
        long changeType = bill.getLong("billchangetype.id") != 0L ? bill.getLong("billchangetype.id")
                : bill.getLong("billchangescene.orgchangetype.id");
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            long boid = change(row, false, enable);
            DynamicObject struct = struct(boid);
            struct.set("enable", enable);
            Store.save(struct);
            AsyncEffectingReformHelper.saveTask(boid, changeType, bill);
        }
    }

    private Long change(DynamicObject bill, boolean parentChange, String enable) {
        long boid = bill.getLong("adminorg.boid");
        DynamicObject current = Store.loadReference(ORG, boid);
        Date bsed = effectDate(bill);
        DynamicObject oldVersion = Store.loadReference(ORG, current.get("sourcevid"));
        if (oldVersion != null) {
            Calendar end = Calendar.getInstance();
            end.setTime(bsed);
            end.add(Calendar.DAY_OF_MONTH, -1);
            oldVersion.set("datastatus", "2");
            oldVersion.set("bsled", end.getTime());
            Store.save(oldVersion);
        }
        long versionId = Store.genLongId();
        FIELDS.stream().filter(bill::containsProperty).forEach(field -> current.set(field, bill.get(field)));
        if (parentChange) {
            long parentBoId = bill.getLong("parentorg.boid");
            current.set("parentorg", parentBoId);
            moveStruct(boid, parentBoId);
            current.set("structlongnumber", struct(boid).getString("structlongnumber"));
        }
        if (enable != null) {
            current.set("enable", enable);
        }
        if ("0".equals(enable)) {
            current.set("disabledate", bsed);
        }
        current.set("belongcompany", belongCompany(current));
        current.set("sourcevid", versionId);
        current.set("bsed", bsed);
        Store.save(current);
        saveVersion(current, versionId);
        saveTypeInfo(bill, boid);
        Host.print("saved " + ORG + " " + boid);
        return boid;
    }

    private static Date effectDate(DynamicObject bill) {
        Date date = bill.containsProperty("effdt") ? bill.getDate("effdt") : null;
        if (date == null && bill.containsProperty("establishmentdate") && bill.getDynamicObject("adminorg") == null) {
            date = bill.getDate("establishmentdate");
        }
        return date == null ? Values.toDate(Values.toStr(new Date()).substring(0, 10)) : date;
    }

    private static void saveVersion(DynamicObject current, long versionId) {
        DynamicObject version = Store.newObject(ORG);
        current.keySet().forEach(field -> version.set(field, current.getStored(field)));
        version.set("id", versionId);
        version.set("iscurrentversion", "0");
        version.set("datastatus", "1");
        Store.save(version);
    }

    /** A company or group belongs to itself; other orgs to their parent company, or its company. */
    private static Long belongCompany(DynamicObject org) {
        if (isCompany(org.getLong("adminorgtype.adminorgtypestd.id"))) {
            return org.getLong("boid");
        }
        DynamicObject parent = Store.loadReference(ORG, org.getLong("parentorg.id"));
        if (parent == null) {
            return null;
        }
        return isCompany(parent.getLong("adminorgtype.adminorgtypestd.id")) ? parent.getLong("id")
                : parent.getLong("belongcompany.id");
    }

    private static boolean isCompany(long typeStd) {
        return typeStd == 1010L || typeStd == 1020L;
    }

    private static DynamicObject struct(long boid) {
        QFilter filter = new QFilter("adminorg", "=", boid).and("structproject", "=", ADMIN_STRUCT)
                .and("iscurrentversion", "=", "1");
        DynamicObject[] rows = Store.load(STRUCT, filter.toArray(), null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    private static String nextStructNumber() {
        for (int i = Store.load(STRUCT, null, null, 0).length + 1;; i++) {
            String number = String.format("%04d", i);
            if (Store.load(STRUCT, new QFilter("structnumber", "=", number).toArray(), null, 1).length == 0) {
                return number;
            }
        }
    }

    /** Puts the org's structure row under the new parent, its subtree's long numbers with it (also
     * for a revise of the parent of the version in effect): the current structure rows and the versions
     * in effect; history rows keep theirs. */
    public static void moveStruct(long boid, long parentBoId) {
        DynamicObject struct = struct(boid);
        DynamicObject parentStruct = struct(parentBoId);
        String oldLongNumber = struct.getString("structlongnumber");
        String newLongNumber = parentStruct.getString("structlongnumber") + "!" + struct.getString("structnumber");
        struct.set("parentorg", parentBoId);
        Store.save(struct);
        for (String entity : Arrays.asList(STRUCT, ORG)) {
            QFilter subtree = new QFilter("structlongnumber", "like", oldLongNumber + "%")
                    .and(STRUCT.equals(entity) ? "iscurrentversion" : "datastatus", "=", "1");
            for (DynamicObject row : Store.load(entity, subtree.toArray(), null, 0)) {
                String longNumber = row.getString("structlongnumber");
                if (longNumber.equals(oldLongNumber) || longNumber.startsWith(oldLongNumber + "!")) {
                    row.set("structlongnumber", newLongNumber + longNumber.substring(oldLongNumber.length()));
                    Store.save(row);
                }
            }
        }
    }

    /** The company, group or department record of the org, as its type asks. */
    private static void saveTypeInfo(DynamicObject bill, long boid) {
        long typeStd = bill.getLong("adminorgtype.adminorgtypestd.id");
        saveTypeInfo("haos_adminorgcompany", boid, bill, typeStd == 1010L || typeStd == 1020L,
                Arrays.asList("companytype", "industrytype"));
        saveTypeInfo("haos_adminorggroup", boid, bill, typeStd == 1010L,
                Arrays.asList("groupvision", "groupmission", "groupleader"));
        saveTypeInfo("haos_adminorgdepartment", boid, bill, typeStd == 1040L, Arrays.asList("departmenttype"));
    }

    private static void saveTypeInfo(String entity, long boid, DynamicObject bill, boolean wanted, List<String> fields) {
        QFilter filter = new QFilter("adminorg", "=", boid).and("iscurrentversion", "=", "1");
        for (DynamicObject old : Store.load(entity, filter.toArray(), null, 0)) {
            Store.delete(entity, old.getPkValue());
        }
        if (!wanted) {
            return;
        }
        DynamicObject info = Store.newObject(entity);
        info.set("adminorg", boid);
        info.set("iscurrentversion", "1");
        info.set("enable", Store.loadReference(ORG, boid).getString("enable"));
        fields.stream().filter(bill::containsProperty).forEach(field -> info.set(field, bill.get(field)));
        Store.save(info);
    }

    private static void saveCoopRelations(DynamicObject bill, long boid, Date bsed) {
        if (!bill.containsProperty("cooprelentryentity")) {
            return;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("cooprelentryentity")) {
            if (row.getDynamicObject("coopreltyp") == null || row.getDynamicObject("cooporgteam") == null) {
                continue;
            }
            DynamicObject relation = Store.newObject("haos_orgteamcooprel");
            relation.set("org", boid);
            relation.set("coopreltype", row.get("coopreltyp"));
            relation.set("cooporgteam", row.get("cooporgteam"));
            relation.set("bsed", bsed);
            relation.set("iscurrentversion", "1");
            relation.set("datastatus", "1");
            relation.set("enable", "1");
            Store.save(relation);
        }
    }
}
