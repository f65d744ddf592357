/*
 * Holds one order from an image-service front system: its front-system id, order number, trade
 * time, detail lines, and the seller's name, tax id, address with phone and bank account. No
 * JSONField names are set, so fastjson binds each reply key to the property of the same name.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

/**
 * 富士影像订单
 */
public class FuShiImageDataVO {

    /** 前置系统订单标识 */
    private String id;

    /** 订单编号 */
    private String noticeSn;

    /** 交易时间（秒级时间戳） */
    private String tradeTime;

    /** 订单明细 */
    private List<FuShiImageDetailVO> details;

    /** 销方名称 */
    private String sellerName;

    /** 销方税号 */
    private String sellerTaxId;

    /** 销方地址电话 */
    private String sellerAddrTel;

    /** 销方开户行及账号 */
    private String sellerBankAcct;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNoticeSn() {
        return noticeSn;
    }

    public void setNoticeSn(String noticeSn) {
        this.noticeSn = noticeSn;
    }

    /**
     * Although the field note calls this a seconds-level timestamp, it is returned as text, so a
     * caller has to parse it and multiply by 1000 before it can build a Date from milliseconds.
     */
    public String getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }

    /**
     * Null when the reply has no details key, because nothing here replaces a missing list with an
     * empty one.
     */
    public List<FuShiImageDetailVO> getDetails() {
        return details;
    }

    public void setDetails(List<FuShiImageDetailVO> details) {
        this.details = details;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerTaxId() {
        return sellerTaxId;
    }

    public void setSellerTaxId(String sellerTaxId) {
        this.sellerTaxId = sellerTaxId;
    }

    public String getSellerAddrTel() {
        return sellerAddrTel;
    }

    public void setSellerAddrTel(String sellerAddrTel) {
        this.sellerAddrTel = sellerAddrTel;
    }

    public String getSellerBankAcct() {
        return sellerBankAcct;
    }

    public void setSellerBankAcct(String sellerBankAcct) {
        this.sellerBankAcct = sellerBankAcct;
    }
}
