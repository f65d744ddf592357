/*
 * Decides whether each selected bill may have a receipt code generated. The validator runs
 * checkBill and then SimGiftReceiptService.checkGroupGoodsItems on each bill. Both signal failure
 * by throwing KDBizException, which the validator turns into an error message on that bill.
 * Because checkBill stops at its first failing rule, each bill gets at most one error, and the
 * service check runs only when checkBill passes. checkBill requires that no code exists yet and
 * that invoiced payments sum to the header total. It also requires that each invoicable detail
 * row's pushable amount, tax and quantity match its line values, and that those amounts sum to the
 * header total.
 */
package kd.imc.sim.formplugin.billcenter.op;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.sim.billcenter.SimGiftReceiptService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 生成小票码
 */
public class SimIsomerismBillGiftReceiptCreateOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Lists the header, detail and payment fields loaded onto each bill for this operation,
        // including every field checkBill reads.
        e.getFieldKeys().add("giftbillno");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("system_code");
        e.getFieldKeys().add("org_code");
        e.getFieldKeys().add("giftstatus");
        e.getFieldKeys().add("total_amount");
        e.getFieldKeys().add("remain_amount");
        e.getFieldKeys().add("sim_isomerism_item_data.product_code");
        e.getFieldKeys().add("sim_isomerism_item_data.product_name");
        e.getFieldKeys().add("sim_isomerism_item_data.unpushamount");
        e.getFieldKeys().add("sim_isomerism_item_data.unpushtax");
        e.getFieldKeys().add("sim_isomerism_item_data.unpushnum");
        e.getFieldKeys().add("sim_isomerism_item_data.invoicable_switch");
        e.getFieldKeys().add("sim_isomerism_item_data.line_property");
        e.getFieldKeys().add("sim_isomerism_item_data.product_amount");
        e.getFieldKeys().add("sim_isomerism_item_data.product_price");
        e.getFieldKeys().add("sim_isomerism_item_data.avg_amount");
        e.getFieldKeys().add("sim_isomerism_item_data.tax_amount");
        e.getFieldKeys().add("sim_isomerism_item_data.product_quantity");
        e.getFieldKeys().add("sim_isomerism_item_data.tax_rate");
        e.getFieldKeys().add("sim_isomerism_item_data.tax_code");
        e.getFieldKeys().add("sim_isomerism_pay_data.pay_amount");
        e.getFieldKeys().add("sim_isomerism_pay_data.is_invoiced");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // A KDBizException from either check is caught for this bill only, so the loop
                    // goes on to the next bill instead of ending the whole validation.
                    try {
                        checkBill(bill);
                        // A new service instance is made for each bill, and it is reached only
                        // after checkBill returns without throwing.
                        SimGiftReceiptService simGiftReceiptService = new SimGiftReceiptService();
                        simGiftReceiptService.checkGroupGoodsItems(bill);
                    } catch (KDBizException e) {
                        this.addErrorMessage(dataEntity, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Applies its rules in a fixed order and throws KDBizException with a localized message at the
     * first failure, so later rules are not evaluated for that bill.
     */
    public void checkBill(DynamicObject bill) {
        String giftReceiptNo = bill.getString("giftbillno");
        // A non-blank giftbillno means a code already exists; the message asks for the old code to
        // be invalidated before a new one is made.
        if (StringUtils.isNotBlank(giftReceiptNo)) {
            String errorMsg = ResManager.loadKDString("该账单已经生产了小票码“%s”，若要重新生成，请先失效掉原小票码。",
                    "SimIsomerismBillGiftReceiptCreateOp_11",
                    "imc-sim-formplugin");
            // Fills the %s placeholder with the existing code.
            errorMsg = String.format(errorMsg, giftReceiptNo);
            throw new KDBizException(errorMsg);
        }

        DynamicObjectCollection payItems = bill.getDynamicObjectCollection("sim_isomerism_pay_data");
        // 校验账单支付明细是否为空
        if (CollectionUtils.isEmpty(payItems)) {
            throw new KDBizException(ResManager.loadKDString("单据编号%s支付明细为空，不能生成小票码。",
                    "SimIsomerismBillGiftReceiptCreateOp_0",
                    "imc-sim-formplugin",
                    bill.getString("billno")));
        }
        // 校验账单支付明细汇总金额是否等于账单总金额。
        BigDecimal totalPayAmount = BigDecimal.ZERO;
        // Only payment rows with is_invoiced "1" are summed; for example, payments of 60
        // (invoiced) and 40 (not invoiced) against a total of 100 sum to 60 and fail.
        for (DynamicObject payItem : payItems) {
            if ("1".equals(payItem.getString("is_invoiced"))) {
                totalPayAmount = totalPayAmount.add(payItem.getBigDecimal("pay_amount"));
            }
        }
        // compareTo ignores scale, so 100.0 and 100.00 count as equal here and in the later amount
        // checks.
        if (totalPayAmount.compareTo(bill.getBigDecimal("total_amount")) != 0) {
            throw new KDBizException(ResManager.loadKDString("单据编号%s“支付明细汇总金额”与“账单总金额”不等，不能生成“小票码”。",
                    "SimIsomerismBillGiftReceiptCreateOp_1",
                    "imc-sim-formplugin",
                    bill.getString("billno")));
        }
        // 校验明细是否是空
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_isomerism_item_data");
        if (CollectionUtils.isEmpty(billItems)) {
            throw new KDBizException(ResManager.loadKDString("单据编号%s商品明细为空，不能生成小票码。",
                    "SimIsomerismBillGiftReceiptCreateOp_2",
                    "imc-sim-formplugin",
                    bill.getString("billno")));
        }

        BigDecimal totalAmount = BigDecimal.ZERO;
        // 校验流水行信息金额是否一致
        for (int i = 0; i < billItems.size(); i++) {
            DynamicObject billItem = billItems.get(i);
            if ("1".equals(billItem.getString("invoicable_switch"))) {
                // Gives a one-based position over all detail rows; for example, if the first row
                // is not invoicable and the second fails, the message names row 2.
                int index = i + 1;
                BigDecimal unPushAmount = billItem.getBigDecimal("unpushamount");
                // The amount is added before the row checks; a mismatch below throws anyway, so
                // the sum is used only when every invoicable row passes.
                totalAmount = totalAmount.add(unPushAmount);
                BigDecimal unPushTax = billItem.getBigDecimal("unpushtax");
                BigDecimal unPushNum = billItem.getBigDecimal("unpushnum");
                // All four comparisons must match exactly, and only the first mismatch in the
                // first failing row is reported.
                if (unPushAmount.compareTo(billItem.getBigDecimal("product_amount")) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“可下推金额”不等于“商品金额”，不能生成“小票码”。",
                            "SimIsomerismBillGiftReceiptCreateOp_8",
                            "imc-sim-formplugin",
                            new Object[]{}), bill.getString("billno"), index));
                }
                if (unPushAmount.compareTo(billItem.getBigDecimal("avg_amount")) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“可下推金额”不等于“可开票金额”，不能生成“小票码”。",
                            "SimIsomerismBillGiftReceiptCreateOp_3",
                            "imc-sim-formplugin",
                            new Object[]{}), bill.getString("billno"), index));
                }
                if (unPushTax.compareTo(billItem.getBigDecimal("tax_amount")) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“可下推税额”不等于“可开票税额”，不能生成“小票码”。",
                            "SimIsomerismBillGiftReceiptCreateOp_4",
                            "imc-sim-formplugin",
                            new Object[]{}), bill.getString("billno"), index));
                }
                if (unPushNum.compareTo(billItem.getBigDecimal("product_quantity")) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“可下推数量”不等于“可开票数量”，不能生成“小票码”。",
                            "SimIsomerismBillGiftReceiptCreateOp_5",
                            "imc-sim-formplugin",
                            new Object[]{}), bill.getString("billno"), index));
                }
            }
        }
        // 四个单据合法性校验
        if (totalAmount.compareTo(bill.getBigDecimal("total_amount")) != 0) {
            // The sum of unpushamount over invoicable rows must equal total_amount; for example,
            // rows of 70 and 30 against a total of 100 pass, while a single row of 70 fails.
            throw new KDBizException(ResManager.loadKDString("单据编号%s账单单头总金额、商品明细金额之和、可开票支付金额、账单可下推金额之和，四种金额不一致，请点击工作台开票。",
                    "SimIsomerismBillGiftReceiptCreateOp_6",
                    "imc-sim-formplugin",
                    bill.getString("billno")));
        }
    }
}
