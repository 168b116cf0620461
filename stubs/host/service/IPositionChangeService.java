// Stand-in for the position module's service that takes a saved position bill into effect (vendor
// module), on the history model of hbpm_positionhr: the current record (id == boid,
// iscurrentversion "1") is the version in effect; ended versions (datastatus "2") and pending ones
// (datastatus "0") are records of their own with the position's boid. A bill that names no version
// (hisnewversion) makes a new position, which the bill then names. A change dated today or before
// ends the version in effect the day before, in a record of its own (none when it began that day),
// and the current record takes the bill's values from the bill's date; a later date makes a
// pending version instead. A report change (changetype 1030) replaces the position's reporting
// relations from that date by the bill's rows, each reporting to the position that holds the row's
// work role. On the pending list, a version whose date has come is retried as a change of that
// date; a revoked one goes with the relations it dated, and those it ended are in effect again.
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
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class IPositionChangeService {

    private static final String POSITION = "hbpm_positionhr";
    private static final String RELATION = "hbpm_reportingrelation";
    private static final Date END = Values.toDate("2999-12-31");
    /** The bill's own fields, which no position takes. */
    private static final List<String> BILL_ONLY = Arrays.asList("id", "billno", "changetype", "changedesc",
            "changeexplain", "hisnewversion", "modifytime", "isadd", "entryentity", "joblevelrange", "jobgraderange");

    /** save / dochange: a new position, or a new version of the position the bill names. */
    public void takeEffect(DynamicObject bill) {
        Date day = HRDateTimeUtils.truncateDate(bill.getDate("bsed"));
        if (bill.getLong("hisnewversion") == 0L) {
            DynamicObject position = Store.newObject(POSITION);
            takeValues(bill, position);
            long boid = Store.genLongId();
            position.set("id", boid);
            position.set("boid", boid);
            position.set("iscurrentversion", "1");
            position.set("datastatus", "1");
            position.set("enable", "1");
            position.set("initstatus", "2");
            position.set("createmode", "1");
            position.set("bsled", END);
            position.set("firstbsed", day);
            save(position);
            // The bill names the position it made, which a later save of it changes.
            bill.set("hisnewversion", boid);
            Store.save(bill);
            return;
        }
        long boid = Store.loadReference(POSITION, bill.getLong("hisnewversion")).getLong("boid");
        DynamicObject current = Store.loadReference(POSITION, boid);
        if (HRDateTimeUtils.dayAfter(day, PositionUtils.getCurrentDate())) {
            DynamicObject version = copy(current);
            takeValues(bill, version);
            version.set("datastatus", "0");
            version.set("bsled", END);
            save(version);
        } else {
            endCurrent(current, day);
            takeValues(bill, current);
            save(current);
        }
        if (bill.getLong("changetype.id") == 1030L) {
            replaceRelations(bill, boid, day);
        }
    }

    /** future_save: the pending version the bill names takes the bill's values. */
    public void saveFuture(DynamicObject bill) {
        DynamicObject version = Store.loadReference(POSITION, bill.getLong("hisnewversion"));
        takeValues(bill, version);
        save(version);
    }

    /** retry (pending list): each selected version whose date has come takes effect from that date, as a
     * change of that date does, and is no longer pending. */
    public void retry(List<Object> ids) {
        for (Object id : ids) {
            DynamicObject version = Store.loadReference(POSITION, id);
            Date day = version == null ? null : version.getDate("bsed");
            if (day != null && "0".equals(version.getString("datastatus"))
                    && !HRDateTimeUtils.dayAfter(day, PositionUtils.getCurrentDate())) {
                DynamicObject current = Store.loadReference(POSITION, version.getLong("boid"));
                endCurrent(current, day);
                takeValues(version, current);
                current.set("iscurrentversion", "1");
                current.set("datastatus", "1");
                save(current);
                Store.delete(POSITION, id);
                Host.print("deleted " + POSITION + " " + id);
            }
        }
    }

    /** revoke (pending list): each selected pending version is deleted, with the reporting relations it
     * dated from its day; those it ended the day before are in effect again, as long as its own were. */
    public void revoke(List<Object> ids) {
        for (Object id : ids) {
            DynamicObject version = Store.loadReference(POSITION, id);
            if (version == null || !"0".equals(version.getString("datastatus"))) {
                continue;
            }
            Date day = HRDateTimeUtils.truncateDate(version.getDate("bsed"));
            QFilter position = new QFilter("position", "=", version.getLong("boid"));
            QFilter dated = new QFilter("bsed", "=", day);
            Date end = END;
            for (DynamicObject relation : Store.load(RELATION, new QFilter[] {position, dated}, null, 0)) {
                end = relation.getDate("bsled");
                Store.delete(RELATION, relation.getPkValue());
            }
            QFilter ended = new QFilter("bsled", "=", dayBefore(day));
            for (DynamicObject relation : Store.load(RELATION, new QFilter[] {position, ended}, null, 0)) {
                relation.set("bsled", end);
                Store.save(relation);
            }
            Store.delete(POSITION, id);
            Host.print("deleted " + POSITION + " " + id);
        }
    }

    /** A copy of the current record as a version of its own. */
    private static DynamicObject copy(DynamicObject current) {
        DynamicObject version = Store.newObject(POSITION);
        current.keySet().forEach(field -> version.set(field, current.getStored(field)));
        version.set("id", Store.genLongId());
        version.set("iscurrentversion", "0");
        return version;
    }

    /** The version in effect ends the day before the day, in a record of its own unless it began that day. */
    private static void endCurrent(DynamicObject current, Date day) {
        DynamicObject version = copy(current);
        version.set("datastatus", "2");
        version.set("bsled", dayBefore(day));
        if (HRDateTimeUtils.dayBefore(current.getDate("bsed"), day)) {
            Store.save(version);
        }
    }

    private static void takeValues(DynamicObject bill, DynamicObject position) {
        bill.keySet().stream().filter(field -> !BILL_ONLY.contains(field))
                .forEach(field -> position.set(field, bill.getStored(field)));
    }

    private static void save(DynamicObject position) {
        Host.print("saved " + POSITION + " " + Store.save(position));
    }

    private static Date dayBefore(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    private static void replaceRelations(DynamicObject bill, long boid, Date day) {
        QFilter valid = new QFilter("position", "=", boid).and(new QFilter("bsled", ">=", day));
        for (DynamicObject relation : Store.load(RELATION, valid.toArray(), null, 0)) {
            if (HRDateTimeUtils.dayBefore(relation.getDate("bsed"), day)) {
                relation.set("bsled", dayBefore(day));
                Store.save(relation);
            } else {
                Store.delete(RELATION, relation.getPkValue());
            }
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            QFilter holder = new QFilter("workrole", "=", row.getLong("targetworkrole.id")).and("iscurrentversion", "=", "1");
            DynamicObject[] targets = Store.load(POSITION, holder.toArray(), null, 1);
            if (targets.length == 0) {
                continue;
            }
            DynamicObject relation = Store.newObject(RELATION);
            relation.set("position", boid);
            relation.set("reportingtype", row.getLong("reporttype.id"));
            relation.set("parent", targets[0].getPkValue());
            relation.set("bsed", day);
            relation.set("bsled", END);
            Store.save(relation);
        }
    }
}
