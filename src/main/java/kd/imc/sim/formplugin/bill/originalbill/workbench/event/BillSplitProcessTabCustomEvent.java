/*
 * Handles the custom events raised by the split-rule processing tab: going on to the preview,
 * opening the buyer list, checking whether the chosen bills may be edited by hand, querying goods,
 * validating edited invoices before the next step, and preparing the specified-discount dialog.
 * The next-step, process-next-step and discount payloads pass through tryDecompressArgs before
 * use. Failed checks are reported as view notifications. For checkEdit and specifiedDiscount, the
 * front-end control also gets an error reply through updateCustomControlError. A passing check
 * either replies with updateCustomControl or opens a dialog or confirm box whose callback id
 * equals the event name.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;

/**
 * 拆分规则处理页面
 */
public class BillSplitProcessTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static final Log LOGGER = LogFactory.getLog(BillSplitProcessTabCustomEvent.class);

    /**
     * 拆分规则处理页面点击下一步
     **/
    private static final String PROCESSNEXTSTEP = "process/processnextstep";
    private static final String CHECK_EDIT = "process/checkEdit";


    @Override
    public void customEvent(AbstractFormPlugin formPlugin, CustomEventArgs eventKey) {
        String event = eventKey.getEventName();
        String args = eventKey.getEventArgs();
        switch (event) {
            case PROCESSNEXTSTEP:
                // 拆分规则处理页面进入预览页
                BillSplitWorkBenchUtil.processNextStep(formPlugin, tryDecompressArgs(args));
                break;
            case "process/openbuyerlist":
                // 打开购方列表页面
                new BillProcessTabCustomEvent().openBuyerList(formPlugin, args);
                break;
            case CHECK_EDIT:
                // 检验是否可以编辑
                checkEdit(formPlugin, args);
                break;
            case "process/queryGoods":
                CreateInvoiceControl.queryGoods(args, formPlugin);
                break;
            case "process/nextStep":
                // 下一步插件自定义事件
                String tryDecompressArgs = tryDecompressArgs(args);
                nextStepCheck(formPlugin, tryDecompressArgs);
                break;
            case "process/specifiedDiscount":
                specifiedDiscount(formPlugin, tryDecompressArgs(args));
                break;
            default:
                break;
        }
    }

    /**
     * Totals the amount, tax and taxamount of every item, including rowtype "1" rows, but only
     * rows that are not rowtype "1" count when looking for a negative amount. For example, amounts
     * 100 and -30, both rowtype "0", give hasNegative true and allAmount 70, so the dialog opens
     * with allAmount "70.00". If the -30 row were rowtype "1", the method would stop with the
     * no-negative-row tip instead.
     */
    private void specifiedDiscount(AbstractFormPlugin formPlugin, String args) {
        JSONObject json = JSONObject.parseObject(args);
        JSONArray itemsArray = json.getJSONArray("items");
        BigDecimal allAmount = BigDecimal.ZERO, allTax = BigDecimal.ZERO, allTaxAmount = BigDecimal.ZERO;
        boolean hasNegative = false;
        for (int i = 0; i < itemsArray.size(); i++) {
            JSONObject item = itemsArray.getJSONObject(i);
            BigDecimal amount = BigDecimalUtil.transDecimal(item.get("amount"));
            allAmount = allAmount.add(amount);
            allTax = allTax.add(BigDecimalUtil.transDecimal(item.get("tax")));
            allTaxAmount = allTaxAmount.add(BigDecimalUtil.transDecimal(item.get("taxamount")));
            if (!"1".equals(item.getString("rowtype"))) {
                hasNegative = hasNegative || amount.compareTo(BigDecimal.ZERO) < 0;
            }
        }
        // Each early return sends an error reply for "process/specifiedDiscount", so the front end
        // does not wait for a dialog that never opens.
        if (!hasNegative) {//没有负数明细
            formPlugin.getView().showTipNotification(ResManager.loadKDString("没有可指定的“负数明细行”。",
                    "BillSplitProcessTabCustomEvent_18", "imc-sim-service", new Object[]{}));
            updateCustomControlError(formPlugin, null, "process/specifiedDiscount");
            return;
        }
        // The check uses the summed amount field, and a total of exactly zero is allowed.
        if (allAmount.compareTo(BigDecimal.ZERO) < 0) {//合计小于0
            formPlugin.getView().showTipNotification(ResManager.loadKDString("无法指定，“总计价税合计”小于0。",
                    "BillSplitProcessTabCustomEvent_19", "imc-sim-service", new Object[]{}));
            updateCustomControlError(formPlugin, null, "process/specifiedDiscount");
            return;
        }
        Map<String, Object> map = new HashMap<>(4);
        // Every key of the incoming JSON is passed to the dialog, and the three totals are added
        // as strings rounded half-up to two decimals (rounding mode 4).
        map.putAll(json);
        map.put("allAmount", allAmount.setScale(2, 4).toString());
        map.put("allTax", allTax.setScale(2, 4).toString());
        map.put("allTaxAmount", allTaxAmount.setScale(2, 4).toString());
        ViewUtil.openDialog(formPlugin, map, "sim_process_discount", "process/specifiedDiscount");
    }

    /**
     * The "data" object maps keys to arrays of invoices, and these are flattened into a single
     * array before validation.
     */
    private void nextStepCheck(AbstractFormPlugin formPlugin, String args) {
        // 下一步校验参数
        JSONObject json = JSONObject.parseObject(args);
        JSONObject invoices = json.getJSONObject("data");
        JSONArray invoiceArr = new JSONArray();
        for (String key : invoices.keySet()) {
            invoiceArr.addAll(invoices.getJSONArray(key));
        }
        //校验明细必填项
        try {
            // checkEditInvoice stops at the first blank field, and only that message is shown.
            checkEditInvoice(invoiceArr);
        } catch (Exception e) {
            formPlugin.getView().showErrorNotification(e.getMessage());
            return;
        }

        JSONArray array = json.getJSONArray("billIds");
        // Loads only totalamount and totaltax for the bill ids in the payload.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "totalamount", "totaltax"), new QFilter("id", "in", array.toJavaList(Long.class)).toArray());
        BigDecimal billTotalAmountSum = BigDecimal.ZERO, billTaxSum = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            billTotalAmountSum = billTotalAmountSum.add(bill.getBigDecimal("totalamount"));
            billTaxSum = billTaxSum.add(bill.getBigDecimal("totaltax"));
        }
        BigDecimal invoiceAmountSum = BigDecimal.ZERO, invoiceTaxSum = BigDecimal.ZERO;
        for (Object invoiceObject : invoiceArr) {
            JSONObject invoice = (JSONObject) invoiceObject;
            invoiceAmountSum = invoiceAmountSum.add(invoice.getBigDecimal("totalamount"));
            invoiceTaxSum = invoiceTaxSum.add(invoice.getBigDecimal("totaltax"));
        }
        // The totals are compared with compareTo, so the scale does not matter: 100.0 and 100.00
        // count as equal. Any other difference blocks the step.
        if (billTotalAmountSum.compareTo(invoiceAmountSum) != 0) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("价税合计与原值不一致，请修改后提交。",
                    "BillSplitProcessTabCustomEvent_0", "imc-sim-service", new Object[]{}));
            return;
        }
        Boolean treatmentHadEdit = json.getBoolean("treatmentHadEdit");
        // The flag is cached only when the value is true; false or a missing key leaves any
        // earlier cached value as it was.
        if (treatmentHadEdit == Boolean.TRUE) {
            putPageCache(formPlugin, "treatmentHadEdit", "treatmentHadEdit");
        }
        // The decompressed payload is cached under the event name before the confirm box opens.
        putPageCache(formPlugin, "process/nextStep", args);
        String taxchangeMsg = "";
        // A tax difference does not block the step; it only adds a line to the confirm text. For
        // example, bill tax 13 against invoice tax 12.99 produces "总税额由13.00元变更为12.99元。".
        if (billTaxSum.compareTo(invoiceTaxSum) != 0) {
            taxchangeMsg = String.format(ResManager.loadKDString("总税额由%1$s元变更为%2$s元。",
                    "BillSplitProcessTabCustomEvent_1", "imc-sim-service", new Object[]{}),
                    billTaxSum.setScale(2, 4).toString(), invoiceTaxSum.setScale(2, 4).toString()) +
                    System.lineSeparator();
        }
        // The leading %s takes the tax-change line, or an empty string when the tax totals match.
        String desc = ResManager.loadKDString("%s提交后，本次修改的数据将覆盖工作台的发票数据，是否提交？",
                "BillSplitProcessTabCustomEvent_11", "imc-sim-service", new Object[]{});
        String msg = String.format(desc, taxchangeMsg);
        ViewUtil.openNormalConfirm(formPlugin, msg, "process/nextStep");
    }

    /**
     * Every item of every invoice must have a non-blank amount, tax, goods name and tax
     * classification code, checked in that order. A numeric zero passes, because it reads as the
     * string "0".
     */
    private void checkEditInvoice(JSONArray invoiceArr) {
        for (Object invoiceObject : invoiceArr) {
            JSONObject invoice = (JSONObject) invoiceObject;
            JSONArray items = invoice.getJSONArray("items");
            for (Object itemObject : items) {
                JSONObject item = (JSONObject) itemObject;
                checkValIsNull(item, "amount", ResManager.loadKDString("金额", "BillSplitProcessTabCustomEvent_14", "imc-sim-service", new Object[]{}));
                checkValIsNull(item, "tax", ResManager.loadKDString("税额", "BillSplitProcessTabCustomEvent_15", "imc-sim-service", new Object[]{}));
                checkValIsNull(item, "goodsname", ResManager.loadKDString("商品名称", "BillSplitProcessTabCustomEvent_16", "imc-sim-service", new Object[]{}));
                checkValIsNull(item, "goodscode", ResManager.loadKDString("税收分类编码", "BillSplitProcessTabCustomEvent_17", "imc-sim-service", new Object[]{}));
            }
        }
    }

    private void checkValIsNull(JSONObject item, String key, String desc) {
        String str = item.getString(key);
        if (StringUtils.isBlank(str)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空", "BillSplitProcessTabCustomEvent_12", "imc-sim-service", new Object[]{}), desc));
        }
    }

    /**
     * 校验是否可以编辑拆分规则
     */
    private void checkEdit(AbstractFormPlugin formPlugin, String args) {
        // args is a JSON array of bill ids. Every failure below is logged, passed to
        // handleExcepiton and answered with an error reply for CHECK_EDIT.
        try {
            JSONArray ids = JSONArray.parseArray(args);
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    ids.stream().map(o -> Long.parseLong(o.toString())).toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            BigDecimal amountSum = BigDecimal.ZERO;
            for (DynamicObject bill : bills) {
                // Every bill must have confirmstate "0"; a single bill with any other value
                // rejects the whole selection.
                if (!"0".equals(bill.getString("confirmstate"))) {
                    throw new KDBizException(
                            ResManager.loadKDString("仅“全额开票”的数据支持手动编辑，请先选取“明细”及对应“申请金额”。", "BillSplitProcessTabCustomEvent_4", "imc-sim-service", new Object[]{}));
                }
                amountSum = amountSum.add(bill.getBigDecimal("invoiceamount"));
            }
            // A sum of exactly zero is rejected as well as a negative one.
            if (amountSum.compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(ResManager.loadKDString("合计金额为负数，当前不支持开具负数发票，请重新选取单据。", "BillSplitProcessTabCustomEvent_5", "imc-sim-service", new Object[]{}));
            }
            // The limits are read from the "limitAmounts" page-cache JSON and keyed by invoice
            // type. The type is taken from the first bill only.
            String limitAmountStr = getPageCacheVal(formPlugin, "limitAmounts");
            LimitAmountsDTO limitAmountsDTO = JSONObject.parseObject(limitAmountStr, LimitAmountsDTO.class);
            Map<String, BigDecimal> limitMap = AbstractBillSplitServiceImpl.getLimitMap(limitAmountsDTO);
            String invoiceType = bills[0].getString("invoicetype");
            BigDecimal limitAmount = limitMap.get(invoiceType);
            // A missing limit and a limit of zero are both rejected.
            if (MathUtils.isNullOrZero(limitAmount)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("%s限额不能为0", "BillSplitProcessTabCustomEvent_13", "imc-sim-service", new Object[]{})
                                , InvoiceType.getInvoiceDescription(invoiceType)));
            }
            // A sum equal to the limit passes: with a limit of 100000, a sum of 100000 is accepted
            // and 100000.01 is rejected.
            if (limitAmount.compareTo(amountSum) < 0) {
                throw new KDBizException(
                        ResManager.loadKDString("合计金额已超过限额，当前不支持超额拆分开票，请重新选取单据。", "BillSplitProcessTabCustomEvent_7", "imc-sim-service", new Object[]{}));
            }
            updateCustomControl(formPlugin, new HashMap<>(1), CHECK_EDIT);
        } catch (Exception e) {
            LOGGER.error("校验是否可以编辑失败", e);
            handleExcepiton(formPlugin, e);
            updateCustomControlError(formPlugin, null, CHECK_EDIT);
        }
    }

    /**
     * 已废弃
     */
    @Deprecated
    public void chechBillDetailSpecialCodeRemark(AbstractFormPlugin formPlugin, String args) {
    }

}
