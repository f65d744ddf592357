/*
 * When the data model is first created, reads the selected bill ids passed in the show parameter
 * under pks and hands them to the helper, which fills the related invoice entries into the model.
 */
package kd.imc.sim.formplugin.bill;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.helper.OriginalBillRelateInvoicesHelper;

/**
 * 原始单据关联单据：列出所选单据的发票、红字信息表和红字确认单
 */
public class OriginalBillRelateInvoicesPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        List<?> pks = getView().getFormShowParameter().getCustomParam("pks");
        OriginalBillRelateInvoicesHelper.showRelateInvoicesEntry(pks.toArray(), getModel());
    }
}
