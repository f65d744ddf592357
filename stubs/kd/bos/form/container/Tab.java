// Stand-in for the platform host's tab container: remembers and records the tab page made active.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        record("activeTab " + tabKey + " in");
    }
}
