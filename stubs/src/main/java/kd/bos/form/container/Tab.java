// Stand-in for the host platform's tab container: the page it activates is sent to the browser.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    public void activateTab(String tabKey) {
        currentTab = tabKey;
        client("activateTab", tabKey);
    }
}
