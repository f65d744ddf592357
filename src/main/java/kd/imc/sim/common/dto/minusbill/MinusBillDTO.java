/*
 * Gathers what a negative bill needs for matching against blue invoices. It holds header data such
 * as bill number, buyer, seller and organisation, header extension fields as JSON, the item list,
 * two optional sets of blue invoice ids and the match configuration. headExtJson and items start
 * as empty objects so callers can fill them in place, while the id sets and config start null.
 */
package kd.imc.sim.common.dto.minusbill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 负数单据（匹配单）蓝票匹配的请求数据
 */
public class MinusBillDTO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 购方税号
     */
    private String buyerTaxNo;

    /**
     * 购方名称
     */
    private String buyerName;

    /**
     * 发票类型
     */
    private String invoiceType;

    /**
     * 销方税号
     */
    private String salerTaxNo;

    /**
     * 组织ID
     */
    private Long orgId;

    /**
     * 匹配单ID
     */
    private Long mergebillId;

    /**
     * 红冲原因
     */
    private String redreason;

    /**
     * 参与匹配的表头扩展字段
     */
    private JSONObject headExtJson = new JSONObject();

    /**
     * 明细
     */
    private List<MinusBillItemDTO> items = new ArrayList<>();

    /**
     * 只允许匹配的蓝票ID
     */
    private Set<Long> limitInvoiceIds;

    /**
     * 不再参与匹配的蓝票ID
     */
    private Set<Long> matchInvoiceIds;

    /**
     * 匹配规则
     */
    private MinusBillMatchConfig config;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getMergebillId() {
        return mergebillId;
    }

    public void setMergebillId(Long mergebillId) {
        this.mergebillId = mergebillId;
    }

    public String getRedreason() {
        return redreason;
    }

    public void setRedreason(String redreason) {
        this.redreason = redreason;
    }

    /**
     * Returned live, so callers put header extension values straight into this JSONObject.
     * Replacing it through the setter drops whatever was added before.
     */
    public JSONObject getHeadExtJson() {
        return headExtJson;
    }

    public void setHeadExtJson(JSONObject headExtJson) {
        this.headExtJson = headExtJson;
    }

    public List<MinusBillItemDTO> getItems() {
        return items;
    }

    public void setItems(List<MinusBillItemDTO> items) {
        this.items = items;
    }

    /**
     * limitInvoiceIds has no initialiser and stays null until set. Readers must tell null apart
     * from an empty set and must not call methods on it unchecked.
     */
    public Set<Long> getLimitInvoiceIds() {
        return limitInvoiceIds;
    }

    public void setLimitInvoiceIds(Set<Long> limitInvoiceIds) {
        this.limitInvoiceIds = limitInvoiceIds;
    }

    /**
     * matchInvoiceIds is likewise null until set. It is a separate set from limitInvoiceIds, and
     * an id may appear in both.
     */
    public Set<Long> getMatchInvoiceIds() {
        return matchInvoiceIds;
    }

    public void setMatchInvoiceIds(Set<Long> matchInvoiceIds) {
        this.matchInvoiceIds = matchInvoiceIds;
    }

    /**
     * config is null until set, so code that reads match rules from it depends on the setter
     * having been called first.
     */
    public MinusBillMatchConfig getConfig() {
        return config;
    }

    public void setConfig(MinusBillMatchConfig config) {
        this.config = config;
    }
}
