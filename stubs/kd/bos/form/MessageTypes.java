// Stand-in for the platform host's message box kinds.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Test
}
