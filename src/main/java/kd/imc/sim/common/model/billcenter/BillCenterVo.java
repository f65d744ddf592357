/*
 * Bill data the bill center returns to the front end. It adds to the BillVo fields the amount
 * still open for invoicing and the goods name taken from the first line, and it holds plain
 * properties with no logic.
 */
package kd.imc.sim.common.model.billcenter;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 账单中心返回给前端的账单：订单号、日期、价税合计、可开票金额与首行商品名称
 */
public class BillCenterVo extends BillVo {

    /** 可开票金额 */
    private BigDecimal confirmAmount;

    /** 商品名称（取第一行明细） */
    private String goodsName;

    public BigDecimal getConfirmAmount() {
        return confirmAmount;
    }

    public void setConfirmAmount(BigDecimal confirmAmount) {
        this.confirmAmount = confirmAmount;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }
}
