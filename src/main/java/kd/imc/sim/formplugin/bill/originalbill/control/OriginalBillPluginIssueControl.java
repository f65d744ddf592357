/*
 * Static helpers that turn original bills into invoice issue requests from a form plugin and
 * report the outcome. issuePush loads the selected bills, validates each one, stamps the passing
 * ones with device, terminal and account values from returnData, and sends them to
 * IssueInvoiceControlHelper.issueInvoice in a single call. It then merges validation and issue
 * failures into one per-bill list that it shows in a result dialog. genWaitInvoice builds or
 * reuses a pending invoice for a red info record, while checkBillDev and checkOnlyType are
 * pre-checks on a batch's device numbers and invoice kinds.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 原始单据列表开票控制
 */
public class OriginalBillPluginIssueControl {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillPluginIssueControl.class);
    /**
     * Form key of the result dialog that issuePush opens once counts and messages are assembled.
     */
    private static final String SIM_ISSUE_RESULT = "sim_issue_result";

    /**
     * Passes isNew as false, so an existing matching invoice is reused when the lookup finds one.
     */
    public static DynamicObject genWaitInvoice(DynamicObject redInfo) {
        return genWaitInvoice(redInfo,false);
    }

    /**
     * The lookup is skipped when isNew is true; otherwise the first sim_vatinvoice with the same
     * infocode whose invoicestatus is not "6" is returned as is. The object returned is never
     * saved here.
     */
    public static DynamicObject genWaitInvoice(DynamicObject redInfo, boolean isNew) {
        // 根据红票信息在待开票中有无生成对应的发票
        DynamicObject waitInvoice = null;
        if (!isNew) {
            // All properties are requested, so a reused invoice can be handled like a fully loaded
            // invoice.
            waitInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice",true),
                    new QFilter("infocode", "=", redInfo.getString("infocode"))
                            .and("invoicestatus", "!=", "6").toArray());
        }
        // Also reached when isNew is true, because waitInvoice is still null in that case.
        if (waitInvoice == null){
            // 生成一张待开发票
            waitInvoice = RedInfoHelper.redInfoToInvoice(redInfo);
            AbstractBillSplitServiceImpl.buildMainInvoiceData(waitInvoice);
            // An infosource of "6", compared without case, gives buyertype "11"; any other value
            // gives "4".
            waitInvoice.set("buyertype", redInfo.getString("infosource").equalsIgnoreCase("6") ? "11" : "4");
            waitInvoice.set("billdate", new Date());
            // Code and number are set to empty strings whatever redInfoToInvoice put there.
            waitInvoice.set("invoicecode", "");
            waitInvoice.set("invoiceno", "");
            // 传递订单编号
            waitInvoice.set("orderno",redInfo.getString("orderno"));
            waitInvoice.set("taxedtype", TaxedTypeEnum.normal.getValue());
        }
        return waitInvoice;
    }

    /**
     * 查询原始单据 组装对应的发票 调用开票请求
     *
     * @see IssueInvoiceControlHelper#issueInvoice
     */
    @SdkDeprecated
    public static void issuePush(AbstractFormPlugin plugin, Object[] pks, Map<String, Object> returnData) {
        StringBuilder msg = new StringBuilder();
        // Bills come back sorted by originbillseq in descending order. Validation failures are
        // added to the result list first in that order, and the issued bills follow.
        DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(pks, "originbillseq desc");
        int sum = bills.length;
        int success = 0;
        int error = 0;
        // String.valueOf turns a missing key into "null", which parses as false, so absent flags
        // mean off.
        boolean is2MQ = Boolean.parseBoolean(String.valueOf(returnData.get("is2MQ")));
        String deviceNo = (String) returnData.get("deviceNo");
        String terminalNo = (String) returnData.get("terminalNo");
        String account = (String) returnData.get("account");
        //合并开具
        boolean isMergeBill = Boolean.parseBoolean(String.valueOf(returnData.get("isMergeBill")));
        boolean isMergeBillDetail = Boolean.parseBoolean(String.valueOf(returnData.get("isMergeBillDetail")));
        // For merged issuing the whole selection goes through BotpHelper.checkBillsComplete before
        // any single bill is validated.
        if (isMergeBill) {
            BotpHelper.checkBillsComplete(bills);
        }
        //记录发票处理结果
        List<Map<String, Object>> handleList = new ArrayList<>(bills.length);
        List<DynamicObject> verificationBills = Lists.newArrayList();
        // One process object is shared by the validation of every bill in the loop.
        BillCheckProcessDto process = new BillCheckProcessDto(true, true);
        for (DynamicObject bill : bills) {
            Map<String, Object> handleMap = Maps.newHashMap();
            //校验单据
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, process);
            // A failing bill gets its failure row and message line here and is left out of the
            // issue call.
            if (!apiResult.getSuccess()) {
                handleMap.put("billno", bill.getString("billno"));
                handleMap.put("status", ResManager.loadKDString("失败", "OriginalBillPluginIssueControl_0", "imc-sim-service"));
                handleMap.put("message", apiResult.getMessage());
                msg.append(String.format("%s:%s<br>", bill.getString("billno"), apiResult.getMessage()));
                error++;
                handleList.add(handleMap);
            } else {
                verificationBills.add(bill);
            }
        }

        //校验通过的单据
        if (verificationBills.size() > 0) {
            //构造单据
            DynamicObject[] billArr = new DynamicObject[verificationBills.size()];
            // The channel is taken from the first passing bill's seller tax number and then
            // applied to every bill in the batch.
            boolean isLqptChannel = EnterpriseHelper.isLqptChannel(verificationBills.get(0).getString("salertaxno"));
            for (int i = 0; i < verificationBills.size(); i++) {
                billArr[i] = verificationBills.get(i);
                billArr[i].set("jqbh", deviceNo);
                billArr[i].set("terminalno", terminalNo);
                billArr[i].set("account", account);
                // The drawer is looked up from the account only when an account is given and the
                // seller is not on that channel.
                if (Handle.isNotEmpty(account) && !isLqptChannel) {
                    billArr[i].set("drawer", AllEleAuthHelper.getDrawerByAccount(billArr[i].getString("salertaxno"), account));
                }
            }
            try {
                // All passing bills go in one call, with mode 1 when is2MQ is set and 0 otherwise.
                // The returned failedInfo maps a bill's primary key to its failure message.
                Map<String, Object> map = IssueInvoiceControlHelper.issueInvoice(billArr, deviceNo, terminalNo, account, is2MQ ? 1 : 0, isMergeBill, isMergeBillDetail);
                Map<Long, String> failedInfo = (Map<Long, String>) map.get("failedInfo");
                // Example: 10 bills are selected and 2 fail validation, so 8 are sent; if
                // failedInfo holds 1, success is 7 and error is 2 + 1 = 3.
                success = billArr.length - failedInfo.size();
                error += failedInfo.size();
                for (DynamicObject verificationBill : verificationBills) {
                    Object message = failedInfo.get(verificationBill.getPkValue());
                    String billNo = verificationBill.getString("billno");
                    Map<String, Object> handleMap = Maps.newHashMap();
                    handleMap.put("billno", billNo);
                    if (message != null) {
                        msg.append(String.format(ResManager.loadKDString("%1$s:单据提交失败。%2$s", "OriginalBillPluginIssueControl_1", "imc-sim-service"), billNo, message));
                        handleMap.put("status", ResManager.loadKDString("失败", "OriginalBillPluginIssueControl_0", "imc-sim-service"));
                        handleMap.put("message", message);
                    } else {
                        // On success the message points to the red info list for red info bills
                        // that are not electronic-paper, and to the pending invoice list for all
                        // others.
                        if (BillHelper.isRedInfo(verificationBill) && !AllEleAuthHelper.isElePaper(verificationBill.getString("iselepaper"))) {
                            handleMap.put("message", ResManager.loadKDString("已提交至红字表列表。", "OriginalBillPluginIssueControl_2", "imc-sim-service"));
                        } else {
                            handleMap.put("message", ResManager.loadKDString("已提交至待开发票列表。", "OriginalBillPluginIssueControl_3", "imc-sim-service"));
                        }
                        handleMap.put("status", ResManager.loadKDString("成功", "OriginalBillPluginIssueControl_4", "imc-sim-service"));
                    }
                    handleList.add(handleMap);
                }
            } catch (MsgException e) {
                LOGGER.error("提交失败：", e);
                if (ApiErrCodeEnum.REDCONFIRM_ERROR_STATUS.getCode().equals(e.getErrorCode())) {
                    String message = ResManager.loadKDString("红字确认单状态异常", "OriginalBillPluginIssueControl_17", "imc-sim-service");
                    plugin.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                    return;
                }
                // This tail-difference message is the default for every other error code; only
                // mergeMoreThanTaxControl swaps in the merge-specific text.
                String message = ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。", "OriginalBillPluginIssueControl_5", "imc-sim-service");
                if ("mergeMoreThanTaxControl".equals(e.getErrorCode())) {
                    message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。", "OriginalBillPluginIssueControl_6", "imc-sim-service");
                }
                plugin.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                return;
            } catch (Exception e) {
                LOGGER.error("提交失败：", e);
                throw new KDBizException(String.format(ResManager.loadKDString("提交失败,%s", "OriginalBillPluginIssueControl_7", "imc-sim-service"), e.getMessage()));
            }
        }

        String labelTitleStr;

        // The red info title is chosen from the first loaded bill alone and is used for the whole
        // batch.
        if (BillHelper.isRedInfo(bills[0])) {
            labelTitleStr = String.format(ResManager.loadKDString("共提交%1$s张单据，成功%2$s张，失败%3$s张。请前往“红字信息表”操作红冲。","OriginalBillPluginIssueControl_15","imc-sim-service"), sum, success, error);
        } else {
            String first = ResManager.loadKDString("本次共提交%1$s张单据，提交成功%2$s张，失败%3$s张。", "OriginalBillPluginIssueControl_14", "imc-sim-service");
            // The guidance on where to view results is appended only when at least one bill
            // succeeded.
            if (success > 0) {
                labelTitleStr = String.format(first.concat(ResManager.loadKDString("请前往“销项全票池>发票查询”页面查看开具成功的发票，“开票过程管理>开票过程监控”页面查看开具中、开具失败的发票。","OriginalBillPluginIssueControl_8","imc-sim-service")), sum, success, error);
            } else {
                labelTitleStr = String.format(first, sum, success, error);
            }
        }
        //合并开具提示
        new BillCommonCustomEvent().showMergeTips(plugin, isMergeBill, bills);
        //开具结果展示 弹框信息
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("title", labelTitleStr);
        customParams.put("msg", msg.toString());
        // hasMore is true once more than five bills were submitted.
        customParams.put("hasMore", sum > 5);
        customParams.put("listdata", handleList);
        ViewUtil.openDialog(plugin, customParams, SIM_ISSUE_RESULT, "quick_issue");
    }


    /**
     * Only bills that are neither all-e invoices nor electronic-paper add their jqbh. The method
     * returns true when those bills share at most one device number, which includes the case of
     * none; a null jqbh counts as one value.
     */
    @SdkDeprecated
    public static boolean checkBillDev(DynamicObject[] dynamicObjects) {
        Set<String> devSet = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!InvoiceUtils.isAllEInvoice(dynamicObject.getString("invoicetype")) && !AllEleAuthHelper.isElePaper(dynamicObject.getString("iselepaper"))) {
                devSet.add(dynamicObject.getString("jqbh"));
            }
        }
        return devSet.size() <= 1;
    }


    /**
     * Each bill falls into one of two groups, and a mix of both throws. An empty or uniform array
     * passes without error.
     */
    @SdkDeprecated
    public static void checkOnlyType(DynamicObject[] dynamicObjects) {
        Set<String> invoiceTypeSet = Sets.newHashSet();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!InvoiceUtils.isAllEInvoice(dynamicObject.getString("invoicetype")) && !AllEleAuthHelper.isElePaper(dynamicObject.getString("iselepaper"))) {
                invoiceTypeSet.add("APPRECIATION_INVOICE");
            } else {
                invoiceTypeSet.add("ALL_E_INVOICE");
            }
        }
        if (invoiceTypeSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("“数电票”不能与“增值税发票”同时操作。", "OriginalBillPluginIssueControl_9", "imc-sim-service"));
        }
    }


}
