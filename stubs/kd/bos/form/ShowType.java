// Stand-in for the platform host's ways of showing a form.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NewWindow, InContainer, Floating, NonModal, InCurrentForm
}
