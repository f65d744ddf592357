// Replacement for the base-data module's BaseInvoiceItem: the invoice item fields the all-electronic checks read.
package kd.imc.bdm.common.model;

import java.math.BigDecimal;
import java.util.Date;

public class BaseInvoiceItem {

    private String rowtype;
    private String goodscode;
    private String goodsname;
    private String specification;
    private String unit;
    private BigDecimal num;
    private BigDecimal unitprice;
    private BigDecimal taxunitprice;
    private BigDecimal amount;
    private BigDecimal tax;
    private BigDecimal taxAmount;
    private String zzstsgl;
    private String taxpremark;
    private String vehplate;
    private String vehicletypecode;
    private String vehicletypename;
    private Date startdate;
    private Date enddate;

    public String getRowtype() {
        return rowtype;
    }

    public void setRowtype(String rowtype) {
        this.rowtype = rowtype;
    }

    public String getGoodscode() {
        return goodscode;
    }

    public void setGoodscode(String goodscode) {
        this.goodscode = goodscode;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(BigDecimal unitprice) {
        this.unitprice = unitprice;
    }

    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    public void setTaxunitprice(BigDecimal taxunitprice) {
        this.taxunitprice = taxunitprice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getZzstsgl() {
        return zzstsgl;
    }

    public void setZzstsgl(String zzstsgl) {
        this.zzstsgl = zzstsgl;
    }

    public String getTaxpremark() {
        return taxpremark;
    }

    public void setTaxpremark(String taxpremark) {
        this.taxpremark = taxpremark;
    }

    public String getVehplate() {
        return vehplate;
    }

    public void setVehplate(String vehplate) {
        this.vehplate = vehplate;
    }

    public String getVehicletypecode() {
        return vehicletypecode;
    }

    public void setVehicletypecode(String vehicletypecode) {
        this.vehicletypecode = vehicletypecode;
    }

    public String getVehicletypename() {
        return vehicletypename;
    }

    public void setVehicletypename(String vehicletypename) {
        this.vehicletypename = vehicletypename;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }
}
