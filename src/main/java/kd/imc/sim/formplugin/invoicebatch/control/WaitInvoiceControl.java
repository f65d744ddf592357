/*
 * Supports the list-page delete action for pending invoices in sim_vatinvoice. checkOrg loads the
 * selected rows and rejects mixed selections. getIssuedInvoiceList then asks the matching issuing
 * channel whether rows that failed to issue were in fact issued; depending on the kind of invoice
 * and device, that is the all-electronic service, the Leqi inspection service, a local component
 * or an Ly server. deleteWaitInvoice chains these two steps. It deletes rows that are safe to
 * delete, or, when failed rows turn out to be issued, caches their serial numbers and submits them
 * to MQ through submitIssueMQ before opening a confirm dialog. createAllEleRequest separately
 * copies invoice fields into a caller's parameter map.
 */
package kd.imc.sim.formplugin.invoicebatch.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckInvoiceResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.sim.async.LqAsyncIssueHandlerImpl;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceRequestDTO;
import kd.imc.sim.common.dto.allele.AllEleUpdateInvoiceStatusRequestDTO;
import kd.imc.sim.common.dto.allele.AlleQueryIssuedResponseDTO;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.RimLqptQueryHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance state beyond the static logger, so a new instance can be used for each call;
 * every method works only on its arguments and the plugin's view and page cache.
 */
public class WaitInvoiceControl {

    private static final Log LOG = LogFactory.getLog(WaitInvoiceControl.class);

    /**
     * Returns the loaded rows, or null after showing a tip. Null comes back for an empty
     * selection, for tax-control rows from more than one device, or for a mix of all-electronic
     * and tax-control rows. Callers must stop on null, as deleteWaitInvoice does.
     */
    public DynamicObject[] checkOrg(AbstractFormPlugin plugin,
                                    ListSelectedRowCollection selectedRowCollection,
                                    ImcPermItemEnum imcPermItemEnum){
        if (selectedRowCollection.size() == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择数据", "WaitInvoiceControl_0", "imc-sim-service"));
            return null;
        }

        // Loads only the fields in checkAllEIssueField. Every field later read by the channel
        // checks and by createAllEleRequest must therefore be in that list.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                WaitInvoiceControl.checkAllEIssueField, new QFilter("id","in",
                selectedRowCollection.getPrimaryKeyValues()).toArray());
        //校验操作权限及数据是否属于当前组织
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin,imcPermItemEnum, invoices);
        // hasAll marks an all-electronic row and hasC a tax-control row. Only tax-control rows
        // feed the device set, so all-electronic rows with different jqbh values still pass.
        boolean hasAll = false, hasC = false;
        Set<String> jqbhSet = new HashSet<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            Object invoiceType = invoice.get("invoicetype");
            if(InvoiceUtils.isAllEInvoice(invoiceType)){
                hasAll = true;
            }else {
                hasC = true;
                jqbhSet.add(invoice.getString("jqbh"));
            }
        }
        // The device test runs before the mix test. With one all-electronic row and one
        // tax-control row, the set holds one number and passes, and the mix test is what rejects
        // the selection.
        if (jqbhSet.size() > 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("不同设备开票的数据不能回退/删除。",
                    "WaitInvoiceControl_1", "imc-sim-service"));
            return null;
        }
        if (hasAll && hasC) {
            plugin.getView().showTipNotification(ResManager.loadKDString("“数电票”与“税控票”不能同时回退/删除。",
                    "WaitInvoiceControl_17", "imc-sim-service"));
            return null;
        }
        return invoices;
    }

    /**
     * Expects a non-empty array from one kind and one device, as checkOrg ensures, because the
     * first row alone decides the kind and device. For all-electronic rows equipmentType stays
     * empty and no device lookup is made.
     */
    public List<JSONObject> getIssuedInvoiceList(DynamicObject[] invoices){
        List<JSONObject> issuedInvoiceList = new ArrayList<>();
        String equipmentType = "";
        //如果是数电 不需要进行校验设备
        if(!InvoiceUtils.isAllEInvoice(invoices[0].getString("invoicetype"))){
            String jqbh = invoices[0].getString("jqbh");
            if (StringUtils.isNotBlank(jqbh)) {
                // Only an enabled equipment record (disen "1") with this number counts. If none is
                // found, equipmentType stays empty and the online check is skipped.
                DynamicObject equipmentObj = QueryServiceHelper.queryOne("bdm_tax_equipment", "equipmenttype", new QFilter("equipmentno", "=", jqbh).and("disen", "=", "1").toArray());
                if (equipmentObj != null) {
                    equipmentType = equipmentObj.getString("equipmenttype");
                    boolean isOx = EquipmentHelper.isComponentDevice(equipmentType);
                    // Component devices are asked live through a local component, so an offline
                    // device stops the whole check with an exception instead of treating rows as
                    // not issued.
                    if (isOx) {
                        boolean online = EquipmentHelper.isDevOnline(jqbh);
                        if (!online) {
                            throw new KDBizException(String.format(ResManager.loadKDString("未获取到税盘“%s”的信息，无法校验。请先连接税盘，并启动开票组件。", "WaitInvoiceControl_2", "imc-sim-service"), invoices[0].getString("jqbh")));
                        }
                    }
                }
            }
        }
        // Only rows whose issuestatus equals the failed code are sent to a channel. Rows in any
        // other status produce no entry and are never reported as issued.
        JSONArray invoiceJsonArray = checkInvoiceIsIssue(equipmentType, Stream.of(invoices).filter(invoice -> IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"))).toArray(DynamicObject[]::new));
        for (Object invoiceJsonObj : invoiceJsonArray) {
            JSONObject invoiceJson = (JSONObject) invoiceJsonObj;
            String fphm = invoiceJson.getString("fphm");
            // Entries with an invoice number count as issued. This covers tax-control results and
            // all-electronic entries built with fphm, including every Leqi entry, whose invoice
            // number was non-blank when it was built.
            if (StringUtils.isNotBlank(fphm)) {
                issuedInvoiceList.add(invoiceJson);
            }
            // leqiCombine entries built in checkAllEInvoiceIssue carry no fphm, so this second
            // test is what keeps them in the result.
            if (StringUtils.isNotBlank(invoiceJson.getString("issueChannel")) && "leqiCombine".equals(invoiceJson.getString("issueChannel"))) {
                issuedInvoiceList.add(invoiceJson);
            }
        }
        return issuedInvoiceList;
    }

    /**
     * Chooses one channel for the whole array from its first row. An empty array or an equipment
     * type matching none of the three branches yields an empty result, which callers read as
     * nothing issued.
     */
    private JSONArray checkInvoiceIsIssue(String equipmentType, DynamicObject[] invoices){
        if (invoices.length == 0) {
            return new JSONArray();
        }
        if(InvoiceUtils.isAllEInvoice(invoices[0].getString("invoicetype"))){
            return checkAllEInvoiceIssue(invoices);
        }else if(EquipmentHelper.isComponentDevice(equipmentType)){
            return checkComponentInvoiceIssue(invoices);
        }else if(EquipmentType.isLyServer(equipmentType)){
            return checkLyInvoiceIssue(invoices);
        }

        return new JSONArray();
    }

    /**
     * Comma-joined select list for the load in checkOrg. It includes issuesource, account,
     * specialtype and issuetime, which the all-electronic checks read, and createtime, used by
     * createAllEleRequest as a fallback.
     */
    public static final String checkAllEIssueField =
            String.join(",","id","orderno","thirdserialno","issuestatus","invoicecode","invoiceno","result","salertaxno","jqbh","invoicetype",
                    "iselepaper","govorderno","systemsource","buyertype","issuesource","orgid","totalamount","invoiceamount","totaltax","billno",
                    "account","issuebillstatus","mergelable","issuetype","createtime","originalinvoicecode","originalinvoiceno","buyertaxno","issuetime"
                    ,"infocode","specialtype");

    /**
     * Walks the invoices in order and sends each one to either the Leqi check or the
     * all-electronic query by serial number. It returns the entries that mark issued or
     * still-processing invoices. A failed query, or an invoice that is still issuing and cannot be
     * revoked, throws, so entries collected for earlier invoices are lost and later invoices are
     * not checked.
     */
    public JSONArray checkAllEInvoiceIssue(DynamicObject[] invoices){
        JSONArray jsonArray = new JSONArray();
        for (DynamicObject invoice : invoices) {
            String issueSource = invoice.getString("issuesource");
            boolean isLqpt = false;
            // With a blank issuesource, the seller's channel setting decides; otherwise only
            // issuesource "13" selects the Leqi path.
            if (StringUtils.isBlank(issueSource)) {
                // 校验是否是乐企
                isLqpt = EnterpriseHelper.isLqptChannel(invoice.getString("salertaxno"));
            } else {
                isLqpt = "13".equals(issueSource);
            }
            if (isLqpt) {
                checkLqInvoiceRollback(invoice, jsonArray);
            } else {
                String orderNo = invoice.getString("orderno");
                // 查询该发票
                AllEleQueryInvoiceRequestDTO reuqestDto = new AllEleQueryInvoiceRequestDTO();
                reuqestDto.setSerialNo(orderNo);
                reuqestDto.setAccount(invoice.getString("account"));
                reuqestDto.setRequest_path(AllEleInterfaceTypeEnum.QUERY_INVOICE_BY_ORDERNO.getRequestPath());
                // 按照订单号查询发票信息
                AllEleResponseDTO<AllEleUpdateInvoiceStatusRequestDTO> allEleResponseDTO =
                        AllEleServiceHelper.doPost(invoice.getString("salertaxno"), reuqestDto, AllEleUpdateInvoiceStatusRequestDTO.class);
                // Any unsuccessful response aborts the whole batch with the service description
                // and this serial number.
                if (!allEleResponseDTO.getSuccess()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("回退失败，失败信息“%1$s”，发票流水号为“%2$s”。",
                            "WaitInvoiceControl_4", "imc-sim-service"), allEleResponseDTO.getDescription(), orderNo));
                }
                AllEleUpdateInvoiceStatusRequestDTO data = allEleResponseDTO.getData();
                // On the combine channel, a null result counts as still processing, just like a
                // status other than 6. A status of 6 adds nothing, so that row is treated as not
                // issued.
                if (EnterpriseHelper.isLeqiCombineChannel(invoice.getString("salertaxno"))) {
                    // 状态不为6时视为仍在开票处理中
                    if (data == null || data.getStatus() != 6) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("fplsh", orderNo);
                        jsonObject.put("issueChannel", "leqiCombine");
                        jsonArray.add(jsonObject);
                    }
                } else {
                    // Reuses the same request object with its serial number and account, switching
                    // only the path. Both checkInvoiceCanRevoke calls below then query the issue
                    // result for the same invoice.
                    reuqestDto.setRequest_path(AllEleInterfaceTypeEnum.ISSUE_INVOICE_QUERY.getRequestPath());
                    // No data for the serial number: the row counts as not issued only if the
                    // service reports it can be reset; otherwise this throws.
                    if (data == null) {
                        boolean canRevoke = checkInvoiceCanRevoke(reuqestDto, invoice.getString("salertaxno"));
                        if (!canRevoke) {
                            throw new KDBizException(String.format(ResManager.loadKDString("当前发票正在“开票中”，发票流水号为“%s”。",
                                    "WaitInvoiceControl_3", "imc-sim-service"), orderNo));
                        }
                    } else if (data.getStatus() != 6) {
                        if (StringUtils.isNotBlank(data.getInvoiceNo())) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("fplsh", orderNo);
                            jsonObject.put("fphm", data.getInvoiceNo());
                            jsonArray.add(jsonObject);
                        } else {
                            boolean canRevoke = checkInvoiceCanRevoke(reuqestDto, invoice.getString("salertaxno"));
                            if (!canRevoke) {
                                throw new KDBizException(String.format(ResManager.loadKDString("当前发票正在“开票中”，发票流水号为“%s”。",
                                        "WaitInvoiceControl_3", "imc-sim-service"), orderNo));
                            }
                        }
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * Returns true only when the call succeeds, data is present and its reset flag is set. A
     * failed call or missing data gives false, which the caller turns into the still-issuing
     * exception.
     */
    private boolean checkInvoiceCanRevoke(AllEleQueryInvoiceRequestDTO reuqestDto, String salertaxno) {
        AllEleResponseDTO<AlleQueryIssuedResponseDTO> response = AllEleServiceHelper.doPost(salertaxno, reuqestDto, AlleQueryIssuedResponseDTO.class);
        boolean canRevoke = false;
        if (response.getSuccess()) {
            AlleQueryIssuedResponseDTO issuedResponse = response.getData();
            if (issuedResponse != null) {
                canRevoke = issuedResponse.isResetFlag();
            }
        }
        return canRevoke;
    }

    /**
     * 校验乐企数电票是否可回退。
     *
     * @param invoice  待回退的数电发票数据
     * @param jsonArray 用于收集校验失败信息的 JSON 数组
     */
    private void checkLqInvoiceRollback(DynamicObject invoice, JSONArray jsonArray) {
        // A blank invoice number adds nothing, so the row counts as not issued and can be deleted.
        String invoiceno = invoice.getString("invoiceno");
        if (StringUtils.isBlank(invoiceno)) {
            return;
        }
        LOG.info(String.format("发票号码[%s]，流水号[%s]开始调用乐企查验能力校验数电票是否开具成功",
                invoiceno, invoice.getString("orderno")));

        // Every outcome below that adds an entry uses createRollbackJson. deleteWaitInvoice then
        // refuses the delete because of the "leqi" type.
        LqptResponse lqptResponse = new RimLqptQueryHelper().allEInvoiceInspection(invoice);
        CheckResponse checkResponse = (CheckResponse) lqptResponse.getData();

        // No inspection payload: the row is reported with the response description and treated as
        // issued.
        if (checkResponse == null) {
            jsonArray.add(createRollbackJson(invoice, lqptResponse.getDescription()));
            return;
        }

        CheckInvoiceResponse checkInvoice = checkResponse.getInvoice();
        if (checkInvoice == null) {
            // Returncode "02" with no invoice lets the row pass, subject to the three-hour recheck
            // below. Any other returncode reports the row with returnmsg.
            if ("02".equals(checkResponse.getReturncode())) {
                LOG.info(String.format("发票号码[%s]，流水号[%s]调用乐企查验能力查无数据，允许回退",
                        invoiceno, invoice.getString("orderno")));

                Date issuetime = invoice.getDate("issuetime");
                // A null issuetime skips the recheck and goes straight to returning the number.
                if (issuetime != null) {
                    long time = new Date().getTime() - issuetime.getTime();
                    //三小时毫秒值
                    long threeHourMillis = (long) 3 * 60 * 60 * 1000;
                    if (time < threeHourMillis) {
                        LOG.info(String.format("发票号码[%s]，流水号[%s]开票时间在3小时内，调用发票用途状态接口二次确认",
                                invoiceno, invoice.getString("orderno")));
                        InvoiceStatusQueryResponse invoiceAccountingResult =
                                new RimLqptQueryHelper().invoiceAccountingQuery(
                                        invoice.getString("salertaxno"),
                                        invoice.getString("invoicetype"),
                                        invoice.getString("invoicecode"),
                                        invoiceno,
                                        issuetime
                                );
                        // A non-blank invoice number from the usage-status query means the invoice
                        // exists, so the row is reported and no number is returned.
                        if (StringUtils.isNotBlank(invoiceAccountingResult.getFphm())) {
                            LOG.info(String.format("发票号码[%s]，流水号[%s]发票用途状态接口返回有数据，乐企已存在该发票，不允许回退",
                                    invoiceno, invoice.getString("orderno")));
                            jsonArray.add(createRollbackJson(invoice, ResManager.loadKDString("发票用途状态接口查询到乐企已存在该发票，不允许回退。",
                                    "WaitInvoiceControl_120", "imc-sim-service")));
                            return;
                        }
                        LOG.info(String.format("发票号码[%s]，流水号[%s]发票用途状态接口未查到数据，允许回退",
                                invoiceno, invoice.getString("orderno")));
                    }
                }
                // Unless specialtype matches the ALL_ELE_TOLL special type, the number is sent
                // back to the seller and the row's invoiceno and issuetime are cleared. Those
                // field changes apply only to this loaded object; nothing in this class saves it.
                if (!ElectInvoiceUploadService.ElectInvoiceUploadResultRequestEnum.ALL_ELE_TOLL.getSpecialType().equals(invoice.getString("specialtype"))) {
                    InvoiceNoService invoiceNoService = new InvoiceNoService();
                    invoiceNoService.sendBack(invoice.getString("salertaxno"), invoiceno);
                    invoice.set("invoiceno", "");
                    invoice.set("issuetime", null);
                }


            } else {
                jsonArray.add(createRollbackJson(invoice, checkResponse.getReturnmsg()));
            }
            return;
        }

        // A found invoice is always reported, with the comparison text as its description, even
        // when that text is empty.
        String compareInvoice = new LqAsyncIssueHandlerImpl().compareInvoice(invoice.get("id"), checkInvoice);
        jsonArray.add(createRollbackJson(invoice, compareInvoice));
    }

    /**
     * Builds the entry shape for the Leqi path. The "leqi" type is what deleteWaitInvoice tests to
     * block a delete, and the invoice number is read before any clearing, so it is non-blank here.
     */
    private JSONObject createRollbackJson(DynamicObject invoice, String description) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fplsh", invoice.getString("orderno"));
        jsonObject.put("fphm", invoice.getString("invoiceno"));
        jsonObject.put("type", "leqi");
        jsonObject.put("description", description);
        return jsonObject;
    }

    /**
     * Sends one request per device number, each listing the serial numbers of that device's rows,
     * and concatenates each response's data array. After checkOrg there is normally a single
     * device group.
     */
    private JSONArray checkComponentInvoiceIssue(DynamicObject[] invoices){
        JSONArray returnData = new JSONArray();
        Map<String, List<DynamicObject>> jqbhGroup = Stream.of(invoices).collect(Collectors.groupingBy(invoice -> invoice.getString("jqbh")));

        Set<Map.Entry<String, List<DynamicObject>>> entries = jqbhGroup.entrySet();

        //请求体
        JSONObject jsonObject = new JSONObject();

        // The request object is shared across groups. czlx, hxbzdh and data are overwritten on
        // each pass, so no serial numbers carry over from a previous device.
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            jsonObject.put("czlx","505");
            jsonObject.put("hxbzdh","");
            JSONArray jsonArray = new JSONArray();
            List<DynamicObject> invoiceList = entry.getValue();
            for (DynamicObject invoice : invoiceList) {
                JSONObject json = new JSONObject();
                json.put("fplsh",invoice.getString("orderno"));
                jsonArray.add(json);
            }
            jsonObject.put("data",jsonArray);
            //远程调用返回的数据
            String componentRequestUrl = ComponentServiceHelper.getComponentRequestUrl(entry.getKey());
            JSONObject resultJson = ComponentServiceHelper.doPost(componentRequestUrl, jsonObject.toJSONString());
            //处理返回数据
            String errcode = resultJson.getString("errcode");
            // Only errcode "0000", "0" or "0001" is accepted; any other code throws with the
            // response description and stops the remaining groups.
            if(!"0000".equals(errcode) && !"0".equals(errcode) && !"0001".equals(errcode)){
                throw new KDBizException(resultJson.getString("description"));
            }
            JSONArray array = resultJson.getJSONArray("data");
            returnData.addAll(array);
        }

        return returnData;
    }

    /**
     * Looks up each row on the Ly server by its serial number and keeps only non-empty results.
     * Each row costs one call, and rows with nothing found add no entry.
     */
    private JSONArray checkLyInvoiceIssue(DynamicObject[] invoices){
        JSONArray returnData = new JSONArray();
        for (DynamicObject invoice : invoices) {
            JSONObject invoiceByOrderNo = LyServerInvoiceHelper.getInvoiceByOrderNo(invoice);
            if (!CollectionUtils.isEmpty(invoiceByOrderNo)) {
                returnData.add(invoiceByOrderNo);
            }
        }
        return returnData;
    }

    /**
     * Does nothing when the key is absent or blank. Otherwise it removes the key before loading,
     * so a repeated call with the same key submits nothing twice. The cached value must be
     * comma-separated order numbers, as deleteWaitInvoice writes it.
     */
    public void submitIssueMQ(AbstractFormPlugin plugin,String cacheKey){
        String issuedOrderNos = plugin.getPageCache().get(cacheKey);
        if(StringUtils.isNotBlank(issuedOrderNos)){
            if(LOG.isInfoEnabled()){
                LOG.info(String.format("当前提交已开票数据，发票流水号：[%s]"
                        , issuedOrderNos));
            }
            plugin.getPageCache().remove(cacheKey);
            //提交已开票数据
            QFilter qFilter = new QFilter("orderno","in",issuedOrderNos.split(","));
            // Loads by orderno with the MQ helper's own field list, not checkAllEIssueField,
            // before handing the rows to the MQ submit.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                    IssueInvoiceMqHelper.submitMqField
                    , qFilter.toArray());
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices);
        }
    }

    /**
     * Validates every selected row, throwing on the first that may not be deleted, so nothing is
     * deleted in that case. Rows in the failed status go through the channel check; all other rows
     * are queued for direct deletion by primary key.
     */
    public void deleteWaitInvoice(AbstractListPlugin plugin){
        BillList list = plugin.getView().getControl("billlistap");
        //获取勾选行
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        DynamicObject[] waitInvoiceList = checkOrg(plugin, selectedRows, ImcPermItemEnum.ITEM_DELETE);
        if(waitInvoiceList == null){
            return;
        }
        List<DynamicObject> failDeleteList = new ArrayList<>(waitInvoiceList.length);
        List<Object> needDeleteList = new ArrayList<>(waitInvoiceList.length);
        //校验
        for (DynamicObject waitInvoice : waitInvoiceList) {
            String issueStatus = waitInvoice.getString("issuestatus");
            String buyerType = waitInvoice.getString("buyertype");
            // Rows that are issued, in progress, submitted or timed out are rejected before any
            // channel call.
            if(IssueStatusEnum.ok.getCode().equals(issueStatus)
                    || IssueStatusEnum.underway.getCode().equals(issueStatus)
                    || IssueStatusEnum.submit.getCode().equals(issueStatus)
                    || IssueStatusEnum.timeout.getCode().equals(issueStatus)
            ){
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("单据编号“%1$s%2$s”不能删除。", "WaitInvoiceControl_5", "imc-sim-service"),
                                waitInvoice.getString("billno"),
                                IssueStatusEnum.getName(waitInvoice.getString("issuestatus"))
                        )
                );
            }
            // Buyer types "4", "11" and "12" are rejected with the messages shown. "4" and "11"
            // share one message.
            if("4".equals(buyerType) || "11".equals(buyerType)){
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("单据编号“%s”已关联“开票申请单”,不能删除。", "WaitInvoiceControl_6", "imc-sim-service"),
                                waitInvoice.getString("billno")
                        )
                );
            }
            if("12".equals(buyerType)){
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("单据编号“%s”为“小票码开票”,不能删除。", "WaitInvoiceControl_7", "imc-sim-service"),
                                waitInvoice.getString("billno")
                        )
                );
            }
            // Approval status "B" or "C" blocks the delete.
            if("B".equals(waitInvoice.getString("issuebillstatus")) || "C".equals(waitInvoice.getString("issuebillstatus"))){
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("单据编号“%s”开票审批状态为“已提交”或“已审核”,不能删除。", "WaitInvoiceControl_8", "imc-sim-service"),
                                waitInvoice.getString("billno")
                        )
                );
            }
            if(BotpHelper.isSrcCancelRedMarked(waitInvoice)){
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("单据编号“%s”关联的财务应收单“已冲销”,不能删除。", "WaitInvoiceControl_9", "imc-sim-service"),
                                waitInvoice.getString("billno")
                        )
                );
            }
            // The order of the checks above matters only for which message is shown; a row
            // reaching this point passed all of them.
            if(IssueStatusEnum.failed.getCode().equals(issueStatus)){
                failDeleteList.add(waitInvoice);
            }else{
                needDeleteList.add(waitInvoice.getPkValue());
            }
        }
        boolean deleteSingle = false;
        if(!failDeleteList.isEmpty()){
            List<JSONObject> issuedInvoiceList = getIssuedInvoiceList(
                    failDeleteList.toArray(new DynamicObject[0])
            );
            // No channel reported an issued row, so all failed rows are deleted at once.
            if(CollectionUtils.isEmpty(issuedInvoiceList)){
                Object[] failDeletePks = failDeleteList.stream().map(DataEntityBase::getPkValue).toArray();
                LOG.info(String.format("单张开票待开，执行删除：%s", Arrays.toString(failDeletePks)));
                //删除待开票
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"), failDeletePks);
                plugin.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "WaitInvoiceControl_10", "imc-sim-service"));
            }else{
                // The first Leqi or leqiCombine entry shows a tip and returns. No rows are deleted
                // in this call, including non-failed rows that passed validation.
                for (JSONObject jsonObject : issuedInvoiceList) {
                    if ("leqi".equals(jsonObject.getString("type"))) {
                        plugin.getView().showTipNotification(String.format(ResManager.loadKDString("发票号码%s已乐企预赋码，无法删除，请确认是否开票", "WaitInvoiceControl_19", "imc-sim-service"),jsonObject.getString("fphm")));
                        return;
                    }
                    if ("leqiCombine".equals(jsonObject.getString("issueChannel"))) {
                        plugin.getView().showTipNotification(String.format(ResManager.loadKDString("流水号%s在开票业务处理中，无法删除，请确认是否开票", "WaitInvoiceControl_119", "imc-sim-service"),jsonObject.getString("fplsh")));
                        return;
                    }
                }

                //存在已开发票时不直接删除，弹出确认提示
                List<String> showContent = new ArrayList<>(issuedInvoiceList.size());
                List<String> showRedContent = new ArrayList<>(issuedInvoiceList.size());
                List<String> issuedOrderNo = new ArrayList<>(issuedInvoiceList.size());
                HashMap<String, JSONObject> redMap = new HashMap<>();

                // Entries with a description use the exception-message format; others use the
                // already-issued format. Both read fpdm and fphm from the entry.
                for (JSONObject invoiceJson : issuedInvoiceList) {
                    issuedOrderNo .add(invoiceJson.getString("fplsh"));
                    String description = invoiceJson.getString("description");
                    if (StringUtils.isNotBlank(description)) {
                        showContent.add(String.format(ResManager.loadKDString("发票流水号“%1$s”，发票代码“%2$s”，发票号码“%3$s”，删除异常信息“%4$s”。", "WaitInvoiceControl_18", "imc-sim-service"),
                                invoiceJson.getString("fplsh"), invoiceJson.getString("fpdm"), invoiceJson.getString("fphm"), description));
                    } else {
                        showContent.add(String.format(ResManager.loadKDString("发票流水号%1$s存在已开发票，发票代码%2$s，发票号码%3$s；", "WaitInvoiceControl_11", "imc-sim-service"),
                                invoiceJson.getString("fplsh"), invoiceJson.getString("fpdm"), invoiceJson.getString("fphm")));
                    }
                    // Keyed by serial number, so the red-invoice loop can find each failed row's
                    // entry through its orderno. A later entry with the same serial number
                    // replaces the earlier one.
                    redMap.put(invoiceJson.getString("fplsh"), invoiceJson);
                }
                // The serial numbers are cached and submitted to MQ right away. The submit
                // therefore happens before the user answers the dialog, and submitIssueMQ removes
                // the cache key again.
                plugin.getPageCache().put("issuedInvoiceListDelete", String.join(",", issuedOrderNo));
                submitIssueMQ(plugin,"issuedInvoiceListDelete");
                boolean hasBlue = false;
                // Blue rows only set the flag. Red rows without a matching entry are skipped, and
                // matched red rows produce a line naming the original blue invoice number and the
                // red invoice number.
                for (DynamicObject dynamicObject : failDeleteList) {
                    if(IssueType.BLUE_INVOICE.getTypeCode().equals(dynamicObject.getString("issuetype"))){
                        hasBlue = true;
                        continue;
                    }
                    JSONObject invoiceJson = redMap.get(dynamicObject.getString("orderno"));
                    if (invoiceJson == null) {
                        continue;
                    }
                    showRedContent.add(String.format(ResManager.loadKDString("蓝票发票号码“%1$s”发票“已红冲”，红票号码“%2$s”。", "WaitInvoiceControl_12", "imc-sim-service")
                            , dynamicObject.getString("originalinvoiceno"), invoiceJson.getString("fphm")));
                }
                // With at least one blue row, the dialog lists every issued entry. For example,
                // one blue row plus one red row shows both lines from showContent, and the
                // red-invoice lines are not shown.
                if (hasBlue) {
                    String confirmContent = showContent.stream().collect(Collectors.joining(System.lineSeparator()));
                    ViewUtil.openConfirm("issuedInvoiceListDelete",
                            ResManager.loadKDString("以下发票已开出，请前往“销项全票池>发票查询”页面查看。",
                                    "WaitInvoiceControl_13", "imc-sim-service"),
                            plugin,
                            ResManager.loadKDString("取消", "WaitInvoiceControl_14", "imc-sim-service"),
                            ResManager.loadKDString("确认", "WaitInvoiceControl_15", "imc-sim-service"),
                            confirmContent
                    );
                }else {
                    String confirmContent = showRedContent.stream().collect(Collectors.joining(System.lineSeparator()));
                    ViewUtil.openConfirm("issuedInvoiceListDelete",
                            ResManager.loadKDString("以下发票已红冲，本次将自动更新原蓝票状态，保存红票数据。你可以前往“销项全票池->发票查询”查看。",
                                    "WaitInvoiceControl_16", "imc-sim-service"),
                            plugin,
                            ResManager.loadKDString("取消", "WaitInvoiceControl_14", "imc-sim-service"),
                            ResManager.loadKDString("确认", "WaitInvoiceControl_15", "imc-sim-service"),
                            confirmContent
                    );
                }
                // Set when failed rows were found issued and the confirm dialog opened.
                deleteSingle = true;
            }
        }
        // When failed rows were deleted and non-failed rows are also present, both deletes run in
        // this call and each shows its own success notification.
        if(!needDeleteList.isEmpty()){
            // Rows that were not failed are deleted unless failed rows were found issued.
            if(!deleteSingle){
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"), needDeleteList.toArray());
                plugin.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "WaitInvoiceControl_10", "imc-sim-service"));
            }

        }
    }

    /**
     * Copies the serial number, primary key, tax numbers, amounts and result into the caller's
     * map, overwriting any existing values under these keys. All of these fields are in
     * checkAllEIssueField, so rows loaded by checkOrg can be passed in.
     */
    public void createAllEleRequest(Map<String, Object> params, DynamicObject invoice) {
        params.put("orderno",invoice.getString("orderno"));
        params.put("id",invoice.getPkValue());
        params.put("salertaxno", invoice.get("salertaxno"));
        params.put("invoicetype", invoice.get("invoicetype"));
        //购方纳税人识别号
        params.put("buyertaxno", invoice.get("buyertaxno"));
        params.put("invoiceamount", invoice.get("invoiceamount"));
        params.put("totaltax", invoice.get("totaltax"));
        params.put("totalamount", invoice.get("totalamount"));

        params.put("result", invoice.get("result"));
        // Falls back to createtime when there is no issue time, so a row that was never issued
        // still gets a formatted time.
        Date issuetime = invoice.getDate("issuetime");
        if (issuetime == null) {
            issuetime = invoice.getDate("createtime");
        }
        params.put("issuetime", DateUtils.format(issuetime));
    }

}
