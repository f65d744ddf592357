// Stand-in for the platform host's message box answers.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No
}
