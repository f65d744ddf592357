/*
 * Adds a serial number to the inherited request, naming which invoicing run's result to query.
 */
package kd.imc.sim.common.dto.allele;

import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;

/**
 * 数电发票查询请求：按开票流水号查询发票的开具结果
 */
public class AllEleQueryInvoiceRequestDTO extends AllEleRequestDTO {

    /** 开票流水号（发票的 orderno） */
    private String serialNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
