// Stand-in for the platform's status of a bill view (as a workflow task shows it).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
