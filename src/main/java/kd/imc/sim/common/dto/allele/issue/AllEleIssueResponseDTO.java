/*
 * Holds what the tax bureau returns for an issued fully digital invoice, whether from the issuing
 * call or a later result query. It covers the identifiers, issue date, drawer, file links and
 * remaining credit quota. Every field is a String with no initializer, so anything the response
 * omits reads as null.
 */
package kd.imc.sim.common.dto.allele.issue;

/**
 * 数电发票开具（含异步开票结果查询）的税局返回
 */
public class AllEleIssueResponseDTO {

    /**
     * 发票代码
     */
    private String invoiceCode;

    /**
     * 发票号码
     */
    private String invoiceNo;

    /**
     * 开票日期 yyyy-MM-dd HH:mm:ss
     */
    private String invoiceDate;

    /**
     * 数电票号码
     */
    private String etaxInvoiceNo;

    /**
     * 税局流水号
     */
    private String govSerialNo;

    /**
     * 开票人
     */
    private String drawer;

    /**
     * OFD 版式文件地址
     */
    private String ofdUrl;

    /**
     * XML 文件地址
     */
    private String xmlUrl;

    /**
     * PDF 文件地址
     */
    private String pdfUrl;

    /**
     * 快照地址
     */
    private String snapshotUrl;

    /**
     * 剩余可用授信额度
     */
    private String availableVolume;

    /**
     * 授信总额度
     */
    private String totalVolume;

    /**
     * invoiceCode and invoiceNo sit beside etaxInvoiceNo. Nothing here requires either form, so
     * readers must allow for each being null.
     */
    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * The date is text in the noted pattern and is not parsed here.
     */
    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getGovSerialNo() {
        return govSerialNo;
    }

    public void setGovSerialNo(String govSerialNo) {
        this.govSerialNo = govSerialNo;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * The four URLs are independent. Any subset may be present, and none is checked to be a
     * well-formed link.
     */
    public String getOfdUrl() {
        return ofdUrl;
    }

    public void setOfdUrl(String ofdUrl) {
        this.ofdUrl = ofdUrl;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public void setXmlUrl(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    /**
     * availableVolume and totalVolume use the same names and the same text type as
     * CreditQuotaResponseDTO, so the quota reads the same way from either; parse both before
     * comparing.
     */
    public String getAvailableVolume() {
        return availableVolume;
    }

    public void setAvailableVolume(String availableVolume) {
        this.availableVolume = availableVolume;
    }

    public String getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(String totalVolume) {
        this.totalVolume = totalVolume;
    }
}
