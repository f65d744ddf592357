/*
 * Prepares the device-selection form opened for one or more original bills, whose ids arrive as
 * the "pks" custom parameter. initSelectDeviceView loads the bills in batches and caches fields of
 * the first bill in the page cache. It then branches on invoice type: all-E or electronic paper
 * bills get the account drop-down and credit-quota figures, and other bills get the jqbh and
 * terminal selectors. setInvoiceAmountTotal writes the summary label and returns the amount net of
 * tax, which setCreditQuota subtracts from the remaining quota. setCreditQuota's isCallBack flag
 * lets a later call refresh the figures without replacing the cached confirm amount.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.CollectionBatchProcessor;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SelectDeviceUtil {
    /**
     * Key of the label control that shows the submission summary.
     */
    public static final String BUTTON_CONTENT = "content";
    /**
     * Used both as the model field showing the confirmed amount and as the page-cache key that
     * holds it.
     */
    public static final String CONFIRM_AMOUNT = "confirmAmount";

    /**
     * Returns without touching the view when no "pks" parameter is present. Org, invoice type,
     * seller tax number, iselepaper and drawer are read from the first loaded bill only.
     */
    public static void initSelectDeviceView(AbstractFormPlugin that) {
        FormShowParameter parameter = that.getView().getFormShowParameter();
        JSONArray idArray = (JSONArray) parameter.getCustomParam("pks");
        if (Objects.isNull(idArray)) {
            return;
        }

        DynamicObjectCollection billList = new DynamicObjectCollection();
        // Ids are queried in chunks of at most 999, and every chunk's rows are appended to
        // billList, so a selection of 2500 ids runs three queries.
        CollectionBatchProcessor.processInBatches(idArray, 999, ids ->{
            DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill",
                    String.join(",", "id", "salertaxno", "invoicetype", "iselepaper",
                            "jqbh", "terminalno", "totalamount", "totaltax", "itemcount",
                            "drawer", "infocode", "hsbz",
                            "specialtype", "confirmstate",
                            "orgid.id as orgid"),
                    new QFilter("id", "in", ids).toArray());
            billList.addAll(bills);
        });
        // A single bill leaves nothing to merge, so the ismergebill control is disabled.
        if (billList.size() == 1) {
            that.getView().setEnable(Boolean.FALSE, "ismergebill");
        }

        // Stores "1" when at least one bill is an all-E invoice with a non-blank infocode,
        // otherwise "0".
        that.getPageCache().put("containsRedConfirm",
                billList.stream().anyMatch(bill -> InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                        && StringUtils.isNotBlank(bill.getString("infocode"))
                ) ? "1" : "0");
        // Cached as read; a 0 value is only replaced by the request's org inside
        // setEquipmentAndTerminaNo.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(billList.get(0).get("orgid"));
        that.getPageCache().put("orgid", String.valueOf(orgId));
        that.getPageCache().put("invoicetype", billList.get(0).getString("invoicetype"));
        that.getPageCache().put("salertaxno", billList.get(0).getString("salertaxno"));
        that.getPageCache().put("iselepaper", billList.get(0).getString("iselepaper"));

        setJqbh(that, billList);

        // Starts from the first bill's special type, but any bill marked "E14" makes the whole
        // selection count as "E14" for the account decision.
        String specialType = billList.get(0).getString("specialtype");
        for (DynamicObject bill : billList) {
            if ("E14".equals(bill.getString("specialtype"))) {
                specialType = "E14";
                break;
            }
        }
        // Also fills the summary label; the returned value is the total excluding tax and feeds
        // the credit-quota figures.
        BigDecimal confirmAmount = setInvoiceAmountTotal(that, billList, idArray);
        // Uses the same test as setJqbh, which hides jqbhflex in this case and creditflex
        // otherwise.
        if (InvoiceUtils.isAllEInvoice(billList.get(0).getString("invoicetype")) ||
                AllEleAuthHelper.isElePaper(billList.get(0).getString("iselepaper"))) {
            setAccount(that, billList.get(0).getString("salertaxno"),
                    billList.get(0).getString("drawer"), specialType);
            setCreditQuota(that, billList.get(0).getString("salertaxno"), confirmAmount, false);
        } else {
            // In this branch setAccount and setCreditQuota are skipped and the surplus area stays
            // hidden.
            that.getView().setVisible(Boolean.FALSE, "eallsurplus");
        }
    }

    public static void setAccount(AbstractFormPlugin that, String taxNo, String drawer, String specialType) {
        setAccount(that, taxNo, drawer, specialType, StringUtils.EMPTY);
    }

    /**
     * The account area is shown when the seller uses the RPA issue channel, when the bills are
     * "E14" and the seller passes isLeQiSelfUseVehicle, or when invoicetype is the all-E vehicle
     * normal type on a direct Lqpt channel. Otherwise the area is hidden and account is cleared.
     */
    public static void setAccount(AbstractFormPlugin that, String taxNo, String drawer, String specialType, String invoicetype) {
        boolean isLeQiVehicle = "E14".equals(specialType) && EnterpriseHelper.isLeQiSelfUseVehicle(taxNo);
        // 增加判断乐企车辆销售的场景
        boolean isLeQiVehicleSale = InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoicetype) && EnterpriseHelper.isDirectLqptChannel(taxNo);
        if (!EnterpriseHelper.isRpaIssueChannel(taxNo) && !isLeQiVehicle && !isLeQiVehicleSale) {
            that.getView().setVisible(Boolean.FALSE, "flexaccount", "accountflex");
            that.getView().getModel().setValue("account", StringUtils.EMPTY);
        } else {
            that.getView().setVisible(Boolean.TRUE, "flexaccount", "accountflex");
            // Options come from getAccountList, and its key, when non-blank, becomes the default
            // selection.
            DynamicObject account = AllEleAuthHelper.getAccountByTaxNo(taxNo);
            Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(account, true);
            ViewUtil.setDropDownViewData(that, "account", accountList.getValue());
            if (StringUtils.isNotBlank(accountList.getKey())) {
                that.getView().getModel().setValue("account", accountList.getKey());
            }
            // Applied last, so an account found for this drawer overrides the default chosen
            // above.
            String leqiLianYongAccount = AllEleAuthHelper.getLeqiLianYongAccountByDrawer(account, drawer);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(leqiLianYongAccount)) {
                that.getView().getModel().setValue("account", leqiLianYongAccount);
            }
        }
    }

    /**
     * Shows the quota for salerTaxNo, the confirmed amount and the quota left after it. Passing
     * isCallBack as true leaves the cached confirm amount untouched.
     */
    public static void setCreditQuota(AbstractFormPlugin that, String salerTaxNo, BigDecimal confirmAmount, boolean isCallBack) {
        String creditQuota = CreditQuotaHelper.getCreditQuota(that, salerTaxNo);
        that.getView().setVisible(Boolean.TRUE, "eallsurplus");
        that.getView().getModel().setValue("surplus", creditQuota);
        that.getView().getModel().setValue(CONFIRM_AMOUNT, kd.imc.sim.common.helper.allele.CreditQuotaHelper.getNumberFormat(confirmAmount));
        // Thousands separators are stripped before parsing. For example, a quota of "1,000.00"
        // with a confirmAmount of 100.00 gives 900.00 before formatting.
        String currentsurplus = kd.imc.sim.common.helper.allele.CreditQuotaHelper.getNumberFormat(new BigDecimal(creditQuota.replace(",", "")).subtract(confirmAmount));
        that.getView().getModel().setValue("currentsurplus", currentsurplus);
        if (!isCallBack) {
            that.getPageCache().put(CONFIRM_AMOUNT, confirmAmount.toString());
        }
    }

    /**
     * 设置税控设备编号及终端号，全电发票或电子纸票时隐藏设备区域
     */
    private static void setJqbh(AbstractFormPlugin that, DynamicObjectCollection billList) {
        if (InvoiceUtils.isAllEInvoice(billList.get(0).getString("invoicetype")) ||
                AllEleAuthHelper.isElePaper(billList.get(0).getString("iselepaper"))) {
            that.getView().setVisible(Boolean.FALSE, "jqbhflex");
            that.getView().getModel().setValue("jqbh", StringUtils.EMPTY);
        } else {
            that.getView().setVisible(Boolean.FALSE, "creditflex");
            // checkBillDev runs over all loaded bills. Only when it returns true is the first
            // bill's jqbh preselected; otherwise jqbh is left empty.
            boolean onlyDev = OriginalBillPluginIssueControl.checkBillDev(billList.toArray(new DynamicObject[0]));
            String jqbh = billList.get(0).getString("jqbh");
            // A jqbh that isDisableJQBH rejects for the seller is dropped, which also stops the
            // terminal number from being copied below.
            if (EquipmentHelper.isDisableJQBH(billList.get(0).getString("salertaxno"), jqbh)) {
                jqbh = null;
            }
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(billList.get(0).get("orgid"));
            // Equipment and terminal options are initialised first, so jqbh and terminalno are
            // assigned after the selectors are filled.
            setEquipmentAndTerminaNo(that, orgId);
            if (onlyDev) {
                that.getView().getModel().setValue("jqbh", jqbh);
            } else {
                that.getView().getModel().setValue("jqbh", null);
            }
            if (StringUtils.isNotBlank(jqbh) && onlyDev) {
                that.getView().getModel().setValue("terminalno", billList.get(0).getString("terminalno"));
            }
        }
    }

    /**
     * Returns the total minus the tax, both rounded to two places HALF_UP. Before returning, it
     * writes a summary label with the bill count, item count, total and tax.
     */
    private static BigDecimal setInvoiceAmountTotal(AbstractFormPlugin that, DynamicObjectCollection billList, JSONArray idArray) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        long itemSize = 0L;
        // When every bill has confirmstate "0", the header totals and itemcount are summed.
        // Otherwise the item-level remaining amounts are queried again.
        if (billList.stream().allMatch(bill -> "0".equals(bill.getString("confirmstate")))) {
            for (DynamicObject bill : billList) {
                totalAmount = totalAmount.add(bill.getBigDecimal("totalamount"));
                totalTax = totalTax.add(bill.getBigDecimal("totaltax"));
                itemSize += bill.getInt("itemcount");
            }
        } else {
            DynamicObjectCollection itemList = new DynamicObjectCollection();
            CollectionBatchProcessor.processInBatches(idArray, 999, ids ->{
                DynamicObjectCollection items = QueryServiceHelper.query("sim_original_bill",
                        String.join(",", "hsbz", "sim_original_bill_item.remainvalidamount as remainvalidamount",
                                "sim_original_bill_item.remainvalidtax as remainvalidtax"),
                        new QFilter("id", "in", ids).toArray());
                itemList.addAll(items);
            });
            // The joined query returns one row per item, so the row count is used as the item
            // count.
            itemSize = itemList.size();
            for (DynamicObject item : itemList) {
                // When hsbz is not "1", the item tax is also added into totalAmount; tax is always
                // accumulated separately. For example, remainvalidamount 100 and remainvalidtax 13
                // give a total of 113 and tax of 13 when hsbz is "0", but a total of 100 when hsbz
                // is "1".
                boolean isTax = "1".equals(item.getString("hsbz"));
                totalAmount = totalAmount.add(item.getBigDecimal("remainvalidamount"));
                if (!isTax) {
                    totalAmount = totalAmount.add(item.getBigDecimal("remainvalidtax"));
                }
                totalTax = totalTax.add(item.getBigDecimal("remainvalidtax"));
            }
        }
        totalAmount = totalAmount.setScale(2, RoundingMode.HALF_UP);
        totalTax = totalTax.setScale(2, RoundingMode.HALF_UP);
        Label label = that.getControl(BUTTON_CONTENT);
        // The placeholders are filled with the number of selected ids (idArray.size(), not the
        // loaded bill count), itemSize, totalAmount and totalTax.
        label.setText(String.format(ResManager.loadKDString("总计提交单据%1$s条，明细%2$s条，价税合计%3$s元，税额%4$s。", "SelectDeviceUtil_0", "imc-sim-service", new Object[0])
                , idArray.size(), itemSize, totalAmount, totalTax));

        // For example, a total of 113.00 with tax of 13.00 returns 100.00.
        return totalAmount.subtract(totalTax);
    }

    public static void setEquipmentAndTerminaNo(AbstractFormPlugin that, long orgId) {
        // An org id of 0 falls back to the org of the current request.
        orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;
        // 组织转化为销方信息
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        // The seller tax number comes from the org's sale info, and the selectors are bound to the
        // jqbh and terminalno fields.
        EquipmentUtil.initEquipmentAndTerminal(that, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
    }
}
