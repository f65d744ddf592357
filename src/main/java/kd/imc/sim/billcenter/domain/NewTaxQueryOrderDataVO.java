/*
 * Holds one ticketing order with its order code, its order time as text and its product lines. The
 * detail list is read from the products key, so a reply that names the list differently leaves it
 * null.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

/**
 * 新票务系统订单
 */
public class NewTaxQueryOrderDataVO {

    /** 订单编号 */
    private String dealCode;

    /** 下单时间 */
    private String orderTime;

    /** 订单明细 */
    private List<NewTaxQueryOrderDataDetailVO> products;

    public String getDealCode() {
        return dealCode;
    }

    public void setDealCode(String dealCode) {
        this.dealCode = dealCode;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public List<NewTaxQueryOrderDataDetailVO> getProducts() {
        return products;
    }

    public void setProducts(List<NewTaxQueryOrderDataDetailVO> products) {
        this.products = products;
    }
}
