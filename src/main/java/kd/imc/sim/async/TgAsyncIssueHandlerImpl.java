/*
 * Applies the outcome of asynchronous invoice issues, fetched in one remote call, to the local
 * records. handlerInvoice indexes the pending async rows by order number, sends all order numbers
 * in one SyncTGInvoice request and routes each returned entry by its issue status. Success goes
 * through handleTGInvoiceSuccess, failure through the inherited handleTGInvoiceFailed, and timeout
 * or underway entries are collected with addUpdateCount and saved in one batch. On success the
 * invoice is checked for a reused code and number, the device stock is refreshed on a pool thread,
 * the success is recorded, and a mail or SMS push is tried under a per-order distributed lock.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.BatchPushMailSettingHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.HostModeInvoiceHelper;
import kd.imc.sim.common.helper.InvoiceMailTimingHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.issueinvoice.impl.AbstractTGIssueInvoiceImpl;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

import org.apache.commons.lang.StringUtils;

public class TgAsyncIssueHandlerImpl extends AbstractAsyncIssueHandler {

    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        LOGGER.info(String.format("SyncTGInvoiceTask request size: %d", asyncInvoices.size()));

        // The map lets a returned entry be matched back to its async row by order number; if two
        // rows share an order number the later row wins, though both numbers still go into the
        // request array.
        Map<String, DynamicObject> asyncInvoiceMap = new HashMap<>(asyncInvoices.size());
        JSONArray jsonArray = new JSONArray();
        for (DynamicObject asyncInvoice : asyncInvoices) {
            String orderNo = asyncInvoice.getString("orderno");
            asyncInvoiceMap.put(orderNo, asyncInvoice);
            jsonArray.add(orderNo);
        }

        MsgResponse msgResponse;
        // In unit-test mode a fixed response with the ok code replaces the remote call, so the
        // parsing and routing below run without a network.
        if (UnitTestHelper.isUnitTest()) {
            msgResponse = new MsgResponse();
            msgResponse.setErrorCode(IssueStatusEnum.ok.getCode());
            msgResponse
                    .setRespData(
                            "[{\"orderno\":\"2722b7f913304c8d954acf106f4a4033\",\"errormsg\":\"开票失败：网络连接超时\",\"skm\":\"\",\"snapshoturl\":\"\",\"id\":\"1500769168486579200\",\"issuestatus\":\"5\",\"issuetime\":\"2022-09-02 16:00:25\",\"fileurl\":\"\",\"invoiceno\":\"\",\"jqbh\":\"661030040520\",\"checkcode\":\"\",\"invoicecode\":\"\",\"ofdstatus\":\"\"},{\"orderno\":\"e9158b387eb34025b995705a8dd865a4\",\"errormsg\":\"\",\"skm\":\"3+557<4+3*<2/*9/6>252/225*25+*+596-325/67//1-98<><018175--8+>83>4<3/<<9*0/4-6*->061/2553+596-325/67//1-9<71+\",\"snapshoturl\":\"\",\"id\":\"1504225173019037696\",\"issuestatus\":\"0\",\"issuetime\":\"2022-09-07 10:32:37\",\"fileurl\":\"\",\"invoiceno\":\"53420650\",\"jqbh\":\"661030040520\",\"checkcode\":\"80009518450170539333\",\"invoicecode\":\"033001950304\",\"ofdstatus\":\"0\"}]");
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("异步开票请求开票结果请求数据:%s", jsonArray.toJSONString()));
            }
            msgResponse = RequestUtils.doRequest(UUID.next(), "SyncTGInvoice", jsonArray);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("异步开票请求开票结果返回数据:%s", JSONObject.toJSONString(msgResponse)));
            }
            if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                LOGGER.error(String.format("异步开票请求开票结果失败:%s", JSONObject.toJSONString(msgResponse)));
                return;
            }
        }
        List<DynamicObject> updateList = new ArrayList<>(asyncInvoices.size());
        // The response data must be a JSON array whose elements are objects, because each element
        // is cast to JSONObject below.
        JSONArray returnDataArray = JSONArray.parseArray(msgResponse.getRespData());
        for (Object o : returnDataArray) {
            JSONObject jsonObject = (JSONObject) o;
            if (IssueStatusEnum.ok.getCode().equals(jsonObject.getString("issuestatus"))) {
                handleTGInvoiceSuccess(jsonObject);
            } else if (IssueStatusEnum.failed.getCode().equals(jsonObject.getString("issuestatus"))) {
                handleTGInvoiceFailed(jsonObject);
            } else if (IssueStatusEnum.timeout.getCode().equals(jsonObject.getString("issuestatus"))) {
                // A timed-out entry is set back to underway through updateInvoiceStatus, so it is
                // polled again, and is then counted the same way as an underway one.
                updateInvoiceStatus(jsonObject, IssueStatusEnum.underway.getCode(), true);
                addUpdateCount(asyncInvoiceMap.get(jsonObject.getString("orderno")), updateList);
            } else if (IssueStatusEnum.underway.getCode().equals(jsonObject.getString("issuestatus"))) {
                // Entries with any other status are not acted on; their async rows stay as they
                // are.
                addUpdateCount(asyncInvoiceMap.get(jsonObject.getString("orderno")), updateList);
            }
        }
        // The batch save only runs when at least one timeout or underway entry was collected.
        if (!CollectionUtils.isEmpty(updateList)) {
            ImcSaveServiceHelper.save(updateList);
        }
    }

    /**
     * Finishes one successfully issued entry: loads the invoice by order number, rejects a code
     * and number already held by another order, records the success, then tries the buyer push,
     * whose errors are only logged.
     */
    public void handleTGInvoiceSuccess(JSONObject jsonObject) {
        //原始发票
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("orderno", "=", jsonObject.getString("orderno")).toArray());
        // With no matching invoice the async row cannot be resolved, so it is deleted; otherwise
        // it would be polled again on every run.
        if (invoice == null) {
            //删除错误数据
            DeleteServiceHelper.delete("sim_async_issue_invoice",
                    new QFilter("orderno", "=", jsonObject.getString("orderno")).toArray());
            return;
        }

        String invoiceCode = jsonObject.getString("invoicecode");
        String invoiceNo = jsonObject.getString("invoiceno");
        // Any existing download record with the same code and number is removed before the issued
        // invoice is recorded.
        IssueInvoiceService.deleteIncomeDownloadInvoice(invoiceCode, invoiceNo);

        DynamicObject queryInvoice = QueryServiceHelper
                .queryOne("sim_vatinvoice", "orderno", InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
        // If another order already holds this code and number, the entry is turned into a failure
        // and sent down the failure path. For example, when orders A and B both come back with
        // code X and number Y, whichever is handled second fails here.
        if (null != queryInvoice && !jsonObject.getString("orderno").equals(queryInvoice.getString("orderno"))) {
            //发票号码唯一验证
            jsonObject.put("errcode", ErrorType.FAIL.getCode());
            jsonObject.put("errormsg", String.format(ResManager
                    .loadKDString("开票失败，不同流水号返回相同发票号码，发票代码“%1$s”,发票号码“%2$s”。", "TgAsyncIssueHandlerImpl_0", "imc-sim-service", new Object[0]), invoiceCode, invoiceNo));
            handleTGInvoiceFailed(jsonObject);
            return;
        }

        //获取发票库存
        queryStock(invoice);

        AbstractTGIssueInvoiceImpl.warpIssueSuccess(invoice, jsonObject);

        // handlerIssueSuccess takes a MsgResponse, so the result entry is wrapped as one with the
        // SUCCESS code.
        MsgResponse response = new MsgResponse();
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        response.setRespData(jsonObject.toJSONString());
        IssueInvoiceService.handlerIssueSuccess(invoice, response);

        // Everything from here on is a side step: its exceptions are caught and logged, so the
        // recorded success is not undone.
        try {
            //发票开票后，判断是否红冲匹配单
            boolean isRedMatchBill = "10".equals(invoice.getString("contraststatus"));
            //判断是否推送红冲确认单
            if ("1".equals(ImcConfigUtil.getValue(CacheKeyEnum.MATCH_RED_INV_SEND_MSG))) {
                // With the config value "1", red-match invoices are pushed like any other instead
                // of being skipped.
                isRedMatchBill = false;
            }

            if (isRedMatchBill) {
                return;
            }

            // 使用分布式锁
            final String orderNo = invoice.getString("orderno");
            // The lock key holds the order number, so concurrent handlers of the same order do not
            // both send; a caller that cannot get the lock within the tryLock wait skips sending.
            try (DLock lock = DLock.create("sendMsgAndEmail" + orderNo)) {
                // Sending needs all three: OFD status "1", a push status still underway and a
                // non-blank file URL.
                if (lock.tryLock(1L)) {
                    // 发票下载并且未全部推送的，发送邮件或者短信给购方
                    if ("1".equals(invoice.getString("ofdstatus"))
                            && PushStatusEnum.underway.getCode().equals(invoice.getString("pushstatus"))
                            && StringUtils.isNotBlank(invoice.getString("fileurl"))) {
                        //根据购方信息匹配策略
                        DynamicObject pushMailStrategy = BatchPushMailSettingHelper.matchBatchPushMailSetting(invoice);
                        //发送邮件或者短信给购方
                        InvoiceMailTimingHelper.sendSmsOrEmail(invoice, pushMailStrategy);
                    }
                }
            }
        } catch (Exception e) {
            //这个地方有异常不抛出去
            LOGGER.error(
                    String.format("发票邮件短信异常，发票代码[%s]，号码[%s]，流水号[%s]", invoice.getString("invoicecode"), invoice.getString("invoiceno"),
                            invoice.getString("orderno")));
        }

    }

    /**
     * Starts a one-off task on the sim_queryStockthread pool that asks the device's issuing
     * service for its remaining stock and saves it. The DLock is keyed by device number, and any
     * exception raised while setting it up is logged rather than thrown.
     */
    private void queryStock(DynamicObject invoice) {
        //获取发票库存
        String equipmentNo = invoice.getString("jqbh");
        try {
            ThreadPools.executeOnce("sim_queryStockthread", () -> {
                try (DLock lock = DLock.create("sim_queryStock" + equipmentNo, "queryStock")) {
                    lock.lock();
                    String equipmentType = invoice.getString("issuesource");
                    String invoiceType = invoice.getString("invoicetype");
                    String terminalNo = invoice.getString("terminalno");
                    String taxNo = invoice.getString("salertaxno");
                    String taxName = invoice.getString("salername");
                    Long remainder = null;
                    // Source types 9, 10 and 11 query through LyServerInvoiceHelper and 4, 6 and 7
                    // through HostModeInvoiceHelper; any other type leaves remainder null, so nothing
                    // is saved.
                    if ("9".equals(equipmentType) || "10".equals(equipmentType) || "11".equals(equipmentType)) {
                        MsgResponse lyResponse = LyServerInvoiceHelper.getInvoiceStock(equipmentNo, terminalNo, invoiceType, equipmentNo, taxNo);
                        remainder = getRemainder(lyResponse);
                    }
                    if ("4".equals(equipmentType) || "6".equals(equipmentType) || "7".equals(equipmentType)) {
                        MsgResponse msgResponse = HostModeInvoiceHelper.getInvoiceStock(taxNo, invoiceType, equipmentNo);
                        remainder = getRemainder(msgResponse);
                    }
                    if (remainder != null) {
                        saveStock(taxNo, taxName, equipmentNo, equipmentType, invoiceType, remainder);
                    }
                }
            });
        } catch (Exception e) {
            // 捕获所有异常，获取失败只打印日志
            LOGGER.error("获取库存失败:" + equipmentNo, e);
        }
    }

    /**
     * Returns the remainder only for a SUCCESS response, reading the "remainder" string through
     * BigDecimalUtil and cutting any fraction with longValue, so "25.0" gives 25; other responses
     * give null.
     */
    private Long getRemainder(MsgResponse response) {
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            JSONObject retJson = JSONObject.parseObject(response.getRespData());
            String remainder = retJson.getString("remainder");
            return BigDecimalUtil.transDecimal(remainder).longValue();
        }
        return null;
    }


    /**
     * Creates or updates the single stock row for a device number, writing the seller details and
     * the count for the invoice's type.
     */
    private void saveStock(String taxNo, String taxName, String equipmentNo, String equipmentType, String invoiceType, Long count) {
        QFilter filter = new QFilter("equipmentno", "=", equipmentNo);
        DynamicObject stock = QueryServiceHelper.queryOne("bdm_stock_manage", "id", filter.toArray());
        // Only a new row gets creator and create time; an existing row keeps its originals.
        if (stock == null) {
            stock = BusinessDataServiceHelper.newDynamicObject("bdm_stock_manage");
            stock.set("creator", Long.parseLong(RequestContext.get().getUserId()));
            stock.set("createtime", new Date());
        } else {
            // queryOne fetched only the id, so the full row is loaded before editing, which keeps
            // its other stock columns intact when it is saved.
            stock = BusinessDataServiceHelper.loadSingle(stock.get("id"), "bdm_stock_manage");
        }
        stock.set("taxno", taxNo);
        stock.set("epname", taxName);
        stock.set("equipmentno", equipmentNo);
        stock.set("equipmenttype", equipmentType);
        stock.set("billstatus", "C");
        stock.set("modifytime", new Date());
        stock.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        // The invoice type picks the one stock column to overwrite: for example, an electronic
        // normal invoice writes einvoicestock and leaves the paper and special counts unchanged.
        String field = null;
        if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            field = "invoicestock";
        } else if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
            field = "specialinvoicestock";
        } else if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            field = "einvoicestock";
        } else if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
            field = "especialinvoicestock";
        }
        stock.set(field, count);
        SaveServiceHelper.save(new DynamicObject[] {stock});
    }
}
