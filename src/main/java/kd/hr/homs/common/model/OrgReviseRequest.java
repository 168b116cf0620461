/*
 * Wraps one ReviseOrgInfoDto in eventArgs, which is null until set, so check it before reading the
 * org id.
 */
package kd.hr.homs.common.model;

/**
 * 修订页面版本控件发来的事件：{"eventArgs": {"orgId": "..."}}。
 */
public class OrgReviseRequest {

    private ReviseOrgInfoDto eventArgs;

    public ReviseOrgInfoDto getEventArgs() {
        return eventArgs;
    }

    public void setEventArgs(ReviseOrgInfoDto eventArgs) {
        this.eventArgs = eventArgs;
    }
}
