package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

public class BillValidaterHelper {
    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);
    /**
     * 自动匹配楼宇楼层
     */
    private static DynamicObject matchBuilding(BillVo billVo, String EstateType) {
        // Matching is off unless the config value is exactly "1", and then the method returns
        // null. It also returns null when no building matches.
        if (!"1".equals(ImcConfigUtil.getValue("matchBuilding", "matchBuilding"))) {
            return null;
        }
        QFilter baseFilter = ImcBaseDataHelper.getMatchBuildingFilter(billVo.getOrgId());
        baseFilter = baseFilter.and("estatetype", "=", EstateType);
        // Buildings are tried in ascending priority, and the first match is returned. A building
        // with a blank filter matches every bill, so every building after it is never reached.
        DynamicObject[] buildings = BusinessDataServiceHelper.load("bdm_estatelease_info", "filter_tag,priority", baseFilter.toArray(), "priority asc");
        for (DynamicObject building : buildings) {
            String filterStr = building.getString("filter_tag");
            QFilter filter = new QFilter("id", "=", building.getLong("id"));
            if (StringUtils.isBlank(filterStr)) {
                // 过滤规则为空，直接返回当前楼宇
                DynamicObject[] array = BusinessDataServiceHelper.load("bdm_estatelease_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info", true),
                        filter.toArray());
                return array[0];
            }
            // The bill is rebuilt as a sim_original_bill object so that the building's filter
            // condition can be evaluated against it.
            DynamicObject bill = DynamicObjectUtil.bean2DynamicObject(billVo, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
            if (ConditionMatchHelper.verify(filterStr, bill)) {
                DynamicObject[] array = BusinessDataServiceHelper.load("bdm_estatelease_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info", true),
                        filter.toArray());
                return array[0];
            }
        }
        return null;
    }

    /**
     * <pre>
     * 判断传入的字符串数组中是否都为空白
     * 若有一个不为空，便返回false，其他情况返回true
     * </pre>
     *
     * @param strings 要验证的字符串数组
     * @return true 全部为空
     */
    public static boolean isAllBlank(String[] strings) {
        // The loop does not stop at the first non-blank entry. An empty array returns true.
        boolean flag = true;
        for (String string : strings) {
            if (StringUtils.isNotBlank(string)) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 转换为BaseInvoice
     */
    private static BaseInvoice convertBillVo2BaseInvoice(BillVo bill) {
        BaseInvoice baseInvoice = new BaseInvoice();
        baseInvoice.setBillno(bill.getBillNo());
        baseInvoice.setInvoicetype(bill.getInvoiceType());
        baseInvoice.setSpecialtype(bill.getSpecialType());
        baseInvoice.setSalertaxno(bill.getSellerTaxpayerId());
        baseInvoice.setBuyerproperty(bill.getBuyerProperty());
        baseInvoice.setBuyertaxno(bill.getBuyerTaxpayerId());
        // Only bill property 1 gives a blue invoice. Every other value is issued as red.
        if (bill.getBillProperty() == 1) {
            baseInvoice.setIssuetype(IssueType.BLUE_INVOICE.getTypeCode());
        } else {
            baseInvoice.setIssuetype(IssueType.RED_INVOICE.getTypeCode());
        }
        baseInvoice.setTaxedtype(bill.getTaxationStyle());
        baseInvoice.setDeduction(bill.getDeduction());
        baseInvoice.setInvoiceamount(bill.getTotalAmount());

        baseInvoice.setDeductionItems(bill.getDeductionItems());
        baseInvoice.setFreightItems(bill.getFreightItems());
        baseInvoice.setTravelerList(bill.getTravelerList());
        baseInvoice.setVehicheVesselShipList(bill.getVehicheVesselShipList());
        baseInvoice.setArIssue(CallbackHelperUtil.isFromArIssueBill(bill.getSystemSource()));
        //以下业务特有字段
        if (StringUtils.isNotBlank(bill.getSpecialType())) {
            switch (bill.getSpecialType()) {
                case "E03":
                    baseInvoice.setSimpleaddress(bill.getBuildInfo().getSimpleAddress());
                    baseInvoice.setDetailaddress(bill.getBuildInfo().getDetailAddress());
                    baseInvoice.setCrosscitysign(bill.getBuildInfo().getCrossCitySign());
                    baseInvoice.setBuildingname(bill.getBuildInfo().getBuildingName());
                    baseInvoice.setLandtaxno(bill.getBuildInfo().getLandTaxNo());
                    baseInvoice.setCrossCityTaxVerifyNo(bill.getBuildInfo().getCrossCityTaxVerifyNo());
                    break;
                case "E06":
                    // With no lease items, one item is built from the lease info. Its detail
                    // address is the "detail" part split from the simple address, followed by the
                    // given detail address.
                    if (CollectionUtils.isEmpty(bill.getEstateLeaseItems())) {
                        BillEstateSaleItemVo billEstateSaleItemVo = new BillEstateSaleItemVo();
                        List<BillEstateSaleItemVo> billEstateSaleItemVos = new ArrayList<>(1);
                        Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(bill.getEstateLeaseInfo().getSimpleAddress());
                        billEstateSaleItemVo.setSalebasedata(bill.getEstateLeaseInfo().getSalebasedata());
                        billEstateSaleItemVo.setProvinceAdress(adrressMap.get("province"));
                        billEstateSaleItemVo.setCityAdreess(adrressMap.get("city"));
                        billEstateSaleItemVo.setDetailAddress(adrressMap.get("detail") + bill.getEstateLeaseInfo().getDetailAddress());
                        billEstateSaleItemVo.setCrossCitySign(bill.getEstateLeaseInfo().getCrossCitySign());
                        billEstateSaleItemVo.setEstateId(bill.getEstateLeaseInfo().getEstateId());
                        billEstateSaleItemVo.setAreaunit(bill.getEstateLeaseInfo().getAreaunit());
                        billEstateSaleItemVo.setStartLeaseDate(bill.getEstateLeaseInfo().getStartLeaseDate());
                        billEstateSaleItemVo.setEndLeaseDate(bill.getEstateLeaseInfo().getEndLeaseDate());
                        billEstateSaleItemVos.add(billEstateSaleItemVo);
                        bill.setEstateLeaseItems(billEstateSaleItemVos);
                    } else {
                        List<BillEstateSaleItemVo> itemList = bill.getEstateLeaseItems();
                        for (BillEstateSaleItemVo itemVo : itemList) {
                            // An existing item is re-split only when it has a simple address and
                            // is missing its province or city. Items that already have both keep
                            // their address fields unchanged.
                            if (StringUtils.isNotBlank(itemVo.getSimpleAddress()) && (StringUtils.isBlank(itemVo.getProvinceAdress()) || StringUtils.isBlank(itemVo.getCityAdreess()))) {
                                Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(itemVo.getSimpleAddress());
                                itemVo.setProvinceAdress(adrressMap.get("province"));
                                itemVo.setCityAdreess(adrressMap.get("city"));
                                itemVo.setDetailAddress(adrressMap.get("detail") + itemVo.getDetailAddress());
                            }
                        }
                    }
                    baseInvoice.setEstateSaleItems(bill.getEstateLeaseItems());
                    // The lease items are also copied into the bill's sale items, so this
                    // conversion changes the BillVo passed in as well as building the invoice.
                    bill.setEstateSaleItems(bill.getEstateLeaseItems());
                    break;
                case "E05":
                    if (CollectionUtils.isEmpty(bill.getEstateSaleItems())) {
                        baseInvoice.setAreaunit(bill.getEstateSaleInfo().getAreaunit());
                        List<BillEstateSaleItemVo> saleItemVos = new ArrayList<>(1);
                        BillEstateSaleItemVo saleItemVo = billEstateSaleInfoVo2BillEstateSaleItemVo(bill.getEstateSaleInfo());
                        saleItemVos.add(saleItemVo);
                        // When the sale items are built from the single sale info, the co-buyer
                        // flag is forced to "0" and any co-buyer items are dropped, both on the
                        // bill and on the invoice below.
                        bill.setCoBuyerFlag("0");
                        bill.setCoBuyerItems(null);
                        bill.setEstateSaleItems(saleItemVos);
                    }
                    baseInvoice.setCoBuyerFlag(bill.getCoBuyerFlag());
                    baseInvoice.setCoBuyerItems(bill.getCoBuyerItems());
                    baseInvoice.setEstateSaleItems(bill.getEstateSaleItems());
                    break;
                case "E08":
                    List<BillDetailVo> invoiceItemList = bill.getBillDetail();
                    String billNo = bill.getBillNo();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Strict parsing rejects out-of-range fields such as month 13 or hour 25
                    // instead of rolling them over.
                    sdf.setLenient(false);
                    String errorMsg = ResManager.loadKDString("单据编号：%1$s,第%2$s行明细%3$s日期格式不正确，应为“yyyy-MM-dd HH:mm:ss”格式。",
                            "BillValidaterHelper_199", "imc-sim-service");
                    // Row numbers in the messages are 1-based (i + 1). The first row that fails
                    // stops validation with a MsgException.
                    for (int i = 0; i < invoiceItemList.size(); i++) {
                        BillDetailVo baseInvoiceItem = invoiceItemList.get(i);
                        //车船附加信息校验
                        InvoiceCheckService.checkStrLength(baseInvoiceItem.getVehPlate(), String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), billNo, String.format(ResManager.loadKDString("明细第%s行，“车牌号码”", "InvoiceAllESpecialCheckService_127", "imc-sim-common"), i + 1)), 20);
                        InvoiceCheckService.checkStrLength(baseInvoiceItem.getVehicleTypeCode(), String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), billNo, String.format(ResManager.loadKDString("明细第%s行，“车辆类型代码”", "InvoiceAllESpecialCheckService_130", "imc-sim-common"), i + 1)), 5);
                        InvoiceCheckService.checkStrLength(baseInvoiceItem.getVehicleTypeName(), String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), billNo, String.format(ResManager.loadKDString("明细第%s行，“车辆类型名称”", "InvoiceAllESpecialCheckService_132", "imc-sim-common"), i + 1)), 40);


                        // Blank dates are allowed and skip the check. Only non-blank dates must
                        // match the pattern.
                        if (StringUtils.isNotBlank(baseInvoiceItem.getStartDate())) {
                            try {
                                sdf.parse(baseInvoiceItem.getStartDate());
                            } catch (ParseException e) {
                                throw new MsgException(String.format(errorMsg, bill.getBillNo(), i + 1, "startDate"));
                            }
                        }
                        if (StringUtils.isNotBlank(baseInvoiceItem.getEndDate())) {
                            try {
                                sdf.parse(baseInvoiceItem.getEndDate());
                            } catch (ParseException e) {
                                throw new MsgException(String.format(errorMsg, bill.getBillNo(), i + 1, "endDate"));
                            }
                        }
                    }
                    break;
                case "E24":
                    baseInvoice.setScrapSaleType(bill.getScrapSaleType());
                    break;
                case "E13":
                    // Tractor info is optional. Without it, the register, engine and chassis
                    // fields stay unset.
                    if (null != bill.getTractorInfo()) {
                        baseInvoice.setForRegister(bill.getTractorInfo().getForRegister());
                        baseInvoice.setEngineNo(bill.getTractorInfo().getEngineNo());
                        baseInvoice.setChassisNo(bill.getTractorInfo().getChassisNo());
                    }
                    break;
                case "E10":
                    baseInvoice.setInpatientMedicalService(bill.getInpatientMedicalService());
                    break;
                case "E11":
                    baseInvoice.setOutpatientMedicalService(bill.getOutpatientMedicalService());
                    break;
                default:
                    break;
            }
        }
        //设置发票明细
        List<BillDetailVo> billDetails = bill.getBillDetail();
        List<BaseInvoiceItem> items = new ArrayList<>(billDetails.size());
        for (int i = 0; i < billDetails.size(); i++) {
            BillDetailVo billDetail = billDetails.get(i);
            BaseInvoiceItem item = new BaseInvoiceItem();
            item.setRowtype(String.valueOf(billDetail.getLineProperty()));
            // A blank string becomes null. Any other text must be a valid number, or new
            // BigDecimal throws NumberFormatException.
            item.setNum(StringUtils.isBlank(billDetail.getQuantity()) ? null : new BigDecimal(billDetail.getQuantity()));
            item.setUnitprice(StringUtils.isBlank(billDetail.getPrice()) ? null : new BigDecimal(billDetail.getPrice()));
            item.setTaxunitprice(StringUtils.isBlank(billDetail.getIncludeTaxPrice()) ? null : new BigDecimal(billDetail.getIncludeTaxPrice()));
            item.setUnit(StringUtils.isBlank(billDetail.getUnits()) ? null : billDetail.getUnits());
            item.setSpecification(StringUtils.isBlank(billDetail.getSpecification()) ? null : billDetail.getSpecification());
            item.setAmount(billDetail.getAmount());
            // setTaxAmount receives the tax-inclusive amount and setTax receives the tax itself.
            item.setTaxAmount(billDetail.getIncludeTaxAmount());
            item.setTax(billDetail.getTaxAmount());
            item.setGoodscode(StringUtils.isBlank(billDetail.getRevenueCode()) ? null : billDetail.getRevenueCode());
            item.setGoodsname(StringUtils.isBlank(billDetail.getGoodsName()) ? null : billDetail.getGoodsName());
            if ("E08".equals(bill.getSpecialType())) {
                //车船附加信息
                item.setVehplate(billDetail.getVehPlate());
                item.setVehicletypecode(billDetail.getVehicleTypeCode());
                item.setVehicletypename(billDetail.getVehicleTypeName());
                // Dates were already checked in the E08 branch above, so only non-blank,
                // well-formed strings reach this conversion.
                if (StringUtils.isNotBlank(billDetail.getStartDate())) {
                    item.setStartdate(DateUtils.stringToDate(billDetail.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
                }
                if (StringUtils.isNotBlank(billDetail.getEndDate())) {
                    item.setEnddate(DateUtils.stringToDate(billDetail.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
                }
                item.setZzstsgl(billDetail.getPrivilegeContent());
            }
            // For gold special types, the privilege content and privilege flag are always written,
            // even when the E08 branch has already set the content.
            if (InvoiceSpecialType.isGoldSpecialType(bill.getSpecialType())) {
                item.setZzstsgl(billDetail.getPrivilegeContent());
                item.setTaxpremark(String.valueOf(billDetail.getPrivilegeFlag()));
            }

            items.add(item);
        }
        baseInvoice.setInvoiceItemList(items);
        return baseInvoice;
    }

    /**
     * 楼宇销售信息转楼层参数
     */
    public static BillEstateSaleItemVo billEstateSaleInfoVo2BillEstateSaleItemVo(BillEstateSaleInfoVo saleInfoVo) {
        BillEstateSaleItemVo saleItemVo = new BillEstateSaleItemVo();
        saleItemVo.setEstateCode(saleInfoVo.getEstateCode());
        Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(saleInfoVo.getSimpleAddress());
        saleItemVo.setSalebasedata(saleInfoVo.getSalebasedata());
        saleItemVo.setProvinceAdress(adrressMap.get("province"));
        saleItemVo.setCityAdreess(adrressMap.get("city"));
        saleItemVo.setDetailAddress(adrressMap.get("detail") + saleInfoVo.getDetailAddress());
        saleItemVo.setCrossCitySign(saleInfoVo.getCrossCitySign());
        saleItemVo.setLandTaxNo(saleInfoVo.getLandTaxNo());
        saleItemVo.setApprovedPrice(saleInfoVo.getApprovedPrice());
        saleItemVo.setActualTurnover(saleInfoVo.getActualTurnover());
        saleItemVo.setEstateId(saleInfoVo.getEstateId());
        saleItemVo.setAreaunit(saleInfoVo.getAreaunit());
        return saleItemVo;
    }


    /**
     * 全电扣除凭证校验
     */
    public static ApiResult validAllEDeduction(BillVo bill, ValidTypeEnum validType) {
        // Taxation styles without deduction need no check and pass at once.
        if (!TaxedTypeEnum.alleTaxedTypeDeduction(bill.getTaxationStyle())) {
            return ResponseVo.success("");
        }
        try {
            //先通过数据库补齐凭证信息
            if (validType == ValidTypeEnum.BILL) {
                for (BillDeductionItemVo deductionItem : bill.getDeductionItems()) {
                    QFilter qFilter = null;
                    // Evidence type "01" is looked up by the e-tax invoice number alone, with an
                    // empty code. Types "02" and "03" need both code and number. Any other type,
                    // or a missing number, skips the lookup.
                    if ("01".equals(deductionItem.getEvidenceType()) && StringUtils.isNotBlank(deductionItem.getEtaxInvoiceNo())) {
                        qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", deductionItem.getEtaxInvoiceNo());
                    } else if (("02".equals(deductionItem.getEvidenceType()) || "03".equals(deductionItem.getEvidenceType())) && StringUtils.isNotBlank(deductionItem.getInvoiceCode()) && StringUtils.isNotBlank(deductionItem.getInvoiceNo())) {
                        qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(deductionItem.getInvoiceCode(), deductionItem.getInvoiceNo());
                    }
                    if (qFilter != null) {
                        // The lookup is limited to invoices of the bill's own organisation.
                        qFilter.and(new QFilter("orgid", "=", bill.getOrgId()));
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
                        if (invoice != null) {
                            // The stored invoice's total and issue time always overwrite the
                            // original evidence amount and invoice date. The evidence amount is
                            // filled only when it is null or zero.
                            deductionItem.setOriEvidenceAmount(invoice.getBigDecimal("totalamount"));
                            deductionItem.setInvoiceDate(DateUtils.format(invoice.getDate("issuetime")));
                            if (MathUtils.isNullOrZero(deductionItem.getEvidenceAmount())) {
                                // 如果凭证金额没有填写，则从发票数据库中获取
                                deductionItem.setEvidenceAmount(invoice.getBigDecimal("totalamount"));
                            }
                        }
                    }
                }
            }
            // Conversion runs inside the try so that a date format error in E08 details also ends
            // up as a fail response.
            BaseInvoice baseInvoice = convertBillVo2BaseInvoice(bill);
            //验证发票
            InvoiceCheckService.checkEleDeduction(baseInvoice, bill.getAutoInvoice() == 1);
        } catch (MsgException e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(ErrorType.FAIL.getCode(), e.getErrorMsg());
        }
        return ResponseVo.success("");
    }

}
