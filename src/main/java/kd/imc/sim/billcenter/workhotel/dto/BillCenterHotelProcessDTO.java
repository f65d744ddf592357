/*
 * Carries one submission from the hotel bill processing page: invoice settings and buyer details
 * as plain strings, plus the bill rows to invoice as a list of nested Item objects that each hold
 * only a bill key. Nothing is validated or converted here, so every field keeps whatever text the
 * page sent and missing values stay null.
 */
package kd.imc.sim.billcenter.workhotel.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 酒店账单处理页面提交的一组开票信息：发票类型、设备、购方信息，及要开票的账单行
 */
public class BillCenterHotelProcessDTO {

    private String invoicetype;

    private String jqbh;

    private String buyername;

    private String buyertaxno;

    private String buyeraddr;

    private String buyerbank;

    private String buyerphone;

    private String buyeremail;

    private String buyerproperty;

    /**
     * Starts as an empty list, so getItems() on a fresh object returns a non-null list; setItems
     * replaces it with the caller's list as given, and passing null brings back null.
     */
    private List<Item> items = new ArrayList<>();

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }

    public String getBuyername() {
        return buyername;
    }

    public void setBuyername(String buyername) {
        this.buyername = buyername;
    }

    public String getBuyertaxno() {
        return buyertaxno;
    }

    public void setBuyertaxno(String buyertaxno) {
        this.buyertaxno = buyertaxno;
    }

    public String getBuyeraddr() {
        return buyeraddr;
    }

    public void setBuyeraddr(String buyeraddr) {
        this.buyeraddr = buyeraddr;
    }

    public String getBuyerbank() {
        return buyerbank;
    }

    public void setBuyerbank(String buyerbank) {
        this.buyerbank = buyerbank;
    }

    public String getBuyerphone() {
        return buyerphone;
    }

    public void setBuyerphone(String buyerphone) {
        this.buyerphone = buyerphone;
    }

    public String getBuyeremail() {
        return buyeremail;
    }

    public void setBuyeremail(String buyeremail) {
        this.buyeremail = buyeremail;
    }

    public String getBuyerproperty() {
        return buyerproperty;
    }

    public void setBuyerproperty(String buyerproperty) {
        this.buyerproperty = buyerproperty;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * 要开票的账单行，sid 为账单（sim_isomerism_bill_data）主键
     */
    public static class Item {

        /**
         * Kept as the text key of the bill row; no format check is made, so an empty or duplicate
         * sid passes through exactly as received.
         */
        private String sid;

        public String getSid() {
            return sid;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }
    }
}
