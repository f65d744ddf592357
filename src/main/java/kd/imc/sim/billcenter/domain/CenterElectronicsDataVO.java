/*
 * Groups a list of order details under one seller tax number; each CenterElectronicsDetailVO also
 * has a sellerTaxId that its comment says is taken from this block.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

/**
 * 直销中台按销方分组的发票数据
 */
public class CenterElectronicsDataVO {

    /** 销方税号 */
    private String sellerTaxId;

    /** 订单明细 */
    private List<CenterElectronicsDetailVO> einvoiceDetailDataList;

    public String getSellerTaxId() {
        return sellerTaxId;
    }

    public void setSellerTaxId(String sellerTaxId) {
        this.sellerTaxId = sellerTaxId;
    }

    public List<CenterElectronicsDetailVO> getEinvoiceDetailDataList() {
        return einvoiceDetailDataList;
    }

    public void setEinvoiceDetailDataList(List<CenterElectronicsDetailVO> einvoiceDetailDataList) {
        this.einvoiceDetailDataList = einvoiceDetailDataList;
    }
}
