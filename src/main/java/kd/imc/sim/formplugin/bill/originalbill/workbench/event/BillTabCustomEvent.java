/*
 * Handles the workbench's custom front-end events for bills. Each event carries a raw argument
 * string: a bill pk for viewing, a JSON payload for merging and a device code for switching
 * devices. The merge and device handlers answer the control through updateCustomControl under the
 * same event name, and through updateCustomControlError when they fail. Merging checks that no
 * other user holds the bills and that a device is chosen where one is needed, then merges. Only
 * after a successful merge does it cache the merge relations in the page cache and record the
 * current user against each bill under pk + "workbench".
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

import org.apache.commons.collections.CollectionUtils;

public class BillTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static final Log LOGGER = LogFactory.getLog(BillTabCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        // Event names that match no case fall to default and are ignored.
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "bill/showOriginalBill":
                // 查看原始单据
                openOriginalBill(that, param);
                break;
            case "bill/mergebill":
                // 进入单据处理界面
                mergeBill(that, param);
                break;
            case "bill/changeJqbh":
                // 切换设备
                changeJqbh(that, param);
                break;
            default:
                break;
        }
    }

    /**
     * 切换设备
     */
    private void changeJqbh(AbstractFormPlugin that, String jqbh) {
        try {
            // The org id is read from the page cache key "currentOrg"; a missing or non-numeric
            // value makes parseLong throw, which the catch below reports as a failed switch.
            String orgIdStr = getPageCacheVal(that, "currentOrg");
            DynamicObject devObj = EquipmentUtil.getDevByCode(Long.parseLong(orgIdStr), jqbh);
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(orgIdStr));
            // terminalNos stays empty unless the device's equipmenttype is "8"; only then is it
            // filled with the terminalno of every equipment found for this device code and the
            // seller's tax number.
            List<String> terminalNos = new ArrayList<>(1);
            if ("8".equals(devObj.getString("equipmenttype"))) {
                DynamicObject[] equipmentArr = EquipmentUtil.getEquipmentListByDevNo(jqbh, saleInfo.getSaleTaxNo());
                terminalNos = Stream.of(equipmentArr).map(e -> e.getString("terminalno")).collect(Collectors.toList());
            }
            LimitAmountsDTO limitAmountsDTO = new LimitAmountsDTO(devObj);
            // The payload carries the device code, its max tax difference, its limit amounts and
            // the terminal numbers, all under fixed keys.
            Map<String, Object> map = new HashMap<>(4);
            map.put("jqbh", jqbh);
            map.put("taxequipment", new BillMergeHelper().getItemsMaxTaxDiff(jqbh));
            map.put("limitAmounts", limitAmountsDTO);
            map.put("terminalNos", terminalNos);
            // 切换设备时 更新填写信息
            updateCustomControl(that, map, "bill/changeJqbh");
        } catch (Exception e) {
            // The control is put into its error state before the exception is shown, so the front
            // end gets an answer for "bill/changeJqbh" even on failure.
            LOGGER.error("切换设备失败", e);
            // 切换设备失败时，更新控件的错误状态并处理异常
            updateCustomControlError(that, null, "bill/changeJqbh");
            handleExcepiton(that, e);
        }
    }

    /**
     * 进入单据处理界面
     */
    private void mergeBill(AbstractFormPlugin that, String param) {
        try {
            JSONObject json = JSONObject.parseObject(param);
            // An empty "pks" array is not treated as an error; the user is asked instead whether
            // to leave the workbench.
            List<String> pks = json.getJSONArray("pks").toJavaList(String.class);
            if (CollectionUtils.isEmpty(pks)) {
                // 无勾选单据时，提示退出工作台重新选取单据
                updateCustomControlError(that, null, "bill/mergebill");
                openNoSelectConfirm(that);
                return;
            }
            String currentUserId = RequestContext.get().getUserId();

            // Each pk is parsed as a Long, so a non-numeric pk throws and reaches the outer catch;
            // bills come back ordered by originbillseq descending.
            DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(pks.stream().map(Long::valueOf).toArray(), getMergeBillQueryField(), "originbillseq desc");
            // usedMap and userPkNameMap are shared across every checkBillUsed call, so one message
            // can list all conflicting bills; when usedMap has any entry the merge aborts before
            // anything is cached or marked as in use.
            HashMap<String, StringBuilder> usedMap = new HashMap<>();
            HashMap<Long, String> userPkNameMap = new HashMap<>();
            // 校验单据是否正在被其他用户使用，若有则直接向用户提示
            for (DynamicObject bill : bills) {
                checkBillUsed(usedMap, userPkNameMap, bill);
            }
            if (usedMap.size() > 0) {
                String tips = generateTips(usedMap);
                throw new KDBizException(tips);
            }
            String deviceNo = json.getString("deviceNo");
            // Only the first bill's invoicetype and iselepaper are checked. For example, a bill
            // that is neither all-electronic nor electronic-paper, sent with a blank deviceNo, is
            // rejected.
            if (!InvoiceUtils.isAllEInvoice(bills[0].getString("invoicetype"))
                    && !AllEleAuthHelper.isElePaper(bills[0].getString("iselepaper"))
                    && StringUtils.isBlank(deviceNo)) {
                throw new KDBizException(ResManager.loadKDString("请先选择“设备”。", "BillTabCustomEvent_0", "imc-sim-service", new Object[0]));
            }
            //校验单据完整性
            Boolean mergeBillValue = json.getBoolean("mergeBill");
            // The completeness check runs only when the request asks for bills to be merged.
            if (mergeBillValue) {
                BotpHelper.checkBillsComplete(bills);
            }
            boolean isMergeBill = json.getBoolean("mergeBill");
            // For red-confirm bills, one non-blank infocode on any bill turns bill merging off for
            // the whole request, while the mergeBillDetail flag is passed through unchanged.
            if (RedConfirmHelper.isRedConfirmBill(bills[0])) {
                for (DynamicObject bill : bills) {
                    if (StringUtils.isNotBlank(bill.getString("infocode"))) {
                        isMergeBill = false;
                    }
                }
            }
            MergeRequestDTO request = new MergeRequestDTO.Builder()
                    .mergeBill(isMergeBill)
                    .mergeBillDetail(json.getBoolean("mergeBillDetail"))
                    .setJqbh(deviceNo)
                    .bills(bills).build();

            MergeResponseDTO mergeResponse;
            try {
                // A MsgException is handled here and not by the outer catch. The error code
                // "mergeMoreThanTaxControl" picks the merge-specific message and any other code
                // keeps the generic tail-difference message; the method then returns without
                // caching or marking bills.
                mergeResponse = new BillMergeHelper().mergeBill(request);
            } catch (MsgException e) {
                String message = ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。", "BillTabCustomEvent_1", "imc-sim-service", new Object[0]);
                if ("mergeMoreThanTaxControl".equals(e.getErrorCode())) {
                    message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。", "BillTabCustomEvent_2", "imc-sim-service", new Object[0]);
                }
                that.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                updateCustomControlError(that, null, "bill/mergebill");
                return;
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("工作台合并后的单据数量为 : " + mergeResponse.getBills().size());
            }
            // returnMap holds the merged bills first, then the entries from splitCacheBill, and
            // handleTaxDeviation then works on the combined map.
            Map<String, Object> returnMap = new HashMap<>(4);
            returnMap.put("mergeBill", dealMergeBill(mergeResponse.getBills()));
            returnMap.putAll(splitCacheBill(that, mergeResponse, deviceNo, null));
            handleTaxDeviation(returnMap);
            //缓存合并详情
            putPageCache(that, "mergeRelations", JSONObject.toJSONString(mergeResponse.getRelations()));
            putPageCache(that, "billNoMap", JSONObject.toJSONString(mergeResponse.getBillNoMap()));
            // 记录单据正在被当前用户使用
            for (String pk : pks) {
                CacheHelper.put(pk + "workbench", currentUserId);
            }
            showMergeTips(that, isMergeBill, bills);

            List<MergeRemoveBillDTO> removeBills = mergeResponse.getRemoveBills();
            // When the merge removed bills, onlyPositiveConfirm takes over with the prepared
            // returnMap and this method does not update the control.
            if (CollectionUtils.isNotEmpty(removeBills)) {
                // 存在被移除的单据时，弹出确认提示
                onlyPositiveConfirm(that, bills, removeBills, pks, returnMap);
                return;
            }
            // 更新返回的合并结果
            updateCustomControl(that, returnMap, "bill/mergebill");
        } catch (Exception e) {
            LOGGER.error("进入单据处理页面失败", e);
            handleExcepiton(that, e);
            // 进入单据处理页面失败后，更新控件的错误状态
            updateCustomControlError(that, null, "bill/mergebill");
        }
    }

    /**
     * 当前无可开票单据时，提示退出工作台重新选取单据
     */
    private void openNoSelectConfirm(AbstractFormPlugin that) {
        // The callback id reuses the event name "bill/mergebill", so the user's answer comes back
        // to the plugin under that id.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bill/mergebill", that);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // The Cancel and Yes results get their own labels, and Yes is shown as the exit-workbench
        // action.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "BillTabCustomEvent_3", "imc-sim-service", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出工作台", "BillTabCustomEvent_4", "imc-sim-service", new Object[0]));
        that.getView().showConfirm(
                ResManager.loadKDString("当前无可开票单据，请退出工作台重新选取单据。", "BillTabCustomEvent_5", "imc-sim-service", new Object[0]),
                "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * 查看原始单据
     */
    private void openOriginalBill(AbstractFormPlugin that, String pk) {
        // A blank pk and a pk with no sim_original_bill record both give the same "bill not found"
        // tip.
        if (StringUtils.isBlank(pk)) {
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据", "BillTabCustomEvent_6", "imc-sim-service", new Object[0]));
            return;
        }
        if (!QueryServiceHelper.exists("sim_original_bill", Long.valueOf(pk))) {
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据", "BillTabCustomEvent_6", "imc-sim-service", new Object[0]));
            return;
        }
        // The bill opens read-only in a new main tab, with source=workbench passed as a custom
        // parameter.
        BillShowParameter listParam = new BillShowParameter();
        listParam.setPkId(pk);
        listParam.setStatus(OperationStatus.VIEW);
        listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listParam.setFormId("sim_original_bill");
        listParam.setCustomParam("source", "workbench");
        that.getView().showForm(listParam);
    }
}
