/*
 * Shared helpers for the bill center flow built around "sim_isomerism_bill_data" records. These
 * helpers load bill records, map a system code and org code to a target org and taxpayer number,
 * and fill item rows from "bdm_goods_info" data. They also write buyer details back onto bills and
 * sum item amounts per special or normal invoice type. Item fields written by
 * dealSplitDimensionMethod and dealSetDefaultOrgMethod (orgid, tax_no, invoicable_switch,
 * tax_code) are the same fields dealGruopItemAmountMethod later reads to group amounts. Lookup
 * failures are either thrown as KDBizException or, when a subErrorMsgMap is passed, collected in
 * it under a category key so a whole batch can be checked before reporting. The class keeps no
 * state besides the logger, and each lookup creates its own BillCenterOrgMappingService.
 */
package kd.imc.sim.billcenter;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.model.billcenter.BillCenterVo;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 账单中心开票通用服务类，用于对通用的服务进行抽取
 */
public class BillCenterInvoiceCommonService {
    private static final Log logger = LogFactory.getLog(BillCenterInvoiceCommonService.class);

    /**
     * Line break placed after the hotel-name part of the remark, so the stay period written next
     * starts on its own line.
     */
    private static final String ENTER_FLAG = "\n";
    /**
     * Separator placed between the formatted start and end dates of a stay in the remark.
     */
    private static final String SPECIAL_FLAG = "~";

    /**
     * 加载单据中心信息
     *
     * @param pkId
     * @return
     */
    public DynamicObject dealLoadSingleObject(Long pkId) {
        // Loads the full bill-center record by primary key with all its fields and item rows.
        return BusinessDataServiceHelper.loadSingle(pkId, "sim_isomerism_bill_data");
    }

    /**
     * 根据过滤条件加载单据中心对象
     *
     * @param qFilter
     */
    public DynamicObject dealLoadIsomerismBillDataMethod(QFilter qFilter) {
        // Two-step load: this query reads only the id of the first match, and the full record is
        // then loaded by that id, so callers get complete item entries.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_isomerism_bill_data", "id", new QFilter[]{qFilter});
        if (dynamicObject != null) {
            Long pkId = dynamicObject.getLong("id");
            dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_isomerism_bill_data");
            return dynamicObject;
        }
        return null;
    }

    /**
     * 通过系统编码获取组织信息
     *
     * @param systemCode
     * @return
     */
    @SdkDeprecated
    public DynamicObject getOrgMethod(String systemCode) {
        // Looks up the org mapping by system code alone, so the first mapping row for that system
        // decides the org.
        QFilter qFilter = new QFilter("system_code", "=", systemCode);
        DynamicObject orgObject = getOrgMethod(qFilter);
        // No mapping row, or a row without a target org, both end here and stop the caller with a
        // business exception.
        if (orgObject == null) {
            String errorMsg = ResManager.loadKDString("业务系统的组织映射关系匹配失败，请前往“开票管理>账单中心>维护组织关系映射”",
                    "BillCenterInvoiceCommonService_5", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        return orgObject;
    }

    /**
     * 通过qFilter条件获取组织信息
     *
     * @param qFilter
     * @return
     */
    public DynamicObject getOrgMethod(QFilter qFilter) {
        // Of the mapping rows matching qFilter, only the first is used, and its target org is
        // returned rather than the mapping row itself; null means no match.
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        DynamicObjectCollection dynamicObjectCollection = billCenterOrgMappingService.loadSourceTargetOrgMapping(qFilter);
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(0);
            return dynamicObject.getDynamicObject("target_org_id");
        }
        return null;
    }

    /**
     * 根据系统编码、组织编码获取源组织名称
     *
     * @param orgCode
     * @param systemCode
     * @return
     */
    public String getOrgNameMethod(String orgCode, String systemCode) {
        // Filters the front-system config by its number and by a source-org row with this org
        // code, so a config is found only if it holds that org.
        QFilter qFilter = new QFilter("number", "=", systemCode)
                .and("sim_front_system_cfg.system_source_org.source_org_code", "=", orgCode);
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        DynamicObject dynamicObject = billCenterOrgMappingService.loadSingle(qFilter);
        logger.info("根据系统编码：{}, 组织编码:{}, 查询发票云组织信息对象是否存在：{}", systemCode, orgCode, dynamicObject != null);
        if (dynamicObject != null) {
            // The loaded config holds all its source-org rows, so the rows are scanned again to
            // pick the one whose code equals orgCode; null if none matches.
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("system_source_org");
            for (DynamicObject orgObject : dynamicObjectCollection) {
                String source_org_code = orgObject.getString("source_org_code");
                if (orgCode.equals(source_org_code)) {
                    return orgObject.getString("source_org_name");
                }
            }
        }
        return null;
    }

    /**
     * 根据系统编码获取系统名称
     *
     * @param systemCode
     * @return
     */
    public String getSystemNameMethod(String systemCode) {
        // 根据系统编码获取前端系统对象
        QFilter qFilter = new QFilter("number", "=", systemCode);
        // The front-system config is looked up by number; its "name" field is returned, or null
        // when no config has that number.
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        DynamicObject dynamicObject = billCenterOrgMappingService.loadSingle(qFilter);
        logger.info("根据系统编码：{}, 查询发票云组织信息对象是否存在：{}", systemCode, dynamicObject != null);
        if (dynamicObject != null) {
            return dynamicObject.getString("name");
        }
        return null;
    }

    /**
     * 获取支付类型对象
     *
     * @param paymentMethod
     * @param subErrorMsgMap
     * @param systemCode
     * @return
     */
    public DynamicObject getPaymentObjectMethod(String paymentMethod, Map<String, Set<String>> subErrorMsgMap, String systemCode) {
        // A payment type is matched by both its number and the calling system's code, so the same
        // payment number can exist once per system.
        QFilter qFilter = new QFilter("number", "=", paymentMethod).
                and("system_code", "=", systemCode);
        // Only the id is queried here; the full record is loaded below so status and enable can be
        // read.
        DynamicObject simPayObject = BusinessDataServiceHelper.loadSingle("sim_pay_type", "id", new QFilter[]{qFilter});
        if (simPayObject != null) {
            Long pkId = simPayObject.getLong("id");
            simPayObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_pay_type");
            // Any status other than "C" counts as not approved: with no error map this throws,
            // otherwise the payment code is collected under "approvalCode" and checking goes on.
            if (!"C".equals(simPayObject.getString("status"))) {
                if (subErrorMsgMap == null) {
                    String errorMsg = String.format(ResManager.loadKDString("当前支付编码“%1$s”，未审核。",
                            "BillCenterInvoiceCommonService_4", "imc-sim-service", new Object[0]), paymentMethod);
                    throw new KDBizException(errorMsg);
                } else {
                    dealAddErrorMsgMethod("approvalCode", paymentMethod, subErrorMsgMap);
                }
            }
            // An enable value of "0" means the payment type is disabled; it is either thrown or
            // collected under "disableCode", the same way as the status check.
            if ("0".equals(simPayObject.getString("enable"))) {
                if (subErrorMsgMap == null) {
                    String errorMsg = String.format(ResManager.loadKDString("当前支付编码“%1$s”，已禁用。",
                            "BillCenterInvoiceCommonService_3", "imc-sim-service", new Object[0]), paymentMethod);
                    throw new KDBizException(errorMsg);
                } else {
                    dealAddErrorMsgMethod("disableCode", paymentMethod, subErrorMsgMap);
                }
            }
        }
        // Returns null when no payment type matches; when errors were only collected, the loaded
        // object is still returned, so callers must check the map as well.
        return simPayObject;
    }

    /**
     * 根据字段值和系统编码获取单据中心对象
     *
     * @param key
     * @param value
     * @param systemCode
     * @return
     */
    @SdkDeprecated
    public DynamicObject dealCheckBillCenterDataMethod(String key, String value, String systemCode) {
        logger.info("dealCreateBillCenterDataMethod, systemCode:{}, key:{}, value:{}", systemCode, key, value);
        // key must be a field of "sim_isomerism_bill_data"; only the first matching record is
        // returned, loaded in full.
        QFilter qFilter = new QFilter(key, "=", value).and("system_code", "=", systemCode);
        DynamicObject dynamicObject = dealLoadIsomerismBillDataMethod(qFilter);
        return dynamicObject;
    }

    /**
     * 根据过滤条件获取单据中心数据集合
     *
     * @return
     */
    public DynamicObjectCollection dealCheckBillCenterDataMethod(QFilter qFilter) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // Each matching id is loaded in full one by one, so this costs one query per record plus
        // the first id query; an empty result gives an empty collection.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_isomerism_bill_data", "id", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long pkId = dynamicObject.getLong("id");
            dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_isomerism_bill_data");
            dynamicObjectCollection.add(dynamicObject);
        }
        return dynamicObjectCollection;
    }

    /**
     * 根据过滤条件获取单据中心数据集合
     *
     * @param qFilter
     * @return DynamicObject[]
     */
    public DynamicObject[] getBillCenterData(QFilter qFilter) {
        // Loads matching records in one query with every property of the entity selected, instead
        // of loading them one by one.
        return BusinessDataServiceHelper.load("sim_isomerism_bill_data", PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", true), new QFilter[]{qFilter});
    }

    /**
     * 判断操作标识是否为APP
     *
     * @param paramContent
     * @return
     */
    public boolean dealCheckAppOpKeyMethod(String paramContent) {
        // paramContent must be a JSON object; a missing "opKey" gives false, and the comparison is
        // case-sensitive.
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String opKey = jsonObject.getString("opKey");
        return "APP".equals(opKey);
    }

    /**
     * 账单中心 处理订单是否超过30天的校验，如果超过30天，不予以放行
     *
     * @param applyBillList
     */
    public void dealCheckMoreThan30Method(List<BillVo> applyBillList) {
        // Error entries are gathered first and replace the caller's list only at the end, so the
        // list is rewritten at most once.
        List<BillErrorVo> billErrorVoList = new ArrayList<>(applyBillList.size());
        Date nowDate = new Date();
        for (BillVo billVo : applyBillList) {
            String billNo = billVo.getBillNo();
            String billDate = billVo.getBillDate();
            Date bill_date;
            // A bill without a date is given the current time, so its day difference is about zero
            // and it always passes.
            if (StringUtils.isEmpty(billDate)) {
                bill_date = new Date();
            } else {
                bill_date = DateUtils.stringToDate(billDate);
            }
            // Day count between the bill date and now, as computed by DateUtils; for example a
            // bill dated 31 days ago gives 31 and is rejected, while 30 passes.
            int disDays = DateUtils.timeDifferenceDay(bill_date, nowDate);
            logger.info("dealRecentlyOrderDataMethod, billNo:{}, disDays:{}", billNo, disDays);
            // The limit is strictly more than 30 days.
            if (disDays > 30) {
                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setBillNo(billNo);
                billErrorVo.setFailNum(1);
                String errorMsg = ResManager.loadKDString("订单已经过30天有效期，无法自助开票，如需帮助请联系客服手工处理。",
                        "BillCenterInvoiceCommonService_2", "imc-sim-service", new Object[0]);
                billErrorVo.setErrorMsg(errorMsg);
                billErrorVoList.add(billErrorVo);
            }
        }
        logger.info("dealCheckMoreThan30Method, billErrorVoList大小:{}", billErrorVoList.size());
        // If even one bill is too old, the whole list is replaced by only the error entries, so
        // the valid bills are dropped and the caller sees only failures.
        if (billErrorVoList.size() > 0) {
            applyBillList.clear();
            applyBillList.addAll(billErrorVoList);
        }
    }

    /**
     * 将单据中心数据转换为账单对象并加入账单列表
     *
     * @param dynamicObject
     * @param applyBillList
     */
    @SdkDeprecated
    public void dealFormatBillDataMethod(DynamicObject dynamicObject, List<BillVo> applyBillList) {
        // Builds a BillCenterVo from one record and appends it to applyBillList, skipping
        // duplicates and bills with nothing left to invoice.
        BillCenterVo billVo = new BillCenterVo();
        String billNo = dynamicObject.getString("billno");
        // Bill numbers already in the list are skipped, so the same record loaded twice is added
        // once.
        boolean flag = checkBillIsExistMethod(applyBillList, billNo);
        if (flag) {
            logger.error("当前订单号:{}，已经在账单订单列表中！", billNo);
            return;
        }
        billVo.setBillNo(billNo);
        Date bill_date = dynamicObject.getDate("bill_date");
        // The bill date is turned into text here, and dealCheckMoreThan30Method parses that same
        // text back into a date later.
        billVo.setBillDate(DateUtils.format(bill_date));
        BigDecimal totalAmount = dynamicObject.getBigDecimal("total_amount");
        billVo.setIncludeTaxAmount(totalAmount);
        BigDecimal invoicable_amount = dynamicObject.getBigDecimal("invoicable_amount");
        logger.info("dealFormatBillDataMethod, billNo:{}, billDate:{}, totalAmount:{}, invoicable_amount:{}", billNo, bill_date, totalAmount, invoicable_amount);
        // A missing or zero invoicable amount means nothing is left to invoice, so the bill is
        // left out of the list; compareTo is used so that 0.00 also counts as zero.
        if (invoicable_amount == null || invoicable_amount.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        billVo.setConfirmAmount(invoicable_amount);

        // 取第一条明细对象的产品名称
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        // Only the first item's product name labels the whole bill; bills without items get no
        // goods name.
        if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
            billVo.setGoodsName(dynamicObjectCollection.get(0).getString("product_name"));
        }
        // The list is changed in place; the caller owns it and sees the new entry.
        applyBillList.add(billVo);
    }

    // 判断订单是否已经存在
    private boolean checkBillIsExistMethod(List<BillVo> applyBillList, String billNo) {
        // Linear scan by bill number; an empty or null billNo never matches, so bills without a
        // number are never treated as duplicates.
        if (!applyBillList.isEmpty()) {
            for (BillVo billVo : applyBillList) {
                if (StringUtils.isNotEmpty(billNo) && billNo.equals(billVo.getBillNo())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 反馈错误对象信息
     *
     * @param key
     * @param value
     * @param subErrorMsgMap
     */
    @SdkDeprecated
    public void dealAddErrorMsgMethod(String key, String value, Map<String, Set<String>> subErrorMsgMap) {
        // With no map there is nowhere to collect errors, so the call does nothing; callers that
        // need failure reports must pass a map.
        if (subErrorMsgMap == null) {
            return;
        }
        // Errors are grouped by category key, and each category holds a set, so the same value
        // reported twice is stored once.
        if (subErrorMsgMap.containsKey(key)) {
            Set<String> errorMsgSet = subErrorMsgMap.get(key);
            errorMsgSet.add(value);
        } else {
            Set<String> errorMsgSet = new HashSet<>();
            errorMsgSet.add(value);
            subErrorMsgMap.put(key, errorMsgSet);
        }
    }

    /**
     * 根据对照关系获取映射关系，赋值商品明细数据
     *
     * @param systemCode
     * @param orgCode
     * @param productCode
     * @param subErrorMsgMap
     */
    public void dealSplitDimensionMethod(String systemCode, String orgCode, String productCode
            , DynamicObject itemObject, Map<String, Set<String>> subErrorMsgMap) {
        logger.info("getSplitDimensionMethod, systemCode:{}, orgCode:{}, productCode:{}", systemCode, orgCode, productCode);
        // Resolves the target org from the mapping row whose system code and number match the
        // source system and org.
        QFilter qFilter = new QFilter("system_code", "=", systemCode).and("number", "=", orgCode);
        DynamicObject dynamicObject = getOrgMethod(qFilter);
        // Every later step needs the org; without one only the "orgCode" error is recorded and
        // itemObject stays unchanged.
        if (dynamicObject != null) {
            Long orgId = dynamicObject.getLong("id");
            QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(orgId);
            logger.info("getSplitDimensionMethod, orgid:{}, qFilter:{}", orgId, orgFilter);
            // 根据产品编码获取产品对象
            QFilter qFilter2 = new QFilter("number", "=", productCode).and("enable", "=", "1").and("lbsv_system_code", "=", systemCode);
            // Goods must be within the org filter, enabled ("1") and tagged with this system code;
            // only the id is read before the full load below.
            DynamicObject productObject = BusinessDataServiceHelper.loadSingle("bdm_goods_info", "id", new QFilter[]{orgFilter, qFilter2});
            if (productObject != null) {
                Long pkId = productObject.getLong("id");
                productObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_goods_info");
                // A sale_flag of "1" means the goods name their own sales org, which then replaces
                // the mapped org on the item.
                String saleFlag = productObject.getString("sale_flag");
                // A taxpayer number set on the goods takes priority over the one derived from the
                // org mapping.
                String saleTaxNo = productObject.getString("sale_tax_no");

                // 赋值税率
                if (StringUtils.isEmpty(productObject.getString("taxrate"))) {
                    // Missing tax rate is recorded and the item's tax_rate is left unchanged; the
                    // other fields are still filled.
                    dealAddErrorMsgMethod("taxRate", productCode, subErrorMsgMap);
                } else {
                    // The rate is parsed from its text form; a value that is not a number would
                    // throw here.
                    itemObject.set("tax_rate", new BigDecimal(productObject.getString("taxrate")));
                }

                // 获取组织对象
                if ("1".equals(saleFlag)) {
                    DynamicObject saleOrgObject = productObject.getDynamicObject("sale_org");
                    // Sales-org flag set but no sales org on the goods: the error is recorded and
                    // the mapped org stays in use.
                    if (saleOrgObject == null) {
                        dealAddErrorMsgMethod("saleOrg", productCode, subErrorMsgMap);
                    } else {
                        orgId = saleOrgObject.getLong("id");
                    }
                }

                // 开票项配置为可开票时才可开票
                if ("1".equals(productObject.getString("isopeninvoice"))) {
                    // The goods' "isopeninvoice" flag decides the item's invoicable_switch;
                    // anything but "1" writes "0", which dealGruopItemAmountMethod later skips.
                    itemObject.set("invoicable_switch", "1");
                } else {
                    itemObject.set("invoicable_switch", "0");
                }

                // 根据组织获取纳税人识别号
                String taxNo;
                if (StringUtils.isNotEmpty(saleTaxNo)) {
                    taxNo = saleTaxNo;
                } else {
                    // Falls back to the org mapping; this may add an "orgCode" error and return
                    // null, so tax_no can end up null.
                    taxNo = getTaxNoByOrgCode(systemCode, orgCode, subErrorMsgMap);
                }
                itemObject.set("orgid", orgId);
                itemObject.set("tax_no", taxNo);
                // splitkey holds the same value as tax_no, so items are split by seller taxpayer
                // number.
                itemObject.set("splitkey", taxNo);
                itemObject.set("specification", productObject.getString("specifications"));
                itemObject.set("product_unit", productObject.getString("unit"));
                // Copies the tax classification code number from the goods; it is cleared to null
                // when the goods have none, so an earlier value does not remain.
                DynamicObject taxCodeObject = productObject.getDynamicObject("taxcode");
                if (taxCodeObject != null) {
                    itemObject.set("tax_code", taxCodeObject.getString("number"));
                } else {
                    itemObject.set("tax_code", null);
                }
                // 设置明细类别对象
                DynamicObject itemTypeObject = getBillCenterItemType(productObject);
                // The item type comes from the goods' tax code; goods without a tax code give null
                // and an "itemType" error.
                if (itemTypeObject == null) {
                    dealAddErrorMsgMethod("itemType", productCode, subErrorMsgMap);
                } else {
                    itemObject.set("itemtype", itemTypeObject);
                }

            } else {
                // No enabled goods with this code in the org and system: only the "productCode"
                // error is recorded.
                dealAddErrorMsgMethod("productCode", productCode, subErrorMsgMap);
            }
        } else {
            dealAddErrorMsgMethod("orgCode", orgCode, subErrorMsgMap);
        }
    }

    // 根据组织获取纳税人识别号
    private String getTaxNoByOrgCode(String systemCode, String orgCode, Map<String, Set<String>> subErrorMsgMap) {
        // 根据系统编码+组织号获取源组织对象
        QFilter qFilter = new QFilter("number", "=", systemCode).and("sim_front_system_cfg.system_source_org.source_org_code", "=", orgCode);
        // First confirms that the front-system config holds this source org, using the same filter
        // as getOrgNameMethod.
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        DynamicObject dynamicObject = billCenterOrgMappingService.loadSingle(qFilter);
        logger.info("根据系统编码：{}, 组织编码:{}, 查询发票云组织信息对象是否存在：{}", systemCode, orgCode, dynamicObject != null);
        // Both failure paths report under "orgCode", so the caller cannot tell which lookup
        // failed; the method then returns null.
        if (dynamicObject == null) {
            dealAddErrorMsgMethod("orgCode", orgCode, subErrorMsgMap);
        } else {
            // 获取源组织对应的目标组织映射
            QFilter qFilter2 = new QFilter("number", "=", orgCode).and("system_code", "=", systemCode);
            // Second lookup: the mapping row linking this source org and system to a target org.
            DynamicObject dynamicObject2 = billCenterOrgMappingService.loadSingleTargetOrgMapping(qFilter2);
            if (dynamicObject2 == null) {
                dealAddErrorMsgMethod("orgCode", orgCode, subErrorMsgMap);
            } else {
                // The target org's enterprise record is fetched through TaxUtils, and its "number"
                // is used as the taxpayer number.
                DynamicObject epInfoObject = dynamicObject2.getDynamicObject("target_org_id");
                if (epInfoObject != null) {
                    return TaxUtils.getEnterpriseDynamicObjectByOrg(epInfoObject.getLong("id")).getString("number");
                }
            }
        }
        // Reached when any lookup fails or the mapping has no target org.
        return null;
    }

    /**
     * 处理获取开票信息后，更新单据中心
     *
     * @param billDataCollection
     * @param paramObject
     * @param actual_invoiceType
     */
    public void dealUpdateBillInvoiceDataMethod(DynamicObject[] billDataCollection, JSONObject paramObject, String actual_invoiceType) {
        // Copies buyer details from the request JSON onto every given bill, marks them with
        // billstatus "C", and saves them all in one update.
        String wxOpenId = paramObject.getString("userId");
        String buyerName = paramObject.getString("buyerName");
        String buyerTaxpayerId = paramObject.getString("buyerTaxpayerId");
        // 纳税人识别号去空格
        if (StringUtils.isNotEmpty(buyerTaxpayerId)) {
            // Surrounding spaces are trimmed from the taxpayer number before it is stored.
            buyerTaxpayerId = buyerTaxpayerId.trim();
        }
        String buyerAddressAndTel = paramObject.getString("buyerAddressAndTel");
        String buyerBankAndAccount = paramObject.getString("buyerBankAndAccount");
        String buyerRecipientPhone = paramObject.getString("buyerRecipientPhone");

        // 去掉没用的因素“+86-”
        if (StringUtils.isNotEmpty(buyerRecipientPhone)) {
            // Trimming happens before the prefix check, so a leading space does not hide the
            // "+86-" prefix.
            buyerRecipientPhone = buyerRecipientPhone.trim();
            // Example: "+86-X" becomes "X". replace removes every "+86-" in the string, not only
            // the leading one.
            if (buyerRecipientPhone.startsWith("+86-")) {
                buyerRecipientPhone = buyerRecipientPhone.replace("+86-", "");
            }
        }
        String buyerRecipientMail = paramObject.getString("buyerRecipientMail");
        // getIntValue gives 0 when "buyerProperty" is missing.
        int buyerProperty = paramObject.getIntValue("buyerProperty");
        // The same buyer data goes onto every bill in the array, so bills invoiced together share
        // one buyer.
        for (DynamicObject billDataObject : billDataCollection) {
            billDataObject.set("wx_open_id", wxOpenId);
            billDataObject.set("buyername", buyerName);
            billDataObject.set("buyertaxno", buyerTaxpayerId);
            if (StringUtils.isNotEmpty(buyerAddressAndTel)) {
                // Address and phone come as one comma-separated string: "a" sets only the address,
                // "a,b" sets address a and phone b, and three or more parts set nothing.
                String[] addressAndTelArray = buyerAddressAndTel.split(",");
                if (addressAndTelArray != null) {
                    if (addressAndTelArray.length == 1) {
                        billDataObject.set("buyeraddr", addressAndTelArray[0]);
                    } else if (addressAndTelArray.length == 2) {
                        billDataObject.set("buyeraddr", addressAndTelArray[0]);
                        billDataObject.set("buyertelno", addressAndTelArray[1]);
                    }
                }
            }
            if (StringUtils.isNotEmpty(buyerBankAndAccount)) {
                // Bank and account follow the same comma rule: one part sets the bank, two parts
                // set bank and account, and more parts set neither.
                String[] bankAndAccountArray = buyerBankAndAccount.split(",");
                if (bankAndAccountArray != null) {
                    if (bankAndAccountArray.length == 1) {
                        billDataObject.set("buyerbank", bankAndAccountArray[0]);
                    } else if (bankAndAccountArray.length == 2) {
                        billDataObject.set("buyerbank", bankAndAccountArray[0]);
                        billDataObject.set("buyerbankacc", bankAndAccountArray[1]);
                    }
                }
            }
            // Email, invoice type and buyer property are always overwritten, even when the request
            // leaves them empty.
            billDataObject.set("user_email", buyerRecipientMail);
            billDataObject.set("invoicetype", actual_invoiceType);
            billDataObject.set("buyerproperty", buyerProperty);
            // Every updated bill gets billstatus "C" whether or not buyer fields were present.
            billDataObject.set("billstatus", "C");
            // An empty phone leaves any existing user_phone unchanged.
            if (StringUtils.isNotEmpty(buyerRecipientPhone)) {
                billDataObject.set("user_phone", buyerRecipientPhone);
            }
            // 将酒店名称与入离时间写入备注
            warpHotelNameRemark(paramObject, billDataObject);
        }
        // All bills are saved in one call, after the hotel remark has been written to each.
        SaveServiceHelper.update(billDataCollection);
    }

    // 将酒店名称与入离时间写入备注
    private void warpHotelNameRemark(JSONObject paramObject, DynamicObject billDataObject) {
        // Builds the remark from up to two optional parts, each switched on by a "1" flag in the
        // request.
        StringBuilder stringBuilder = new StringBuilder();
        // The hotel name is the "lbsv_company_name" of the bill's front-system config; without a
        // system code or config it stays empty, but the label is still written.
        if ("1".equals(paramObject.getString("remarkHotelName"))) {
            String systemCode = billDataObject.getString("system_code");
            String hotelName = "";
            if (StringUtils.isNotEmpty(systemCode)) {
                BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
                DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
                if (frontSystemObject != null) {
                    hotelName = frontSystemObject.getString("lbsv_company_name");
                }
            }
            String tipMsg = ResManager.loadKDString("酒店名称：",
                    "BillCenterInvoiceCommonService_0", "imc-sim-service", new Object[0]);
            // A line break follows the hotel name so the stay period sits on the next line.
            stringBuilder.append(tipMsg).append(hotelName).append(ENTER_FLAG);
        }
        if ("1".equals(paramObject.getString("remarkHotelTime"))) {
            Date startDate = billDataObject.getDate("begin_date");
            Date endDate = billDataObject.getDate("end_date");
            // The stay period is written only when both dates exist; otherwise this part is left
            // out silently.
            if (startDate != null && endDate != null) {
                // A new formatter is created on each call, since SimpleDateFormat cannot be shared
                // safely between threads.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                String tipMsg = ResManager.loadKDString("入离时间：",
                        "BillCenterInvoiceCommonService_1", "imc-sim-service", new Object[0]);
                // Result looks like label + yyyyMMdd~yyyyMMdd, with no line break after it.
                stringBuilder.append(tipMsg).append(format.format(startDate)).append(SPECIAL_FLAG).append(format.format(endDate));
            }
        }
        // The remark is always replaced; with neither flag set it becomes an empty string and any
        // earlier remark is cleared.
        billDataObject.set("remark", stringBuilder.toString());
    }

    /**
     * 检查商品编码是否不存在表格中
     *
     * @param filterStr    过滤条件JSON
     * @param conditionStr 商品编码
     * @return boolean
     */
    public boolean dealCheckGoodsIsNotExistMethod(String filterStr, String conditionStr) {
        // Returns true when conditionStr is not yet among the filter values; an empty goods code
        // returns false, meaning "treat as existing".
        if (StringUtils.isEmpty(conditionStr)) {
            return false;
        }
        // filterStr is a serialized FilterCondition JSON.
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<SimpleFilterRow> listFilterRow = filterCondition.getFilterRow();
        // A condition without rows cannot contain the code, so it counts as not existing.
        if (CollectionUtils.isEmpty(listFilterRow)) {
            return true;
        }
        // Checks every value of every filter row, whatever field or compare type the row uses.
        for (int i = 0; i < listFilterRow.size(); i++) {

            // 如果已经存在相应数据
            SimpleFilterRow simpleFilterRow = listFilterRow.get(i);
            List<FilterValue> filterValueList = simpleFilterRow.getValue();
            if (filterValueList != null && filterValueList.size() > 0) {
                for (FilterValue filterValue : filterValueList) {
                    Object value = filterValue.getValue();
                    // Plain equals against the stored value, so a match happens only when the
                    // value is a String with the same text.
                    if (conditionStr.equals(value)) {
                        return false;
                    }
                }
            }
        }
        // No row held the code, so it is reported as missing.
        return true;
    }

    /**
     * 根据系统编码和组织编码设置默认组织与纳税人识别号
     *
     * @param systemCode
     * @param orgCode
     * @param itemObject
     * @param subErrorMsgMap
     */
    public void dealSetDefaultOrgMethod(String systemCode, String orgCode, DynamicObject itemObject, Map<String, Set<String>> subErrorMsgMap) {
        // Simpler form of dealSplitDimensionMethod for items without a product: it sets only org,
        // taxpayer number and split key.
        logger.info("dealSetDefaultOrgMethod, systemCode:{}, orgCode:{}", systemCode, orgCode);
        // Same org lookup as in dealSplitDimensionMethod: mapping row by system code and org
        // number.
        QFilter qFilter = new QFilter("system_code", "=", systemCode).and("number", "=", orgCode);
        DynamicObject dynamicObject = getOrgMethod(qFilter);
        if (dynamicObject != null) {
            Long orgId = dynamicObject.getLong("id");
            // The org id is set even if the tax number lookup below fails and returns null.
            itemObject.set("orgid", orgId);

            // 根据组织获取纳税人识别号
            String taxNo = getTaxNoByOrgCode(systemCode, orgCode, subErrorMsgMap);
            // tax_no and splitkey get the same value, so items split the same way as in
            // dealSplitDimensionMethod.
            itemObject.set("tax_no", taxNo);
            itemObject.set("splitkey", taxNo);
        } else {
            // Without an org the item is left unchanged and only "orgCode" is recorded.
            dealAddErrorMsgMethod("orgCode", orgCode, subErrorMsgMap);
            return;
        }
    }

    /**
     * 根据商品的税收分类编码获取账单中心明细类别
     *
     * @param bdmGoodsInfo
     * @return
     */
    public DynamicObject getBillCenterItemType(DynamicObject bdmGoodsInfo) {
        // Goods without a tax classification code get no item type at all, not the "other"
        // category.
        DynamicObject taxCodeObject = bdmGoodsInfo.getDynamicObject("taxcode");
        if (taxCodeObject != null) {
            String taxCode = taxCodeObject.getString("number");
            // The code is padded to 19 characters first because categories are matched against
            // that full-length "mergecode".
            taxCode = fillInTaxCode(taxCode);
            logger.info("getBillCenterItemType, taxCode:{}", taxCode);
            // Finds the category whose entry rows contain this padded code.
            QFilter qFilter = new QFilter("sim_bill_center_category.entryentity.mergecode", "=", taxCode);
            logger.info("getBillCenterItemType, qFilter:{}", qFilter);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_bill_center_category", qFilter.toArray());
            // Codes with no category fall back to the category numbered "other"; null is returned
            // only if that is missing too.
            if (dynamicObject == null) {
                QFilter qFilter2 = new QFilter("number", "=", "other");
                dynamicObject = BusinessDataServiceHelper.loadSingle("sim_bill_center_category", qFilter2.toArray());
            }
            return dynamicObject;
        }
        return null;
    }

    //预处理分类编码，补齐为19位的分类编码
    private String fillInTaxCode(String taxCode){

        // taxCode must not be null; a null would throw here.
        int length = taxCode.length();
        // Codes of 19 characters or more are returned as they are, so longer codes are never cut.
        if (length >= 19){
            return taxCode;
        }

        // Right-pads with '0'; for example a 7-character code gets 19 - 7 = 12 zeros appended.
        StringBuilder mergeCodeSb = new StringBuilder(taxCode);
        for (int i = 0; i < 19 - length; i++) {
            mergeCodeSb.append('0');
        }


        // The message is built only when info logging is on, to skip the String.format cost
        // otherwise.
        if(logger.isInfoEnabled()){
            logger.info(String.format("税收分类编码不为空，开始进行补0操作，原税收分类编码[%s],补全后的税收分类编码[%s]", taxCode,mergeCodeSb.toString()));
        }

        return mergeCodeSb.toString();
    }

    /**
     * 根据税收分类编码获取账单中心明细类别
     *
     * @param taxCode
     * @return
     */
    public DynamicObject getBillCenterItemType(String taxCode) {
        // Same as the goods-based lookup but starts from a code string; taxCode must not be null,
        // since padding reads its length.
        taxCode = fillInTaxCode(taxCode);
        logger.info("getBillCenterItemType, taxCode:{}", taxCode);
        QFilter qFilter = new QFilter("sim_bill_center_category.entryentity.mergecode", "=", taxCode);
        logger.info("getBillCenterItemType, qFilter:{}", qFilter);
        // Codes with no category fall back to "other", as in the goods-based version.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_bill_center_category", qFilter.toArray());
        if (dynamicObject == null) {
            QFilter qFilter2 = new QFilter("number", "=", "other");
            dynamicObject = BusinessDataServiceHelper.loadSingle("sim_bill_center_category", qFilter2.toArray());
        }
        return dynamicObject;
    }

    /**
     * 设置为不可开票
     *
     * @param dynamicObject
     */
    public void dealSetNoCanOpenInvoiceMethod(DynamicObject dynamicObject) {
        // Marks a bill whose invoicable amount is null or zero; other bills are left untouched.
        BigDecimal invoicable_amount = dynamicObject.getBigDecimal("invoicable_amount");
        if (invoicable_amount == null || invoicable_amount.compareTo(BigDecimal.ZERO) == 0) {
            // 可开票金额为空或为0
            dynamicObject.set("invoice_status", "-1");
            // invoice_status "-1" and pushstatus "-2" are the values dealGruopItemAmountMethod
            // skips; the object is only changed in memory and the caller must save it.
            dynamicObject.set("pushstatus", "-2");
        }
    }

    /**
     * 处理回调次数与回调状态
     *
     * @param billNo
     * @param systemCode
     * @param callbackNum
     * @param callbackStatus
     */
    public void dealStaticsCallbackMethod(String billNo, String systemCode, int callbackNum, String callbackStatus) {
        // 根据业务单号与系统编码获取单据中心对象
        DynamicObject billCenterObject = dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        // Unknown bill numbers are ignored without error.
        if (billCenterObject != null) {
            // Adds callbackNum to the stored count; for example a stored 2 with callbackNum 1
            // becomes 3.
            billCenterObject.set("callback_num", billCenterObject.getInt("callback_num") + callbackNum);
            billCenterObject.set("callback_status", callbackStatus);
            SaveServiceHelper.update(billCenterObject);
        }
    }

    /**
     * 处理回调次数与回调状态
     *
     * @param billNo
     * @param systemCode
     * @param callbackStatus
     */
    public void dealStaticsCallbackMethod(String billNo, String systemCode, String callbackStatus) {
        // 根据业务单号与系统编码获取单据中心对象
        DynamicObject billCenterObject = dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billCenterObject != null) {
            // This form resets the count to 0 instead of adding to it.
            billCenterObject.set("callback_num", 0);
            billCenterObject.set("callback_status", callbackStatus);
            SaveServiceHelper.update(billCenterObject);
        }
    }

    /**
     * 获取专普票标识
     *
     * @param systemCode
     * @param orgId
     * @param productCode
     * @param taxCode
     * @return
     */
    public DynamicObject dealGetSpecialInvoiceMethod(String systemCode, Long orgId, String productCode, String taxCode) {
        // Resolves the special-invoice config either from the goods (when productCode is given) or
        // straight from a tax code; null means no config was found.
        DynamicObject specialInvoiceObject = null;
        // Goods code wins over tax code: when both are given, taxCode is not used.
        if (StringUtils.isNotBlank(productCode)) {
            // 获取商品对象
            QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(orgId);
            // Unlike dealSplitDimensionMethod this query does not filter on system code; the
            // system is checked per goods in getSpecialInvoceObject.
            QFilter qFilter2 = new QFilter("number", "=", productCode).and("enable", "=", "1");
            // Only ids are loaded; each goods record is loaded in full later.
            DynamicObject[] productObjectArray = BusinessDataServiceHelper.load("bdm_goods_info", "id", new QFilter[]{orgFilter, qFilter2});
            // Error for goods not found when the load returns no goods.
            if (productObjectArray == null || productObjectArray.length == 0) {
                String errorMsg = String.format(ResManager.loadKDString("当前商品编码“%1$s”，未匹配到“开票项配置”。您可以在前往“发票云>基础资料>开票资料维护>开票项管理”中配置。",
                        "BillCenterInvoiceCommonService_6", "imc-sim-service", new Object[0]), productCode);
                throw new KDBizException(errorMsg);
            }
            logger.info("dealGetSpecialInvoiceMethod, 大小:{}", productObjectArray.length);
            // Returns the config of the first goods that matches the system and has a tax code.
            specialInvoiceObject = getSpecialInvoceObject(systemCode, productObjectArray);
        } else {
            // Without a goods code a tax code is required; with neither, the method throws.
            if (StringUtils.isNotBlank(taxCode)) {
                // 根据税收分类编码获取相对应的 专普票配置对象
                QFilter qFilter = new QFilter("mergecode", "=", TaxClassCodeCheckHelper.fillInTaxCode(taxCode));
                // The tax code is padded by TaxClassCodeCheckHelper before matching "mergecode" in
                // "er_taxclasscode".
                DynamicObject taxClassCodeObject = BusinessDataServiceHelper.loadSingle("er_taxclasscode",
                        PropertieUtil.getAllPropertiesSplitByComma("er_taxclasscode", true), qFilter.toArray());
                // An unknown tax code gives null, which callers treat as a normal invoice.
                if (taxClassCodeObject != null) {
                    // 根据税收分类信息对象获取相应的专普票配置对象
                    String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("bdm_special_invoice_cfg", true);
                    // The config is matched by the tax class record's id and must be enabled.
                    qFilter = new QFilter("taxcode", "=", taxClassCodeObject.getLong("id")).and("enable", "=", "1");
                    // All properties are selected so the caller can read "is_special_invoice".
                    specialInvoiceObject = BusinessDataServiceHelper.loadSingle("bdm_special_invoice_cfg", selectProperties, qFilter.toArray());
                }
            } else {
                // Thrown when neither a goods code nor a tax code was given.
                String errorMsg = ResManager.loadKDString("获取税收分类开具专票配置的参数不正确。",
                        "BillCenterInvoiceCommonService_9", "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
        }
        return specialInvoiceObject;
    }

    // 从商品集合中取出符合商品对象
    private DynamicObject getSpecialInvoceObject(String systemCode, DynamicObject[] productObjectArray) {
        // Goods are tried in load order; the first goods that matches and has a tax code decides
        // the result.
        for (DynamicObject productObject : productObjectArray) {
            Long pkId = productObject.getLong("id");
            // Full load of each candidate, needed to read "lbsv_system_code" and "taxcode".
            productObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_goods_info");
            // The same loaded object is passed as both goods and fallback, so a goods record
            // without the system-code field always matches.
            DynamicObject goodsInfoObject = dealMatchGoodsInfoMethod(productObject, systemCode, productObject);
            if (goodsInfoObject != null) {
                // Goods without a tax code are skipped and the next one is tried.
                DynamicObject taxCodeObject = goodsInfoObject.getDynamicObject("taxcode");
                if (taxCodeObject != null) {
                    Long taxCodeId = taxCodeObject.getLong("id");
                    // 根据商品的税收分类编码获取开票项配置对象
                    QFilter qFilter = new QFilter("taxcode.id", "=", taxCodeId).and("enable", "=", "1");
                    // Config lookup by tax code id, enabled only; only the id is read first.
                    DynamicObject specialInvoiceObject = BusinessDataServiceHelper.loadSingle("bdm_special_invoice_cfg", "id"
                            , qFilter.toArray());
                    if (specialInvoiceObject != null) {
                        // Full reload so every config field, including "is_special_invoice", can
                        // be read.
                        specialInvoiceObject = BusinessDataServiceHelper.loadSingle(specialInvoiceObject.getLong("id"), "bdm_special_invoice_cfg");
                    }
                    // Returns here even when no config was found, so later goods are not tried
                    // once one goods has a tax code.
                    return specialInvoiceObject;
                }
            }
        }
        // No goods matched the system or had a tax code.
        return null;
    }

    /**
     * 匹配产品对象
     *
     * @param goodsInfoObject
     * @param systemCode
     * @param productObject
     * @return
     */
    private DynamicObject dealMatchGoodsInfoMethod(DynamicObject goodsInfoObject, String systemCode
            , DynamicObject productObject) {
        String errorMsg;
        // 商品对象可能没有lbsv_system_code字段，没有时直接返回产品对象
        boolean hasField = DynamicObjectUtil.checkDynamicObjectHasField(goodsInfoObject, "lbsv_system_code");
        // When the field exists it must hold a value and equal the caller's system code.
        if (hasField) {
            String lbsv_system_code = goodsInfoObject.getString("lbsv_system_code");
            logger.info("dealMatchGoodsInfoMethod，systemCode:{}, lbsv_system_code:{}", systemCode, lbsv_system_code);
            // An empty system code on the goods stops the whole run with an exception instead of
            // skipping the goods.
            if (StringUtils.isEmpty(lbsv_system_code)) {
                errorMsg = ResManager.loadKDString("当前匹配到的开票项配置数据，系统编码字段为空。",
                        "IsomerismBill2OriginalPlugin_2", "imc-sim-formplugin", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            // Exact, case-sensitive match; a null systemCode never matches here.
            if (lbsv_system_code.equals(systemCode)) {
                return goodsInfoObject;
            }
            // Goods of another system are not a match, and the caller moves on to the next goods.
            return null;
        } else {
            // Fallback used when the field is missing.
            return productObject;
        }
    }

    /**
     * 按专普票分组统计可开票明细的金额
     *
     * @param dynamicObjects
     * @param errorMsgMap
     * @param groupAmountMap
     */
    public void dealGruopItemAmountMethod(DynamicObject[] dynamicObjects, Map<String, String> errorMsgMap, Map<String, BigDecimal> groupAmountMap) {
        // Running sum of every invoicable item's avg_amount across all bills, stored under
        // "totalAmount" at the end.
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Bills are handled in order, and the first bill lacking an org or items stops the whole
        // run, leaving groupAmountMap without "totalAmount".
        for (DynamicObject billCenterObject : dynamicObjects) {
            String systemCode = billCenterObject.getString("system_code");
            String billNo = billCenterObject.getString("billno");
            String invoice_status = billCenterObject.getString("invoice_status");
            String pushstatus = billCenterObject.getString("pushstatus");
            // 剔除开票状态为-1与下推状态为-2的订单
            if ("-1".equals(invoice_status) || "-2".equals(pushstatus)) {
                // Bills marked by dealSetNoCanOpenInvoiceMethod, or with either status value set
                // elsewhere, are skipped without an error.
                logger.error("订单编号：{}，不可下推或不可开票！", billNo);
                continue;
            }
            // The bill's org scopes the goods lookup in dealGetSpecialInvoiceMethod.
            DynamicObject orgObject = billCenterObject.getDynamicObject("org");
            if (orgObject == null) {
                String errorMsg = String.format(ResManager.loadKDString("账单编号%1$s关联的组织对象不存在。",
                        "BillCenterInvoiceCommonService_7", "imc-sim-service", new Object[0]), billNo);
                // Errors go to errorMsgMap under the single key "errorMsg", so a later error would
                // overwrite an earlier one; here the run ends at once.
                errorMsgMap.put("errorMsg", errorMsg);
                return;
            }
            Long orgId = orgObject.getLong("id");
            DynamicObjectCollection itemObjectCollection = billCenterObject.getDynamicObjectCollection("sim_isomerism_item_data");
            // A bill without items is a hard error, unlike an item that is just not invoicable.
            if (itemObjectCollection == null || itemObjectCollection.isEmpty()) {
                String errorMsg = String.format(ResManager.loadKDString("账单编号%1$s商品明细区数据不存在。",
                        "BillCenterInvoiceCommonService_8", "imc-sim-service", new Object[0]), billNo);
                errorMsgMap.put("errorMsg", errorMsg);
                return;
            }
            // Each invoicable item is added to exactly one invoice-type group and to the total.
            for (DynamicObject itemObject : itemObjectCollection) {
                String invoicable_switch = itemObject.getString("invoicable_switch");
                // Blank or "0" switches are skipped; dealSplitDimensionMethod writes these from
                // the goods' invoicing flag.
                if (StringUtils.isBlank(invoicable_switch) || "0".equals(invoicable_switch)) {
                    continue;
                }
                String productCode = itemObject.getString("product_code");
                String taxCode = itemObject.getString("tax_code");
                BigDecimal avgAmount = itemObject.getBigDecimal("avg_amount");
                // Added to the total before the type is decided, so the total equals the sum of
                // both groups.
                totalAmount = totalAmount.add(avgAmount);
                // 根据系统编码，商品编码，组织编码获取商品对象，再获取专普票标识
                DynamicObject specialInvoiceObject = dealGetSpecialInvoiceMethod(systemCode, orgId, productCode, taxCode);
                // No config found means a normal invoice.
                if (specialInvoiceObject == null) {
                    // 如果没有获取到，默认按照普票进行处理
                    dealGroupSpecialInvoiceAmountMethod(groupAmountMap, avgAmount, InvoiceType.ALL_E_NORMAL.getTypeCode());
                } else {
                    // Config present but "is_special_invoice" blank or "0" also means normal; any
                    // other value groups the item as special.
                    String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
                    // 针对“是否开具专票”为否，默认按照普票进行处理
                    if (StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
                        dealGroupSpecialInvoiceAmountMethod(groupAmountMap, avgAmount, InvoiceType.ALL_E_NORMAL.getTypeCode());
                    } else {
                        // Keys of groupAmountMap are invoice type codes, next to the extra
                        // "totalAmount" key.
                        dealGroupSpecialInvoiceAmountMethod(groupAmountMap, avgAmount, InvoiceType.ALL_E_SPECIAL.getTypeCode());
                    }
                }
            }
        }
        // 存放总金额
        groupAmountMap.put("totalAmount", totalAmount);
    }

    /**
     * 根据分组的发票分类计算各个发票类别的总金额
     *
     * @param invoiceType
     * @param groupAmountMap
     * @param avgAmount
     */
    private void dealGroupSpecialInvoiceAmountMethod(Map<String, BigDecimal> groupAmountMap, BigDecimal avgAmount, String invoiceType) {
        // Adds avgAmount to the running sum for its invoice type; for example 100 already in the
        // group plus 50 gives 150.
        if (groupAmountMap.containsKey(invoiceType)) {
            BigDecimal totalAmount = groupAmountMap.get(invoiceType);
            totalAmount = totalAmount.add(avgAmount);
            groupAmountMap.put(invoiceType, totalAmount);
        } else {
            // The first item of a type starts that group with its own amount.
            groupAmountMap.put(invoiceType, avgAmount);
        }
    }

    /**
     * 处理样本对象的商品信息是否匹配含有专普票配置，如果匹配上，则按照专票进行处理
     * 返回值：如果为专票，则code=01，如果为普票，则code=02
     * @param billObject
     * @return
     */
    public Map<Integer, String> dealCheckBillIsMatchSpecialMethod(DynamicObject billObject) {
        // A null bill returns null, not an empty map, so callers must check for null.
        if (billObject == null) {
            logger.error("传入的参数对象不存在！");
            return null;
        }
        // Row numbers start at 1 and follow the item order, so map key n means the nth item row.
        int rowIdx = 1;
        DynamicObjectCollection dynamicObjectCollection = billObject.getDynamicObjectCollection("sim_original_bill_item");
        // Every item gets exactly one entry: "01" for special, "02" for normal.
        Map<Integer, String> originalBillMap = new HashMap<>(dynamicObjectCollection.size());
        for (DynamicObject itemObject : dynamicObjectCollection) {
            // Items without a tax rate code are normal invoices without any lookup.
            DynamicObject taxCodeObject = itemObject.getDynamicObject("taxratecodeid");
            if (taxCodeObject == null) {
                originalBillMap.put(rowIdx, "02");
            } else {
                String taxCode = taxCodeObject.getString("number");
                // Only the tax code path of dealGetSpecialInvoiceMethod is used here, so the goods
                // and system are not involved; a blank code number throws.
                DynamicObject specialInvoiceObject = dealGetSpecialInvoiceMethod(null, null, null, taxCode);
                if (specialInvoiceObject == null) {
                    // 如果没有获取到，默认按照普票进行处理
                    originalBillMap.put(rowIdx, "02");
                } else {
                    String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
                    // 针对“是否开具专票”为否，默认按照普票进行处理
                    if (StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
                        originalBillMap.put(rowIdx, "02");
                    } else {
                        originalBillMap.put(rowIdx, "01");
                    }
                }
            }
            // The counter goes up for every item, including those resolved early.
            rowIdx++;
        }
        logger.info("返回的专普票结果值：{}", originalBillMap);
        // The map has one entry per item row, keyed by row number.
        return originalBillMap;
    }

    /**
     * 更改单据中心的商品明细的openinvoicetype字段值为02
     * @param billDataCollection
     */
    public void dealUpdateBillItemOpenInvoiceMethod(DynamicObject[] billDataCollection) {
        // Every item of every bill is set to "02", the same code dealCheckBillIsMatchSpecialMethod
        // uses for normal invoices.
        for (DynamicObject billDataObject : billDataCollection) {
            DynamicObjectCollection itemObjectCollection = billDataObject.getDynamicObjectCollection("sim_isomerism_item_data");
            for (DynamicObject itemObject : itemObjectCollection) {
                // Bills with no item rows are left as they are.
                itemObject.set("openinvoicetype", "02");
            }
        }
        // All bills are saved together after every item has been changed.
        SaveServiceHelper.update(billDataCollection);
    }

    /**
     * 获取bdm商品对象
     * @param systemCode
     * @param orgCode
     * @param productCode
     * @return
     */
    public DynamicObject getBdmGoodsInfoObject(String systemCode, String orgCode, String productCode) {
        // Finds the enabled goods with this code in the org mapped from systemCode and orgCode;
        // unlike dealSplitDimensionMethod it does not require the goods' system code to match.
        logger.info("getBdmGoodsInfoObject, systemCode:{}, orgCode:{}, productCode:{}", systemCode, orgCode, productCode);
        // A new instance is used for the org lookup, though this one would give the same result,
        // since the class keeps no state.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        QFilter qFilter = new QFilter("system_code", "=", systemCode)
                .and("number", "=", orgCode);
        // Returns the target org of the first mapping row for this system and org number.
        DynamicObject sourceTargetObject = billCenterInvoiceCommonService.getOrgMethod(qFilter);
        if (sourceTargetObject != null) {
            Long orgId = sourceTargetObject.getLong("id");
            QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(orgId);
            logger.info("getBdmGoodsInfoObject, orgid:{}, qFilter:{}", orgId, orgFilter);
            // Only enabled goods with this code are matched.
            QFilter qFilter2 = new QFilter("number", "=", productCode).and("enable", "=", "1");
            // Full goods record; the first match within the org filter is returned.
            DynamicObject productObject = BusinessDataServiceHelper.loadSingle("bdm_goods_info", new QFilter[]{orgFilter, qFilter2});
            if (productObject != null) {
                return productObject;
            }
        }
        // Null when the org mapping or the goods is missing.
        return null;
    }

    /**
     * 处理根据开票状态与开票失败原因，判断失败编码是否存在
     *
     * @param dynamicObject
     * @return
     */
    public boolean dealCheckInvoicedFailMethod(DynamicObject dynamicObject) {
        // A record counts as failed only when all three fields agree: issue status equals
        // IssueStatusEnum.failed, issue source is "13", and the result text is not blank.
        String issuestatus = dynamicObject.getString("issuestatus");
        String issuesource = dynamicObject.getString("issuesource");
        String result = dynamicObject.getString("result");
        // A failed issue from any other source, or one without a result message, returns false.
        if (IssueStatusEnum.failed.getCode().equals(issuestatus) && "13".equals(issuesource) && StringUtils.isNotBlank(result)) {
            return true;
        }
        // Any other combination is not treated as a failure with a reason.
        return false;
    }
}
