/*
 * Builds history-invoice import task records of type "sim_his_inv_data_import", one per selected
 * seller, and saves them in one batch. Each public save method unwraps every seller and passes it
 * to a builder. The builder checks the invoice-type list, fills the header through setBaseData and
 * adds entry rows for each date range, or for each date range and invoice type. An error for any
 * seller is thrown before the single save call, so that call then saves nothing.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.NumberGenerateUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class HistoryInvoiceDataImportService {

    /**
     * Prefix for both numbers this class generates: header batch numbers use length argument 8 and
     * row task numbers use 20.
     */
    private static final String BATCH_NO_PRE = "FP";

    /**
     * Each element of epInfos holds the seller under "fbasedataId". A null or empty collection
     * raises the "select seller" error instead.
     */
    public static void saveHistoryImportTaskData(DynamicObjectCollection epInfos, String dataType, String invoiceType, String downloadChannel, String issueAccount, List<String> dateRangeList) {

        if (epInfos != null && !epInfos.isEmpty()){
            List<DynamicObject> dataList = new ArrayList<>(epInfos.size());
            for (DynamicObject epInfoMul : epInfos) {
                DynamicObject epInfo = epInfoMul.getDynamicObject("fbasedataId");
                DynamicObject dynamicObject = getHistoryImportTaskData(epInfo, dataType, invoiceType, downloadChannel, issueAccount, dateRangeList);
                dataList.add(dynamicObject);
            }

            ImcSaveServiceHelper.save(dataList);
        }else {
            throw new KDBizException(ResManager.loadKDString("请选择“销方信息”。", "HistoryInvoiceDataImportService_0", "imc-sim-service", new Object[0]));
        }
    }
    /**
     * When dataType is "1" or "3", rows are split by invoice type. Any other value stores the raw
     * invoiceType string on one row per date range. invoiceType is checked first in every case, so
     * an empty value fails even when it is not split.
     */
    public static DynamicObject getHistoryImportTaskData(DynamicObject epInfo, String dataType, String invoiceType, String downloadChannel, String issueAccount,List<String> dateRangeList) {
//        核验发票类型
        String[] invoiceTypeArr = checkInvoiceType(invoiceType);
        boolean isInvoiceData = "1".equals(dataType) || "3".equals(dataType);
        String importMethod = "1";
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_import");
        //        设置基础数据
        setBaseData(dynamicObject, dataType, invoiceType, importMethod, epInfo);

        dynamicObject.set("downloadchannel", downloadChannel);
        // Channel "2" needs an issue account. When none is passed, the seller's "number" is used
        // as the tax number to find the account record, and the left side of its account pair
        // becomes the default. If there is no record, or that value is empty, the error names the
        // seller.
        if ("2".equals(downloadChannel) && StringUtils.isEmpty(issueAccount)) {
            String taxNo = epInfo.getString("number");
            DynamicObject accountDO = AllEleAuthHelper.getAccountByTaxNo(taxNo);
            boolean accountIsNull = true;
            if (accountDO != null) {
                Pair<String, Map<String, String>> accountPair = AllEleAuthHelper.getAccountList(accountDO, true);
                issueAccount = accountPair.getLeft();
                if (StringUtils.isNotEmpty(issueAccount)) {
                    accountIsNull = false;
                }
            }
            if (accountIsNull) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s默认账号为空，请检查数据。", "HistoryInvoiceDataImportService_2", "imc-sim-service", new Object[0]),epInfo.getString("name")));
            }
        }
        dynamicObject.set("issueaccount", issueAccount);

        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");

        // Example: two date ranges and invoiceType ",A,B" with dataType "1" give four rows,
        // ordered by range and then by type.
        for (String dateRange : dateRangeList) {
            if (!isInvoiceData){
                setEntryEntityData(entryEntity, invoiceType, dateRange);
            }else {//导入发票数据
                for (String invoiceTypeStr : invoiceTypeArr){
                    setEntryEntityData(entryEntity, invoiceTypeStr, dateRange);
                }
//             数据类型为3时为每条明细生成随机任务号
                if ("3".equals(dataType)){
                    // This loop covers every row added so far, so rows from earlier ranges get new
                    // numbers again on each later range. The numbers set on the last pass are the
                    // ones saved.
                    for (DynamicObject item : entryEntity) {
                        item.set("detailtaskno", NumberGenerateUtil.generateByPrefixWithRandom(BATCH_NO_PRE, 20));
                    }
                }
            }
        }
        return dynamicObject;
    }

    /**
     * Fills the shared header: batch number, org and user from the request context, creation time,
     * execution status "0", and the audit-success bill status. The file-download builder passes a
     * null import method here and overwrites it afterwards.
     */
    public static void setBaseData(DynamicObject dynamicObject, String dataType, String invoiceType, String importMethod, DynamicObject epInfo) {
        dynamicObject.set("billno", getBatchNo());
        dynamicObject.set("org", RequestContext.get().getOrgId());
        dynamicObject.set("epinfo", epInfo);
        dynamicObject.set("executionstatus", "0");
        dynamicObject.set("datatype", dataType);
        dynamicObject.set("invoicetype", invoiceType);
        dynamicObject.set("importmethod", importMethod);
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
    }

    /**
     * Appends a row with execution status "0" and no task number, so dataType "3" rows get theirs
     * from the caller.
     */
    private static void setEntryEntityData(DynamicObjectCollection entryEntity, String invoiceTypeStr, String dateRange) {

        DynamicObject item = entryEntity.addNew();
        item.set("detailinvoicetype", invoiceTypeStr);
        item.set("detailinvoicedate", dateRange);

        item.set("detailexecutionstatus", "0");
    }

    private static void setEntryEntityDataWithTaskNo(DynamicObjectCollection entryEntity, String invoiceTypeStr, String dateRange) {

        DynamicObject item = entryEntity.addNew();
        item.set("detailtaskno", NumberGenerateUtil.generateByPrefixWithRandom(BATCH_NO_PRE, 20));
        item.set("detailinvoicetype", invoiceTypeStr);
        item.set("detailinvoicedate", dateRange);

        item.set("detailexecutionstatus", "0");
    }

    private static String getBatchNo() {
        return NumberGenerateUtil.generateByPrefixWithRandom(BATCH_NO_PRE, 8);
    }

    /**
     * Example: ",A,B" becomes "A,B" and splits into ["A","B"]. For ",,,", the text left after the
     * strip splits into an empty array because trailing empty strings are dropped, and that raises
     * the same error as empty input.
     */
    private static String[] checkInvoiceType(String invoiceType) {
//        核验发票类型
        if (StringUtils.isEmpty(invoiceType)) {
            throw new KDBizException(ResManager.loadKDString("请选择“发票种类”。", "HistoryInvoiceDataImportService_1", "imc-sim-service", new Object[0]));
        }
        if (invoiceType.startsWith(",")) {
            invoiceType = invoiceType.substring(1);
        }
        String[] invoiceTypeArr = invoiceType.split(",");
        if (invoiceTypeArr.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择“发票种类”。", "HistoryInvoiceDataImportService_1", "imc-sim-service", new Object[0]));
        }
        return invoiceTypeArr;
    }

    /**
     * Works like saveHistoryImportTaskData, but for file-download tasks: same seller unwrapping,
     * same empty-collection error and one batch save.
     */
    public static void saveInvoiceFileDownloadTaskData(DynamicObjectCollection epInfos, String dataType, String invoiceType, String downloadChannel, String issueAccount, List<String> dateRangeList) {
        if (epInfos != null && !epInfos.isEmpty()) {
            List<DynamicObject> dataList = new ArrayList<>(epInfos.size());
            for (DynamicObject epInfoMul : epInfos) {
                DynamicObject epInfo = epInfoMul.getDynamicObject("fbasedataId");
                DynamicObject dynamicObject = getInvoiceFileTaskData(epInfo, dataType, invoiceType, downloadChannel, issueAccount, dateRangeList);
                dataList.add(dynamicObject);
            }
            ImcSaveServiceHelper.save(dataList);
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择“销方信息”。", "HistoryInvoiceDataImportService_0", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * Whatever dataType holds, a row with its own task number is added for each date range and
     * invoice type. issueAccount is stored as passed, with no default lookup.
     */
    public static DynamicObject getInvoiceFileTaskData(DynamicObject epInfo, String dataType, String invoiceType, String downloadChannel, String issueAccount, List<String> dateRangeList) {
//        核验发票类型
        String[] invoiceTypeArr = checkInvoiceType(invoiceType);

        String importMethod = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_import");
        setBaseData(dynamicObject, dataType, invoiceType, importMethod, epInfo);
        dynamicObject.set("downloadchannel", downloadChannel);
        // Replaces the null import method that setBaseData wrote.
        dynamicObject.set("importmethod", "1");
        dynamicObject.set("issueaccount", issueAccount);
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        for (String dateRange : dateRangeList) {

            for (String invoiceTypeStr : invoiceTypeArr) {
                setEntryEntityDataWithTaskNo(entryEntity, invoiceTypeStr, dateRange);
            }
        }
        return dynamicObject;
    }
}
