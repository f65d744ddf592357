package kd.imc.sim.formplugin.match;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开票申请单按开票设置匹配
 */
public class BillMatchHelper {

    /**
     * 按销方开票设置（sim_invoice_setting，按调用方给的顺序）匹配销方地址电话和开户行账号：
     * 取第一个过滤条件（filter_tag）满足单据的设置，把 invoiceaddr、openuserbank 写入单据的
     * saleraddr、salerbank。没有满足的设置时单据不变。
     */
    public void matchSalerAddrAndBank(DynamicObject bill, DynamicObject[] settings) {
        if (settings == null) {
            return;
        }
        for (DynamicObject setting : settings) {
            if (ConditionMatchHelper.verify(setting.getString("filter_tag"), bill)) {
                bill.set("saleraddr", setting.getString("invoiceaddr"));
                bill.set("salerbank", setting.getString("openuserbank"));
                return;
            }
        }
    }
}
