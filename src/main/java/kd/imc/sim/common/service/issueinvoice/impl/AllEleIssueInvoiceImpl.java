/*
 * Maps a red confirmation bill entity field by field into an AllEleIssueRequestDTO, filling
 * defaults where the bill leaves a value blank. The bill's items collection is converted into item
 * DTOs in the same order. buildIssueInvoide is the only public entry point: buildItems and
 * zeroToNull serve it, and the private constructor keeps the class from being instantiated.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueItemDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;

/**
 * 数电开票请求：由红字确认单（sim_red_confirm_bill）构造税局的红字确认单录入、查询请求
 */
public class AllEleIssueInvoiceImpl {

    private AllEleIssueInvoiceImpl() {
    }

    /**
     * 红字确认单转为数电请求：流水号（orderno）、开票账号、确认单编号和税局uuid、录入方身份和申请方、红冲原因、
     * 购销方及第三方信息、金额，原蓝票的代码、号码、数电票号码（没有时数电蓝票取发票号码）、类型、开票日期
     * （yyyy-MM-dd HH:mm:ss）、金额，以及明细（行号、原蓝票行号、行性质、商品、数量、单价、金额、税率、税额、优惠政策）。
     * 请求路径由调用方设置。
     */
    public static AllEleIssueRequestDTO buildIssueInvoide(DynamicObject redConfirmBill) {
        AllEleIssueRequestDTO request = new AllEleIssueRequestDTO();
        request.setOrderNo(redConfirmBill.getString("orderno"));
        request.setAccount(redConfirmBill.getString("account"));
        request.setBillNo(redConfirmBill.getString("billno"));
        request.setInvoiceType(redConfirmBill.getString("invoicetype"));
        String specialType = redConfirmBill.getString("specialtype");
        // A blank special type falls back to InvoiceSpecialType.NORMAL, so the request never
        // carries an empty special type.
        request.setSpecialType(StringUtils.isBlank(specialType) ? InvoiceSpecialType.NORMAL : specialType);
        request.setApplicant(redConfirmBill.getString("applicant"));
        request.setEnterIdentity(redConfirmBill.getString("enteridentity"));
        request.setRedReason(redConfirmBill.getString("redreason"));
        request.setRedConfirmBillNo(redConfirmBill.getString("number"));
        request.setGovRedConfirmBillUuid(redConfirmBill.getString("govuuid"));
        request.setBuyerProperty(redConfirmBill.getString("buyerproperty"));
        request.setBuyerName(redConfirmBill.getString("buyername"));
        request.setBuyerTaxNo(redConfirmBill.getString("buyertaxno"));
        request.setBuyerAddressAndTel(redConfirmBill.getString("buyeraddr"));
        request.setBuyerBankAndAccount(redConfirmBill.getString("buyerbank"));
        request.setSalerName(redConfirmBill.getString("salername"));
        request.setSalerTaxNo(redConfirmBill.getString("salertaxno"));
        request.setSalerAddressAndTel(redConfirmBill.getString("saleraddr"));
        request.setSalerBankAndAccount(redConfirmBill.getString("salerbank"));
        // 第三方申请（applicant 3）时的第三方税号、名称
        request.setPartyTaxNo(redConfirmBill.getString("partytaxno"));
        request.setPartyName(redConfirmBill.getString("partyname"));
        request.setDrawer(redConfirmBill.getString("drawer"));
        request.setRemark(redConfirmBill.getString("remark"));
        request.setInvoiceAmount(redConfirmBill.getBigDecimal("invoiceamount"));
        request.setTotalTax(redConfirmBill.getBigDecimal("totaltax"));
        request.setTotalAmount(redConfirmBill.getBigDecimal("totalamount"));
        request.setOriginalInvoiceCode(redConfirmBill.getString("originalinvoicecode"));
        request.setOriginalInvoiceNo(redConfirmBill.getString("originalinvoiceno"));
        // The original all-electronic number is taken as stored. The fallback below applies only
        // when that number is blank and InvoiceUtils.isAllEInvoice accepts the original invoice
        // type; for any other type a blank number is passed on unchanged.
        String originalEtaxInvoiceNo = redConfirmBill.getString("originaletaxinvoiceno");
        if (StringUtils.isBlank(originalEtaxInvoiceNo) && InvoiceUtils.isAllEInvoice(redConfirmBill.getString("originalinvoicetype"))) {
            originalEtaxInvoiceNo = redConfirmBill.getString("originalinvoiceno");
        }
        request.setOriginalEtaxInvoiceNo(originalEtaxInvoiceNo);
        request.setOriginalInvoiceType(redConfirmBill.getString("originalinvoicetype"));
        request.setOriginalIssueTime(DateUtils.format(redConfirmBill.getDate("originalissuetime"), "yyyy-MM-dd HH:mm:ss"));
        request.setOriginalInvoiceAmount(redConfirmBill.getBigDecimal("originalinvoiceamount"));
        request.setOriginalTotalTax(redConfirmBill.getBigDecimal("originaltotaltax"));
        // Items are converted last, from the bill's items collection, keeping collection order.
        request.setItems(buildItems(redConfirmBill));
        return request;
    }

    private static List<AllEleIssueItemDTO> buildItems(DynamicObject redConfirmBill) {
        List<DynamicObject> items = redConfirmBill.getDynamicObjectCollection("items");
        List<AllEleIssueItemDTO> itemList = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            AllEleIssueItemDTO itemDTO = new AllEleIssueItemDTO();
            // A seq of zero or less is replaced by the row's 1-based position, so a third row with
            // seq 0 is sent as 3, while a row with seq 7 keeps 7.
            int seq = item.getInt("seq");
            itemDTO.setSeq(seq > 0 ? seq : i + 1);
            // A non-positive original seq is sent as null rather than 0.
            int originSeq = item.getInt("originseq");
            itemDTO.setOriginalSeq(originSeq > 0 ? originSeq : null);
            // A blank row type is sent as "0" rather than empty.
            itemDTO.setRowType(StringUtils.isBlank(item.getString("rowtype")) ? "0" : item.getString("rowtype"));
            itemDTO.setGoodsName(item.getString("goodsname"));
            itemDTO.setGoodsCode(item.getString("goodscode"));
            itemDTO.setSpecification(item.getString("specification"));
            itemDTO.setUnit(item.getString("unit"));
            // Zero quantity and unit price are sent as null, whatever their scale, so 0.00 becomes
            // null while 5 stays 5.
            itemDTO.setNum(zeroToNull(item.getBigDecimal("num")));
            itemDTO.setUnitPrice(zeroToNull(item.getBigDecimal("unitprice")));
            itemDTO.setAmount(item.getBigDecimal("amount"));
            // The rate is sent as a plain string with trailing zeros removed, e.g. 0.130 becomes
            // "0.13" and 0.00 becomes "0". toPlainString keeps exponent notation out of the text.
            itemDTO.setTaxRate(item.getBigDecimal("taxrate").stripTrailingZeros().toPlainString());
            itemDTO.setTax(item.getBigDecimal("tax"));
            itemDTO.setPrivilegeFlag(item.getString("taxpremark"));
            itemDTO.setPrivilegeContent(item.getString("zzstsgl"));
            itemList.add(itemDTO);
        }
        return itemList;
    }

    /**
     * Null, and zero at any scale, both map to null; every other value is returned unchanged.
     */
    private static BigDecimal zeroToNull(BigDecimal value) {
        return value == null || value.signum() == 0 ? null : value;
    }
}
