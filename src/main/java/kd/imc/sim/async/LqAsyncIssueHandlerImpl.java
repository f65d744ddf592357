/*
 * Polls the tax platform for the outcome of asynchronously issued invoices and turns each reply
 * into a final state on the local invoice record. handlerInvoice hands every asynchronous record
 * to handOneleLqptInvoice, which locks on the order number, asks the upload service for the result
 * and branches on the reply's error code. Success goes to handleLqptInvoiceSuccess. A pending
 * reply bumps the record's querycount until a time limit. A used red confirmation bill is repaired
 * through getRedConfirmUsed. Other results may fall back to checkInvoice, which runs a platform
 * inspection and field-by-field comparison. querycount on the asynchronous record is the state
 * shared between polls.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckInvoiceItemResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckInvoiceResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckResponse;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.sim.common.helper.RimLqptQueryHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 异步乐企开票处理实现
 **/
public class LqAsyncIssueHandlerImpl extends AbstractAsyncIssueHandler {

    /**
     * The two services are built once and shared by every record in the batch. The boolean each
     * per-record call returns is ignored here.
     */
    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        LOGGER.info(String.format("SyncLqptInvoiceTask request size: %d", asyncInvoices.size()));
        ElectInvoiceUploadService uploadService = new ElectInvoiceUploadService();
        InvoiceNoService invoiceNoService = new InvoiceNoService();
        for (DynamicObject asyncInvoice : asyncInvoices) {
            handOneleLqptInvoice(uploadService, invoiceNoService, asyncInvoice);
        }
    }

    /**
     * Returns true when this record needs no more work from this call: a final success or failure,
     * the lock is held elsewhere, or checkInvoiceIssue yields no invoice. Returns false while the
     * invoice is still pending, when an exception was caught and logged, or when the error code
     * matches none of the branches.
     */
    public boolean handOneleLqptInvoice(ElectInvoiceUploadService uploadService, InvoiceNoService invoiceNoService,
                                        DynamicObject asyncInvoice) {
        // The lock key joins the class with the order number, so two pollers never handle the same
        // order at once. The try-with-resources releases the lock on every return path.
        try (DLock lock = DLock.create(LqAsyncIssueHandlerImpl.class + asyncInvoice.getString("orderno"))) {
            if (!lock.tryLock()) {
                return true;
            }
            DynamicObject invoice = checkInvoiceIssue(asyncInvoice);
            if (invoice == null) {
                return true;
            }
            try {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("查询开票结果参数[%s]", SerializationUtils.toJsonString(asyncInvoice)));
                }
                // The reply's errcode selects the branch below. Any code other than success, "01",
                // "02" or "03" leaves the records untouched and falls through to return false.
                LqptResponse lqptResponse = uploadService.uploadResult(invoice, asyncInvoice);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("查询开票结果返回[%s]", JSONObject.toJSONString(lqptResponse)));
                }
                if (lqptResponse.success()) {
                    //开票成功
                    handleLqptInvoiceSuccess(invoice, asyncInvoice);
                    return true;
                } else if ("01".equals(lqptResponse.getErrcode())) {
                    //发票上传处理中
                    Date uploadTime = asyncInvoice.getDate("createdate");
                    if (uploadTime != null) {
                        // The deadline is creation time plus 12 hours 10 minutes. For example, a
                        // record created at 08:00 is marked failed on the first poll after 20:10.
                        // A null createdate means the record is never timed out here.
                        Date date = DateUtils.addMinute(DateUtils.addHour(uploadTime, 12), 10);
                        if (new Date().after(date)) {
                            //超过12个小时还是处理中，改为失败
                            handleFailed(invoice, invoiceNoService, lqptResponse);
                            return true;
                        }
                    }
                    // Still pending: store the platform's message on the invoice and count the
                    // poll. Returning false keeps the record open for the next run.
                    invoice.set("result", ResManager.loadKDString("乐企查询发票结果返回[发票上传处理中]","LqAsyncIssueHandlerImpl_0","imc-sim-service"));
                    ImcSaveServiceHelper.update(invoice);
                    updateQueryCount(asyncInvoice);
                    return false;
                } else if ("02".equals(lqptResponse.getErrcode())) {
                    //红字确认单已使用
                    if(getRedConfirmUsed(invoice, asyncInvoice, lqptResponse)){
                        return true;
                    }else {
                        handleFailed(invoice, invoiceNoService, lqptResponse);
                        return true;
                    }
                } else if ("03".equals(lqptResponse.getErrcode())) {
                    String invoiceNo = invoice.getString("invoiceno");
                    // Looks for another invoice (id differs) that already holds the same number
                    // with an empty invoice code, issued status ok and issue source "13".
                    QFilter invoiceFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", invoiceNo)
                            .and("issuestatus", "=", IssueStatusEnum.ok.getCode())
                            .and("issuesource", "=", "13")
                            .and("id", "!=", invoice.getPkValue());
                    // The table checked for the duplicate follows the entity type of the loaded
                    // invoice: sim_vatinvoice or sim_vatinvoice_vehicles.
                    if ("sim_vatinvoice".equals(invoice.getDataEntityType().getName())) {
                        //检查电票表重复发票号
                        if (QueryServiceHelper.exists("sim_vatinvoice", invoiceFilter.toArray())) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("数据库已存在发票号码为[%s]的发票", invoice.getString("invoiceno")));
                            }
                            // The number and issue time are cleared before failing, so this
                            // invoice no longer carries the number that belongs to the other
                            // record.
                            invoice.set("invoiceno", "");
                            invoice.set("issuetime", null);
                            handleFailed(invoice, invoiceNoService, lqptResponse);
                            repeatEnter2Mq(lqptResponse,invoice);
                            return true;
                        }
                    } else {
                        //检查车票表重复发票号
                        if (QueryServiceHelper.exists("sim_vatinvoice_vehicles", invoiceFilter.toArray())) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("数据库已存在发票号码为[%s]的发票", invoice.getString("invoiceno")));
                            }
                            invoice.set("invoiceno", "");
                            invoice.set("issuetime", null);
                            handleFailed(invoice, invoiceNoService, lqptResponse);
                            repeatEnter2Mq(lqptResponse,invoice);
                            return true;
                        }
                    }
                    // The count is raised before inspection, so checkInvoice sees this poll in its
                    // 720 limit.
                    updateQueryCount(asyncInvoice);
                    return checkInvoice(asyncInvoice, invoice);
                }
            } catch (Exception e1) {
                LOGGER.error(String.format("查询开票结果异常[%s]",
                        SerializationUtils.toJsonString(asyncInvoice)), e1);
            }
        }
        return false;
    }

    /**
     * Re-queues the order only when config invoiceRepeatEnterMq is "1" and the platform's
     * description reports the number as already present in the database. Any exception, such as a
     * non-numeric cached counter, is logged and swallowed so the failure handling above still
     * stands.
     */
    private void repeatEnter2Mq(LqptResponse lqptResponse, DynamicObject invoice) {
        try {
            if("1".equals(ImcConfigUtil.getValue("invoiceRepeatEnterMq", "invoiceRepeatEnterMq")) ) {
                String lockKey = "invoiceRepeatLock"+ invoice.getString("orderno");
                if(String.valueOf(lqptResponse.getDescription()).contains("数据库中已存在")){
                    // The counter lives in the cache per order number with a one-hour expiry,
                    // which the put renews on each increment. For example, a count of 199 becomes
                    // 200 and publishes, and the next attempt sees 200 and stops.
                    String repeatNum = StringUtils.isBlank(CacheHelper.get(lockKey))?"0":CacheHelper.get(lockKey);
                    if(Integer.parseInt(repeatNum)<200){
                        repeatNum = String.valueOf( Integer.parseInt(repeatNum)+1);
                        CacheHelper.put(lockKey,repeatNum,60*60);
                        List<String> message = new ArrayList<String>();
                        message.add(invoice.getString("orderno"));
                        MqPublishUtils.publish("imc","imc.sim.sim_queue",message);
                    }
                }
            }
        }catch (Exception e){
            LOGGER.info("invoiceRepeatEnterMqError:"+e.getMessage(), e);
        }
    }

    /**
     * Returns true only when the invoice was completed from the platform's red confirmation data.
     * Every mismatch or exception returns false, and the caller then marks the invoice failed.
     */
    private boolean getRedConfirmUsed(DynamicObject invoice, DynamicObject asyncInvoice, LqptResponse lqptResponse) {
        //只处理负数发票
        if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) >= 0) {
            return false;
        }
        String errorMsg = ImcConfigUtil.getValue("bdm_lqpt", "redconfirm_used_msg");
        if(StringUtils.isBlank(errorMsg)){
            errorMsg = "红字确认单已使用，不可开具。请先申请新的红字确认单。";
        }
        // The description must equal the configured message, or the built-in default when none is
        // configured, character for character.
        if(!errorMsg.equals(lqptResponse.getDescription())){
            return false;
        }
        try {
            String redConfirmBillNo = invoice.getString("infocode");
            String taxNo = invoice.getString("salertaxno");

            RedConfirmDownloadHeadRequest lqRequest = new RedConfirmDownloadHeadRequest();
            lqRequest.setNsrsbh(taxNo);
            lqRequest.setYhjslx("0");
            lqRequest.setXsfmc(invoice.getString("salername"));
            lqRequest.setXsfnsrsbh(taxNo);
            lqRequest.setHzfpxxqrdbh(redConfirmBillNo);
            // Page size 1 means only the first matching bill is read and checked below.
            lqRequest.setPageNumber(1);
            lqRequest.setPageSize(1);
            DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill","uploaddate", new QFilter("number","=",redConfirmBillNo).toArray());

            // When the local bill has an upload date, the search is narrowed to the window from
            // the day before to the day after that date's start. Without one, no date bounds are
            // set.
            if(null!= redConfirmBill&&redConfirmBill.getDate("uploaddate")!=null){
                Date lrrq = DateUtils.getDayStart(redConfirmBill.getDate("uploaddate"));
                lqRequest.setLrrqq(DateUtils.addDay(lrrq,-1));
                lqRequest.setLrrqz(DateUtils.addDay(lrrq,1));
            }
            RedConfirmDownloadHeadResponse lqResponse = RedConfirmBillHelper.queryRedConfirmListByLq(lqRequest);
           List<RedConfirmDownloadHeadItem> lqList = lqResponse.getList();
           if(CollectionUtils.isEmpty(lqList)){
               return false;
           }
            RedConfirmDownloadHeadItem redConfirmDownloadHeadItem = lqList.get(0);
           if(!redConfirmDownloadHeadItem.getHzfpxxqrdbh().equals(invoice.getString("infocode"))){
               return false;
           }
           // The platform must already report both the red invoice number and its issue date, or
           // there is nothing to copy.
           if(StringUtils.isBlank(redConfirmDownloadHeadItem.getHzfphm())||
                   StringUtils.isBlank(redConfirmDownloadHeadItem.getHzkprq())){
               return false;
           }
            InvoiceNoService invoiceNoService = new InvoiceNoService();
            String invoiceNo = asyncInvoice.getString("invoiceno");
            // The number previously reserved on the asynchronous record is handed back when the
            // platform used a different one. This is skipped for the ALL_ELE_TOLL special type.
            if (StringUtils.isNotBlank(invoiceNo) && !redConfirmDownloadHeadItem.getHzfphm().equals(invoiceNo)
                    &&  !ElectInvoiceUploadService.ElectInvoiceUploadResultRequestEnum.ALL_ELE_TOLL.getSpecialType().equals(invoice.getString("specialtype"))){
                //归还之前分配的号码
                invoiceNoService.sendBack(taxNo, invoiceNo);
            }
            // The invoice is reloaded from sim_vatinvoice, whatever entity the caller passed in,
            // before the platform values are written onto it.
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(),"sim_vatinvoice");
            String redInvoiceNo =redConfirmDownloadHeadItem.getHzfphm();
            // Tests whether the red number falls inside a stored segment from fpqshm to fpzzhm for
            // this tax number. The bounds are compared as strings. When no segment holds it, and
            // the type is not ALL_ELE_TOLL, the issue source is changed to "12".
            QFilter qFilter = new QFilter("nsrsbh", "=", taxNo).and("fpqshm", "<=", redInvoiceNo)
                    .and("fpzzhm", ">=", redInvoiceNo);
            if(!QueryServiceHelper.exists("bdm_lqpt_yfm", qFilter.toArray())
                    &&  !ElectInvoiceUploadService.ElectInvoiceUploadResultRequestEnum.ALL_ELE_TOLL.getSpecialType().equals(invoice.getString("specialtype"))){
                invoice.set("issuesource", "12");
            }
            invoice.set("invoiceno", redInvoiceNo);
            invoice.set("issuetime", DateUtils.handleDate(redConfirmDownloadHeadItem.getHzkprq()));

            asyncInvoice.set("invoiceno", redInvoiceNo);
            asyncInvoice.set("issuetime", DateUtils.handleDate(redConfirmDownloadHeadItem.getHzkprq()));

            //开票成功
            handleLqptInvoiceSuccess(invoice, asyncInvoice,false);
            //异步号段删除
            invoiceNoService.invoiceSuccess(taxNo, redInvoiceNo);
            return true;
        }catch (Exception e){
            LOGGER.error("红字确认单编号"+ invoice.getString("infocode") +"修复失败，失败原因："+ e.getMessage(),e);
        }
        return false;
    }


    /**
     * 查验发票
     *
     * @param asyncInvoice 异步开票记录
     * @param invoice      开票记录
     */
    private boolean checkInvoice(DynamicObject asyncInvoice, DynamicObject invoice) {
        try {
            if("1".equals(ImcConfigUtil.getValue("bdm_lqpt", "close_fpcy"))){
                // 查验配置关闭，不再查验
                return false;
            }
            if(invoice.getDate("issuetime") == null){
                //开票时间为空，会导致查验报错，此时不查验
                LOGGER.info("开票日期为空，不调用查验能力");
                return false;
            }
            if(asyncInvoice.getInt("querycount") >= 720){
                //大于过720次，不再查验
                LOGGER.info("查询超过720次，不调用查验能力");
                return false;
            }
            RimLqptQueryHelper rimLqptQueryHelper = new RimLqptQueryHelper();
            LqptResponse lqptResponse = rimLqptQueryHelper.allEInvoiceInspection(invoice);
            CheckResponse checkResponse = (CheckResponse)lqptResponse.getData();
            if (checkResponse == null){
                // With no inspection data and a no-capability error code, querycount is set to 720
                // and saved, so every later poll stops at the guard above.
                if(RimLqptQueryHelper.NO_CHECK_ABILITY_CODE.contains(lqptResponse.getErrcode())){
                    //无验证能力，将来都不执行
                    asyncInvoice.set("querycount", 720);
                    updateQueryCount(asyncInvoice);
                    LOGGER.info("无查验能力");
                }
                return false;
            }
            CheckInvoiceResponse checkInvoice = checkResponse.getInvoice();

            if(checkInvoice == null){
                // Return codes "03" and "04" without invoice data end the record as failed with
                // the platform's message. Other codes just wait for the next poll.
                if("03".equals(checkResponse.getReturncode()) || "04".equals(checkResponse.getReturncode())){
                    this.deleteAsyncInvoiceAndUpdateInvoiceFail(asyncInvoice, invoice, checkResponse.getReturnmsg());
                }
                return false;
            }
            String compareMsg = this.compareInvoice(invoice.getPkValue(), checkInvoice);
            if(StringUtils.isBlank(compareMsg)){
                this.handleLqptInvoiceSuccess(invoice, asyncInvoice);
                return true;
            }else{
                this.deleteAsyncInvoiceAndUpdateInvoiceFail(asyncInvoice, invoice, compareMsg);
            }
        }catch (Exception e) {
            LOGGER.error("查验报错" + e.getMessage(), e);
        }

        return false;
    }
    /**
     * The asynchronous record is deleted first, so it is not polled again. The status update is
     * built on a fresh sim_vatinvoice object that carries only id, result and failed status,
     * rather than saving the loaded invoice.
     */
    private void deleteAsyncInvoiceAndUpdateInvoiceFail(DynamicObject asyncInvoice, DynamicObject invoice, String compareMsg){
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_async_issue_invoice"), new Object[]{asyncInvoice.getPkValue()});
        DynamicObject updateInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        updateInvoice.set("id", invoice.getPkValue());
        updateInvoice.set("result", compareMsg);
        updateInvoice.set("issuestatus", IssueStatusEnum.failed.getCode());
        ImcSaveServiceHelper.update(updateInvoice);
    }


    /**
     * Reloads the invoice by id and returns the first mismatch message in a fixed order: header
     * fields, then totals, then item lines. Returns null when everything matches.
     */
    public String compareInvoice(Object invoiceId, CheckInvoiceResponse checkInvoice) {
        DynamicObject compareInvoice = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
        LOGGER.info(String.format("开始比对发票，发票号码[%s]", compareInvoice.getString("invoiceno")));
        // Both names drop the personal marker in both half-width and full-width parentheses before
        // comparison, so "X(个人)" equals "X".
        String checkBuyerName = StringUtils.trimToEmpty(checkInvoice.getGmfmc()).replaceAll("\\(个人\\)", "")
                .replaceAll("（个人）", "");
        String buyerName = StringUtils.trimToEmpty(compareInvoice.getString("buyername")).replaceAll("\\(个人\\)", "")
                .replaceAll("（个人）", "");
        if(!buyerName.equals(checkBuyerName)){
            return ResManager.loadKDString("“购方名称”比对不一致。","LqAsyncIssueHandlerImpl_2","imc-sim-service");
        }
        if(!StringUtils.trimToEmpty(checkInvoice.getGmfnsrsbh()).equals(compareInvoice.getString("buyertaxno"))){
            return ResManager.loadKDString("“购方税号”比对不一致。", "LqAsyncIssueHandlerImpl_3", "imc-sim-service");
        }

        // The platform date string must equal the local issue time formatted as yyyy-MM-dd
        // HH:mm:ss, seconds included.
        if(!StringUtils.trimToEmpty(checkInvoice.getKprq()).equals(DateUtils.format(compareInvoice.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"))){
            return ResManager.loadKDString("“开票日期”比对不一致。","LqAsyncIssueHandlerImpl_4","imc-sim-service");
        }
        if(!StringUtils.trimToEmpty(checkInvoice.getFphm()).equals(compareInvoice.getString("invoiceno"))){
            return ResManager.loadKDString("“发票号码”比对不一致。","LqAsyncIssueHandlerImpl_5","imc-sim-service");
        }
        //金额
        if(!(checkInvoice.getHjje() != null && compareInvoice.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(checkInvoice.getHjje()) == 0)){
            return ResManager.loadKDString("“开票金额”比对不一致。","LqAsyncIssueHandlerImpl_6","imc-sim-service");
        }
        //税额
        if(!(checkInvoice.getHjse() != null && compareInvoice.getBigDecimal("totaltax").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(checkInvoice.getHjse()) == 0)){
            return ResManager.loadKDString("“开票税额”比对不一致。","LqAsyncIssueHandlerImpl_7","imc-sim-service");
        }
        if(!(checkInvoice.getJshj() != null && compareInvoice.getBigDecimal("totalamount").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(checkInvoice.getJshj()) == 0)){
            return ResManager.loadKDString("“价税合计”比对不一致。","LqAsyncIssueHandlerImpl_8","imc-sim-service");
        }
        DynamicObjectCollection invoiceItems = compareInvoice.getDynamicObjectCollection("items");
        List<CheckInvoiceItemResponse> checkItemList = checkInvoice.getHwxx();
        // Lines are paired by position, so the same count and the same order are required. A null
        // platform list is reported as a line-count mismatch.
        if(checkItemList != null && invoiceItems.size() == checkItemList.size()){
            for(int i = 0; i < invoiceItems.size(); i++){
                DynamicObject invoiceItem = invoiceItems.get(i);
                CheckInvoiceItemResponse checkItem = checkItemList.get(i);
                // The index is one-based, matching the line numbers users see in messages.
                int index = i + 1;
                if(invoiceItem.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(checkItem.getJe()) != 0){
                    return String.format(ResManager.loadKDString("明细第%s行“金额”比对不一致。","LqAsyncIssueHandlerImpl_10","imc-sim-service"), index);
                }
                if(invoiceItem.getBigDecimal("tax").setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(checkItem.getSe()) != 0){
                    return String.format(ResManager.loadKDString("明细第%s行“税额”比对不一致。","LqAsyncIssueHandlerImpl_11","imc-sim-service") , index);
                }
                if(!StringUtils.trimToEmpty(invoiceItem.getString("specification")).equals(StringUtils.trimToEmpty(checkItem.getGgxh()))){
                    return String.format(ResManager.loadKDString("明细第%s行“规格型号”比对不一致。","LqAsyncIssueHandlerImpl_12","imc-sim-service") , index);
                }
                String specialType = compareInvoice.getString("specialtype");
                // The unit is not compared for special types E05 and E06.
                if(!"E06".equals(specialType) && !"E05".equals(specialType) && !StringUtils.trimToEmpty(invoiceItem.getString("unit")).equals(StringUtils.trimToEmpty(checkItem.getDw()))){
                    return String.format(ResManager.loadKDString("明细第%s行“单位”比对不一致。","LqAsyncIssueHandlerImpl_13","imc-sim-service") , index);
                }
                //企业端商品名称包含查验返回的商品名称即可
                if(!StringUtils.trimToEmpty(invoiceItem.getString("goodsname")).contains(StringUtils.trimToEmpty(checkItem.getXmmc()))){
                    return String.format(ResManager.loadKDString("明细第%s行“商品名称”比对不一致。","LqAsyncIssueHandlerImpl_14","imc-sim-service") , index);
                }
            }
        }else{
            return ResManager.loadKDString("“明细行数”比对不一致。","LqAsyncIssueHandlerImpl_9","imc-sim-service");
        }
        return null;
    }

    /**
     * Increments querycount and saves the asynchronous record right away, so the count survives
     * even if a later step fails.
     */
    private void updateQueryCount(DynamicObject asyncInvoice) {
        int queryCount = asyncInvoice.getInt("querycount");
        queryCount++;
        asyncInvoice.set("querycount", queryCount);
        ImcSaveServiceHelper.update(asyncInvoice);
    }

    public void handleFailed(DynamicObject invoice, InvoiceNoService invoiceNoService, LqptResponse lqptResponse) {
        // The platform's description becomes the invoice's result text before the shared failure
        // handling runs with the error code.
        invoice.set("result", lqptResponse.getDescription());
        handleLqptInvoiceFailed(invoice, lqptResponse.getErrcode());
    }

    public void handleLqptInvoiceSuccess(DynamicObject invoice, DynamicObject asyncInvoice){
        handleLqptInvoiceSuccess(invoice,asyncInvoice,true);
    }

    /**
     * With queryInvoice true, the invoice is reloaded from its own entity type, so the success
     * handling works on stored data rather than the caller's copy.
     */
    private void handleLqptInvoiceSuccess(DynamicObject invoice, DynamicObject asyncInvoice,boolean queryInvoice) {
        if(queryInvoice) {
            if ("sim_vatinvoice_vehicles".equals(invoice.getDataEntityType().getName())) {
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice_vehicles");
            } else {
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
            }
        }
        //发票号码为空时，取异步记录中的号码
        if((StringUtils.isBlank(invoice.getString("invoiceno")))
                && StringUtils.isNotBlank(asyncInvoice.getString("invoiceno"))){
            invoice.set("invoiceno",asyncInvoice.get("invoiceno"));
        }
        if((invoice.getDate("issuetime") == null) && (asyncInvoice.getDate("issuetime") != null) ){
            invoice.set("issuetime",asyncInvoice.get("issuetime"));
        }
        IssueInvoiceService.lqInvoiceSuccess(invoice);
    }
}
