/*
 * Turns one original bill into one output document without splitting it, and returns that document
 * together with the relation records that link source rows to target rows. split picks the path
 * from the sign of invoiceamount and the invoice type: a red special invoice becomes red info
 * tables, a red fully electronic or electronic-paper bill becomes a VAT invoice tied to a red
 * confirmation bill, any other red bill becomes a plain VAT invoice, and a blue bill is checked
 * against the limits and turned into one VAT invoice. Every path builds the document in
 * copyInvoiceCommonField, which copies the header and turns each bill row into an item and a
 * relation. The relation list is a shared accumulator that the helpers add to in order, and later
 * steps may filter it or retarget its entries. split also writes split and mergekey back onto the
 * bill when it creates red info tables.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ExtraInfoHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 不拆分实现
 *
 */
public class NoSplitServiceImpl extends AbstractBillSplitServiceImpl {

    /**
     * Always returns true, so this implementation accepts every request that reaches it, including
     * ones no other splitter claims.
     */
    @Override
    public boolean support(SplitRequestDTO splitRequest) {
        // 兜底实现，总是支持
        return true;
    }

    @Override
    public SplitResponseDTO split(SplitRequestDTO request) {
        // Both lists are sized for one entry because every path except red info creation yields a
        // single document.
        List<DynamicObject> invoices = new ArrayList<>(1);
        List<BillRelationDTO> relationList = new ArrayList<>(1);
        DynamicObject bill = request.getBill();
        // The target bill number is looked up by the original bill's billno, so the request's map
        // must hold that key.
        String newBillNo = request.getBillNoMap().get(bill.getString("billno"));

        // 红票
        if (isRedInvoice(bill)) {
            // isRedInfo is tested before isRedConfirm, so a red bill that passes both tests is
            // always treated as a red info table.
            if (isRedInfo(bill)) {
                // createRedInfo can return several red info tables when the bill names more than
                // one info code.
                invoices.addAll(createRedInfo(bill, relationList, newBillNo, request));
            } else if (isRedConfirm(bill)) {
                // The VAT invoice and its relations are built first, because the steps below
                // replace its items and rework those relations.
                DynamicObject waitInv = createVatInvoice(bill, relationList, newBillNo);
                // 购方邮箱或手机号有值时带到红票
                if (StringUtils.isNotBlank(bill.getString("buyeremail")) || StringUtils.isNotBlank(bill.getString("buyerphone"))) {
                    // Both contact fields are copied together whenever either one has a value, so
                    // a blank one overwrites any value the invoice already has.
                    waitInv.set("buyeremail", bill.getString("buyeremail"));
                    waitInv.set("buyerphone", bill.getString("buyerphone"));
                }
                // The invoice must be in the list before changeFromRedConfirm runs, because that
                // method works only on the list.
                invoices.add(waitInv);
                // 转红字确认单INFOCODE
                changeFromRedConfirm(invoices);
                // 替换制贴备注
                waitInv.set("remark",bill.getString("invoiceremark"));
                // Replaces the relation list, so the response carries the reworked relations and
                // not the ones createVatInvoice added.
                relationList = dealRedConfirmRelation(bill, relationList, newBillNo);
            } else {
                // Other red bills, such as red ordinary paper invoices, get a plain VAT invoice
                // with no red info or confirmation step.
                invoices.add(createVatInvoice(bill, relationList, newBillNo));
            }
        } else {
            // 蓝票拆单和蓝票红冲单
            invoices.addAll(createBlueInvoice(bill, request.getLimitAmounts(), relationList, newBillNo));
        }

        // 复制扩展信息
        ExtraInfoHelper.copyExtraInfo(invoices, request);
        // The relation list is returned as the helpers left it, possibly after being replaced on
        // the red confirmation path.
        return new SplitResponseDTO(invoices, relationList);
    }

    /**
     * 如果是转红字确认单，用关联的红字确认单明细替换发票明细
     * @param invoices
     */
    private void changeFromRedConfirm(List<DynamicObject> invoices) {
        // Invoices with a blank infocode are skipped and keep their own items; for the rest, the
        // confirmation bill is looked up by number within the invoice's org.
        for (DynamicObject invoice : invoices) {
            String redConfirmBillNo = invoice.getString("infocode");
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
            if (StringUtils.isBlank(redConfirmBillNo)) {
                continue;
            }

            // The confirmation bill is looked up by infocode and the org id taken from the
            // invoice.
            DynamicObject confirmBill = RedConfirmHelper.loadConfirmBill(redConfirmBillNo, orgId);
            // A missing confirmation bill stops the whole split with a business error that names
            // the number.
            if (null == confirmBill) {
                throw new KDBizException(String.format(ResManager.loadKDString("未找到单据编号为“%s”的红字确认单。",
                        "NoSplitServiceImpl_0", "imc-sim-service", new Object[0]), redConfirmBillNo));
            }

            // After this call the invoice items come from the confirmation bill, not from the
            // original bill rows.
            RedConfirmHelper.replaceItems(confirmBill, invoice);
        }
    }

    /**
     * Reworks the relations so the source bill points at the red confirmation bill instead of the
     * new invoice rows.
     */
    private List<BillRelationDTO> dealRedConfirmRelation(DynamicObject bill, List<BillRelationDTO> relationList,
                                                         String newBillNo) {

        // 判断是否存在红字确认单编号，如果存在则按正常处理，不存在则按照原蓝票红冲进行处理
        String redConfirmBillNo = bill.getString("infocode");
        if (StringUtils.isBlank(redConfirmBillNo)) {
            // Without an info code, the relations are handled through the original blue invoice.
            return dealRedConfirmByBlueInvoice(bill, relationList, newBillNo);
        }
        Object org = bill.get("orgid");
        // orgid may be held either as a loaded object or as a raw id, so both forms are turned
        // into a Long key.
        Long orgPk = (org instanceof DynamicObject) ? ((DynamicObject) org).getLong("id") : (Long) org;

        DynamicObject redConfirm = RedConfirmHelper.loadConfirmBill(redConfirmBillNo, orgPk);
        if (null == redConfirm) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”对应的红字确认单不存在。",
                    "NoSplitServiceImpl_1", "imc-sim-service", new Object[0]), redConfirmBillNo));
        }
        // Every kept relation gets this confirmation bill's id as its target id.
        long confirmPk = redConfirm.getLong("id");

        // Keeps only the first relation for each source bill id, because the confirmation link is
        // at bill level. For example, three row relations from bill 10 collapse into one.
        HashSet<Long> sBillIdSet = new HashSet<>();
        ArrayList<BillRelationDTO> result = new ArrayList<>();
        for (BillRelationDTO billRelationDTO : relationList) {
            if (!sBillIdSet.contains(billRelationDTO.getsBillId())) {
                // The existing relation objects are changed in place, so the entries kept in
                // result are the same objects that were in the input list.
                billRelationDTO.setPushType("-1");
                billRelationDTO.settTable("sim_red_confirm_bill");
                billRelationDTO.settBillId(confirmPk);
                // 透传新的单据编号
                billRelationDTO.settBillNo(newBillNo);
                result.add(billRelationDTO);
                sBillIdSet.add(billRelationDTO.getsBillId());
            }
        }
        // Relations for a source id seen before are dropped, so result can be shorter than
        // relationList.
        return result;
    }

    /**
     * Used when the red bill has no confirmation number. Relations are retargeted only if a blue
     * invoice number is given.
     */
    private List<BillRelationDTO> dealRedConfirmByBlueInvoice(DynamicObject bill, List<BillRelationDTO> relationList,
                                                              String newBillNo) {
        // Both values are trimmed to empty, so a null code or number is handled the same as a
        // blank one.
        String blueInvoiceCode = StringUtils.trimToEmpty(bill.getString("blueinvoicecode"));
        String blueInvoiceNo = StringUtils.trimToEmpty(bill.getString("blueinvoiceno"));

        // Only the number decides this path; a blank code is still passed to the lookup.
        if (StringUtils.isNotEmpty(blueInvoiceNo)) {
            // 此处的原始蓝票必须存在
            QFilter blueFilter = InvoiceQueryUtil.getInvoiceByCodeAndNo(blueInvoiceCode, blueInvoiceNo);
            // The blue invoice is looked up by code and number with all sim_vatinvoice properties,
            // and the loaded object is used only as a check that it exists.
            DynamicObject blueInvoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false),
                    blueFilter.toArray());
            // A missing blue invoice is a hard error, because the red invoice must offset an
            // existing one.
            if (blueInvoiceObj == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("未找到“%s”对应的原蓝票信息。", "NoSplitServiceImpl_2",
                                "imc-sim-service", new Object[0]), blueInvoiceNo));
            }

            // Uses the same deduplication as dealRedConfirmRelation but sets no target bill id,
            // because no confirmation bill is known here.
            HashSet<Long> sBillIdSet = new HashSet<>();
            ArrayList<BillRelationDTO> result = new ArrayList<>();
            for (BillRelationDTO billRelationDTO : relationList) {
                if (!sBillIdSet.contains(billRelationDTO.getsBillId())) {
                    billRelationDTO.setPushType("-1");
                    billRelationDTO.settTable("sim_red_confirm_bill");
                    // 透传新的单据编号
                    billRelationDTO.settBillNo(newBillNo);
                    result.add(billRelationDTO);
                    sBillIdSet.add(billRelationDTO.getsBillId());
                }
            }
            // Returns the filtered and retargeted list of relations, one for each source bill.
            return result;
        }
        // Without a blue invoice number, the relations from createVatInvoice are returned
        // untouched.
        return relationList;
    }

    /**
     * Builds a sim_vatinvoice from the bill's header and rows, then applies the invoice-specific
     * defaults.
     */
    private DynamicObject createVatInvoice(DynamicObject bill, List<BillRelationDTO> relationList, String newBillNo) {
        // This call also appends one relation to relationList for each bill row that is copied.
        DynamicObject prepareInvoice = copyInvoiceCommonField(bill, relationList, "sim_vatinvoice", newBillNo);
        // Must run after the common copy, because it overwrites copied fields such as remark,
        // orgid and the original invoice fields.
        initPrepareInvoice(prepareInvoice, bill);
        // 拆分后序号为1
        prepareInvoice.set("splitorder", 1);
        // Always a single invoice, since no splitting happens.
        return prepareInvoice;
    }

    /**
     * 生成蓝字发票/红字发票
     *
     * @param bill         原始单据
     * @param limitAmounts 单张限额
     * @return 新生成的蓝字发票集合
     */
    public List<DynamicObject> createBlueInvoice(DynamicObject bill, LimitAmountsDTO limitAmounts, List<BillRelationDTO> relationList, String newBillNo) {
        // Checks the amount and row limits before building anything, so a bill that breaks them
        // produces no invoice and no relations.
        List<DynamicObject> invoiceList = new ArrayList<>(8);
        // checkLimit comes from the parent class and gives the single-invoice limit for this bill.
        BigDecimal limitAmount = checkLimit(limitAmounts, bill);
        // 原始单据金额应小于等于发票限额
        if (bill.getBigDecimal("invoiceamount").compareTo(limitAmount) > 0) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("拆分发票的金额应小于等于限额“%s”。", "NoSplitServiceImpl_3", "imc-sim-service", // NOSONAR
                    new Object[0]), limitAmount.setScale(2, BigDecimal.ROUND_HALF_UP)));
        }

        // The row limits depend on the invoice type and, for fully electronic invoices, on the
        // seller's channel.
        String invoiceType = bill.getString("invoicetype");
        // Row counts include every bill row, even rows whose remaining amount is zero and will
        // later be skipped.
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");

        // 明细行数超过2000行时的校验
        if (billItems.size() > 2000) {
            //纸票 2000行限制
            if (InvoiceUtils.isPaperInvoice(invoiceType)) {
                throw new KDBizException(ResManager.loadKDString("税控纸票的明细行应小于等于2000。", "NoSplitServiceImpl_4", "imc-sim-service", new Object[0]));
            }
            // 当为数电票时进行行数限制
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 非乐企
                if (!EnterpriseHelper.isLqptChannel(bill.getString("salertaxno")))
				 {
                    throw new KDBizException(ResManager.loadKDString("数电票明细行小于等于2000。", "NoSplitServiceImpl_7", "imc-sim-service", new Object[0]));
                }
                // 乐企渠道
                if (billItems.size() > 3000) {
                    throw new KDBizException(ResManager.loadKDString("数电票乐企明细行应小于等于3000。", "NoSplitServiceImpl_8", "imc-sim-service", new Object[0]));
                }
            }
        }
        // 非数电的电子发票 明细限额 100行
        if (InvoiceUtils.isEtcInvoice(invoiceType) && !InvoiceUtils.isAllEInvoice(invoiceType) && billItems.size() > 100) {
            throw new KDBizException(ResManager.loadKDString("电子发票的明细行应小于等于100。", "NoSplitServiceImpl_5", "imc-sim-service", new Object[0]));
        }
        // Passing every check always produces exactly one invoice.
        DynamicObject invoice = createVatInvoice(bill, relationList, newBillNo);
        invoiceList.add(invoice);
        return invoiceList;
    }

    /**
     * 初始化预开票单
     */
    public void initPrepareInvoice(DynamicObject prepareInovice, DynamicObject bill) {
        // 组织
        prepareInovice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
        // 源系统单据号 系统来源
        prepareInovice.set("systemsource", bill.getString("systemsource"));

        // The bill's invoiceremark is the remark; the red branch puts the red template before it.
        prepareInovice.set("remark", bill.get("invoiceremark"));
        // A blue bill clears the original invoice fields, because it refers to no earlier invoice.
        if (!isRedInvoice(bill)) {
            // 非红票时，原始发票信息应该清空
            prepareInovice.set("originalinvoicecode", null);
            prepareInovice.set("originalinvoiceno", null);
            prepareInovice.set("originalinvoicetype", null);
            prepareInovice.set("originalissuetime", null);
        } else {
            // 原始发票信息 发票类型 原始蓝票开票日期
            if (bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0) {
                String originalInvoiceCode = bill.getString("blueinvoicecode");
                String originalInvoiceNo = bill.getString("blueinvoiceno");
                if (StringUtils.isNotBlank(originalInvoiceCode)) {
                    // A code or number containing a semicolon is stored as null, so only a single
                    // reference is ever written; for example, two numbers joined by a semicolon
                    // give no original number.
                    originalInvoiceCode = originalInvoiceCode.contains(";") ? null : originalInvoiceCode;
                }
                if (StringUtils.isNotBlank(originalInvoiceNo)) {
                    originalInvoiceNo = originalInvoiceNo.contains(";") ? null : originalInvoiceNo;
                }
                prepareInovice.set("originalinvoicecode", originalInvoiceCode);
                prepareInovice.set("originalinvoiceno", originalInvoiceNo);
                prepareInovice.set("originalissuetime", bill.get("originalissuetime"));
                prepareInovice.set("originalinvoicetype", bill.get("blueinvoicetype"));
                prepareInovice.set("redreason", bill.get("redreason"));
            } else {
                // A red bill whose total is not negative gets empty original code and number, not
                // null.
                prepareInovice.set("originalinvoicecode", "");
                prepareInovice.set("originalinvoiceno", "");
            }
            // 制贴备注
            prepareInovice.set("remark", RemarkTemplateHelper.generateRemark(prepareInovice));
        }

        // 开票日期
        prepareInovice.set("billdate", bill.get("billdate"));
        // 发票性质
        prepareInovice.set("issuetype",
                bill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 ? "1" : "0");

        // 计税方式
        BigDecimal deduction = bill.getBigDecimal("deduction");
        // 征免方式有值，优先取征免方式
        String taxationStyle = bill.getString("taxationstyle");
        // A non-blank taxationstyle takes priority and is copied as the taxed type, and then
        // deduction is not copied at all.
        if (StringUtils.isNotBlank(taxationStyle)) {
            prepareInovice.set("taxedtype", taxationStyle);
        } else {
            // With no taxationstyle, a non-zero deduction is copied. The taxed type becomes
            // deduction only for invoices that are neither fully electronic nor electronic paper;
            // those two keep whatever taxed type was copied from the bill.
            if (!MathUtils.isNullOrZero(deduction)) {
                prepareInovice.set("deduction", deduction);
                // 数电票和数电纸票不设置为扣除额方式
                if (!InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
                    prepareInovice.set("taxedtype", TaxedTypeEnum.deduction.getValue());
                }
            } else {
                // A null or zero deduction gives the normal taxed type.
                prepareInovice.set("taxedtype", TaxedTypeEnum.normal.getValue());
            }
        }
        // 批次所属 默认值取第1单原始单据单号
        prepareInovice.set("batchbelong", getMergeBillNoFirst(bill.getString("billno")));

        // 数电票不设置机器编号
        if (!InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
            // The machine number is copied only for invoices that are not fully electronic.
            prepareInovice.set("jqbh", bill.get("jqbh"));
        }

        // 开票人 收款人 复核人 拆单/合单时，和订单相同
        prepareInovice.set("drawer", bill.get("drawer"));
        prepareInovice.set("payee", bill.get("payee"));
        prepareInovice.set("reviewer", bill.get("reviewer"));

        // buildMainInvoiceData comes from the parent class and runs last, so it sees all the
        // fields set above.
        buildMainInvoiceData(prepareInovice);
    }

    /**
     * @param bill
     * @return boolean
     * @Description 是否是红字确认单
     */
    private boolean isRedConfirm(DynamicObject bill) {
        // A red confirmation case is a red bill that is fully electronic or marked as electronic
        // paper.
        String invoiceType = bill.getString("invoicetype");
        String isElePaper = bill.getString("iselepaper");
        return (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) && isRedInvoice(bill);
    }

    /**
     * @param bill
     * @return boolean
     * @Description 是否是红字信息表
     */
    private boolean isRedInfo(DynamicObject bill) {
        // A red info case is a red special invoice that is not electronic paper.
        String invoiceType = bill.getString("invoicetype");
        String isElePaper = bill.getString("iselepaper");
        // 不能是数电纸票
        return isRedInvoice(bill) && InvoiceUtils.isSpecialInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper);
    }

    /**
     * @param obj
     * @return boolean
     * @Description 是否是红票
     */
    private boolean isRedInvoice(DynamicObject obj) {
        // The sign of invoiceamount is the only test for red: any negative amount is red, and zero
        // counts as blue.
        BigDecimal invoiceAmoount = obj.getBigDecimal("invoiceamount");
        return invoiceAmoount.compareTo(BigDecimal.ZERO) < 0;
    }

    /**
     * @param bill
     * @param relationList
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     * @Description 创建红字信息表
     */
    public List<DynamicObject> createRedInfo(DynamicObject bill, List<BillRelationDTO> relationList, String newBillNo, SplitRequestDTO request) {

        // A content value on the request overrides the per-seller tax number setting
        // sim_redinfo_deal_bill.
        String invoiceContent;
        if (StringUtils.isNotBlank(request.getInvoiceContent())) {
            invoiceContent = request.getInvoiceContent();
        } else {
            invoiceContent = ImcConfigUtil.getValue("sim_redinfo_deal_bill", bill.getString("salertaxno"));
        }
        // Only the value "2" turns on issuing by bill, which sets split to "2" rather than "1"
        // below.
        boolean issuedByBill = "2".equals(invoiceContent);
        List<DynamicObject> redInfoList = new ArrayList<>(8);
        String infoCodes = bill.getString("infocode");
        // 没有关联任何红字信息表
        if (StringUtils.isBlank(infoCodes)) {
            redInfoList.add(copyRedInfoFromBill(bill, relationList, newBillNo));
            bill.set("split", issuedByBill ? "2" : "1");
            bill.set("mergekey", "0");
            return redInfoList;
        }

        // 校验红字信息表
        RedInfoHelper.checkRedInfo(infoCodes, bill);

        // Codes are split on commas into a set, so duplicates are checked once. For example,
        // "A,B,A" gives two lookups, A and B, in set order.
        Set<String> infoCodeSet = new HashSet<>(Arrays.asList(infoCodes.split(",")));
        List<String> existInfoCode = new ArrayList<>(infoCodeSet.size());
        List<DynamicObject> redInfos = Lists.newArrayListWithCapacity(infoCodeSet.size());
        for (String infoCode : infoCodeSet) {
            // The lookup is limited to the bill's org, so a table with the same code in another
            // org counts as missing.
            QFilter qFilter = new QFilter("infocode", "=", infoCode).and("org", "in",
                    DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
            DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", "id", qFilter.toArray());
            // A code not found in the system gets a newly built table with infosource "6" and
            // status "3" instead of an error.
            if (redInfo == null) {
                // 系统中不存在时新增，新增的按拆单处理
                DynamicObject newRedInfo = copyRedInfoFromBill(bill, relationList, newBillNo);

                // 新增的都作特殊处理
                newRedInfo.set("infosource", "6");
                newRedInfo.set("status", "3");

                // split and mergekey are written on the bill again for each code, so with a mix of
                // found and missing codes the final values depend on the set's iteration order.
                bill.set("split", "2");
                bill.set("mergekey", "-1");
                redInfoList.add(newRedInfo);
                continue;
            }

            // existInfoCode records found codes, and the count is used for the checks after the
            // loop.
            existInfoCode.add(infoCode);
            // 重新加载完整的红字信息表
            redInfo = BusinessDataServiceHelper.loadSingle(redInfo.getPkValue(), "sim_red_info");
            // The found table takes the bill's invoice type, overriding its stored value.
            redInfo.set("invoicetype", bill.get("invoicetype"));
            bill.set("split", issuedByBill ? "2" : "1");
            bill.set("mergekey", "1");
            redInfos.add(redInfo);
        }
        // When issuing by bill with two or more codes, every code must already exist. For example,
        // codes A and B with only A found throws and names B.
        if (issuedByBill && infoCodeSet.size() > 1 && infoCodeSet.size() != existInfoCode.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "单据编号%1$s“红字信息表”%2$s在发票云系统不存在（多个红字信息表编号需在发票云都存在）。", "NoSplitServiceImpl_6",
                    "imc-sim-service", new Object[0]), bill.getString("billno"),
                    infoCodeSet.stream().filter(infoCode1 -> !existInfoCode.contains(infoCode1))
                              .collect(Collectors.joining(",")))); // NOSONAR
        }

        // Two or more found tables force split "1" and mergekey "-1", overriding what the loop
        // wrote.
        if (existInfoCode.size() > 1) {
            // 需要根据所选的红字信息表编号，来匹配对应的信息
            bill.set("split", "1");
            bill.set("mergekey", "-1");
        }
        // Relations for found tables are added only here, after the checks; new tables got theirs
        // while their rows were copied.
        for (DynamicObject redInfo : redInfos) {
            buildRedInfoRelation(bill, relationList, newBillNo, redInfoList, redInfo);
        }
        return redInfoList;
    }

    /**
     * Builds a new red info table from the bill with default values, used when no matching table
     * exists.
     */
    private DynamicObject copyRedInfoFromBill(DynamicObject bill, List<BillRelationDTO> relationList, String newBillNo) {
        // The common copy also adds one row relation for each copied bill row, and their target
        // table is sim_red_info only when the bill is a red info case.
        DynamicObject redInfo = copyInvoiceCommonField(bill, relationList, "sim_red_info", newBillNo);
        redInfo.set("org", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
        redInfo.set("issuetime", null);
        // 源系统单据号 系统来源
        redInfo.set("systemsource", bill.getString("systemsource"));
        redInfo.set("hsbz", bill.get("hsbz"));
        // 信息来源
        redInfo.set("infosource", "5");
        // 机器编号
        redInfo.set("jqbh", bill.get("jqbh"));
        // 开据日期 默认当前日期
        redInfo.set("infodate", new Date());
        // 信息表流水号
        redInfo.set("infoserialno", RedInfoHelper.generateRedInfoSerialNo(bill.getString("jqbh")));
        // 排序号
        redInfo.set("orderno", UUID.next());

        // infodate and createtime both take the current time from separate calls.
        redInfo.set("createtime",new Date());

        // 批次所属 默认值取第1单原始单据单号
        redInfo.set("batchbelong", getMergeBillNoFirst(bill.getString("billno")));

        // 提交发票云状态 待开发
        redInfo.set("status", "1");

        // 原扣除额
        redInfo.set("originaldeduction", ObjectUtils.defaultIfNull(bill.getBigDecimal("deduction"), 0));

        redInfo.set("originalinvoicecode", bill.get("blueinvoicecode"));
        redInfo.set("originalinvoiceno", bill.get("blueinvoiceno"));
        // 原发票日期
        redInfo.set("originalissuetime", bill.get("originalissuetime"));
        // 申请原因
        redInfo.set("applyreason", GBKUtils.cutGBKString(bill.getString("invoiceremark"), 100));
        // 扣除额
        redInfo.set("deduction", bill.getBigDecimal("deduction"));
        // 信息表申请人
        String applicant = bill.getString("applicant");
        // 如果为空，设置为销售方
        redInfo.set("applicant", StringUtils.isBlank(applicant) ? RedInfoConstant.ApplicantEnum.SALER.getCode() : applicant);
        // The saler check compares the applicant value set above, and the tax number comes from
        // the red info's copied saler or buyer tax number, so the common copy must run first.
        redInfo.set("applytaxno", RedInfoConstant.ApplicantEnum.SALER.getCode().equals(redInfo.getString("applicant")) ? redInfo.getString("salertaxno")
                : redInfo.getString("buyertaxno"));
        // 红字信息表编号
        redInfo.set("infocode", bill.get("infocode"));
        // A blank inventory mark defaults to "0"; the common copy may already have set it from the
        // row count.
        if (StringUtils.isBlank(redInfo.getString("inventorymark"))) {
            redInfo.set("inventorymark", "0");
        }
        // 申请主体
        redInfo.set("taxorg", RedInfoHelper.getTaxOrgId(redInfo.getString("applytaxno")));
        // 无需审核
        redInfo.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());

        return redInfo;
    }

    /**
     * Fills gaps in an existing red info table and adds one bill-level relation with zero amounts.
     */
    private void buildRedInfoRelation(DynamicObject bill, List<BillRelationDTO> relationList, String newBillNo,
                                      List<DynamicObject> redInfoList, DynamicObject redInfo) {
        // 补充其他信息
        fillInRedInfoFromOriginalbill(redInfo, bill, newBillNo);
        redInfoList.add(redInfo);
        // Uses the first row on each side, so both the bill and the red info table must have at
        // least one row.
        Long sDetailId = bill.getDynamicObjectCollection("sim_original_bill_item").get(0).getLong("id");
        Long tDetailId = redInfo.getDynamicObjectCollection("items").get(0).getLong("id");
        // 一对一关系
        BillRelationDTO relation = new BillRelationDTO(bill.getLong("id"), "", sDetailId,
                redInfo.getLong("id"), redInfo.getString("billno"), tDetailId, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "sim_red_info", "-1", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
        relationList.add(relation);
    }

    /**
     * Creates a new document of the given entity with a fresh global id and the new bill number,
     * fills its items from the bill rows, and records one relation for each copied row.
     */
    private DynamicObject copyInvoiceCommonField(DynamicObject bill, List<BillRelationDTO> relationList, String entityName, String newBillNo) {
        // 创建单据
        Long invoiceId = DBServiceHelper.genGlobalLongId();
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(entityName);

        // 复制除明细外的其他字段
        DynamicObjectUtil.copyDynamicObjectWithOutItems(bill, invoice);
        invoice.set("id", invoiceId);
        invoice.set("billno", newBillNo);

        // The remark is taken from the first bill row even when that row is skipped for a zero
        // remaining amount.
        String remark = "";

        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < billItems.size(); ++i) {
            DynamicObject billItem = billItems.get(i);
            // 取第一行明细的备注
            if (i == 0) {
                remark = billItem.getString("remark");
            }
            // A row with zero remaining amount is fully used and is left out of the document and
            // of the relations.
            if (billItem.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            DynamicObject invoiceItem = createInvoiceItem(bill, billItem, invoice, relationList);

            // These helpers run on each new item after its amounts are set.
            SimpleGoodsNameUtil.handlerSimpleGoodsName(invoiceItem);
            ZeroTaxMarkUtil.handlerZeroTaxMark(invoiceItem);

            // 行性质转换：原单为2的行置为0，原单为1的行将上一行明细置为2
            if ("2".equals(billItem.getString("rowtype"))) {
                invoiceItem.set("rowtype", "0");
            } else if ("1".equals(billItem.getString("rowtype"))) {
                DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
                if (invoiceItems.size() > 1) {
                    DynamicObject preInvoiceItem = invoiceItems.get(invoiceItems.size() - 2);
                    preInvoiceItem.set("rowtype", "2");
                }
            }
        }
        // 非红字信息表时，取明细备注
        if (!isRedInfo(bill)) {
            invoice.set("remark", remark);
        }
        // An existing mark of "1" is kept. Otherwise more than eight bill rows, counting skipped
        // rows, give "1": nine rows set "1", eight set "0".
        if (!("1".equals(invoice.getString("inventorymark")))) {
            if (billItems.size() > 8) {
                invoice.set("inventorymark", "1");
            } else {
                invoice.set("inventorymark", "0");
            }
        }
        // 复制其他实体
        copyOtherEntry(bill, invoice, new HashSet<>(Collections.singletonList("items")));
        return invoice;
    }

    /**
     * Sets the new number, batch and source on a found red info table, and fills blank party
     * fields from the bill.
     */
    private void fillInRedInfoFromOriginalbill(DynamicObject redInfo, DynamicObject bill, String newBillNo) {
        // 新单编码
        redInfo.set("billno", newBillNo);
        // 批次所属 默认值取第1张原始单据单号
        redInfo.set("batchbelong", getMergeBillNoFirst(bill.getString("billno")));
        // 源系统编号
        redInfo.set("systemsource", bill.getString("systemsource"));
        // 信息来源
        if (!"6".equals(redInfo.get("infosource"))) {
            redInfo.set("infosource", "5");
        }
        // 收款人 复核人 开票人 销售银行账号 销售地址 购方银行账号 购方地址：优先取红字信息表数据，空则取原始单据
        fillInNullValue(redInfo, bill, "payee");
        fillInNullValue(redInfo, bill, "reviewer");
        fillInNullValue(redInfo, bill, "drawer");
        fillInNullValue(redInfo, bill, "salerbank");
        fillInNullValue(redInfo, bill, "saleraddr");
        fillInNullValue(redInfo, bill, "buyerbank");
        fillInNullValue(redInfo, bill, "buyeraddr");
    }

    /**
     * Copies from the source only when the target value is blank, so values already on the red
     * info table take priority.
     */
    private void fillInNullValue(DynamicObject redInfo, DynamicObject source, String key) {
        String value = redInfo.getString(key);
        if (StringUtils.isBlank(value)) {
            redInfo.set(key, source.get(key));
        }
    }

    /**
     * 构造发票明细
     *
     * @param billItem  原单明细
     * @param invoice   发票
     * @param bill      原始单据
     * @param relations 关联关系
     * @return 发票明细
     */
    private DynamicObject createInvoiceItem(DynamicObject bill, DynamicObject billItem, DynamicObject invoice,
                                            List<BillRelationDTO> relations) {

        // 填充明细
        DynamicObject invoiceItem = invoice.getDynamicObjectCollection("items").addNew();

        // The item starts as a copy of the bill row, then gets its own global id and recalculated
        // amounts.
        DynamicObjectUtil.copyDynamicObject(billItem, invoiceItem);
        invoiceItem.set("simplegoodsname", billItem.getString("goodssimplename"));
        invoiceItem.set("id", DBServiceHelper.genGlobalLongId());

        BigDecimal remainValidAmount = billItem.getBigDecimal("remainvalidamount");
        BigDecimal remainValidTax = billItem.getBigDecimal("remainvalidtax");
        BigDecimal remainValidNum = billItem.getBigDecimal("remainvalidnum");

        // remainvalidamount includes tax, so the net amount subtracts the tax. For example, 113
        // with tax 13 gives amount 100, tax 13 and taxamount 113.
        BigDecimal amount = remainValidAmount.subtract(remainValidTax);
        invoiceItem.set("num", remainValidNum);
        // 金额字段和原来的相比，需要重新获取一下
        invoiceItem.set("amount", amount);
        // taxamount is amount plus tax, which equals the row's remaining amount.
        invoiceItem.set("taxamount", amount.add(remainValidTax));
        invoiceItem.set("tax", remainValidTax);

        // 填充关联关系
        BillRelationDTO relation = new BillRelationDTO(bill.getLong("id"), "",
                billItem.getLong("id"), invoice.getLong("id"), invoice.getString("billno"),
                invoiceItem.getLong("id"), amount, remainValidTax, remainValidNum,
                billItem.getBigDecimal("unitprice"), isRedInfo(bill) ? "sim_red_info" : "sim_vatinvoice", "1", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));

        // Relations are added in row order, so their order matches the item order.
        relations.add(relation);

        // 优惠政策标识
        invoiceItem.set("taxpremark", billItem.getString("policylogo"));
        // 增值税特殊管理 字段长度需要一致
        invoiceItem.set("zzstsgl", billItem.getString("policycontants"));

        // originseq is copied only when the item has originseq and the bill row has originalseq,
        // so entities without those fields are left alone.
        if (DynamicObjectUtil.checkDynamicObjectHasField(invoiceItem, "originseq") && DynamicObjectUtil.checkDynamicObjectHasField(billItem, "originalseq")) {
            invoiceItem.set("originseq", billItem.getString("originalseq"));
        }

        return invoiceItem;
    }
}
