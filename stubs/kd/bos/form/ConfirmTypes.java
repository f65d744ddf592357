// Stand-in for the platform host's confirmation kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
