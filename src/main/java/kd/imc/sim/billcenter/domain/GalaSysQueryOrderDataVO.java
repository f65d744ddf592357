/*
 * Holds one order with its order number, sale date and detail lines. The sale date stays as text,
 * so its format is whatever the front system sends and any parsing is left to the caller.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

/**
 * 石基环企订单
 */
public class GalaSysQueryOrderDataVO {

    /** 订单编号 */
    private String dealID;

    /** 销售日期 */
    private String sellDate;

    /** 订单明细 */
    private List<GalaSysQueryOrderDataDetailVO> items;

    public String getDealID() {
        return dealID;
    }

    public void setDealID(String dealID) {
        this.dealID = dealID;
    }

    public String getSellDate() {
        return sellDate;
    }

    public void setSellDate(String sellDate) {
        this.sellDate = sellDate;
    }

    public List<GalaSysQueryOrderDataDetailVO> getItems() {
        return items;
    }

    public void setItems(List<GalaSysQueryOrderDataDetailVO> items) {
        this.items = items;
    }
}
