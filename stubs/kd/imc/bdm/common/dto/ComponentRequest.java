// Replacement for the sibling base-data module's ComponentRequest: a request to the local tax-device component (operation code, data, terminal).
package kd.imc.bdm.common.dto;

/** Sent as JSON; the field names are the component's keys. */
public class ComponentRequest {

    /** The operation code (see ComponentInterfaceTypeEnum). */
    private String czlx;
    /** The operation's single-record data. */
    private Object sjd;
    /** The operation's list data. */
    private Object data;
    /** The terminal (issuing point) number. */
    private String hxbzdh;
    /** The device's invoice-kind code, for operations on one kind. */
    private String invoice_type;

    public ComponentRequest() {
    }

    public ComponentRequest(String czlx, Object sjd, Object data, String hxbzdh) {
        this.czlx = czlx;
        this.sjd = sjd;
        this.data = data;
        this.hxbzdh = hxbzdh;
    }

    public String getCzlx() {
        return czlx;
    }

    public void setCzlx(String czlx) {
        this.czlx = czlx;
    }

    public Object getSjd() {
        return sjd;
    }

    public void setSjd(Object sjd) {
        this.sjd = sjd;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getHxbzdh() {
        return hxbzdh;
    }

    public void setHxbzdh(String hxbzdh) {
        this.hxbzdh = hxbzdh;
    }

    public String getInvoice_type() {
        return invoice_type;
    }

    public void setInvoice_type(String invoice_type) {
        this.invoice_type = invoice_type;
    }
}
