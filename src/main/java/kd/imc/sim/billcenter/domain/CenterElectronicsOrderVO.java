/*
 * Top level of a direct-sales platform response: a status object plus a list of per-seller data
 * blocks, each holding its order details; either field is null until set.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

/**
 * 直销中台订单查询与回传接口的返回结果
 */
public class CenterElectronicsOrderVO {

    /** 状态信息 */
    private CenterElectronicsStatusVO statusInfo;

    /** 发票数据 */
    private List<CenterElectronicsDataVO> einvoiceDataList;

    public CenterElectronicsStatusVO getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(CenterElectronicsStatusVO statusInfo) {
        this.statusInfo = statusInfo;
    }

    public List<CenterElectronicsDataVO> getEinvoiceDataList() {
        return einvoiceDataList;
    }

    public void setEinvoiceDataList(List<CenterElectronicsDataVO> einvoiceDataList) {
        this.einvoiceDataList = einvoiceDataList;
    }
}
