// Stand-in for the platform's bill status of an edit form.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}
