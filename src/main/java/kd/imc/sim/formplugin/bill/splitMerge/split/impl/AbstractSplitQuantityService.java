/*
 * Splits one original bill into a given number of invoices. createInvoices makes one header per
 * invoice. createInvoiceItem divides each source line's remaining amount and tax by a divisor,
 * rounding down to two decimals. adjustmentTaxDiff hands out the leftover cents 0.01 at a time
 * across the invoices. createBillInvoiceRelation and calcInvoiceHeadAmount run after the items are
 * done, one linking items to source lines and the other summing totals into each header. The
 * relation and adjustment steps find items by position, so item k of every invoice must belong to
 * source line k.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;

/**
 * 拆分张数抽象类--处理公共的逻辑
 */
public abstract class AbstractSplitQuantityService extends AbstractBillSplitServiceImpl {

    /**
     * 按张数创建发票主实体数据
     */
    protected void createInvoices(SplitRequestDTO splitRequestDTO, DynamicObject bill, List<DynamicObject> listInvoice) {
        // All invoices from one bill get the same new bill number, looked up by the original
        // number. They differ only in splitorder, which runs from 1 to num.
        String newBillNo = splitRequestDTO.getBillNoMap().get(bill.getString("billno"));
        int len = splitRequestDTO.getNum();
        for (int i = 0; i < len; i++) {
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            // Only the header is copied here; item rows are added later by the caller.
            DynamicObjectUtil.copyDynamicObjectWithOutItems(bill, invoice);
            invoice.set("splitorder", (i + 1));
            buildSplitInvoiceQuantityInvoiceMainData(splitRequestDTO, bill, invoice, newBillNo);
            listInvoice.add(invoice);
        }
    }

    /**
     * 构建拆分张数发票主表数据
     * @param splitRequestDTO 拆分上下文参数
     * @param originalBill 原始单据
     * @param invoice 发票主表
     * @param newBillNo 新单号
     */
    protected void buildSplitInvoiceQuantityInvoiceMainData(SplitRequestDTO splitRequestDTO,
                                                                   DynamicObject originalBill,
                                                                   DynamicObject invoice, String newBillNo) {
        // 设置id
        invoice.set("id", DBServiceHelper.genGlobalLongId());
        // 设置新单号
        invoice.set("billno", newBillNo);
        // 设置单据类型，区别正负票
        invoice.set("issuetype", invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 ? "1" : "0");
        // 设置含税标记
        invoice.set("taxedtype", originalBill.get("taxationstyle"));
        // 设置批次单号，即原单号中的第一个
        invoice.set("batchbelong", getMergeBillNoFirst(originalBill.getString("billno")));
        // 设置发票备注
        invoice.set("remark", originalBill.get("invoiceremark"));
        // 设置特定业务信息
        InvoiceUtils.setSpecialItemToInvoiceByBill(originalBill, invoice);
        // 设置固定张数拆分标识
        if (splitRequestDTO.getFixedNumber()) {
            // mergelable is only set when the fixed-number flag is on; otherwise the copied value
            // stays.
            invoice.set("mergelable", "1");
        }

        //设置发票清单标识(商品超过8条，设置为是)
        DynamicObjectCollection billItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
        // The list mark depends on the source bill's line count, so every invoice from a bill with
        // 9 or more lines gets "1".
        if (billItems.size() > 8) {
            invoice.set("inventorymark", "1");
        } else {
            invoice.set("inventorymark", "0");
        }

        // 设置其他默认字段
        buildMainInvoiceData(invoice);
    }

    /**
     * 根据原单明细按拆分比例构建一条发票明细
     */
    protected void createInvoiceItem(DynamicObject billItem, DynamicObject invoiceItem, BigDecimal value, SplitRequestDTO configDto, boolean isDeduction) {
        DynamicObjectUtil.copyDynamicObject(billItem, invoiceItem);
        // A fresh id replaces the source line id that the copy brought over.
        invoiceItem.set("id", DBServiceHelper.genGlobalLongId());
        // Rounding down to two decimals leaves a remainder that adjustmentTaxDiff hands out later:
        // 100.00 split three ways gives 33.33 each, leaving 0.01. A zero divisor throws
        // ArithmeticException.
        BigDecimal taxAmount = billItem.getBigDecimal("remainvalidamount").divide(value, 2, BigDecimal.ROUND_DOWN);
        BigDecimal tax = billItem.getBigDecimal("remainvalidtax").divide(value, 2, BigDecimal.ROUND_DOWN);
        // A nonzero tax that rounds down to zero is rejected. For example, 0.02 split three ways
        // gives 0.00. The message shows seq plus one and names either the difference split or the
        // custom-count split.
        if (tax.compareTo(BigDecimal.ZERO) == 0 && billItem.getBigDecimal("remainvalidtax").compareTo(BigDecimal.ZERO) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1s行明细%2$s拆分税额不能拆成0。", "AbstractSplitQuantityService_0", "imc-sim-service", new Object[0]), billItem.getInt("seq") + 1, isDeduction ? ResManager.loadKDString("差额拆分", "AbstractSplitQuantityService_1", "imc-sim-service", new Object[0]) : ResManager.loadKDString("自定义张数", "AbstractSplitQuantityService_2", "imc-sim-service", new Object[0])));
        }
        // 设置数量、价税合计和税额
        invoiceItem.set("num", getSplitNum(billItem, configDto));
        invoiceItem.set("taxamount", taxAmount);
        invoiceItem.set("tax", tax);
        // 计算单价；金额 = 含税金额 - 税额
        String invoiceType = configDto.getBill().getString("invoicetype");
        String isElePaper = configDto.getBill().getString("iselepaper");
        // An all-electronic invoice type, or iselepaper equal to "1", selects the all-electronic
        // price calculation.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
        calcPriceAndFillAmount(invoiceItem, isAllEle);

        //发票商品行的性质为2（折扣行）的时候，改为正常的0
        String billRowType = billItem.getString("rowtype");//原单行的性质
        // A discount row (type 2) in the source becomes a normal row (type 0) on the invoice.
        if ("2".equals(billRowType)) {
            invoiceItem.set("rowtype", "0");
        }
        // 优惠政策标识及内容
        invoiceItem.set("taxpremark", billItem.getString("policylogo"));
        invoiceItem.set("zzstsgl", billItem.getString("policycontants"));
        // 商品简称
        invoiceItem.set("simplegoodsname", billItem.getString("goodssimplename"));
        SimpleGoodsNameUtil.handlerSimpleGoodsName(invoiceItem);
        ZeroTaxMarkUtil.handlerZeroTaxMark(invoiceItem);
    }

    /**
     * 获取拆分张数明细数量
     * @param billItem
     * @param configDto
     * @return
     */
    protected BigDecimal getSplitNum(DynamicObject billItem, SplitRequestDTO configDto) {
        // With the fixed-number flag on, or when the quantity is null or zero, the whole remaining
        // quantity is kept undivided.
        BigDecimal splitNum = billItem.getBigDecimal("remainvalidnum");
        if (!configDto.getFixedNumber() && !MathUtils.isNullOrZero(splitNum)) {
            //获取去除末尾0之后的字符串
            String remaingValidNumStr = splitNum.stripTrailingZeros().toPlainString();
            int pointLength = 0;
            String[] split = remaingValidNumStr.split("\\.");
            //包含小数点的情况,解析数量小数位长度
            if (split.length == 2) {
                pointLength = split[1].length();
            }
            //获取最大可保留的小数位长度
            int maxPointLength = UnitPriceHelper.getMaxPointLength(splitNum, new BigDecimal(configDto.getNum()));
            //从数量原始小数位开始,除以后迭代尝试
            for (int i = pointLength; i <= maxPointLength; i++) {
                BigDecimal num = splitNum.divide(new BigDecimal(configDto.getNum()), i, BigDecimal.ROUND_DOWN);
                //不为0说明除的合适
                if (!MathUtils.isNullOrZero(num)) {
                    splitNum = num;
                    break;
                }
            }
        }
        return splitNum;
    }

    /**
     * 计算商品行不含税单价，并录入不含税金额
     * @param invoiceItem
     */
    protected void calcPriceAndFillAmount(DynamicObject invoiceItem, boolean isAllEle) {
        // The net amount is always the gross amount minus tax, so this must be called again after
        // either value changes.
        invoiceItem.set("amount", invoiceItem.getBigDecimal("taxamount").subtract(invoiceItem.getBigDecimal("tax")));
        // 计算单价
        SplitByRuleServiceImpl.calcPrice(invoiceItem, isAllEle);
    }

    /**
     * 张数拆分后调整金额和税额--先调金额尾差，再调税额尾差
     * @param taxAmountSum 明细商品行合计的含税金额
     * @param taxSum  明细商品行合计的税额
     * @param originalItem 原始单据明细商品行
     * @param listInvoice 拆分后的发票集合
     * @param itemIndex 商品行位置索引
     */
    protected void adjustmentTaxDiff(BigDecimal taxAmountSum, BigDecimal taxSum, DynamicObject originalItem,
                                            List<DynamicObject> listInvoice, int itemIndex) {

        // 计算差额
        BigDecimal taxDiff = originalItem.getBigDecimal("remainvalidtax").subtract(taxSum);
        BigDecimal taxAmountDiff = originalItem.getBigDecimal("remainvalidamount").subtract(taxAmountSum);
        // 按正负号确定是+0.01和-0.01
        BigDecimal taxAmountOne = taxAmountDiff.compareTo(BigDecimal.ZERO) < 0 ? InvoiceConstant.DIFF_01.negate() : InvoiceConstant.DIFF_01;
        // 调金额差额，依次在各发票的该明细上调整0.01
        int invoiceIndex = 0;
        String invoiceType = listInvoice.get(0).getString("invoicetype");
        String isElePaper = listInvoice.get(0).getString("iselepaper");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
        // Each pass moves 0.01 onto the same line of the next invoice. While tax is still off, it
        // is moved in the same pass and in the same direction as the amount.
        while (taxAmountDiff.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject invoiceItem = listInvoice.get(invoiceIndex).getDynamicObjectCollection("items").get(itemIndex);
            invoiceItem.set("taxamount", invoiceItem.getBigDecimal("taxamount").add(taxAmountOne));
            taxAmountDiff = taxAmountDiff.subtract(taxAmountOne);
            if (taxDiff.compareTo(BigDecimal.ZERO) != 0) {
                taxDiff = taxDiff.subtract(taxAmountOne);
                invoiceItem.set("tax", invoiceItem.getBigDecimal("tax").add(taxAmountOne));
            }
            // 调完后重新计算一次不含税单价和不含税金额
            calcPriceAndFillAmount(invoiceItem, isAllEle);
            // After the last invoice the index wraps to 0, so a difference larger than the invoice
            // count goes round again.
            invoiceIndex = invoiceIndex != (listInvoice.size() - 1) ? (invoiceIndex + 1) : 0;
        }
        // 继续从当前位置依次调整剩余的税额尾差
        taxAmountOne = taxDiff.compareTo(BigDecimal.ZERO) < 0 ? InvoiceConstant.DIFF_01.negate() : InvoiceConstant.DIFF_01;
        while (taxDiff.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject invoiceItem = listInvoice.get(invoiceIndex).getDynamicObjectCollection("items").get(itemIndex);
            invoiceItem.set("tax", invoiceItem.getBigDecimal("tax").add(taxAmountOne));
            taxDiff = taxDiff.subtract(taxAmountOne);
            calcPriceAndFillAmount(invoiceItem, isAllEle);
            invoiceIndex = invoiceIndex != (listInvoice.size() - 1) ? (invoiceIndex + 1) : 0;
        }
    }

    /**
     * 创建发票和原始单据关联关系
     * @param num 张数
     * @param originalBill 原始单据
     * @param listInvoice 拆分后的新发票
     */
    protected List<BillRelationDTO> createBillInvoiceRelation(Integer num, DynamicObject originalBill, List<DynamicObject> listInvoice) {
        DynamicObjectCollection originalItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
        // There is one relation per invoice per source line, so num must not exceed the number of
        // invoices, and every invoice must have as many items as the source.
        List<BillRelationDTO> listRelation = new ArrayList<>(num * originalItems.size());
        for (int n = 0; n < num; n++) {
            int size = originalItems.size();
            for (int len = 0; len < size; len++) {
                DynamicObject originalItem = originalItems.get(len);
                DynamicObject invoiceInfo = listInvoice.get(n);
                // The same index is used on the source and invoice sides, which relies on the two
                // item lists being in the same order.
                DynamicObject invoiceItem = invoiceInfo.getDynamicObjectCollection("items").get(len);
                BillRelationDTO billRelationDTO = new BillRelationDTO(originalBill.getLong("id"), "",
                        originalItem.getLong("id"), invoiceInfo.getLong("id"), invoiceInfo.getString("billno"),
                        invoiceItem.getLong("id"), invoiceItem.getBigDecimal("amount"),
                        invoiceItem.getBigDecimal("tax"), invoiceItem.getBigDecimal("num"), invoiceItem.getBigDecimal("unitprice"),
                        "sim_vatinvoice", "1", DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")));

                listRelation.add(billRelationDTO);
            }
        }
        return listRelation;
    }

    /**
     * 计算发票主表金额合计
     * @param listInvoice
     */
    protected void calcInvoiceHeadAmount(List<DynamicObject> listInvoice) {
        // Must run after adjustmentTaxDiff so the headers include the cent corrections.
        for (DynamicObject invoice : listInvoice) {
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal taxamount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            for (DynamicObject item : items) {
                amount = amount.add(item.getBigDecimal("amount"));
                taxamount = taxamount.add(item.getBigDecimal("taxamount"));
                tax = tax.add(item.getBigDecimal("tax"));
            }
            // totalamount gets the gross (tax-included) sum, while invoiceamount gets the net sum.
            invoice.set("totalamount", taxamount);
            invoice.set("invoiceamount", amount);
            invoice.set("totaltax", tax);
        }
    }
}
