// Stand-in for the platform host's form states.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
