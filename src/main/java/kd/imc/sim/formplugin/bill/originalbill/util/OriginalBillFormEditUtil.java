/*
 * Static helpers serve the original bill form ("sim_original_bill") in two ways: field-change
 * checks driven by a form plugin, and save/submit checks on DynamicObject bills. The field-change
 * methods read the plugin view's model and then change related fields, visibility or enablement.
 * They report problems as tip or error notifications, through OriginalBillCheckUtil.msgTips, or by
 * throwing KDBizException. On the save side, checkBillRedInfoDO chains checkOriginalInvoice and
 * checkInfoCode and throws on the first failure, while checkNormalRedReasonInfo walks a batch and
 * returns its errors and changed bills in a CheckResult. Shared state lives in CacheHelper entries
 * keyed as billno plus a field name, and in page-cache keys such as "itemsMaxTaxDiff",
 * "callBackRedInfo" and "itemType".
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginCopyRedInfoControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 原票据编辑相关校验
 */
public class OriginalBillFormEditUtil {
    /**
     * Level passed to OriginalBillCheckUtil.msgTips by the field checks below, so their format
     * problems show as errors rather than tips.
     */
    private static final String ERROR = "error";
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(OriginalBillFormEditUtil.class);

    /**
     * Runs when the invoice type field changes. The order matters: the reduced-taxation guard may
     * reject the value and return early. Next the ele-paper flag is set. The later visibility and
     * clearing steps read that flag back from the model.
     */
    public static void editINVOICETYPE(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        // 编辑发票种类校验
        IDataModel model = plugin.getView().getModel();
        // A special type combined with taxationstyle "1" is forced back to the electrical normal
        // type, and the method returns. None of the later steps run for the rejected value, so
        // iselepaper and visibility keep whatever they held before this edit.
        if ("1".equals(model.getValue("taxationstyle")) && InvoiceUtils.isSpecialInvoice(String.valueOf(newValue))) {
            model.setValue("invoicetype", InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
            plugin.getView()
                    .showTipNotification(ResManager.loadKDString("“专票”不能减按计征，请重新选择“发票种类”。",
                            "OriginalBillFormEditUtil_0", "imc-sim-service", new Object[0]));
            return;
        }
        // 满足数电纸票条件时标记为数电纸票并清空税控设备相关数据
        Object sellerTaxNo = model.getValue("salertaxno");
        // elePaperSetValue decides from the seller tax number and the new type. When it is true,
        // iselepaper becomes "1" and the device fields jqbh and terminalno are emptied; otherwise
        // the flag becomes "0". Every isElePaper call below reads this freshly written value.
        if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, newValue)) {
            model.setValue("iselepaper", "1");
            clearElePaperOtherData(model);
        } else {
            model.setValue("iselepaper", "0");
        }
        // Only bills that are not ele paper get these visibility changes, and only red bills
        // (billproperties "-1"). Codes "026"/"007" show the blue-invoice fields and hide applicant
        // and infocode; "028"/"004" do the reverse. Any other code leaves visibility alone here,
        // although checkInvoiceTypeInfoCode at the end sets the same five fields again for red
        // bills.
        if (!AllEleAuthHelper.isElePaper(model.getValue("iselepaper"))) {
            if ("026".equals(newValue) || "007".equals(newValue)) {
                // 红字单据：隐藏申请方、信息表编号，显示待冲蓝票信息
                if ("-1".equals(model.getValue("billproperties"))) {
                    plugin.getView().setVisible(Boolean.FALSE, new String[] {"applicant"});
                    plugin.getView().setVisible(Boolean.FALSE, new String[] {"infocode"});
                    plugin.getView().setVisible(Boolean.TRUE, new String[] {"originalissuetime"});
                    plugin.getView().setVisible(Boolean.TRUE, new String[] {"blueinvoicetype"});
                    plugin.getView().setVisible(Boolean.TRUE, new String[] {"redreason"});
                }
            } else if ("028".equals(newValue) || "004".equals(newValue)) {
                if ("-1".equals(model.getValue("billproperties"))) {
                    plugin.getView().setVisible(Boolean.TRUE, new String[] {"applicant"});
                    plugin.getView().setVisible(Boolean.TRUE, new String[] {"infocode"});
                    plugin.getView().setVisible(Boolean.TRUE, new String[] {"originalissuetime"});
                    plugin.getView().setVisible(Boolean.FALSE, new String[] {"blueinvoicetype"});
                    plugin.getView().setVisible(Boolean.FALSE, new String[] {"redreason"});
                }
            }
        }

        // For an all-e type on ele paper, the machine number, payee and reviewer are emptied. In
        // every other case the operator is emptied, and for blue bills ("1") the reduction tax
        // type as well. This branch calls equals on billproperties, so that field must be non-null
        // here.
        if (InvoiceUtils.isAllEInvoice(String.valueOf(newValue)) && AllEleAuthHelper.isElePaper(model.getValue("iselepaper"))) {
            // 特殊处理，纸票默认空
            model.setValue("jqbh", null);
            model.setValue("payee", null);// 收款人
            model.setValue("reviewer", null);// 复核人
        } else {
            // 清理脏数据
            model.setValue("operator", null);// 开票人
            if (model.getValue("billproperties").equals("1")) { // 蓝票
                model.setValue("reductiontaxtype", null);
            }
        }
        // Clears the red-info fields when the type moves between the normal and special families,
        // or to or from "025". It also re-applies red-bill visibility.
        checkInvoiceTypeInfoCode(plugin, model, newValue, oldValue);
        // Raises the page-cached per-bill tax tolerance to 0.06 for all-e types. Other types keep
        // whatever value was cached before.
        if (InvoiceUtils.isAllEInvoice(newValue)) {
            // 如果是全电发票 单个单据容差默认值改为0.06
            plugin.getPageCache().put("itemsMaxTaxDiff", "0.06");
        }
    }

    /**
     * Empties the tax-control device fields jqbh and terminalno. Each is written only when it
     * currently holds a non-blank value.
     */
    public static void clearElePaperOtherData(IDataModel model) {
        if (StringUtils.isNotBlank(model.getValue("jqbh"))) {
            model.setValue("jqbh", null);// 机器编号
        }
        if (StringUtils.isNotBlank(model.getValue("terminalno"))) {
            model.setValue("terminalno", null);// 设备编号
        }
    }

    /**
     * 发票种类类型调整互相清理对应字段
     */
    private static void checkInvoiceTypeInfoCode(AbstractFormPlugin plugin, IDataModel model, Object newValue, Object oldValue) {
        //如果发票种类类型调整互相清理对应字段
        if (!AllEleAuthHelper.isElePaper(model.getValue("iselepaper"))) {
            // Skipped for ele paper. Example: changing from a normal type to a special type, from
            // special to normal, or with "025" as either the old or new value, writes "" into all
            // seven red-info fields. Changes within one family keep them.
            if ((InvoiceUtils.isNormalInvoice(String.valueOf(oldValue)) && InvoiceUtils.isSpecialInvoice(String.valueOf(newValue)))
                    || (InvoiceUtils.isNormalInvoice(String.valueOf(newValue)) && InvoiceUtils.isSpecialInvoice(String.valueOf(oldValue)))
                    || String.valueOf(newValue).equals("025")
                    || String.valueOf(oldValue).equals("025")) {
                // The blank string is written, not null, and this happens before the visibility
                // block below runs.
                plugin.getView().getModel().setValue("applicant", "");
                plugin.getView().getModel().setValue("infocode", "");
                plugin.getView().getModel().setValue("blueinvoicecode", "");
                plugin.getView().getModel().setValue("blueinvoiceno", "");
                plugin.getView().getModel().setValue("originalissuetime", "");
                plugin.getView().getModel().setValue("blueinvoicetype", "");
                plugin.getView().getModel().setValue("redreason", "");
            }
        }

        //红字单据：非专票隐藏申请方、信息表编号，专票则显示
        if ("-1".equals(model.getValue("billproperties"))) {
            // For red bills, only the two exact special codes (paper and electrical) count as
            // special here. That is a narrower test than InvoiceUtils.isSpecialInvoice, which is
            // used above. Either branch sets all five fields, so the outcome does not depend on
            // earlier visibility.
            if (!String.valueOf(newValue).equals(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()) && !String.valueOf(newValue)
                    .equals(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode())) {
                // Non-special red bills: applicant and infocode are hidden, and the issue time,
                // blue invoice type and red reason are shown.
                plugin.getView().setVisible(Boolean.FALSE, new String[] {"applicant"});
                plugin.getView().setVisible(Boolean.FALSE, new String[] {"infocode"});
                plugin.getView().setVisible(Boolean.TRUE, new String[] {"originalissuetime"});
                plugin.getView().setVisible(Boolean.TRUE, new String[] {"blueinvoicetype"});
                plugin.getView().setVisible(Boolean.TRUE, new String[] {"redreason"});
            } else {
                // Special red bills: applicant, infocode and issue time are shown, and the blue
                // invoice type and red reason are hidden.
                plugin.getView().setVisible(Boolean.TRUE, new String[] {"applicant"});
                plugin.getView().setVisible(Boolean.TRUE, new String[] {"infocode"});
                plugin.getView().setVisible(Boolean.TRUE, new String[] {"originalissuetime"});
                plugin.getView().setVisible(Boolean.FALSE, new String[] {"blueinvoicetype"});
                plugin.getView().setVisible(Boolean.FALSE, new String[] {"redreason"});

            }
        }
    }

    /**
     * 编辑购方手机号校验
     */

    public static void editBUYERPHONE(AbstractFormPlugin plugin, Object newValue) {

        // Checks the buyer phone on edit. A problem only raises an error message; the edit itself
        // is not rejected by an exception.
        IDataModel model = plugin.getView().getModel();

        String invType = (String) model.getValue("invoicetype");
        String systemSource = (String) plugin.getView().getModel().getValue("systemsource");
        // Bills whose systemsource BotpHelper treats as AR-sourced, and blank input, skip the
        // check entirely.
        if (BotpHelper.isFromAr(systemSource) || StringUtils.isBlank(newValue)) {
            return;
        }
        // Spaces are stripped from the local copy only, so "138 0000 0000" is validated as
        // "13800000000". The model keeps the value as typed.
        newValue = newValue.toString().replace(" ", "");
        // An unset organisation reads as 0, and then the request context's organisation is used
        // for the setting lookup.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(plugin.getView().getModel().getValue("orgid"));
        if (0L == orgId) {
            orgId = RequestContext.get().getOrgId();
        }
        // The error appears only when all three hold: the invoice type passes isEtcInvoice, the
        // number fails isMobile, and the organisation's message setting asks for phone checks.
        if (InvoiceUtils.isEtcInvoice(invType) && (!InvoiceValidHelper.isMobile(newValue.toString())) && MsgAuthSettingCacheHelper.isCheckPhone(orgId)) {

            OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("请输入正确的手机号。", "OriginalBillFormEditUtil_1", "imc-sim-service"));
        }
    }

    /**
     * 编辑购方邮箱校验
     */
    public static void editBUYEREMAIL(AbstractFormPlugin plugin, Object newValue) {
        // AR-sourced bills and blank input skip the mail checks.
        String systemSource = (String) plugin.getView().getModel().getValue("systemsource");
        if (BotpHelper.isFromAr(systemSource) || StringUtils.isBlank(newValue)) {
            return;
        }

        String[] mails = newValue.toString().split(";");
        if (mails.length > 10) {
            throw new KDBizException(ResManager.loadKDString("最多支持填写10个“邮箱”。", "OriginalBillFormEditUtil_2", "imc-sim-service"));
        }

        // Each address must pass RegexUtil.isEmail. The first one that fails throws, rejecting the
        // whole edit.
        for (String mail : mails) {
            if (!RegexUtil.isEmail(mail)) {
                throw new KDBizException(ResManager.loadKDString("请输入正确的邮箱。", "OriginalBillFormEditUtil_3", "imc-sim-service"));
            }
        }
    }

    /**
     * 购方银行必填
     */
    public static void editBUYERBANK(AbstractFormPlugin plugin, Object newValue) {
        // For types "028" and "004", a blank bank-and-account value only shows a tip and does not
        // block the edit.
        IDataModel model = plugin.getView().getModel();
        String invType = (String) model.getValue("invoicetype");
        if (("028".equals(invType) || "004".equals(invType)) && StringUtils.isBlank(newValue)) {
            plugin.getView()
                    .showTipNotification(ResManager.loadKDString("发票种类为税控专用发票时，购方“开户行及账号”不能为空。",
                            "OriginalBillFormEditUtil_4", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * 购方地址必填
     */
    public static void editBUYERADDR(AbstractFormPlugin plugin, Object newValue) {
        // Same rule as the bank field, applied to the buyer address and phone: types "028"/"004"
        // with a blank value get a tip only.
        IDataModel model = plugin.getView().getModel();
        String invType = (String) model.getValue("invoicetype");
        if (("028".equals(invType) || "004".equals(invType)) && StringUtils.isBlank(newValue)) {
            plugin.getView()
                    .showTipNotification(ResManager.loadKDString("当发票种类为税控专用发票时，购方“地址及电话”不能为空。",
                            "OriginalBillFormEditUtil_5", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * 编辑申请方
     */
    public static void editAPPLICANT(AbstractFormPlugin plugin, Object newValue) {
        // An applicant other than "2" enables infocode alone and disables the blue invoice code,
        // number and issue time. "2", or a blank applicant, enables all four. infocode is never
        // disabled here. newValue is compared with equals, so "2" must arrive as a String to
        // match.
        if (StringUtils.isNotBlank(newValue)) {
            // 申请方不为“2”时，只可录入信息表编号
            if (!newValue.equals("2")) {
                plugin.getView().setEnable(Boolean.TRUE, new String[] {
                        "infocode"
                });
                plugin.getView().setEnable(Boolean.FALSE, new String[] {
                        "blueinvoicecode", "blueinvoiceno", "originalissuetime"
                });
            } else {
                plugin.getView().setEnable(Boolean.TRUE, new String[] {
                        "infocode", "blueinvoicecode", "blueinvoiceno", "originalissuetime"
                });
            }
        } else {
            plugin.getView().setEnable(Boolean.TRUE, new String[] {
                    "infocode", "blueinvoicecode", "blueinvoiceno", "originalissuetime"
            });
        }
    }

    /**
     * 保存前校验来源单据【总金额】【原价税合计】【总税额】不可修改
     */
    public static void systemSourceSaveDataCheck(DynamicObject saveObject) {
        // Each cached value is read under billno plus the field name and rounded half-up to two
        // places. The three entries must exist before saving, since new BigDecimal(null) throws
        // NullPointerException. The saved totals must be non-null as well.
        BigDecimal cacheInvoiceAmount = new BigDecimal(CacheHelper.get(saveObject.getString("billno") + "invoiceamount")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal cacheTotalamount = new BigDecimal(CacheHelper.get(saveObject.getString("billno") + "totalamount")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal cacheTotaltax = new BigDecimal(CacheHelper.get(saveObject.getString("billno") + "totaltax")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal newinvoiceamount = saveObject.getBigDecimal("invoiceamount");
        BigDecimal newtotalamount = saveObject.getBigDecimal("totalamount");
        BigDecimal newtotaltax = saveObject.getBigDecimal("totaltax");

        // With tax adjustment on, the total must match the cached value exactly after rounding,
        // but the amount may drift. Example: cached amount 100.00, diff 0.06. A saved 100.05
        // differs by 0.05 and passes, while 100.07 throws. Total tax is not compared in this
        // branch, and the new amount is not rounded before the subtraction.
        boolean taxAdjust = saveObject.getBoolean("taxadjust");

        if (taxAdjust) {
            // The tolerance comes from BillMergeHelper.getItemsMaxTaxDiff for this bill and its
            // machine number.
            BigDecimal diff = new BillMergeHelper().getItemsMaxTaxDiff(saveObject, saveObject.getString("jqbh"));
            if (cacheTotalamount.compareTo(newtotalamount.setScale(2, RoundingMode.HALF_UP)) != 0 || cacheInvoiceAmount.subtract(newinvoiceamount).abs().compareTo(diff) > 0) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("当前“总价税合计”不等于原值，请修改。原价税合计“%1$s”元，原总金额“%2$s”元。",
                                        "OriginalBillFormEditUtil_7", "imc-sim-service", new Object[0]),
                                cacheTotalamount, cacheInvoiceAmount));
            }
        } else if (cacheInvoiceAmount.compareTo(newinvoiceamount.setScale(2, RoundingMode.HALF_UP)) != 0
                || cacheTotalamount.compareTo(newtotalamount.setScale(2, RoundingMode.HALF_UP)) != 0
                || cacheTotaltax.compareTo(newtotaltax.setScale(2, RoundingMode.HALF_UP)) != 0) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("当前“总价税合计”、“总税额”、“总金额”不等于原值，请修改。原价税合计“%1$s”元，总税额“%2$s”元，总不含税金额“%3$s”元。",
                                    "OriginalBillFormEditUtil_8", "imc-sim-service", new Object[0]),
                            cacheTotalamount, cacheTotaltax, cacheInvoiceAmount));
        }
    }

    /**
     * 清除编辑金额校验用的缓存
     */
    public static void removeCacheHelperEditAmount(String billno) {
        // Removes the three amount snapshots and the "needCheckTotalAmount" flag.
        // systemSourceSaveDataCheck needs the snapshots, so it must run before this for the same
        // billno.
        CacheHelper.remove(billno + "invoiceamount");
        CacheHelper.remove(billno + "totalamount");
        CacheHelper.remove(billno + "totaltax");
        CacheHelper.remove(billno + "needCheckTotalAmount");
    }

    /**
     * 校验红字信息表编号
     *
     * @param infoCode 信息表编号
     * @param billNo 单据编号
     * @param billCheck 不为空时不校验编号是否已关联其他单据
     * @param orgId 组织
     * @return 错误提示
     */
    @SdkDeprecated
    public static String checkInfoCode(String infoCode, String billNo, String billCheck, Long orgId) {
        // billNo may be a comma list such as "B1,B2". Those bills are excluded, so a bill never
        // conflicts with itself. Any other original bill using the same code returns the conflict
        // message, unless billCheck is non-blank. The result is "" when nothing is wrong, and
        // callers test it with isNotBlank.
        QFilter qFilter = new QFilter("infocode", "=", infoCode).and("billno", "not in", billNo.split(","));
        DynamicObject[] originalBill = BusinessDataServiceHelper.load("sim_original_bill", "id,infocode,billno", qFilter.toArray());
        if (originalBill.length > 0 && StringUtils.isBlank(billCheck)) {
            return String.format(
                    ResManager.loadKDString("红字信息表/红字确认单编号“%1$s”已关联单据“%2$s”。", "OriginalBillFormEditUtil_12", "imc-sim-service"),
                    infoCode, originalBill[0].getString("billno"));
        }

        // The second query is restricted to red info records in the given organisation. A code
        // unknown there passes with "".
        qFilter = new QFilter("infocode", "=", infoCode);
        qFilter.and("org", "=", orgId);
        DynamicObject[] redInfoList = BusinessDataServiceHelper.load("sim_red_info",
                "id,infocode,infostatus,status,billstatus",
                qFilter.toArray());
        if (redInfoList.length > 0) {
            // Records are checked in load order, and the method returns at the first failing rule.
            // A record counts as linked only when its infocode is exactly equal and
            // getRelationsByTBillIdWorkBench returns at least one row for its id.
            for (DynamicObject redInfo : redInfoList) {
                if (infoCode.equals(redInfo.getString("infocode"))) {
                    DynamicObject[] relations = getRelationsByTBillIdWorkBench(redInfo.getPkValue());
                    if (relations.length > 0) {
                        return String.format(
                                ResManager.loadKDString("红字信息表编号/红字确认单编号“%s”已关联其他单据。",
                                        "OriginalBillFormEditUtil_13", "imc-sim-service"),
                                infoCode);
                    }
                }

                // Both conditions are required: infostatus must be audit-success according to
                // RedInfoConstant, and status must be "3". The message names billNo, which can be
                // the whole comma list.
                if (!RedInfoConstant.isAuditSuccess(redInfo.getString("infostatus"))
                        || !"3".equals(redInfo.getString("status"))) {
                    return String.format(
                            ResManager.loadKDString("单据“%s”红字信息表状态为非“审核通过”状态，不能开票。",
                                    "OriginalBillFormEditUtil_14", "imc-sim-service"),
                            billNo);
                }
                // The internal approval status must be either the audit-success code or the
                // no-approval-required code of BillStatusEnum.
                if (!BillStatusEnum.AUDIT_SUCCESS.getCode().equals(redInfo.getString("billstatus"))
                        && !BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(redInfo.getString("billstatus"))) {
                    return String.format(
                            ResManager.loadKDString("单据“%s”红字信息表“内部审核状态”为非“已审核”或“无需审批”状态，不能“开票”。",
                                    "OriginalBillFormEditUtil_15", "imc-sim-service"),
                            billNo);
                }
                // Only the length is checked: exactly 16 characters, with blank rejected.
                if (StringUtils.isBlank(redInfo.getString("infocode"))
                        || redInfo.getString("infocode").length() != 16) {
                    return String.format(
                            ResManager.loadKDString("单据%s红字信息表编号不合法（16位数字）",
                                    "OriginalBillFormEditUtil_16", "imc-sim-service"),
                            billNo);
                }
            }
        }
        return "";
    }

    /**
     * 通过目标单据获取关联的未红冲蓝票
     *
     * @param invoiceId 发票ID
     */
    private static DynamicObject[] getRelationsByTBillIdWorkBench(Object invoiceId) {
        // Loads the non-deleted relation rows whose tbillid is the given id. An empty array is
        // returned at each stage where nothing remains, so callers only test length.
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"),
                new QFilter("tbillid", "=", invoiceId).and("isdelete", "!=", "Y").toArray());
        if (relations.length < 1) {
            return new DynamicObject[0];
        }
        // 过滤出蓝票
        List<DynamicObject> blueRelationList = Arrays.stream(relations)
                .filter(o -> !"sim_red_info".equals(o.getString("ttable")))
                .collect(Collectors.toList());
        if (blueRelationList.size() < 1) {
            return new DynamicObject[0];
        }
        // Rows are keyed by tbillid, and a repeated key keeps the later row. Those keys are loaded
        // as primary keys of "sim_vatinvoice".
        Map<Object, DynamicObject> blueRelationMap = blueRelationList.stream()
                .collect(Collectors.toMap(k -> k.getString("tbillid"), v -> v, (v1, v2) -> v2));
        DynamicObject[] invoices = BusinessDataServiceHelper.load(blueRelationMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        // Invoices with invoicestatus "6" are discarded. Only the rest count as linked.
        List<DynamicObject> invoiceList = Arrays.stream(invoices).filter(o -> !o.getString("invoicestatus").equals("6")).collect(Collectors.toList());
        if (invoiceList.size() < 1) {
            return new DynamicObject[0];
        }
        return invoiceList.toArray(new DynamicObject[0]);
    }

    /**
     * 红字信息表编号编辑触发操作
     */
    public static void editINFOCODE(AbstractFormPlugin plugin, Object billNo, Object newValue, Object oldValue) {
        // Runs checkInfoCode with a null billCheck, so a code already used by another bill is
        // rejected. This database check runs before the format check below.
        if (StringUtils.isNotBlank(newValue)) {
            String result = checkInfoCode(newValue.toString(), billNo.toString(), null,
                    DynamicObjectUtil.getDynamicObjectLongValue(plugin.getView().getModel().getValue("orgid")));
            if (StringUtils.isNotBlank(result)) {
                throw new KDBizException(result);
            }
        }
        // A 16-digit format failure is ignored while the page cache holds "callBackRedInfo".
        // newValue is cast to String, so it must be a String or null.
        if (StringUtils.isNotBlank((String) newValue)
                && !RegexUtil.isRedInfoCode((String) newValue)
                && StringUtils.isBlank(plugin.getPageCache().get("callBackRedInfo"))) {
            throw new KDBizException(ResManager.loadKDString("红字信息表编号不合法（16位数字）", "OriginalBillFormEditUtil_17", "imc-sim-service"));
        }
        // The callback flag is removed after the check, so it excuses only one edit.
        plugin.getPageCache().remove("callBackRedInfo");
        DynamicObject bill = plugin.getView().getModel().getDataEntity(true);
        // For billsource "6", red info is copied into the bill. Otherwise
        // RedInfoHelper.checkRedInfo validates the code against the bill. Both paths also run for
        // a blank value.
        boolean addNew = "6".equals(plugin.getView().getModel().getValue("billsource"));
        if (!addNew) {
            RedInfoHelper.checkRedInfo((String) newValue, bill);
        } else {
            OriginalBillPluginCopyRedInfoControl.copyRedInfo(plugin, (String) newValue);
        }
    }

    /**
     * 编辑原蓝票代码：清空时删除来自发票的明细，并校验代码格式
     */
    public static void editBLUEINVOICECODE(AbstractFormPlugin plugin, Object newValue) {
        // Clears the blue invoice code on edit. When the bill's items came from an invoice, the
        // item rows and the cached "itemType" go as well. After that, the code format is checked
        // for types that follow the invoice rules.
        IDataModel model = plugin.getView().getModel();
        // 清空原蓝票代码时清空明细
        if (StringUtils.isBlank(newValue) && OriginalBillPluginCopyRedInfoControl.isFromInvoice(plugin)) {
            model.deleteEntryData("sim_original_bill_item");
            plugin.getPageCache().remove("itemType");
        }

        String invoiceType = String.valueOf(plugin.getView().getModel().getValue("invoicetype"));
        // 不执行发票校验
        if (!InvoiceUtils.isExecuteInvoiceRule(invoiceType)) {
            return;
        }

        // A malformed code only raises an error message; the value stays in the field.
        if (StringUtils.isNotBlank(newValue) && !RegexUtil.isInvoiceCode(newValue.toString())) {
            OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("请输入正确的“发票代码”。", "OriginalBillFormEditUtil_18", "imc-sim-service"));
        }

    }

    /**
     * 编辑原蓝票号码，校验号码格式
     */
    public static void editBLUEINVOICECONO(AbstractFormPlugin plugin, Object newValue) {
        // Types outside the invoice rules skip all number checks.
        String invoiceType = String.valueOf(plugin.getView().getModel().getValue("invoicetype"));
        // 不执行发票校验
        if (!InvoiceUtils.isExecuteInvoiceRule(invoiceType)) {
            return;
        }
        String isElePaper = String.valueOf(plugin.getView().getModel().getValue("iselepaper"));
        // 全电发票或数电纸票：全电号码或普通号码均可
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            String invoiceNoStr = String.valueOf(newValue);
            boolean isInvoiceNoSuccess = RegexUtil.isAllEInvoiceNo(invoiceNoStr) || RegexUtil.isInvoiceNo(invoiceNoStr);
            if (!StringUtils.isBlank(newValue) && !isInvoiceNoSuccess) {
                OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("请输入正确的“发票号码”。", "OriginalBillFormEditUtil_19", "imc-sim-service"));
            }

        } else { // 其他发票只校验普通号码
            // The other types accept only the ordinary number format.
            if (!InvoiceUtils.isAllEInvoice(invoiceType) && StringUtils.isNotBlank(newValue) && !RegexUtil.isInvoiceNo(String.valueOf(newValue))) {
                OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("请输入正确的“发票号码”。", "OriginalBillFormEditUtil_19", "imc-sim-service"));
            }

        }

    }

    /**
     * "待冲蓝票开票日期"不能晚于当前时间
     *
     */

    public static void editORIGINALISSUETIME(AbstractFormPlugin plugin, Object newValue) {
        // newValue must be a Date. Example: a value one day after the current time raises the
        // error message, while today or any earlier date passes.
        if (null != newValue) {
            Date issuetiem = (Date) newValue;
            if (System.currentTimeMillis() < issuetiem.getTime()) {
                OriginalBillCheckUtil.msgTips(plugin, ERROR, ResManager.loadKDString("“待冲蓝票开票日期”应晚于当前时间，请修改。", "OriginalBillFormEditUtil_20", "imc-sim-service"));
            }
        }

    }

    /**
     * 校验单据的红字信息
     *
     * @param originalBill DynamicObject originalBill
     */

    public static void checkBillRedInfoDO(DynamicObject originalBill) {
        // Runs at save. It throws at the first failed rule, in this order: applicant required,
        // seller checks, buyer code required, code validity, then the normal-invoice fallback.
        String originalInvoiceCode = originalBill.getString("blueinvoicecode");
        String originalInvoiceNo = originalBill.getString("blueinvoiceno");
        String infoCode = originalBill.getString("infocode");
        Object originalIssueTime = originalBill.get("originalissuetime");
        String applicant = originalBill.getString("applicant");
        String invType = originalBill.getString("invoicetype");

        // Special types require an applicant. Normal types may leave it blank.
        if (StringUtils.isBlank(applicant) && InvoiceUtils.isSpecialInvoice(invType)) {
            throw new KDBizException(ResManager.loadKDString("请选择“申请方”。", "OriginalBillFormEditUtil_21", "imc-sim-service"));
        }

        // 销方申请时校验待冲蓝票信息
        if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            // Passes whether the info code is blank. checkOriginalInvoice then requires code,
            // number and date only when no info code was given.
            checkOriginalInvoice(originalBill, originalInvoiceCode, originalInvoiceNo, originalIssueTime, StringUtils.isBlank(infoCode));
        }
        // 购方申请时信息表编号必填
        if (RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applicant) || RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applicant)) {
            if (StringUtils.isBlank(infoCode)) {
                throw new KDBizException(ResManager.loadKDString("购方申请“信息表编号”不能为空。", "OriginalBillFormEditUtil_22", "imc-sim-service"));
            }
        }
        // 信息表编号不为空时校验其有效性
        if (StringUtils.isNotBlank(infoCode)) {
            // Any non-blank code is checked against other bills and red info records of the bill's
            // organisation, whatever the applicant.
            String result = checkInfoCode(infoCode, originalBill.getString("billno"), null,
                    DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")));
            if (StringUtils.isNotBlank(result)) {
                throw new KDBizException(result);
            }
        }

        // 普票需补录原蓝票代码号码或信息表编号
        if (InvoiceUtils.isNormalInvoice(invType) && (StringUtils.isBlank(originalInvoiceCode) || StringUtils.isBlank(originalInvoiceNo)) && StringUtils.isBlank(infoCode)) {
            throw new KDBizException(ResManager.loadKDString("请先补录原蓝票信息或红字信息表编号。", "OriginalBillFormEditUtil_23", "imc-sim-service"));
        }
    }
    
    /**
     * 销方申请时校验待冲蓝票信息，并与系统中的原蓝票比对
     *
     */
    public static void checkOriginalInvoice(DynamicObject obj, String originalInvoiceCode, String originalInvoiceNo, Object issueTime, boolean redIsNull) {

        // Code, number and issue date are required only when the applicant is the seller and no
        // info code exists.
        String applicant = obj.getString("applicant");
        if (redIsNull && StringUtils.isBlank(originalInvoiceCode) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("“待冲蓝票代码”不能为空。", "OriginalBillFormEditUtil_24", "imc-sim-service"));
        }
        if (redIsNull && StringUtils.isBlank(originalInvoiceNo) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("“待冲蓝票号码”不能为空。", "OriginalBillFormEditUtil_25", "imc-sim-service"));
        }

        // Formats are checked only for the seller. The number's format is checked only when a code
        // is present.
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceCode(originalInvoiceCode) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("“待冲蓝票代码”格式不正确。", "OriginalBillFormEditUtil_26", "imc-sim-service"));
        }
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceNo(originalInvoiceNo) && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("“待冲蓝票号码”格式不正确。", "OriginalBillFormEditUtil_27", "imc-sim-service"));
        }
        if (redIsNull && issueTime == null && RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            throw new KDBizException(ResManager.loadKDString("销方申请时“待冲蓝票开票日期”不能为空。", "OriginalBillFormEditUtil_28", "imc-sim-service"));
        }
        // 待冲蓝票开票日期确保时间正确，不能比当前时间晚
        if (null != issueTime) {
            Date issueDate = (Date) issueTime;
            if (issueDate.after(new Date())) {
                throw new KDBizException(ResManager.loadKDString("销方申请时“待冲蓝票开票日期”应晚于当前时间。", "OriginalBillFormEditUtil_29", "imc-sim-service"));
            }

        }

        // 代码号码均不为空时，与系统中的原蓝票比对
        if (!StringUtils.isBlank(originalInvoiceNo) && !StringUtils.isBlank(originalInvoiceCode)) {
            String confirmInvoiceType = obj.getString("invoicetype");
            // 根据发票代码号码查询原蓝票
            DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice",
                    "remainredamount,canredtaxamount,buyername,buyertaxno,invoicetype,salername,salertaxno",
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray());
            if (invoice == null) {
                return;
            }
            // Buyer name and tax number must match exactly, and the bill's values must be non-null
            // because equals is called on them.
            if (!obj.getString("buyername").equals(invoice.getString("buyername"))) {
                throw new KDBizException(ResManager.loadKDString("无法保存：“单据购方名称”与“原蓝票购方名称”不一致。", "OriginalBillFormEditUtil_30", "imc-sim-service"));
            }
            if (!obj.getString("buyertaxno").equals(invoice.getString("buyertaxno"))) {
                throw new KDBizException(ResManager.loadKDString("无法保存：“单据购方税号”与“原蓝票购方税号”不一致。", "OriginalBillFormEditUtil_31", "imc-sim-service"));
            }
            String invoiceType = invoice.getString("invoicetype");
            // 如果原蓝票是专票，新开票必须是专票。
            if (InvoiceUtils.isSpecialInvoice(invoiceType) && !InvoiceUtils.isSpecialInvoice(confirmInvoiceType)) {
                throw new KDBizException(ResManager.loadKDString("无法保存：“单据发票种类”与“原蓝票发票种类”不一致。", "OriginalBillFormEditUtil_32", "imc-sim-service"));
            }
            // 如果原蓝票是普票或者电票，新开票必须是普票或者电票，
            if (InvoiceUtils.isNormalInvoice(invoiceType) && !InvoiceUtils.isNormalInvoice(confirmInvoiceType)) {
                throw new KDBizException(ResManager.loadKDString("无法保存：“单据发票种类”与“原蓝票发票种类”不一致。", "OriginalBillFormEditUtil_32", "imc-sim-service"));
            }
            // 【单据金额】不能大于【原蓝票可红冲金额】
            if (obj.getBigDecimal("invoiceamount").abs().compareTo(invoice.getBigDecimal("remainredamount")) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("“单据金额”超过“剩余可红冲金额”，无法保存，剩余可红冲金额为“%s”。", "OriginalBillFormEditUtil_33", "imc-sim-service"),
                        invoice.getBigDecimal("remainredamount").setScale(2, RoundingMode.HALF_UP)));
            }
            if (obj.getBigDecimal("totaltax").abs().compareTo(invoice.getBigDecimal("canredtaxamount")) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("“单据税额”超过“剩余可红冲税额”，无法保存，剩余可红冲税额为“%s”。", "OriginalBillFormEditUtil_34", "imc-sim-service"),
                        invoice.getBigDecimal("canredtaxamount").setScale(2, RoundingMode.HALF_UP)));
            }
            // 当前组织绑定的销方与原发票销方一致
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("orgid"));
            SaleInfo sale = TaxUtils.getSaleInfoByOrg(orgId);
            if (!invoice.getString("salername").equals(sale.getSaleName())) {
                throw new KDBizException(ResManager.loadKDString("无法保存：当前组织绑定的企业销方名称与原蓝票销方名称不一致。", "OriginalBillFormEditUtil_35", "imc-sim-service"));
            }
            if (!invoice.getString("salertaxno").equals(sale.getSaleTaxNo())) {
                throw new KDBizException(ResManager.loadKDString("无法保存：当前组织绑定的企业销方税号与原蓝票销方税号不一致。", "OriginalBillFormEditUtil_36", "imc-sim-service"));
            }
        }

    }

    /**
     * 红字普票的待冲蓝票信息校验
     *
     * @param dynamicObjects
     * @param autoComplete 是否根据原蓝票自动补全
     * @param isSave true 保存，false 提交
     * @return 错误信息及需要更新的单据
     */
    @SdkDeprecated
    public static CheckResult checkNormalRedReasonInfo(DynamicObject[] dynamicObjects, Boolean autoComplete, Boolean isSave) {
        // Delegates with isPrview false, so all-e bills are never skipped.
        return checkNormalRedReasonInfo(dynamicObjects, autoComplete, isSave, false);
    }

    /**
     * 红字普票的待冲蓝票信息校验
     *
     * @param dynamicObjects
     * @param autoComplete 是否根据原蓝票自动补全
     * @param isSave true 保存，false 提交
     * @param isPrview 是否预览，预览时跳过全电发票
     * @return 错误信息及需要更新的单据
     */
    public static CheckResult checkNormalRedReasonInfo(DynamicObject[] dynamicObjects, Boolean autoComplete, Boolean isSave, boolean isPrview) {
        // Validates a batch without throwing. Messages go into errMsgList, and bills whose fields
        // were rewritten go into updateList. Most errors are followed by continue, so a bill
        // usually reports one message.
        ArrayList<String> errMsgList = Lists.newArrayListWithCapacity(dynamicObjects.length);
        ArrayList<DynamicObject> updateList = Lists.newArrayListWithCapacity(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String invoiceType = dynamicObject.getString("invoicetype");
            // 专票、蓝字单据不走下面逻辑，预览时全电发票也跳过
            String billno = dynamicObject.getString("billno");
            // Special types, blue bills ("1"), and all-e bills during preview are skipped
            // entirely.
            if (InvoiceUtils.isSpecialInvoice(dynamicObject.getString("invoicetype")) || "1".equals(dynamicObject.getString("billproperties")) || (isPrview
                    && InvoiceUtils.isAllEInvoice(dynamicObject.getString("invoicetype")))) {
                continue;
            }
            // 保存时代码号码均为空则清空待冲蓝票信息
            if (StringUtils.isBlank(dynamicObject.getString("blueinvoicecode")) && StringUtils.isBlank(dynamicObject.getString("blueinvoiceno")) && isSave) {
                dynamicObject.set("blueinvoicetype", "");
                dynamicObject.set("originalissuetime", null);
            } else {
                // On submit, empty code and number are an error unless the type is all-e.
                if (!isSave && StringUtils.isBlank(dynamicObject.getString("blueinvoicecode")) && StringUtils.isBlank(dynamicObject.getString("blueinvoiceno"))
                        && !InvoiceUtils.isAllEInvoice(invoiceType)) {
                    errMsgList.add(String.format(
                            ResManager.loadKDString("单据编号“%s”的“待冲蓝票代码”、“待冲蓝票号码”不能为空。", "OriginalBillFormEditUtil_37", "imc-sim-service"),
                            billno));
                    continue;
                }

                // Example: an all-e bill with a blank code and number "12345678" passes this
                // pairing rule, while the same values on a non-ele-paper normal bill fail. A
                // filled code with a blank number fails for every type.
                if (((!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(dynamicObject.getString("iselepaper")))
                        && StringUtils.isBlank(dynamicObject.getString("blueinvoicecode")) && StringUtils.isNotBlank(dynamicObject.getString("blueinvoiceno")))
                        || (StringUtils.isNotBlank(dynamicObject.getString("blueinvoicecode")) && StringUtils.isBlank(dynamicObject.getString("blueinvoiceno")))) {
                    errMsgList.add(String.format(
                            ResManager.loadKDString("单据编号“%s”的“待冲蓝票代码”、“待冲蓝票号码” 需同时不为空或同时为空。", "OriginalBillFormEditUtil_38", "imc-sim-service"),
                            billno));
                    continue;
                } else if (InvoiceUtils.isExecuteInvoiceRule(invoiceType) && !InvoiceUtils.isAllEInvoice(invoiceType) &&
                        !RegexUtil.isInvoiceCode(dynamicObject.getString("blueinvoicecode"))) {
                    errMsgList.add(String.format(ResManager.loadKDString("单据编号“%s”的“待冲蓝票代码”格式不正确。", "OriginalBillFormEditUtil_39", "imc-sim-service"), billno));
                    continue;
                } else if (InvoiceUtils.isExecuteInvoiceRule(invoiceType) && !InvoiceUtils.isAllEInvoice(invoiceType)
                        && !RegexUtil.isInvoiceNo(dynamicObject.getString("blueinvoiceno"))) {
                    errMsgList.add(String.format(ResManager.loadKDString("单据编号“%s”的“待冲蓝票号码”格式不正确。", "OriginalBillFormEditUtil_40", "imc-sim-service"), billno));
                    continue;
                }
                // All-e types accept either number format.
                if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                    String invoiceNo = dynamicObject.getString("blueinvoiceno");
                    boolean isInvoiceNoSuccess = RegexUtil.isInvoiceNo(invoiceNo) || RegexUtil.isAllEInvoiceNo(invoiceNo);
                    if (!isInvoiceNoSuccess) {
                        errMsgList.add(String.format(ResManager.loadKDString("单据编号“%s”的“待冲蓝票号码”格式不正确。", "OriginalBillFormEditUtil_40", "imc-sim-service"), billno));
                        continue;
                    }
                }

                // If the blue type, red reason or issue date is blank, auto-complete looks up the
                // blue invoice; without auto-complete the bill fails. Only the first loaded match
                // is used.
                if (StringUtils.isBlank(dynamicObject.getString("blueinvoicetype")) || StringUtils.isBlank(dynamicObject.getString("redreason")) || StringUtils.isBlank(
                        dynamicObject.getString("originalissuetime"))) {
                    if (autoComplete) {
                        DynamicObject[] load = checkBlueInvoceIsExsit(dynamicObject);
                        if (load.length > 0) {
                            // 用原蓝票补全待冲发票种类、开票日期，冲红原因设为开票有误
                            if ("6".equals(load[0].getString("invoicestatus")) || "3".equals(load[0].getString("invoicestatus"))) {
                                errMsgList.add(String.format(ResManager.loadKDString("单据编号[%s]待冲发票已红冲或已作废",
                                        "OriginalBillFormEditUtil_41", "imc-sim-service"), billno));
                            }
                            dynamicObject.set("blueinvoicetype", load[0].getString("invoicetype"));
                            dynamicObject.set("originalissuetime", load[0].getDate("issuetime"));
                            // The red reason is always overwritten with the invoice-error code
                            // when a match is found, even if a reason was already set.
                            dynamicObject.set("redreason", RedReasonEnum.INVOICE_ERR.getTypeCode());
                            updateList.add(dynamicObject);
                        } else {
                            // When no invoice matches, type and date must have been entered by
                            // hand. A blank or unknown red reason is then replaced by the
                            // invoice-error code.
                            if (StringUtils.isBlank(dynamicObject.getString("blueinvoicetype")) || StringUtils.isBlank(
                                    dynamicObject.getString("originalissuetime"))) {
                                // 未找到原蓝票时需手工补全
                                errMsgList.add(String.format(
                                        ResManager.loadKDString("单据编号[%s]待冲发票种类 或 待冲蓝票开票日期请补充完整", "OriginalBillFormEditUtil_42",
                                                "imc-sim-service"), billno));
                                continue;
                            }
                            if (StringUtils.isBlank(dynamicObject.getString("redreason")) || !RedReasonEnum.getAllTypeCode()
                                    .contains(dynamicObject.getString("redreason"))) { // 冲红原因无效时改为开票有误
                                dynamicObject.set("redreason", RedReasonEnum.INVOICE_ERR.getTypeCode());
                                updateList.add(dynamicObject);
                            }
                        }
                    } else {
                        errMsgList.add(String.format(
                                ResManager.loadKDString("单据编号“%s”的“待冲发票种类”、“冲红原因”、“待冲蓝票开票日期”不能为空。", "OriginalBillFormEditUtil_43",
                                        "imc-sim-service"), billno));
                        continue;
                    }
                }
                // 卷票的待冲发票种类只能是卷票
                if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(dynamicObject.getString("invoicetype"))) {
                    if (!InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(dynamicObject.getString("blueinvoicetype"))) {
                        errMsgList.add(String.format(
                                ResManager.loadKDString("单据编号[%s]卷票的待冲发票种类只能是卷票", "OriginalBillFormEditUtil_44", "imc-sim-service"),
                                billno));
                    }
                }
            }
        }
        // Callers decide whether to report the errors and persist updateList.
        CheckResult result = new CheckResult();
        result.setErrMsgList(errMsgList);
        result.setUpdateList(updateList);
        return result;
    }

    /**
     * 查询待冲蓝票
     */
    private static DynamicObject[] checkBlueInvoceIsExsit(DynamicObject bill) {

        // Finds the blue invoice by code and number, with issuestatus "0" and issuetype "0".
        // Volume bills match only volume invoices; other bills exclude the special types. Several
        // rows may come back, and the caller uses the first.
        QFilter filter = new QFilter("invoicecode", "=", bill.getString("blueinvoicecode")).and("invoiceno", "=", bill.getString("blueinvoiceno"))
                .and("issuestatus", "=", "0").and("issuetype", "=", "0");
        if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getString("invoicetype"))) { // 卷票
            filter.and("invoicetype", "=", InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
        } else {
            filter.and("invoicetype", "not in", InvoiceUtils.getSpecialInvoiceType().toArray());
        }

        DynamicObject[] load = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter[] {filter});
        return load;
    }

    /**
     * 编辑红字确认单触发的操作
     */
    public static void editRedConfirmBill(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        // Returns when both values are the same reference or the new value is blank. Clearing this
        // field leaves the blue invoice fields untouched.
        if (newValue == oldValue) return;
        if (StringUtils.isBlank(newValue)) {
            return;
        }
        IDataModel model = plugin.getView().getModel();
        // orgid may hold a DynamicObject or a Long. Anything else falls back to the request
        // context's organisation.
        Object value = model.getValue("orgid");
        Long orgId;
        if (value instanceof DynamicObject) {
            orgId = ((DynamicObject) value).getLong("id");
        } else if (value instanceof Long) {
            orgId = (Long) value;
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        // Only red confirm bills that pass the organisation's base-data filter can be found by
        // number.
        QFilter baseDataFilter = ImcBaseDataHelper.getRedConfirmFilter(orgId);

        QFilter numberFilter = new QFilter("number", "=", newValue);
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                new QFilter[] {numberFilter, baseDataFilter});
        // The checks run in order: found, uploadstatus "1", issuestatus "2" or "3", same invoice
        // type as the form, and source not "5"/"10". Each failure empties the three blue fields
        // and shows an error. The number field itself keeps the entered value.
        if (redConfirm == null) {
            emptyValue(model);
            plugin.getView().showErrorNotification(ResManager.loadKDString("未查询到当前红字确认单。",
                    "OriginalBillFormEditUtil_45", "imc-sim-service", new Object[0]));
        } else {
            Object viewInvoiceType = model.getValue("invoicetype");

            if (!"1".equals(redConfirm.getString("uploadstatus"))) {
                emptyValue(model);
                plugin.getView().showErrorNotification(ResManager.loadKDString("当前红字确认单录入状态非“已录入”。",
                        "OriginalBillFormEditUtil_46", "imc-sim-service", new Object[0]));
                return;
            }
            String issueStatus = redConfirm.getString("issuestatus");
            if (!("2".equals(issueStatus) || "3".equals(issueStatus))) {
                emptyValue(model);
                plugin.getView().showErrorNotification(ResManager.loadKDString("当前红字确认单非“未开票”状态。",
                        "OriginalBillFormEditUtil_47", "imc-sim-service", new Object[0]));
                return;
            }
            if (!redConfirm.getString("invoicetype").equals(String.valueOf(viewInvoiceType))) {
                emptyValue(model);
                plugin.getView().showErrorNotification(ResManager.loadKDString("当前红字确认单发票类型和当前单据发票类型不一致。",
                        "OriginalBillFormEditUtil_48", "imc-sim-service", new Object[0]));

                return;
            }
            String source = redConfirm.getString("source");
            if ("5".equals(source) || "10".equals(source)) {
                emptyValue(model);
                plugin.getView().showErrorNotification(ResManager.loadKDString("当前红字确认单已被占用。",
                        "OriginalBillFormEditUtil_49", "imc-sim-service", new Object[0]));
                return;
            }
            // On success, issue time, number and type are copied, and the red reason is mapped
            // through RedConfirmHelper. The blue invoice code is not set here.
            model.setValue("originalissuetime", redConfirm.get("originalissuetime"));
            model.setValue("blueinvoiceno", redConfirm.get("originalinvoiceno"));
            model.setValue("blueinvoicetype", redConfirm.get("originalinvoicetype"));
            model.setValue("redreason", RedConfirmHelper.matchBillRedReason(redConfirm.getString("redreason")));
        }
    }

    /**
     * Empties only issue time, number and type. The red reason and blue code keep their values.
     */
    private static void emptyValue(IDataModel model) {
        model.setValue("originalissuetime", null);
        model.setValue("blueinvoiceno", null);
        model.setValue("blueinvoicetype", null);
    }

    public static void checkBillRedConfirmBillDO(DynamicObject bill) {
        // Applies only to red ("-1") bills that are all-e or ele paper. Every other bill returns
        // without checks.
        boolean isEle = InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"));
        if (!isEle) { // 非数电不管
            return;
        }
        String billProperties = bill.getString("billproperties");
        if (!"-1".equals(billProperties)) { // 不是红字，不管
            return;
        }
        String originalInvoiceNo = bill.getString("blueinvoiceno");
        String originalInvoiceCode = bill.getString("blueinvoicecode");
        // A blank code skips both format checks. A non-blank code must pass the code format, and
        // then the number must pass the ordinary number format.
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceCode(originalInvoiceCode)) { // 电票代码号码校验
            throw new KDBizException(ResManager.loadKDString("“待冲蓝票代码”格式不正确。", "OriginalBillFormEditUtil_26", "imc-sim-service"));
        }
        if (StringUtils.isNotBlank(originalInvoiceCode) && !RegexUtil.isInvoiceNo(originalInvoiceNo)) {
            throw new KDBizException(ResManager.loadKDString("“待冲蓝票号码”格式不正确。", "OriginalBillFormEditUtil_27", "imc-sim-service"));
        }

    }

}
