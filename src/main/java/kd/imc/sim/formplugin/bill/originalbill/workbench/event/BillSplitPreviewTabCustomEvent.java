/*
 * Handles the custom events raised by the workbench's split-rule preview tab: stepping back to the
 * previous step, saving the preview data, confirming invoicing, and opening the seller's
 * invoice-setting list. The save and confirm branches share two page-cache flags,
 * "being_save_bill" and "being_open_issue". Each branch refuses to start while either flag is set,
 * and sets its own flag before doing any work. Saving only caches the parsed payload and shows a
 * Yes/No confirm box. Confirming locks the bills, saves the invoices and the split-rule use counts
 * in one new transaction, releases the lock, and then submits the invoices that need applying for
 * batch issuing.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * 工作台拆分规则预览页面
 */
public class BillSplitPreviewTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static final Log LOGGER = LogFactory.getLog(BillSplitPreviewTabCustomEvent.class);

    /**
     * 保存预览表格数据
     **/
    private static final String SAVE_DATA = "preview/save_data";

    /**
     * 确认开票
     */
    private static final String CONFIRM_ISSUES = "preview/confirm_issues";

    /**
     * 预览返回到单据
     */
    private static final String PREVIEWBACK = "preview/previewback";

    /**
     * 自定义事件
     */
    @Override
    public void customEvent(AbstractFormPlugin formPlugin, CustomEventArgs eventKey) {
        // The event name selects the switch branch, and args is the raw payload string sent with
        // it.
        String event = eventKey.getEventName();
        String args = eventKey.getEventArgs();
        // 是否正在保存数据
        String isBeingSave = getPageCacheVal(formPlugin, "being_save_bill");
        // 是否正在提交开票
        String isBeingOpenIssue = getPageCacheVal(formPlugin, "being_open_issue");
        // Both busy flags are read once, before the switch, so every check below sees their values
        // as they were when the event arrived.
        switch (event) {
            case PREVIEWBACK:
                // The payload must be JSON text; when previewDataSave is true an error dialog is
                // opened, and otherwise nothing is done on the server for this event.
                JSONObject jsonArs = JSONObject.parseObject(args);
                Boolean previewDataSave = jsonArs.getBoolean("previewDataSave");
                //如果拆规则是已经保存的数据
                if (previewDataSave) {
                    Map<String, Object> costom = new HashMap<>(2);
                    costom.put("data", ResManager.loadKDString("数据已被保存，数据不可返回上一步进行修改。", "BillSplitPreviewTabCustomEvent_0", "imc-sim-service",
                            new Object[]{}));
                    ViewUtil.openDialog(formPlugin, costom, "sim_buyerinfo_err_tip",
                            "sim_buyerinfo_err_tip");
                }
                break;
            case SAVE_DATA:
                // 正在保存数据时提示稍后重试
                if (StringUtils.isNotBlank(isBeingSave)) {
                    formPlugin.getView().showTipNotification(ResManager.
                            loadKDString("开票单正在保存操作，请稍后重试", "BillSplitPreviewTabCustomEvent_1", "imc-sim-service",
                                    new Object[]{}));
                    return;
                }
                // 正在提交开票
                if (StringUtils.isNotBlank(isBeingOpenIssue)) {
                    formPlugin.getView().showTipNotification(ResManager.
                            loadKDString("开票单正在提交开票操作，请稍后重试", "BillSplitPreviewTabCustomEvent_2", "imc-sim-service",
                                    new Object[]{}));
                    return;
                }
                //尝试解压
                JSONObject saveDataJsonArs = JSONObject.parseObject(tryDecompressArgs(args));
                // 暂存操作开始标识
                putPageCache(formPlugin, "being_save_bill", "1");
                // 暂存参数入缓存
                putPageCache(formPlugin, "saveDataJsonArs", saveDataJsonArs.toJSONString());
                // The Yes/No answer comes back to formPlugin under the callback id "data_save".
                // The being_save_bill flag is still set when this method returns, so further save
                // or confirm events are refused until it is removed.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("data_save", formPlugin);
                // Maps the Yes and No result values to custom button captions.
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.
                        loadKDString("确认保存", "BillSplitPreviewTabCustomEvent_3", "imc-sim-service", new Object[]{}));
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.
                        loadKDString("取消", "BillSplitPreviewTabCustomEvent_4", "imc-sim-service", new Object[]{}));
                formPlugin.getView().showConfirm(ResManager.
                        loadKDString("保存数据后不可修改，是否保存？", "BillSplitPreviewTabCustomEvent_5", "imc-sim-service", new Object[]{}), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                break;
            case CONFIRM_ISSUES:
                // 正在保存数据时提示稍后重试
                if (StringUtils.isNotBlank(isBeingSave)) {
                    formPlugin.getView().showTipNotification(ResManager.
                            loadKDString("开票单正在保存操作，请稍后重试", "BillSplitPreviewTabCustomEvent_1", "imc-sim-service",
                                    new Object[]{}));
                    return;
                }
                // 正在提交开票
                if (StringUtils.isNotBlank(isBeingOpenIssue)) {
                    formPlugin.getView().showTipNotification(ResManager.
                            loadKDString("开票单正在提交开票操作，请稍后重试", "BillSplitPreviewTabCustomEvent_2", "imc-sim-service",
                                    new Object[]{}));
                    return;
                }
                //尝试解压
                JSONObject confirmSplitArgs = JSONObject.parseObject(tryDecompressArgs(args));
                LOGGER.info("工作台开票：" + confirmSplitArgs);
                // 正在确认拆分
                putPageCache(formPlugin, "being_open_issue", "1");
                // 提交开票
                List<String> billNos = BillPreviewTabCustomEvent.getBillNoList(confirmSplitArgs);
                // 业务锁
                String lockCacheVal = UUID.getBatchNumber() + getPageCacheVal(formPlugin, "currentOrg");
                Map<String, List<DynamicObject>> saveMap;
                try {
                    // If taking the lock throws, the outer catch clears being_open_issue and
                    // rethrows, and the outer finally still runs the unlock.
                    BillOperationLockUtil.getBillsLock(billNos, confirmSplitArgs.getBoolean("previewDataSave"),
                            Long.parseLong(getPageCacheVal(formPlugin, "currentOrg")), lockCacheVal);
                    // 发票数据保存与使用次数更新在同一个事务内完成
                    TXHandle tx = TX.requiresNew();
                    try {
                        // 构建发票数据
                        saveMap = BillSplitWorkBenchUtil.json2Array(formPlugin, confirmSplitArgs);
                        // 保存发票数据
                        BillProcessTabUtil.saveInvoiceData(saveMap);
                        // 更新拆分规则的使用次数
                        List<DynamicObject> updateDy = BillProcessTabUtil.updateSplitUseCount(confirmSplitArgs.getString("treatmentShowBillList"), confirmSplitArgs.getString("splitrule"), BillPreviewTabCustomEvent.getBillOrg(confirmSplitArgs));
                        ImcSaveServiceHelper.save(updateDy);
                    } catch (Throwable e) {
                        LOGGER.error("工作台开票回滚：", e);
                        formPlugin.getView().showErrorNotification(e.getMessage());
                        tx.markRollback();
                        formPlugin.getPageCache().remove("being_open_issue");
                        return;
                    } finally {
                        tx.close();
                    }
                } catch (Throwable e) {
                    formPlugin.getPageCache().remove("being_open_issue");
                    throw e;
                } finally {
                    // Runs on every exit from the try, including the early return after a
                    // rollback, so the bills are unlocked before issuing starts.
                    BillOperationLockUtil.unOperationLook(getPageCacheVal(formPlugin, "currentOrg"), billNos, lockCacheVal);
                }
                // Issuing runs after the lock is released and outside the transaction; the finally
                // block clears being_open_issue even if issuing throws.
                try {
                    //开票控制逻辑
                    List<DynamicObject> invoiceList = saveMap.get("invoiceList");
                    // 过滤出需要申请的发票
                    List<DynamicObject> submitInvoiceList = IssueInvoiceControlHelper.fixNeedApplyInvoice(invoiceList, DynamicObjectUtil.getDynamicObjectLongValue(invoiceList.get(0).get("orgid")));
                    // The filtered list is copied into an array because doBatchInvoice takes a
                    // DynamicObject array.
                    DynamicObject[] invoiceArr = new DynamicObject[submitInvoiceList.size()];
                    for (int i = 0; i < submitInvoiceList.size(); i++) {
                        invoiceArr[i] = submitInvoiceList.get(i);
                    }
                    //有发票时才批量开票
                    if (invoiceList.size() > 0) {
                        // 批量开票
                        BatchInvoiceControl.doBatchInvoice(confirmSplitArgs.getString("jqbh"), confirmSplitArgs.getString("terminalno"), invoiceArr);
                    }
                    HashMap<String, Object> coustmMap = new HashMap<>(2);
                    // The id of the first saved invoice is sent back to the front-end control as
                    // the reply to the confirm event.
                    coustmMap.put("invoiceid", saveMap.get("invoiceList").get(0).get("id").toString());
                    updateCustomControl(formPlugin, coustmMap, CONFIRM_ISSUES);
                } finally {
                    // 确认拆分操作完成
                    formPlugin.getPageCache().remove("being_open_issue");
                }
                break;
            case "preview/change_saler_address":
                JSONObject jsonArgs = JSONObject.parseObject(args);
                openSalerAddress(formPlugin, jsonArgs);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the sim_invoice_setting list filtered on taxno equal to the payload's salertaxno. The
     * list's result returns under the callback id "preview/change_saler_address".
     */
    public static void openSalerAddress(AbstractFormPlugin formPlugin, JSONObject jsonArgs) {
        //按销方税号打开开票设置列表
        String taxNo = jsonArgs.getString("salertaxno");
        QFilter qFilter = new QFilter("taxno", "=", taxNo);
        ViewUtil.openListPage(formPlugin, qFilter, "sim_invoice_setting", "preview/change_saler_address");
    }
}
