package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.match.BillMatchHelper;

public class BillValidaterHelper {

    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    /**
     * Validates the rows of a bill, expands row discounts into their own rows, and checks the
     * header totals against the row sums. Returns the first failure found. On success with type
     * BILL the header totals are replaced by the row sums.
     */
    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum validType) {
        if (null == bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号%s明细数据未传入。"
                    , "BillValidaterHelper_10", "imc-sim-service", new Object[0]), bill.getBillNo()));
        }

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal includeTaxAmount = BigDecimal.ZERO;

        int inx = 1;
        DynamicObject issueInvSetting;
        // Only BILL reads the org's own issuing setting. Every other type uses the org's default
        // setting.
        if (validType == ValidTypeEnum.BILL) {
            issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(bill.getOrgId());
        } else {
            issueInvSetting = IssueInvSettingHelper.getDefaultIssueInvSetting(bill.getOrgId());
        }

        bill.setNormalRowCheck(InvoiceUtils.normalRowCheck());
        bill.setCheckAmountDiff(isCheckAmountDiff001(bill));
        bill.setNotCheckTaxDiff(isCheckTaxDiff006(bill));
        for (int i = 0; i < bill.getBillDetail().size() ; i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            // For BILL rows, detailRowNo is the zero-based index after any discount rows have been
            // inserted. A discount row carries the index it takes in the list.
            if (validType == ValidTypeEnum.BILL) {
                detail.setDetailRowNo(i);
            }
            ApiResult validResult = validBillDetail(bill, detail, i, inx, validType, issueInvSetting);
            if(!validResult.getSuccess()){
                return validResult;
            }
            // Gift rows need a quantity and add nothing to the bill totals.
            if(null != detail.getGift() && detail.getGift()){
                if(StringUtils.isBlank(detail.getQuantity())){
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("第%d行“赠品行数量”不能为0。"
                            , "BillValidaterHelper_73", "imc-sim-service", new Object[0]), i + 1));
                }
                // inx counts only gift and normal rows. Inserted discount rows do not advance it,
                // so it can lag behind i + 1.
                inx++;
            }else {
                if(validType == ValidTypeEnum.BILL){
                    if(null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0){
                        BillDetailVo discountLine = new BillDetailVo(detail.getGoodsName(), detail.getDiscountAmount(), detail.getTaxRate(), detail.getDiscountTaxAmount(),
                            detail.getRevenueCode(), detail.getRevenueName(), detail.getPrivilegeFlag().intValue(), detail.getPrivilegeContent(), bill.getIncludeTaxFlag());
                        discountLine.setTaxCodeId(detail.getTaxCodeId());
                        discountLine.setBillSourceId(detail.getBillSourceId());
                        discountLine.setDetailRowNo(i + 1);
                        discountLine.setCoalTypeCode(detail.getCoalTypeCode());
                        discountLine.setVehPlate(detail.getVehPlate());
                        discountLine.setVehicleTypeCode(detail.getVehicleTypeCode());
                        discountLine.setVehicleTypeName(detail.getVehicleTypeName());
                        discountLine.setStartDate(detail.getStartDate());
                        discountLine.setEndDate(detail.getEndDate());
                        // The discount row goes right after its source row and i is advanced past
                        // it. The loop condition reads size() on every pass, so the growing list
                        // is still fully walked, and the inserted row is never validated or
                        // expanded again.
                        bill.getBillDetail().add(i + 1, discountLine);
                        i+=1;
                        // The discount row's amounts are added unrounded, unlike the source row's
                        // amounts below. The totals are rounded only once, after the loop.
                        totalAmount = totalAmount.add(discountLine.getAmount());
                        totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
                        includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());
                        // Clearing the discount on the source row keeps a second run over this
                        // bill from inserting another discount row.
                        detail.setDiscountAmount(BigDecimal.ZERO);
                        detail.setDiscountTaxAmount(BigDecimal.ZERO);
                        detail.setDiscountRate("");
                    }
                }
                // Each row amount is rounded to 2 places half-up before summing, so the sums match
                // row-by-row rounding.
                totalAmount = totalAmount.add(detail.getAmount().setScale(2,RoundingMode.HALF_UP));
                totalTaxAmount = totalTaxAmount.add(detail.getTaxAmount().setScale(2,RoundingMode.HALF_UP));
                includeTaxAmount = includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2,RoundingMode.HALF_UP));
                detail.setGoodsName(detail.getGoodsName().trim());
                inx++;
            }
        }

        totalTaxAmount = totalTaxAmount.setScale(2,RoundingMode.HALF_UP);
        includeTaxAmount = includeTaxAmount.setScale(2,RoundingMode.HALF_UP);
        totalAmount = totalAmount.setScale(2,RoundingMode.HALF_UP);

        if (validType == ValidTypeEnum.BILL) {
            //校验单据合计含税金额和明细含税金额
            if (bill.getIncludeTaxFlag() == 1) {
                if (MathUtils.isZero(bill.getIncludeTaxAmount())) {
                    // With tax-inclusive prices and no inclusive total given, the header's total
                    // amount is read as the inclusive one. The net total is then derived from the
                    // row tax sum. For example, 113.00 with row tax 13.00 gives inclusive 113.00
                    // and net 100.00.
                    bill.setIncludeTaxAmount(bill.getTotalAmount());
                    bill.setTotalAmount(bill.getIncludeTaxAmount().subtract(totalTaxAmount));
                }
                // A zero header total means none was supplied, so no comparison is made and the
                // row sums are taken as they are.
                if (!MathUtils.isZero(bill.getIncludeTaxAmount())) {
                    // compareTo ignores scale, so a header of 100 matches a row sum of 100.00.
                    if (bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%s“明细合计含税金额”与传入“单据合计含税金额”不一致。"
                                , "BillValidaterHelper_74", "imc-sim-service", new Object[0]), bill.getBillNo()));
                    }
                }
            }
            //校验明细合计不含税金额和单据合计不含税金额
            if (bill.getIncludeTaxFlag() == 0) {
                if (!MathUtils.isZero(bill.getTotalAmount())) {
                    if (bill.getTotalAmount().compareTo(totalAmount) != 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%s“明细合计金额”与传入“单据合计金额”不一致。"
                                , "BillValidaterHelper_75", "imc-sim-service", new Object[0]), bill.getBillNo()));
                    }
                }
            }

            //校验明细合计税额和单据合计税额
            if (!MathUtils.isZero(bill.getTotalTaxAmount())) {
                if (bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“明细合计税额”与传入“单据合计税额”不一致。"
                            , "BillValidaterHelper_76", "imc-sim-service", new Object[0]), bill.getBillNo()));
                }
            }
            // For BILL the header always ends up holding the rounded row sums, whether or not a
            // header value was supplied.
            bill.setTotalAmount(totalAmount);
            bill.setTotalTaxAmount(totalTaxAmount);
            bill.setIncludeTaxAmount(includeTaxAmount);
            bill.setOriginalIncludeTaxAmount(includeTaxAmount);
        } else {
            // Other types get no fallback: all three header totals must equal the row sums, and
            // each must be non-null.
            if (bill.getTotalAmount().compareTo(totalAmount) != 0 ||
                bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0 ||
                bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s“明细合计金额”与“传入合计金额”不一致。"
                        , "BillValidaterHelper_77", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }
        }

        return ResponseVo.success("");
    }

    /**
     * 按税号获取开票设置，并按税号分组
     */
    public static Map<Object, List<DynamicObject>> getSettingByTaxNo(Set<String> taxNoSet) {
        QFilter qFilter = new QFilter("taxno", "in", taxNoSet);
        DynamicObject[] settings = BusinessDataServiceHelper.load(
                "sim_invoice_setting",
                String.join(",", "taxno"
                        , "invoiceaddr"
                        , "openuserbank"
                        , "filter_tag"
                        , "ischeck",
                        "shop_no"),
                qFilter.toArray()
        );
        // Groups are keyed by the raw taxno value. Tax numbers with no setting have no entry at
        // all.
        Map<Object, List<DynamicObject>> settingMap = Stream.of(settings).collect(Collectors.groupingBy(e -> e.get("taxno")));
        // 按照ischeck升序排列
        settingMap.forEach((k, v) -> v.sort(Comparator.comparing(o -> o.getString("ischeck"))));
        return settingMap;
    }

    /**
     * 填充销方抬头相关信息
     *
     * @param bills 单据数据
     * @param saleAddrAndPayee 销方税号和名称
     */
    public static void setSaleInfoByTaxNo(List<Map<String, Object>> bills, SaleAddrAndPayeeDTO saleAddrAndPayee) {
        Set<String> taxNoSet = new HashSet<>(Collections.singletonList(saleAddrAndPayee.getSaleTaxNo()));
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);

        BillMatchHelper billMatchHelper = new BillMatchHelper();
        // Only the first bill is used for matching, and its seller address and bank are applied to
        // every bill. bills must not be empty.
        Map<String, Object> billMap = bills.get(0);
        DynamicObject billHead = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.map2DynamicObject(billMap, billHead);

        // A tax number with no setting passes an empty array to the matcher.
        List<DynamicObject> settings = settingByTaxNo.getOrDefault(saleAddrAndPayee.getSaleTaxNo(), new ArrayList<>(1));
        billMatchHelper.matchSalerAddrAndBank(billHead, settings.toArray(new DynamicObject[0]));

        // 循环填充销方信息
        for (Map<String, Object> bill : bills) {
            bill.put("salertaxno", saleAddrAndPayee.getSaleTaxNo());
            bill.put("salername", saleAddrAndPayee.getSaleName());
            // Seller bank and address supplied by the caller are kept. Only blank ones are filled.
            if (StringUtils.isBlank(bill.get("salerbank"))) {
                bill.put("salerbank", billHead.getString("salerbank"));
            }
            if (StringUtils.isBlank(bill.get("saleraddr"))) {
                bill.put("saleraddr", billHead.getString("saleraddr"));
            }
        }
    }

    public static void setSaleInfoByTaxNo(List<BillVo> bills) {
        // Any failure is logged and swallowed. Bills handled before the failure keep the values
        // already filled in.
        try {
            Set<String> taxNoSet = new HashSet<>(bills.size());
            for (BillVo bill : bills) {
                taxNoSet.add(bill.getSellerTaxpayerId());
            }
            Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
            LOGGER.info(String.format("BillValidaterHelper setSaleInfoByTaxNo settingByTaxNo:%s ,taxNoSet:%s"
                    , SerializationUtils.toJsonString(settingByTaxNo), SerializationUtils.toJsonString(taxNoSet)));
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            for (BillVo billVo : bills) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                // Each bill is copied into a fresh entity only for matching. The matched values
                // are written back solely into blank fields of the BillVo.
                DynamicObjectUtil.bean2DynamicObject(billVo, bill);

                List<DynamicObject> settings = settingByTaxNo.getOrDefault(billVo.getSellerTaxpayerId(), new ArrayList<>(1));
                billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));

                if (StringUtils.isBlank(billVo.getSellerBankAndAccount())) {
                    billVo.setSellerBankAndAccount(bill.getString("salerbank"));
                }
                if (StringUtils.isBlank(billVo.getSellerAddressAndTel())) {
                    billVo.setSellerAddressAndTel(bill.getString("saleraddr"));
                }
            }
        } catch (Exception e) {
            LOGGER.info(String.format("匹配销方抬头出错:%s", e));
        }
    }

    /**
     * 根据税号匹配对应抬头和开户行
     *
     * @param bill 匹配前实体
     */
    public static void setSaleInfo(DynamicObject bill) {
        // Looks up settings for this bill's seller tax number and writes the matched address and
        // bank into the bill itself.
        Set<String> taxNoSet = new HashSet<>(1);
        taxNoSet.add(bill.getString("salertaxno"));
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
        // 组装发票设置实体
        List<DynamicObject> settings = settingByTaxNo.getOrDefault(bill.getString("salertaxno"), new ArrayList<>(1));
        // 匹配销方
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
    }

    private static void setDetailGoods(BillDetailVo detailGoods, DynamicObject goods) {
        // Only non-null goods attributes overwrite the row, so existing values stay when the goods
        // record lacks them.
        if (null != goods.get("taxcode.number")) {
            detailGoods.setRevenueCode(goods.getString("taxcode.number"));
        }
        if (null != goods.get("privilegeflag")) {
            detailGoods.setPrivilegeFlag(goods.getInt("privilegeflag"));
        }
        if (null != goods.get("privilegetype")) {
            detailGoods.setPrivilegeContent(goods.getString("privilegetype"));
        }
        if (null != goods.get("specifications")) {
            detailGoods.setSpecification(goods.getString("specifications"));
        }
    }

}
