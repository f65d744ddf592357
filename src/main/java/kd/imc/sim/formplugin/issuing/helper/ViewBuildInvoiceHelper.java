/*
 * Rebuilds an invoice DynamicObject from an invoicing form and validates it before issue.
 * buildInvoiceByView is the main path. It copies header fields that have a matching control on the
 * form, turns the item JSON into item rows while summing amount and tax, and fills the special
 * entries (deductions, freight, travellers, vehicle and vessel tax, estate sales, co-buyers,
 * extra) from the page cache or the form model. It then pushes item tax adjustments back to linked
 * original bills, fills main data and runs the check services. The static deal* methods read JSON
 * cached under fixed page-cache keys, while the copy* methods validate entries on one invoice
 * object and copy them onto another; failures surface as MsgException with a localized message.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.AllELqInvoiceConstant;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.util.BeanUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no state; the static methods can be called on their own, while buildInvoiceByView and the
 * private helpers it calls need an instance.
 */
public class ViewBuildInvoiceHelper {

    /**
     * 构建货物运输明细的数据<br/>
     * @param plugin 插件
     * @param waitInvoiceDynamicObject 待开具数据
     */
    public static void dealFreightItems(AbstractFormPlugin plugin, DynamicObject waitInvoiceDynamicObject) {
        // Only special type E04 is rebuilt here; for any other type the freights entry keeps
        // whatever rows it already had and is not cleared.
        if (!"E04".equals(waitInvoiceDynamicObject.getString("specialtype"))) {
            return;
        }
        // The freight rows arrive as a JSON array string cached under freightItem. The entry is
        // cleared first so the result mirrors the cache, and a missing or empty cache value leaves
        // the entry with no rows.
        String freights = plugin.getPageCache().get("freightItem");
        DynamicObjectCollection freightItems = waitInvoiceDynamicObject.getDynamicObjectCollection("freights");
        freightItems.clear();
        if (StringUtils.isNotEmpty(freights)) {
            JSONArray dedcArray = JSONObject.parseArray(freights);
            int rowIndex = 1;
            // Each array element is cast to JSONObject, and its values are copied as-is with no
            // required-field check, so a missing key gives a null field on the row.
            for (Object o : dedcArray) {
                JSONObject row = (JSONObject) o;
                DynamicObject item = freightItems.addNew();
                item.set("startplace", row.get("startplace"));
                item.set("endplace", row.get("endplace"));
                item.set("transporttype", row.get("transporttype"));
                item.set("licenseplate", row.get("licenseplate"));
                item.set("transportgoods", row.get("transportgoods"));
                rowIndex++;
            }
        }
    }

    /**
     * 代收车船税处理
     * @param plugin 插件
     * @param invoiceDynamicObject 待开具数据
     */
    public static void dealVesselShipItems(AbstractFormPlugin plugin, DynamicObject invoiceDynamicObject) {
        // For E07 the unit rule runs before the cached vessel rows are read, so a wrong item unit
        // fails first and reports the bill number.
        if ("E07".equals(invoiceDynamicObject.getString("specialtype"))) {
            String billNo = invoiceDynamicObject.getString("billno");
            // 发票明细 DynamicObjectCollection类型
            DynamicObjectCollection itemObjectCollection = invoiceDynamicObject.getDynamicObjectCollection("items");
            // 明细单位校验
            for (DynamicObject itemObject : itemObjectCollection) {
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                // ● 代收车船税，单位栏目必须选择为 辆
                if (("2".equals(rowtype) || "0".equals(rowtype)) && !"辆".equals(unit)) {
                    String errorMsg = String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo);
                    throw new MsgException(errorMsg);
                }
            }

            // Rows come from page-cache key vesselShipItem. Existing entry rows are dropped first,
            // so calling this again never duplicates them.
            String vesselShipList = plugin.getPageCache().get("vesselShipItem");
            DynamicObjectCollection vesselShipCollection = invoiceDynamicObject.getDynamicObjectCollection("vehichevesselships");
            if (!vesselShipCollection.isEmpty()) {
                vesselShipCollection.clear();
            }
            // A null, blank or literal empty-array cache value counts as no detail data and is
            // rejected with the bill number in the message.
            if ((StringUtils.isBlank(vesselShipList) || "[]".equals(vesselShipList))) {
                String errorMsg = String.format(ResManager.loadKDString("特殊票种类型为：“代收车船税”明细数据不能为空。", "BillValidaterHelper_134", "imc-sim-service", new Object[0]), billNo);
                throw new MsgException(errorMsg);
            }
            if (StringUtils.isNotEmpty(vesselShipList)) {
                JSONArray jsonArray = JSONObject.parseArray(vesselShipList);
                // checkVesselShipIsAllNull throws by itself when any row's amount is missing or
                // not numeric, so those messages come before the per-field check in the loop
                // below.
                boolean flag = checkVesselShipIsAllNull(jsonArray);
                if (flag) {
                    String errorMsg = String.format(ResManager.loadKDString("特殊票种类型为：“代收车船税”明细数据不能为空。", "BillValidaterHelper_134", "imc-sim-service", new Object[0]), billNo);
                    throw new MsgException(errorMsg);
                }
                for (Object object : jsonArray) {
                    JSONObject jsonObject = (JSONObject)object;
                    String policyNo = jsonObject.getString("policyno");
                    String vehiclecode = jsonObject.getString("vehiclecode");
                    String shipsNo   = jsonObject.getString("shipsno");
                    String perioddate = jsonObject.getString("perioddate");
                    BigDecimal vehiclevesselamount = jsonObject.getBigDecimal("vehiclevesselamount");
                    BigDecimal vehiclelateamount = jsonObject.getBigDecimal("vehiclelateamount");
                    BigDecimal vehicletotalamount = jsonObject.getBigDecimal("vehicletotalamount");

                    // ● 代收车船税，保险单号、车牌号/船舶登记号、金额、实缴金额等为必填项
                    Object[] array = {policyNo, vehiclecode, shipsNo, perioddate, vehiclevesselamount, vehiclelateamount,vehicletotalamount};
                    // All seven values must be non-blank; the first blank one stops the build with
                    // the generic required-fields message, which does not name the row.
                    for (Object element : array) {
                        if (StringUtils.isBlank(element)) {
                            String errorMsg = ResManager.loadKDString("特殊票种类型为“代收车船税”时，“保险单号”、“车牌号/船舶登记号”、“金额”等特定信息不能为空。", "BillValidaterHelper_135", "imc-sim-service", new Object[0]);
                            throw new MsgException(errorMsg);
                        }
                    }

                    // The period text is stored as-is and is also split below into start and end
                    // dates.
                    DynamicObject vesselShipItem = vesselShipCollection.addNew();
                    vesselShipItem.set("policyno", policyNo);
                    vesselShipItem.set("vehiclecode", vehiclecode);
                    vesselShipItem.set("perioddate", perioddate);

                    // The period is a start and an end separated by a single space, each read with
                    // the yyyy-MM pattern. A value with no space yields a null end and fails the
                    // check. Two spaces in a row yield an empty second segment and also fail. Any
                    // segment after the second is ignored.
                    String[] periodDateArray = perioddate.split(" ");
                    String periodStartDate = periodDateArray[0];
                    String periodEndDate = periodDateArray.length > 1 ? periodDateArray[1] : null;
                    if (StringUtils.isBlank(periodStartDate) || StringUtils.isBlank(periodEndDate)){
                        String errorMsg = ResManager.loadKDString("特殊票种类型为“代收车船税”时，“税款所属期”不能为空。", "BillValidaterHelper_137", "imc-sim-service", new Object[0]);
                        throw new MsgException(errorMsg);
                    }
                    vesselShipItem.set("periodstartdate", DateUtils.stringToDate(periodStartDate,"yyyy-MM"));
                    vesselShipItem.set("periodenddate", DateUtils.stringToDate(periodEndDate,"yyyy-MM"));
                    vesselShipItem.set("shipsno", shipsNo);
                    vesselShipItem.set("vehiclevesselamount", vehiclevesselamount);
                    vesselShipItem.set("vehiclelateamount", vehiclelateamount);
                    vesselShipItem.set("vehicletotalamount", vehicletotalamount);

                }
            }
        }
    }

    /**
     * 旅客明细的数据<br/>
     * @param plugin 插件
     * @param invoiceDynamicObject 待开具数据
     */
    public static void dealTravelrItems(AbstractFormPlugin plugin, DynamicObject invoiceDynamicObject) {
        // E09 allows at most one goods row (row type 0 or 2); discount or other row types are not
        // counted toward this limit.
        if ("E09".equals(invoiceDynamicObject.getString("specialtype"))) {
            DynamicObjectCollection itemObjectCollection = invoiceDynamicObject.getDynamicObjectCollection("items");
            int count = countItemNumMethod(itemObjectCollection);
            if (count > 1) {
                String errorMsg = ResManager.loadKDString("旅客运输特殊票种，只支持填写一行商品明细。", "BillValidaterHelper_129", "imc-sim-service",new Object[0]);
                throw new MsgException(errorMsg);
            }

            //原始旅客明细
            String travelerList = plugin.getPageCache().get("travelerItem");
            DynamicObjectCollection travelerCollection = invoiceDynamicObject.getDynamicObjectCollection("travelers");
            // 删除原有旅客运输明细
            if (!travelerCollection.isEmpty()) {
                travelerCollection.clear();
            }
            if (StringUtils.isNotEmpty(travelerList)) {
                JSONArray jsonArray = JSONObject.parseArray(travelerList);
                boolean flag = checkTravelerIsAllNull(jsonArray);
                // An all-blank traveller table is accepted silently; because the entry was cleared
                // above, the invoice then carries no traveller rows at all.
                if(flag){
                    // 旅客明细全部为空时不处理
                    return;
                }
                // Once at least one row holds data, every row is copied, including any blank rows
                // mixed in; no field is required at this point.
                for (Object object : jsonArray) {
                    JSONObject jsonObject = (JSONObject) object;
                    String traveler = jsonObject.getString("traveler");
                    String startPlace = jsonObject.getString("travelerstartplace");
                    String endPlace = jsonObject.getString("travelerendplace");
                    String transportType = jsonObject.getString("travelertransporttype");
                    String cardNo = jsonObject.getString("travelercardno");
                    String cardType = jsonObject.getString("travelercardtype");
                    String seatClass = jsonObject.getString("travelerseatclass");
                    String travelDate = jsonObject.getString("traveldate");

                    DynamicObject travelerItem = travelerCollection.addNew();
                    travelerItem.set("traveler", traveler);
                    travelerItem.set("travelerstartplace", startPlace);
                    travelerItem.set("travelerendplace", endPlace);
                    travelerItem.set("travelertransporttype", transportType);
                    travelerItem.set("travelercardno", cardNo);
                    travelerItem.set("travelercardtype", cardType);
                    travelerItem.set("travelerseatclass", seatClass);
                    // Only the travel date is converted into a Date; the other fields keep the
                    // text as cached.
                    travelerItem.set("traveldate", DateUtils.stringToDate(travelDate));
                }
            }
        }
    }

    /**
     * Counts rows whose rowtype is 0 or 2, the goods rows that the one-row and unit rules look at;
     * a null or empty collection gives 0. For rows with types 0, 1 and 2 the count is 2.
     */
    public static int countItemNumMethod(DynamicObjectCollection itemObjectCollection){
        int count = 0;
        if (itemObjectCollection != null && !itemObjectCollection.isEmpty()) {
            for (DynamicObject dynamicObject : itemObjectCollection) {
                String rowtype = dynamicObject.getString("rowtype");
                if ("0".equals(rowtype) || "2".equals(rowtype)){
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 检查代收车船税明细行是否全空
     * @param jsonArray 前台明细json
     * @return 所有明细行均为空时返回true
     */
    private static boolean checkVesselShipIsAllNull(JSONArray jsonArray){

        // For each row, the three amount fields are checked first for presence and numeric form,
        // throwing on the first failure. Then the row counts as blank when all seven values are
        // blank. The result is true only when the array is non-empty and every row counted as
        // blank; an empty array gives false.
        int num = 0;
        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject)object;
            String policyNo = jsonObject.getString("policyno");
            String vehiclecode = jsonObject.getString("vehiclecode");
            String shipsNo   = jsonObject.getString("shipsno");
            String perioddate = jsonObject.getString("perioddate");
            BigDecimal vehiclevesselamount = null;
            BigDecimal vehiclelateamount = null;
            BigDecimal vehicletotalamount = null;

            // An empty string and a missing key are both rejected here, with the same
            // required-fields text used by the caller.
            if("".equals(jsonObject.get("vehiclevesselamount")) || jsonObject.get("vehiclevesselamount") == null ){
                String errorMsg = ResManager.loadKDString("特殊票种类型为“代收车船税”时，“保险单号”、“车牌号/船舶登记号”、“金额”等特定信息不能为空。", "BillValidaterHelper_135", "imc-sim-service", new Object[0]);
                throw new MsgException(errorMsg);
            }
            if("".equals(jsonObject.get("vehiclelateamount")) || jsonObject.get("vehiclelateamount") == null){
                String errorMsg = ResManager.loadKDString("特殊票种类型为“代收车船税”时，“保险单号”、“车牌号/船舶登记号”、“金额”等特定信息不能为空。", "BillValidaterHelper_135", "imc-sim-service", new Object[0]);
                throw new MsgException(errorMsg);
            }

            if("".equals(jsonObject.get("vehicletotalamount")) || jsonObject.get("vehicletotalamount") == null){
                String errorMsg = ResManager.loadKDString("特殊票种类型为“代收车船税”时，“保险单号”、“车牌号/船舶登记号”、“金额”等特定信息不能为空。", "BillValidaterHelper_135", "imc-sim-service", new Object[0]);
                throw new MsgException(errorMsg);
            }

            // Numeric form is checked through checkAmountRule before getBigDecimal, so text such
            // as abc becomes a user message instead of a parse exception.
            if(!checkAmountRule(jsonObject.get("vehiclevesselamount"))){
                throw new MsgException(ResManager.loadKDString("特殊票种类型为“代收车船税”时，金额相关字段应是数字。", "BillValidaterHelper_136", "imc-sim-service", new Object[0]));
            }else{
                vehiclevesselamount = jsonObject.getBigDecimal("vehiclevesselamount");
            }
            if(!checkAmountRule(jsonObject.get("vehiclelateamount"))){
                throw new MsgException(ResManager.loadKDString("特殊票种类型为“代收车船税”时，金额相关字段应是数字。", "BillValidaterHelper_136", "imc-sim-service", new Object[0]));
            }else{
                vehiclelateamount = jsonObject.getBigDecimal("vehiclelateamount");
            }

            if(!checkAmountRule(jsonObject.get("vehicletotalamount"))){
                throw new MsgException(ResManager.loadKDString("特殊票种类型为“代收车船税”时，金额相关字段应是数字。", "BillValidaterHelper_136", "imc-sim-service", new Object[0]));
            }else{
                vehicletotalamount = jsonObject.getBigDecimal("vehicletotalamount");
            }

            // ● 代收车船税，保险单号、车牌号/船舶登记号、金额、实缴金额等为必填项
            Object[] array = {policyNo, vehiclecode, shipsNo, perioddate, vehiclevesselamount, vehiclelateamount,vehicletotalamount};
            int count = 0;
            for (Object element : array) {
                if (StringUtils.isBlank(element)) {
                    count++;
                }
            }
            // A row counts as blank only when every one of the seven values is blank; a single
            // filled field keeps it out of the count.
            if(array.length == count){
                num++;
            }

        }
        // The num > 0 test keeps an empty array from counting as all blank. For three rows of
        // which two are blank, num is 2 against size 3 and the result is false.
        if (num > 0 && num == jsonArray.size()) {
            return true;
        }
        return false;
    }

    /**
     * Accepts any value whose string form Double.parseDouble can read, so 12.5 and -3 pass while
     * abc and null fail; the parsed number itself is discarded.
     */
    private static boolean checkAmountRule(Object amountObject) {
        if (amountObject == null){
            return false;
        }
        try {
            Double.parseDouble(amountObject.toString());
            return true;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * 检查旅客明细行是否可以跳过
     * @param jsonArray 前台旅客明细json
     * @return 所有明细行均为空时返回true
     */
    private static boolean checkTravelerIsAllNull(JSONArray jsonArray){
        // Same counting rule as the vessel check but with no amount checks: eight text fields per
        // row. The result is true only for a non-empty array whose rows are all fully blank. For
        // two rows where one has only a traveller name, num is 1 and the result is false.
        int num = 0;
        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) object;
            String traveler = jsonObject.getString("traveler");
            String startPlace = jsonObject.getString("travelerstartplace");
            String endPlace = jsonObject.getString("travelerendplace");
            String transportType = jsonObject.getString("travelertransporttype");
            String cardNo = jsonObject.getString("travelercardno");
            String cardType = jsonObject.getString("travelercardtype");
            String seatClass = jsonObject.getString("travelerseatclass");
            String travelDate = jsonObject.getString("traveldate");

            String[] array = {traveler, cardType, cardNo, travelDate, startPlace, endPlace, transportType, seatClass};
            int count = 0;
            for (String element : array) {
                if (StringUtils.isBlank(element)) {
                    count++;
                }
            }
            if(array.length == count){
                num++;
            }
        }
        if (num > 0 && num == jsonArray.size()) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the target entry named by key with copies of the source rows, in source order,
     * passing false as the third argument of DynamicObjectUtil.copyDynamicObject. The target entry
     * is cleared even when the source entry is empty, so an empty source leaves the target with no
     * rows.
     */
    public static void copySpecialItems(DynamicObject viewInvoice, DynamicObject waitInv, String key) {
        DynamicObjectCollection waitFreights = waitInv.getDynamicObjectCollection(key);
        waitFreights.clear();
        DynamicObjectCollection viewFreights = viewInvoice.getDynamicObjectCollection(key);
        for (DynamicObject viewFreight : viewFreights) {
            DynamicObject item = waitFreights.addNew();
            DynamicObjectUtil.copyDynamicObject(viewFreight, item, false);
        }
    }


    public static void copyCezsItems(DynamicObject viewInvoice, DynamicObject waitInv) {
        // Runs only for the all-electric deduction taxed type, judged on waitInv; for other taxed
        // types the deductions on waitInv stay as they are.
        if(!TaxedTypeEnum.all_e_deduction.getValue().equals(waitInv.getString("taxedtype"))){
            return;
        }
        //差额明细校验日期
        DynamicObjectCollection deducItems = waitInv.getDynamicObjectCollection("deductions");
        // The date check reads waitInv's existing rows, which copySpecialItems then replaces with
        // viewInvoice's rows. A bad date reports its 1-based row number, e.g. index 0 is reported
        // as row 1.
        for (int i = 0; i < deducItems.size(); i++) {
            DynamicObject row = (DynamicObject) deducItems.get(i);
            if (StringUtils.isNotBlank(row.getString("invoicedate"))) {
                try {
                    DateUtils.stringToDate(row.getString("invoicedate"), "yyyy-MM-dd");
                } catch (Exception e) {
                    throw new MsgException(String.format(ResManager.loadKDString("差额明细第%s行日期格式有误,格式为yyyy-MM-dd。", "ViewBuildInvoiceHelper_5", "imc-sim-service", new Object[0]),(i+1)));
                }
            }
        }
        copySpecialItems(viewInvoice, waitInv, "deductions");
    }

    public static void copyTravelerItems(DynamicObject viewInvoice, DynamicObject waitInv) {
        // Only E09 on viewInvoice proceeds; the one-goods-row rule is checked on viewInvoice's
        // items before its travellers replace those on waitInv.
        if(!"E09".equals(viewInvoice.getString("specialtype"))){
            return;
        }
        // 发票明细 DynamicObjectCollection类型
        DynamicObjectCollection itemObjectCollection = viewInvoice.getDynamicObjectCollection("items");
        int count = countItemNumMethod(itemObjectCollection);
        if (count > 1) {
            String errorMsg = ResManager.loadKDString("旅客运输特殊票种，只支持填写一行商品明细。", "BillValidaterHelper_129", "imc-sim-service",new Object[0]);
            throw new MsgException(errorMsg);
        }
        copySpecialItems(viewInvoice, waitInv, "travelers");
    }

    public static void copyVesselItems(DynamicObject viewInvoice, DynamicObject waitInv) {
        // E07 checks run only inside this block, but the copy after it runs for every special
        // type, so vehichevesselships on waitInv is replaced by viewInvoice's rows whenever no
        // exception is thrown.
        if ("E07".equals(viewInvoice.getString("specialtype"))) {
            String billNo = viewInvoice.getString("billno");
            // 发票明细 DynamicObjectCollection类型
            DynamicObjectCollection viewItems = viewInvoice.getDynamicObjectCollection("items");
            for (DynamicObject itemObject : viewItems) { // 明细单位校验
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                if (("2".equals(rowtype) || "0".equals(rowtype)) && !"辆".equals(unit)) { // ● 代收车船税，单位栏目必须选择为 辆
                    String errorMsg = String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo);
                    throw new MsgException(errorMsg);
                }
            }
            // Unlike dealVesselShipItems, this reads rows already stored on viewInvoice, so the
            // period bounds are checked as stored Date fields rather than parsed from text.
            DynamicObjectCollection vesselShipCollection = viewInvoice.getDynamicObjectCollection("vehichevesselships");
            if(vesselShipCollection.isEmpty()){
                String errorMsg = String.format(ResManager.loadKDString("特殊票种类型为：“代收车船税”明细数据不能为空。", "BillValidaterHelper_134", "imc-sim-service", new Object[0]), billNo);
                throw new MsgException(errorMsg);
            }
            for (DynamicObject vesselShipItem : vesselShipCollection) {
                String policyNo = vesselShipItem.getString("policyno");
                String vehiclecode = vesselShipItem.getString("vehiclecode");
                String shipsNo = vesselShipItem.getString("shipsno");
                String perioddate = vesselShipItem.getString("perioddate");
                BigDecimal vehiclevesselamount = vesselShipItem.getBigDecimal("vehiclevesselamount");
                BigDecimal vehiclelateamount = vesselShipItem.getBigDecimal("vehiclelateamount");
                BigDecimal vehicletotalamount = vesselShipItem.getBigDecimal("vehicletotalamount");
                Object[] array = {policyNo, vehiclecode, shipsNo, perioddate, vehiclevesselamount, vehiclelateamount, vehicletotalamount};
                for (Object element : array) {
                    if (StringUtils.isBlank(element)) {
                        String errorMsg = ResManager.loadKDString("特殊票种类型为“代收车船税”时，“保险单号”、“车牌号/船舶登记号”、“金额”等特定信息不能为空。", "BillValidaterHelper_135", "imc-sim-service", new Object[0]);
                        throw new MsgException(errorMsg);
                    }
                }
                Date periodStartDate = vesselShipItem.getDate("periodstartdate");
                Date periodEndDate = vesselShipItem.getDate("periodenddate");
                if (StringUtils.isBlank(periodStartDate) || StringUtils.isBlank(periodEndDate)){
                    String errorMsg = ResManager.loadKDString("特殊票种类型为“代收车船税”时，“税款所属期”不能为空。", "BillValidaterHelper_137", "imc-sim-service", new Object[0]);
                    throw new MsgException(errorMsg);
                }
            }
        }
        copySpecialItems(viewInvoice, waitInv, "vehichevesselships");
    }

    /**
     * 根据界面数据重新构建发票信息
     *
     * @param view          开票页面视图
     * @param itemJsonArray 发票明细json
     * @return DynamicObject
     */
    public DynamicObject buildInvoiceByView(AbstractFormPlugin plugin, IFormView view, String itemJsonArray, String entityName) {
        // An empty item JSON string is rejected before anything else is built, so the object below
        // is never created for it.
        if (StringUtils.isEmpty(itemJsonArray)) {
            throw new MsgException(ResManager.loadKDString("请填写明细行信息", "ViewBuildInvoiceHelper_0", "imc-sim-service", new Object[0]));
        }

        // A new object of entityName is created each time; nothing is loaded from a stored record,
        // and every field comes from the form, the page cache or the defaults set below.
        DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        IDataEntityType entityType = invoiceDynamicObject.getDataEntityType();

        // Lease dates are copied ahead of the generic loop. Any exception here is swallowed,
        // leaving those fields unset so the build continues.
        try {
            invoiceDynamicObject.set("endleasedate", plugin.getView().getModel().getValue("endleasedate"));
            invoiceDynamicObject.set("startleasedate", plugin.getView().getModel().getValue("startleasedate"));
        } catch (Exception ignored) {}

        //  构建发票主数据
        DataEntityPropertyCollection collect = entityType.getProperties();
        // Copies each header property that has a control of the same name on the plugin's form.
        // Entry properties are skipped because their rows are built separately further down.
        for (IDataEntityProperty property : collect) {
            String field = property.getName();
            Control control = plugin.getControl(field);
            if (control != null && !(property instanceof EntryProp)) {
                invoiceDynamicObject.set(field, view.getModel().getValue(field));
            }
        }

        // 客户端需要使用id重新定位找到前端开票页面
        if(!StringUtils.isEmpty(plugin.getPageCache().get("invoiceBatchFid"))){
            // The cached value must parse as a long. It becomes the invoice id, which
            // taxAdjustAndEditOriginal later uses to find relation rows.
            invoiceDynamicObject.set("id", Long.parseLong(plugin.getPageCache().get("invoiceBatchFid")));
        }

        // The four red-letter reference fields are copied only when the form holds a non-empty
        // original invoice code.
        if(!StringUtils.isEmpty(view.getModel().getValue("originalinvoicecode").toString())) {
            invoiceDynamicObject.set("originalinvoicecode",view.getModel().getValue("originalinvoicecode"));
            invoiceDynamicObject.set("originalinvoiceno",view.getModel().getValue("originalinvoiceno"));
            invoiceDynamicObject.set("originalinvoicetype",view.getModel().getValue("originalinvoicetype"));
            invoiceDynamicObject.set("redreason",view.getModel().getValue("redreason"));
        }

        invoiceDynamicObject.set("iselepaper",view.getModel().getValue("iselepaper"));

        //采购员开票时，买卖方信息反转
        IssueInvoiceService.reverseBuyerSellerByPurchase(invoiceDynamicObject);

        //判断是否非查验
        boolean isCheckDevice = StringUtils.isEmpty(plugin.getPageCache().get("invoiceBatchFid"));

        //基础参数校验
        invoiceDynamicObject.set("orgid", view.getModel().getValue("orgid")); //组装组织
        // isCheckDevice is true when no invoiceBatchFid is cached. checkBaseParams reports failure
        // as a non-empty error text rather than by throwing.
        String errorMsg = InvoiceCheckService.checkBaseParams(invoiceDynamicObject, isCheckDevice);
        if (!StringUtils.isEmpty(errorMsg))
            throw new MsgException(errorMsg);

        //  构建明细数据
        JSONArray itemJSONArray = JSON.parseArray(itemJsonArray);
        // Amount and tax are summed exactly from the row strings. For rows 100.00/13.00 and
        // 50.00/6.50 the sums become 150.00 and 19.50, and totalamount further down becomes
        // 169.50.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        // taxAdjustAndEditOriginal skips all of its work when this id is 0.
        Long invoiceId = invoiceDynamicObject.getLong("id");
        DynamicObjectCollection invoiceItemList = invoiceDynamicObject.getDynamicObjectCollection("items");
        // String.valueOf turns a null form value into the text null, which matches none of the
        // special-type or invoice-type codes tested later.
        String specialType = String.valueOf(view.getModel().getValue("specialtype"));
        String invoiceType = String.valueOf(view.getModel().getValue("invoicetype"));
        //明细id及其调整值的映射
        Map<Long,BigDecimal> itemIdMap=new HashMap<>();
        // Each JSON row becomes one item row in the same order, and errors for row index i report
        // row i + 1.
        for (int i = 0; i < itemJSONArray.size(); i++) {
            DynamicObject invoiceItemDynamicObject = invoiceItemList.addNew();
            JSONObject itemJson = itemJSONArray.getJSONObject(i);
            String xmje = itemJson.getString("xmje");
            String se = itemJson.getString("se");
            String num = itemJson.getString("xmsl");
            String price = itemJson.getString("xmdj");
            String unit = itemJson.getString("xmdw");
            String rowType = itemJson.getString("xmlx");
            try {
                // Any failure from the vehicle item check is rewrapped as MsgException carrying
                // only the original message.
                InvoiceCheckService.checkVehicleItem(specialType, invoiceType, rowType, i, num, price, unit);
            } catch (Exception e) {
                throw new MsgException(e.getMessage());
            }
            // Unit price and quantity must be both filled or both blank; either one alone is
            // rejected with its row number.
            if (StringUtils.isBlank(num) && StringUtils.isNotBlank(price)) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细单价不为空，数量为空", "ViewBuildInvoiceHelper_1", "imc-sim-service", new Object[0]),i + 1));
            }
            if (StringUtils.isBlank(price) && StringUtils.isNotBlank(num)) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细单价为空，数量不为空", "ViewBuildInvoiceHelper_2", "imc-sim-service", new Object[0]),i + 1));
            }
            // xmje and se must be non-empty. Both then go through new BigDecimal, so they must be
            // plain decimal text.
            if (StringUtils.isEmpty(xmje)) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细金额不能为0", "ViewBuildInvoiceHelper_3", "imc-sim-service", new Object[0]),i + 1));
            }
            if (StringUtils.isEmpty(se)) {
                throw new MsgException(String.format(ResManager.loadKDString("第%d行明细税额不能为空", "ViewBuildInvoiceHelper_4", "imc-sim-service", new Object[0]),i + 1));
            }

            //减按征税的，优惠政策必须是按5%简易征收减按1.5%计征
            if (!AllEPrivilegeTypeEnum.T_10.getName().equals(itemJson.getString("zzstsgl"))
                    && TaxedTypeEnum.all_e_reduced_tax.getValue().equals(view.getModel().getValue("taxedtype"))) {
                // This runs per row, so under a reduced-tax header one row whose policy is not
                // T_10 rejects the whole invoice. The error code comes from ApiErrCodeEnum.ERROR.
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("减按征税，优惠政策必须是按5%简易征收减按1.5%计征", "ViewBuildInvoiceHelper_8", "imc-sim-service", new Object[0]));
            }

            BigDecimal xmjeBigDecimal = new BigDecimal(xmje);
            BigDecimal seBigDecimal = new BigDecimal(se);
            totalAmount = totalAmount.add(xmjeBigDecimal);
            totalTax = totalTax.add(seBigDecimal);
            // 发票明细设值
            buildItemData(i, invoiceItemDynamicObject, itemJson);
            // Only rows carrying both an id and adjustedData feed the adjustment map; a later row
            // with the same id overwrites the earlier entry.
            if(itemJson.get("id")!=null&&itemJson.get("adjustedData")!=null) {
                itemIdMap.put(itemJson.getLong("id"), itemJson.getBigDecimal("adjustedData"));
            }
        }
        // 差额明细回显
        dealCEZSItems(plugin, invoiceDynamicObject);
        // 货物运输机劳务明细
        dealFreightItems(plugin, invoiceDynamicObject);
        //构造旅客运输特殊数据
        dealTravelrItems(plugin, invoiceDynamicObject);
        //代收车船税明细
        dealVesselShipItems(plugin, invoiceDynamicObject);

        //根据明细调整值修改原始单据的税差额
        taxAdjustAndEditOriginal(invoiceId,itemIdMap);

        // 处理房地产销售明细行和共同购买方明细行
        dealEstateSalesItemsAndCobuyerItems(plugin, invoiceDynamicObject, invoiceType, specialType);

        // 处理额外数据
        rebuildExtraItems(view, invoiceDynamicObject);

        //填充清单货物（超过8行的默认清单货物）
        String inventoryMark = null;
        // Any exception while reading inventorymark, including a non-String value, is swallowed
        // and leaves null.
        try {
            inventoryMark = (String)view.getModel().getValue("inventorymark");
        } catch (Exception ignored){}
        // More than 8 items always forces 1. Up to 8 items keeps the form value, or 0 when it is
        // null. For example, 9 rows give 1, 5 rows with null give 0, and 5 rows with 1 stay 1.
        if (null == inventoryMark && invoiceItemList.size() <= 8) {
            inventoryMark = "0";
        }
        if (invoiceItemList.size() > 8) {
            inventoryMark = "1";
        }
        invoiceDynamicObject.set("inventorymark", inventoryMark);

        // A cached qdhp of 1 forces list mode regardless of the item count or form value.
        if("1".equals(view.getPageCache().get("qdhp"))){
            invoiceDynamicObject.set("inventorymark", "1");
        }

        // totalamount holds amount plus tax, while invoiceamount holds the amount sum alone.
        invoiceDynamicObject.set("totalamount", totalAmount.add(totalTax));
        invoiceDynamicObject.set("invoiceamount", totalAmount);
        invoiceDynamicObject.set("totaltax", totalTax);

        // 构建主数据
        buildInvoiceMainData(view, invoiceDynamicObject);

        // 校验数据
        errorMsg = InvoiceCheckService.checkParams(invoiceDynamicObject, isCheckDevice);
        // The full parameter check runs after buildInvoiceMainData, so it sees the issue type,
        // special-type default and taxed type that method sets.
        if (!StringUtils.isEmpty(errorMsg)){
            throw new MsgException(errorMsg);
        }

        // 全电特殊票种校验
        this.checkAllEleSpecialFields(invoiceDynamicObject);

        // 基于界面加载的数据-额外信息分录最终核对
        errorMsg = InvoiceCheckService.checkExtraItems(invoiceDynamicObject);
        // The extra entries rebuilt from the form are checked last. Each of the three checks stops
        // the build at its first non-empty error text.
        if (!StringUtils.isEmpty(errorMsg)){
            throw new MsgException(errorMsg);
        }

        // The invoice is returned unsaved. Original bills and relation rows, however, may already
        // have been saved by taxAdjustAndEditOriginal during this call.
        return invoiceDynamicObject;
    }

    /**
     * 重新构建额外信息分录
     */
    public static void rebuildExtraItems(IFormView view, DynamicObject invoiceDynamicObject) {
        // The invoice's extra entry is cleared and refilled with copies of every row on the form's
        // extra entry, so rows removed on the form disappear from the invoice.
        DynamicObjectCollection extraItems = view.getModel().getEntryEntity("extra");
        DynamicObjectCollection invExtraItems = invoiceDynamicObject.getDynamicObjectCollection("extra");
        invExtraItems.clear();
        for (DynamicObject extraItem : extraItems) {
            DynamicObject newExtraItem = invExtraItems.addNew();
            DynamicObjectUtil.copyDynamicObject(extraItem, newExtraItem);
        }
    }

    /**
     * 处理房地产销售明细行和共同购买方明细行
     *
     * @param plugin               插件
     * @param invoiceDynamicObject 发票数据
     * @param invoiceType          发票类型
     * @param specialType          特殊票种
     */
    private void dealEstateSalesItemsAndCobuyerItems(AbstractFormPlugin plugin, DynamicObject invoiceDynamicObject, String invoiceType, String specialType) {
        // 处理房地产销售明细行
        if (InvoiceUtils.isAllEInvoice(invoiceType) && ("E05".equals(specialType) || "E06".equals(specialType))) {
            //房地产销售明细
            DynamicObjectCollection estatesales = invoiceDynamicObject.getDynamicObjectCollection("estatesales");
            // Only all-electric E05 or E06 invoices get estate rows. The entry is cleared, then
            // refilled from the form's estatesales entry one row at a time.
            estatesales.clear();
            DynamicObjectCollection salesEntity = plugin.getView().getModel().getEntryEntity("estatesales");
            // 找到构建主体key，复制一份避免修改公共常量
            List<String> estateProperties = new ArrayList<>(AllELqInvoiceConstant.ESTATETRING);
            // E05 appends the sale fields and E06 the lease fields to the shared list. Each field
            // is read from the form at row i by the same name.
            if ("E05".equals(specialType)) {
                estateProperties.addAll(AllELqInvoiceConstant.ESTATESALESTRING);
            }
            if ("E06".equals(specialType)) {
                estateProperties.addAll(AllELqInvoiceConstant.ESTATELEASESTRING);
            }
            // 查看有多少条记录
            for (int i = 0; i < salesEntity.size(); i++) {
                DynamicObject estatesale = estatesales.addNew();
                // seq is 0-based here, matching the form row index used for the reads.
                estatesale.set("seq", i);
                // 看有多少个字段
                for (String s : estateProperties) {
                    estatesale.set(s, plugin.getView().getModel().getValue(s, i));
                }
            }
        }

        // 处理共同购买方分录，需要看共同购买方标记，且是房地产销售
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "E05".equals(specialType) && "1".equals(plugin.getView().getModel().getValue("cobuyerflag"))) {
            //共同购买方分录
            DynamicObjectCollection cobuyers = invoiceDynamicObject.getDynamicObjectCollection("cobuyers");
            // Co-buyers are rebuilt only for all-electric E05 with cobuyerflag 1; in every other
            // case the cobuyers entry keeps its rows.
            cobuyers.clear();
            DynamicObjectCollection cobuyerEntity = plugin.getView().getModel().getEntryEntity("cobuyers");
            for (int i = 0; i < cobuyerEntity.size(); i++) {
                DynamicObject cobuyer = cobuyers.addNew();
                cobuyer.set("seq", i);
                // 看有多少个字段
                for (String s : AllELqInvoiceConstant.COBUYERSTRING) {
                    cobuyer.set(s, plugin.getView().getModel().getValue(s, i));
                }
            }
        }
    }

    /**
     * 构建差额明细的数据<br/>
     * @param plugin 插件
     * @param waitInvoiceDynamicObject 待开具数据
     */
    public static void dealCEZSItems(AbstractFormPlugin plugin, DynamicObject waitInvoiceDynamicObject) {
        // Only the all-electric deduction taxed type is handled; other types keep both their
        // deduction rows and their header deduction value.
        if(!TaxedTypeEnum.all_e_deduction.getValue().equals(waitInvoiceDynamicObject.getString("taxedtype"))){
            return;
        }
        // Rows come from page-cache key issueDeducItem. With an empty cache the entry is cleared
        // and the header deduction becomes 0.
        String deducItems = plugin.getPageCache().get("issueDeducItem");
        DynamicObjectCollection dedcItems = waitInvoiceDynamicObject.getDynamicObjectCollection("deductions");
        dedcItems.clear();
        BigDecimal totalDeducAmount = BigDecimal.ZERO;

        if (StringUtils.isNotEmpty(deducItems)) {
            JSONArray dedcArray = JSONObject.parseArray(deducItems);
            // rowIndex is 1-based and appears only in error messages.
            int rowIndex = 1;
            for (Object o : dedcArray) {
                JSONObject row = (JSONObject) o;
                DynamicObject item = dedcItems.addNew();
                item.set("evidencetype", row.get("evidencetype"));
                item.set("etaxinvoiceno", row.get("etaxinvoiceno"));
                item.set("deductioninvoicecode", row.get("deductioninvoicecode"));
                item.set("deductioninvoiceno", row.get("deductioninvoiceno"));
                item.set("evidenceno", row.get("evidenceno"));
                // A blank invoice date is allowed and leaves the field unset; a non-blank one must
                // parse as yyyy-MM-dd or the row is reported.
                if (StringUtils.isNotBlank(row.getString("invoicedate"))) {
                    try {
                        Date date = DateUtils.stringToDate(row.getString("invoicedate"), "yyyy-MM-dd");
                        item.set("invoicedate", date);
                    } catch (Exception e) {
                        throw new MsgException(String.format(ResManager.loadKDString("差额明细第%s行日期格式有误,格式为yyyy-MM-dd。", "ViewBuildInvoiceHelper_5", "imc-sim-service", new Object[0]),rowIndex));
                    }

                }
                // Each amount set is wrapped separately so that a value the field rejects is
                // reported with its row and the column concerned.
                try {
                    item.set("evidenceamount", row.get("evidenceamount"));
                } catch (Exception e) {
                    throw new MsgException(String.format(ResManager.loadKDString("差额明细第%s行凭证合计金额格式有误。", "ViewBuildInvoiceHelper_6", "imc-sim-service", new Object[0]),rowIndex));
                }
                try {
                    item.set("deductionamount", row.get("deductionamount"));
                } catch (Exception e) {
                    throw new MsgException(String.format(ResManager.loadKDString("差额明细第%s行本次扣除金额格式有误。", "ViewBuildInvoiceHelper_7", "imc-sim-service", new Object[0]),rowIndex));
                }
                try {
                    item.set("deductionedamount", row.get("deductionedamount"));
                } catch (Exception e) {
                    throw new MsgException(String.format(ResManager.loadKDString("差额明细第%s行已扣除金额格式有误。", "ViewBuildInvoiceHelper_11", "imc-sim-service", new Object[0]),rowIndex));
                }
                item.set("deductionremark", row.get("deductionremark"));
                item.set("orievidenceamount", row.get("orievidenceamount"));
                // The total adds deductionamount as read back from the row, so it uses what the
                // field stored. For rows of 30 and 20.5 the total is 50.5.
                totalDeducAmount = totalDeducAmount.add(item.getBigDecimal("deductionamount"));
                rowIndex++;
            }
        }
        // The sum replaces any earlier header deduction value.
        waitInvoiceDynamicObject.set("deduction", totalDeducAmount);
    }

    /**
     * 全电特殊票种主数据校验
     *
     * @param dynamicObject 发票数据
     */
    public void checkAllEleSpecialFields(DynamicObject dynamicObject) {
        // 主数据
        BaseInvoice baseInvoice = (BaseInvoice)DynamicObjectUtil.dynamicObject2Bean(BaseInvoice.class, dynamicObject);
        // 发票类型
        String invoiceType = dynamicObject.getString("invoicetype");
        // 特殊业务类型
        String specialType = dynamicObject.getString("specialtype");

        // Items are read once and reused for the E12 rule and for the bean list built after it.
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        // E12 requires the all-electric normal invoice type, and every item must have a zero rate
        // with the exemption policy.
        if ("E12".equals(specialType)) {
            // 开具自产：只允许全电普票
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                throw new MsgException(ResManager.loadKDString("当前发票类型不支持开具“自产农产品销售”发票。", "ViewBuildInvoiceHelper_9", "imc-sim-service", new Object[0]));
            }
            // 明细校验
            for (int i =0 ;i < items.size(); i++) {
                DynamicObject item = items.get(i);
                String taxRate = item.getString("taxrate");
                String zzstsgl = item.getString("zzstsgl");
                item.getString("goodscode");
                // TEN is only a nonzero placeholder, so an unparseable rate fails the zero test. A
                // rate of 0.00 compares equal to zero and passes, while 0.03 fails.
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception e) {
                    // 税率无法解析时按非零处理
                }
                if (!"免税".equals(zzstsgl) || taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
                    throw new MsgException(String.format(
                            ResManager.loadKDString("第%s行明细“税率”应为0，“优惠政策内容”应为免税（“自产农产品销售”发票明细税率要求应为“免税”）。",
                                    "ViewBuildInvoiceHelper_10", "imc-sim-service", new Object[0]), i + 1));
                }
            }

        }

        // 设置明细
        if (!items.isEmpty()) {
            // Items, deductions and freight rows are converted into the bean before
            // checkEleDeduction runs, so that check receives the assembled BaseInvoice.
            List<BaseInvoiceItem> itemList = new ArrayList<>(items.size());
            items.forEach(item -> itemList.add(BeanUtil.dynamicObject2SimpleBean(item, BaseInvoiceItem.class)));
            baseInvoice.setInvoiceItemList(itemList);
        }

        // 设置差额扣除相关
        DynamicObjectCollection deducItems = dynamicObject.getDynamicObjectCollection("deductions");
        if (!deducItems.isEmpty()) {
            ArrayList<BillDeductionItemVo> deducList = new ArrayList<>();
            for (DynamicObject deducItem : deducItems) {
                BillDeductionItemVo vo = new BillDeductionItemVo();
                // Each deduction row maps field by field onto a BillDeductionItemVo; the invoice
                // date is formatted back to yyyy-MM-dd text for the bean.
                vo.setDeduction(deducItem.getBigDecimal("deductionamount"));
                vo.setEtaxInvoiceNo(deducItem.getString("etaxinvoiceno"));
                vo.setInvoiceCode(deducItem.getString("deductioninvoicecode"));
                vo.setInvoiceNo(deducItem.getString("deductioninvoiceno"));
                vo.setInvoiceDate(DateUtils.format(deducItem.getDate("invoicedate"), "yyyy-MM-dd"));
                vo.setRemark(deducItem.getString("deductionremark"));
                vo.setEvidenceType(deducItem.getString("evidencetype"));
                vo.setEvidenceNo(deducItem.getString("evidenceno"));
                vo.setEvidenceAmount(deducItem.getBigDecimal("evidenceamount"));
                vo.setDeductionedAmount(deducItem.getBigDecimal("deductionedamount"));
                vo.setOriEvidenceAmount(deducItem.getBigDecimal("orievidenceamount"));
                deducList.add(vo);
            }
            baseInvoice.setDeductionItems(deducList);
        }

        // 货物运输劳务差额抵扣相关
        DynamicObjectCollection freightsItems = dynamicObject.getDynamicObjectCollection("freights");
        if (!freightsItems.isEmpty()) {
            ArrayList<BillFreightItemVo> deducList = new ArrayList<>();
            for (DynamicObject freightItem : freightsItems) {
                // Freight rows map their five text fields onto BillFreightItemVo in the same order
                // as dealFreightItems fills them.
                BillFreightItemVo vo = new BillFreightItemVo();
                vo.setStartPlace(freightItem.getString("startplace"));
                vo.setEndPlace(freightItem.getString("endplace"));
                vo.setTransportType(freightItem.getString("transporttype"));
                vo.setLicensePlate(freightItem.getString("licenseplate"));
                vo.setTransportGoods(freightItem.getString("transportgoods"));
                deducList.add(vo);
            }
            baseInvoice.setFreightItems(deducList);
        }

        // 差额核对
        InvoiceCheckService.checkEleDeduction(baseInvoice, true);

        // 非全电类型发票且非纸电一体化，则不需要校验以下
        if (!InvoiceUtils.isAllEInvoice(baseInvoice.getInvoicetype())
                && !AllEleAuthHelper.isElePaper(baseInvoice.getIselepaper())) {
            // The deduction check above runs for every invoice; only all-electric or
            // electronic-paper invoices continue to the special-type checks below.
            return;
        }

        // 此处只校验全电特殊票种的主数据
        if (!InvoiceSpecialType.allEleSpecialType(baseInvoice.getSpecialtype())){
            // Special types outside the all-electric set stop here, after the deduction check.
            return;
        }

        // simpleaddress is a reference object; only its name is placed in the bean.
        DynamicObject simpleAddress = dynamicObject.getDynamicObject("simpleaddress");
        if (simpleAddress != null) {
            baseInvoice.setSimpleaddress(simpleAddress.getString("name"));
        }

        // 房地产销售明细
        DynamicObjectCollection estateSaleItems = dynamicObject.getDynamicObjectCollection("estatesales");
        if (!estateSaleItems.isEmpty()) {
            ArrayList<BillEstateSaleItemVo> salesList = new ArrayList<>();
            for (DynamicObject estateSaleItem : estateSaleItems) {
                // Both the sale columns and the lease columns are copied for every estate row,
                // whichever of E05 or E06 filled the entry.
                BillEstateSaleItemVo vo = new BillEstateSaleItemVo();
                vo.setEstateCode(estateSaleItem.getString("saleestatecode"));
                vo.setOnLineContracteNo(estateSaleItem.getString("onlinecontracteno"));
                vo.setProvinceAdress(estateSaleItem.getString("saleprincename"));
                vo.setCityAdreess(estateSaleItem.getString("salecityname"));
                vo.setDetailAddress(estateSaleItem.getString("saledetailaddress"));
                vo.setLandTaxNo(estateSaleItem.getString("salelandtaxno"));
                vo.setCrossCitySign(estateSaleItem.getString("salecrosscitysign"));
                vo.setApprovedPrice(estateSaleItem.getBigDecimal("assessmenttaxamount"));
                vo.setActualTurnover(estateSaleItem.getBigDecimal("actualtotalamount"));
                vo.setEstateId(estateSaleItem.getString("saleestateid"));
                vo.setAreaunit(estateSaleItem.getString("saleunit"));
                vo.setStartLeaseDate(estateSaleItem.getString("leasestartdate"));
                vo.setEndLeaseDate(estateSaleItem.getString("leaseenddate"));
                vo.setCarBrandNo(estateSaleItem.getString("carbrandno"));
                salesList.add(vo);
            }
            baseInvoice.setEstateSaleItems(salesList);
        }

        // 共同购买方
        DynamicObjectCollection coBuyerItems = dynamicObject.getDynamicObjectCollection("cobuyers");
        if (!coBuyerItems.isEmpty()) {
            ArrayList<BillCoBuyerItemVo> coBuyerList = new ArrayList<>();
            for (DynamicObject coBuyerItem : coBuyerItems) {
                // Each co-buyer row contributes its name, card type and card number.
                BillCoBuyerItemVo vo = new BillCoBuyerItemVo();
                vo.setCoBuyer(coBuyerItem.getString("cobuyer"));
                vo.setCardType(coBuyerItem.getString("cobuyercardtype"));
                vo.setCardNo(coBuyerItem.getString("cobuyercardno"));
                coBuyerList.add(vo);
            }
            baseInvoice.setCoBuyerItems(coBuyerList);
        }

        // 填充医疗相关字段
        InvoiceCheckService.fillBaseInvoiceMedicalVo(dynamicObject, specialType, baseInvoice);

        // 主要参数统一校验
        InvoiceCheckService.checkEleSpecialType(baseInvoice);
    }

    /**
     * Pushes per-item tax adjustments back onto the original bills linked to this invoice, then
     * saves the bills and relations. Nothing happens when the invoice id is 0 or when no row
     * carried an adjustment.
     */
    private void taxAdjustAndEditOriginal(Long tbillid, Map<Long, BigDecimal> itemIdMap) {
        if (tbillid!=0&&!itemIdMap.isEmpty()) {
            //根据发票，查询原始单与发票的关系
            QFilter qFilter = new QFilter("tbillid", "=", tbillid).and("ttable", "=", "sim_vatinvoice").and("isdelete", "!=", "Y");
            // Relations are those whose target is this invoice in sim_vatinvoice and whose
            // isdelete is not Y. When none are found, nothing is changed.
            DynamicObject[] billInvRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation",PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"), qFilter.toArray());
            if (billInvRelations.length==0){
                return;
            }
            // distinct removes repeats when several relations point to the same original bill, so
            // each bill is loaded once.
            Object[] sbillIds = Stream.of(billInvRelations).map(relation -> relation.getLong("sbillid")).distinct().toArray();
            DynamicObject[] originalBills = BusinessDataServiceHelper.load(sbillIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
            //key：id value：DynamicObjectItems
            Map<Long,Pair<String, kd.bos.dataentity.entity.DynamicObject>> itemsMap = new HashMap<>();
            for (DynamicObject originalBill : originalBills) {
                String confirmState = originalBill.getString("confirmstate");
                String hsbz = originalBill.getString("hsbz");
                String mainId = originalBill.getString("id");
                kd.bos.dataentity.entity.DynamicObjectCollection oriItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
                for (kd.bos.dataentity.entity.DynamicObject oriItem : oriItems) {
                    // Each original item is keyed by its id. Its bill's confirm state, hsbz and
                    // bill id are joined with the separator #&@ so that later code can recover all
                    // three with split.
                    itemsMap.put(oriItem.getLong("id"),Pair.of(confirmState+"#&@"+hsbz+"#&@"+mainId,oriItem));
                }
            }

            // Grouping relations by target item id lets each adjusted invoice item find its source
            // items.
            Map<Long,List<DynamicObject>> tDetialIdGroup = Stream.of(billInvRelations).collect(Collectors.groupingBy(relation -> relation.getLong("tdetailid")));


            itemIdMap.forEach((tDetialId, adjustedData) -> {
                List<DynamicObject> invRelationList = tDetialIdGroup.get(tDetialId);
                List<Pair<String, kd.bos.dataentity.entity.DynamicObject>> oriItemsList = Lists.newArrayListWithCapacity(itemsMap.size());
                for (DynamicObject relation : invRelationList) {
                    oriItemsList.add(itemsMap.get(relation.getLong("sdetailid")));
                }
                //处理税偏差
                List<kd.bos.dataentity.entity.DynamicObject>tempOriList = Lists.newArrayListWithCapacity(itemsMap.size());
                for (Pair<String, kd.bos.dataentity.entity.DynamicObject> pair : oriItemsList) {
                    tempOriList.add(pair.getRight());
                }
                // The whole adjustment goes to the single source item with the largest tax. For
                // source taxes 1.20 and 3.40, the second item takes it all.
                kd.bos.dataentity.entity.DynamicObject detail = tempOriList.stream().max(Comparator.comparing(itemTax -> itemTax.getBigDecimal("tax"))).get();
                String confirmState = itemsMap.get(detail.getLong("id")).getLeft();
                String[] confirmAndHsbz = confirmState.split("#&@");
                //确认状态为2，处理税偏差，否则处理剩余
                if (confirmAndHsbz[0].equals("2")) {
                    detail.set("taxdeviation", detail.getBigDecimal("taxdeviation").subtract(adjustedData));
                    detail.set("amountdeviation", detail.getBigDecimal("amountdeviation").add(adjustedData));
                }else{
                    //不含税处理剩余可开冲票额
                    if (confirmAndHsbz[1].equals("0")) {
                        detail.set("remainvalidamount", detail.getBigDecimal("remainvalidamount").add(adjustedData));
                    }
                    detail.set("remainvalidtax", detail.getBigDecimal("remainvalidtax").subtract(adjustedData));
                }
                //不含税时维护确认金额
                if (confirmAndHsbz[1].equals("0")) {
                    // The bill id is the last split part; when hsbz is 0, the matching bill's
                    // confirmamount drops by the adjustment.
                    Arrays.stream(originalBills).forEach(o1 -> {
                        if (o1.getString("id").equals(confirmAndHsbz[confirmAndHsbz.length - 1])) {
                            o1.set("confirmamount", o1.getBigDecimal("confirmamount").subtract(adjustedData));
                        }
                    });
                }
                //更改发票关联关系金额和税额
                DynamicObject billRelationDTO=invRelationList.stream().filter(relation -> detail.getLong("id")==relation.getLong("sdetailid")).findFirst().orElse(null);
                // The relation that links the chosen source item gets tax raised and amount
                // lowered by the same value, so their sum is unchanged. For tax 3.40 and amount
                // 100.00 with 0.01, they become 3.41 and 99.99.
                if (billRelationDTO!=null){
                    billRelationDTO.set("tax",billRelationDTO.getBigDecimal("tax").add(adjustedData));
                    billRelationDTO.set("amount",billRelationDTO.getBigDecimal("amount").subtract(adjustedData));
                }

            });
            // Each loaded bill's maintaxdeviation is recomputed as the sum of its items'
            // taxdeviation, so it includes the changes made above.
            for (DynamicObject originalBill : originalBills) {
                BigDecimal mainTaxDeviation = BigDecimal.ZERO;
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal tax = BigDecimal.ZERO;
                kd.bos.dataentity.entity.DynamicObjectCollection originalBillItems =  originalBill.getDynamicObjectCollection("sim_original_bill_item");
                for (kd.bos.dataentity.entity.DynamicObject originalBillItem : originalBillItems) {
                    mainTaxDeviation=mainTaxDeviation.add(originalBillItem.getBigDecimal("taxdeviation"));
                    amount=amount.add(originalBillItem.getBigDecimal("remainvalidamount"));
                    tax=tax.add(originalBillItem.getBigDecimal("remainvalidtax"));
                }
                originalBill.set("maintaxdeviation",mainTaxDeviation);
            }
            //更新原始单 发票关系 发票明细税差额
            ImcSaveServiceHelper.update(originalBills);
            // Relations are saved after the original bills, carrying the tax and amount shifts
            // made above.
            ImcSaveServiceHelper.update(billInvRelations);
        }
    }


    /**
     * 根据界面增加下来条件，动态设值
     *
     * @param view                           界面
     * @param invoiceDynamicObject           发票信息
     */
    private void buildInvoiceMainData(IFormView view, DynamicObject invoiceDynamicObject) {
        // createtime is reset to the current time on every build.
        invoiceDynamicObject.set("createtime", new Date());
        invoiceDynamicObject.set("issuetype", view.getModel().getValue("issuetype"));
        // For a red issue, the original invoice type is set to the electronic normal code,
        // overriding the value copied from the form earlier.
        String value = (String) view.getModel().getValue("issuetype");
        if (String.valueOf(IssueTypeEnum.red.getValue()).equals(value)) {
            invoiceDynamicObject.set("originalinvoicetype", InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
            invoiceDynamicObject.set("originalissuetime", view.getModel().getValue("originalissuetime"));
        }
        invoiceDynamicObject.set("wxid", view.getModel().getValue("wxid"));
        invoiceDynamicObject.set("systemsource", view.getModel().getValue("systemsource"));
        // A tobacco checkbox value of 11 forces special type 11. Otherwise a null form value
        // defaults to 00, and any other value stays as copied.
        if ("11".equals(String.valueOf(view.getModel().getValue("checkboxtobacco")))) {
            invoiceDynamicObject.set("specialtype", "11");
        } else if(view.getModel().getValue("specialtype") == null) {
            invoiceDynamicObject.set("specialtype", "00");
        }
        //差额征税处理
        BigDecimal deduction = (BigDecimal) view.getModel().getValue("deduction");
        // 非全电发票根据差额征税栏位处理
        if (!InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype"))) {
            // For types that are not all-electric, a zero deduction with a non-deduction taxed
            // type means normal tax with no deduction. Any other case becomes deduction type with
            // the value rounded HALF_UP to 2 places, e.g. 12.345 becomes 12.35.
            if (MathUtils.isZero(deduction) && !TaxedTypeEnum.deduction.getValue().equals(view.getModel().getValue("taxedtype"))) {
                invoiceDynamicObject.set("deduction", null);
                invoiceDynamicObject.set("taxedtype", TaxedTypeEnum.normal.getValue());
            } else {
                invoiceDynamicObject.set("taxedtype", TaxedTypeEnum.deduction.getValue());
                invoiceDynamicObject.set("deduction", deduction.setScale(2, RoundingMode.HALF_UP));
            }
        }


        // uploadmark is set to 0 on every build, after all the other main-data fields.
        invoiceDynamicObject.set("uploadmark", "0");
    }


    /**
     * 构造蓝票明细数据
     *
     * @param index                 循环下标
     * @param itemDynamicObject     发票明细
     * @param json                  商品信息json
     */
    public static void buildItemData(int index, DynamicObject itemDynamicObject, JSONObject json) {
        // seq is the 0-based JSON index. The JSON keys are the form's short item names, each
        // mapped to an entity field.
        itemDynamicObject.set("seq", index);
        itemDynamicObject.set("goodsname", json.getString("xmmc"));
        itemDynamicObject.set("goodscode", json.getString("spbm"));
        itemDynamicObject.set("specification", json.getString("ggxh"));
        itemDynamicObject.set("unit", json.getString("xmdw"));
        itemDynamicObject.set("num", json.getBigDecimal("xmsl"));
        itemDynamicObject.set("unitprice", json.getBigDecimal("xmdj"));
        itemDynamicObject.set("taxunitprice", json.getBigDecimal("xmdjhs"));
        // amount, tax and taxrate are set from strings, while quantity, prices and the
        // tax-inclusive amount go through getBigDecimal.
        itemDynamicObject.set("amount", json.getString("xmje"));
        itemDynamicObject.set("taxamount", json.getBigDecimal("xmjehs"));
        itemDynamicObject.set("tax", json.getString("se"));
        itemDynamicObject.set("taxrate", json.getString("sl"));

        // Each zero-rate code in slText forces rate 0 and sets zerotaxmark to the code's digit.
        // Z0, Z1 and Z2 also set a fixed policy text with taxpremark 1, while Z3 clears the policy
        // and sets taxpremark 0.
        if ("0.00Z1".equals(json.getString("slText"))) {
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zerotaxmark", 1);
            itemDynamicObject.set("zzstsgl", "免税");
            itemDynamicObject.set("taxrate", "0");
        } else if ("0.00Z2".equals(json.getString("slText"))) {
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zerotaxmark", 2);
            itemDynamicObject.set("zzstsgl", "不征税");
            itemDynamicObject.set("taxrate", "0");
        } else if ("0.00Z0".equals(json.getString("slText"))) {
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zerotaxmark", 0);
            itemDynamicObject.set("zzstsgl", "出口退税");
            itemDynamicObject.set("taxrate", "0");
        } else if ("0.00Z3".equals(json.getString("slText"))) {
            itemDynamicObject.set("taxpremark", 0);
            itemDynamicObject.set("zerotaxmark", 3);
            itemDynamicObject.set("zzstsgl", "");
            itemDynamicObject.set("taxrate", "0");
        } else if (!StringUtils.isEmpty(json.getString("zzstsgl"))) {
            itemDynamicObject.set("taxpremark", 1);
            itemDynamicObject.set("zzstsgl", json.getString("zzstsgl"));
        } else {
            itemDynamicObject.set("zzstsgl", "");
            itemDynamicObject.set("taxpremark", 0);
        }

        // taxflag is fixed at 0 for every row built here.
        itemDynamicObject.set("taxflag", "0");
        itemDynamicObject.set("rowtype", json.getString("xmlx")); // 项目行性质
        itemDynamicObject.set("simplegoodsname", json.getString("spmc"));
        itemDynamicObject.set("itemremainredamount", json.get("itemremainredamount"));
        // getLongValue gives 0 for a missing original item id, whereas a missing billsourceid is
        // set as null through get.
        itemDynamicObject.set("originalinvoiceitemid", json.getLongValue("originalinvoiceitemid"));
        itemDynamicObject.set("billsourceid", json.get("billsourceid"));
    }


    /**
     * 房地产销售明细回显
     * @param plugin 插件
     * @param waitInvoiceDynamicObject 待开具数据
     */
    public static void dealEstateSale(AbstractFormPlugin plugin, DynamicObject waitInvoiceDynamicObject) {
        // E03 copies single-value estate fields from the form header onto the invoice; no entry
        // rows are involved.
        if ("E03".equals(waitInvoiceDynamicObject.getString("specialtype"))) {
             waitInvoiceDynamicObject.set("crosscitytaxverifyno", plugin.getView().getModel().getValue("crosscitytaxverifyno"));
             waitInvoiceDynamicObject.set("detailaddress", plugin.getView().getModel().getValue("detailaddress"));
             waitInvoiceDynamicObject.set("buildingname", plugin.getView().getModel().getValue("buildingname"));
             waitInvoiceDynamicObject.set("landtaxno", plugin.getView().getModel().getValue("landtaxno"));
             waitInvoiceDynamicObject.set("crosscitysign", plugin.getView().getModel().getValue("crosscitysign"));
             waitInvoiceDynamicObject.set("simpleaddress", plugin.getView().getModel().getValue("simpleaddress"));
        }
        // 处理房地产销售/租赁明细行

        if ("E05".equals(waitInvoiceDynamicObject.getString("specialtype")) || "E06".equals(waitInvoiceDynamicObject.getString("specialtype"))) {
            DynamicObjectCollection estateSaleList = waitInvoiceDynamicObject.getDynamicObjectCollection("estatesales"); // 房地产销售/经营/租赁明细
            estateSaleList.clear();
            DynamicObjectCollection estatesales = plugin.getView().getModel().getEntryEntity("estatesales"); // 房地产销售明细 DynamicObjectCollection类型
            for(int i = 0; i < estatesales.size(); i ++) {
                DynamicObject item = estateSaleList.addNew();
                // 各个字段
                item.set("saleestatecode", plugin.getView().getModel().getValue("saleestatecode", i));
                item.set("onlinecontracteno", plugin.getView().getModel().getValue("onlinecontracteno", i));
                item.set("saleprincename", plugin.getView().getModel().getValue("saleprincename", i));
                item.set("salecityname", plugin.getView().getModel().getValue("salecityname", i));
                item.set("salecityname", plugin.getView().getModel().getValue("salecityname", i));
                item.set("saledetailaddress", plugin.getView().getModel().getValue("saledetailaddress", i));
                item.set("salelandtaxno", plugin.getView().getModel().getValue("salelandtaxno", i));
                item.set("salecrosscitysign", plugin.getView().getModel().getValue("salecrosscitysign", i));
                item.set("saleestateid", plugin.getView().getModel().getValue("saleestateid", i));
                item.set("assessmenttaxamount", plugin.getView().getModel().getValue("assessmenttaxamount", i));
                item.set("actualtotalamount", plugin.getView().getModel().getValue("actualtotalamount", i));
                item.set("saleunit", plugin.getView().getModel().getValue("saleunit", i));
                item.set("carbrandno", plugin.getView().getModel().getValue("carbrandno", i));
                item.set("leasestartdate", plugin.getView().getModel().getValue("leasestartdate", i));
                item.set("leaseenddate", plugin.getView().getModel().getValue("leaseenddate", i));
            }
        }
    }
}
