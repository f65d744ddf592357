// Replacement for the sibling base-data module's AllEleQueryUrlDTO: the request for a layout file's address on the tax platform.
package kd.imc.bdm.common.dto.allele;

/**
 * A request for the address of an issued all-electronic invoice's layout file (DOWN_FILE).
 */
public class AllEleQueryUrlDTO extends AllEleRequestDTO {

    /** The invoice number. */
    private String invoiceNo;

    /** The issue time, yyyy-MM-dd HH:mm:ss. */
    private String invoiceDate;

    /** The file asked for: 1 ofd, 2 pdf, 3 xml. */
    private int fileType;

    /** Whose invoice it is on the platform (4: an invoice the taxpayer issued). */
    private int fpdkType;

    /** The invoice's order (serial) number. */
    private String serialNo;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getFpdkType() {
        return fpdkType;
    }

    public void setFpdkType(int fpdkType) {
        this.fpdkType = fpdkType;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
