package kd.imc.sim.common.helper;

import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * 百望服务器（设备类型 8）的税控设备服务
 */
public class BwServerInvoiceHelper {

    private BwServerInvoiceHelper() {
    }

    /**
     * 查询服务器设备某发票类型的库存。成功时 respData 为 {remainder, invoice_code, invoice_num}。
     *
     * @param deviceNo    设备编号
     * @param terminalNo  终端号
     * @param invoiceType 发票类型
     * @param jqbh        机器编号
     * @param taxNo       销方税号
     */
    public static MsgResponse getInvoiceStock(String deviceNo, String terminalNo, String invoiceType, String jqbh, String taxNo) {
        return HostModeInvoiceHelper.DeviceServerResponse.stock(taxNo, invoiceType, jqbh == null ? deviceNo : jqbh);
    }
}
