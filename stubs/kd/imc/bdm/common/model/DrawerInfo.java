// Replacement for the base-data module's DrawerInfo: drawer, payee and reviewer to put on an invoice.
package kd.imc.bdm.common.model;

public class DrawerInfo {

    private String drawer;
    private String payee;
    private String reviewer;

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }
}
