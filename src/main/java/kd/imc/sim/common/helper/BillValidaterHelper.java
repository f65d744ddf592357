/*
 * Validates invoice bills held as BillVo, or as the bill DynamicObject, before they are saved,
 * pushed or issued, and fills derived fields along the way. Each check reports the first problem
 * it finds, either as a failed ApiResult or by throwing MsgException or KDBizException.
 * validBillInvoice is the main path: it maps the stored bill into a BillVo, then runs
 * validBillCommon, validBillBuyer, validBillSeller, validAllESpecial, validAllEDeduction, the
 * detail checks and the coal check in that order, stopping at the first failure. Many checks
 * change the bill as they go (bill property sign, taxation style, remark text, padded revenue
 * codes, rounded amounts, inserted discount lines), so later steps read values that earlier ones
 * wrote. The remaining public methods serve form, push and open-API paths: seller header matching
 * by tax number, special-type checks on DynamicObjects, and collecting errors into an
 * OperationResult.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.BillInpatientChargeVO;
import kd.imc.bdm.common.dto.BillInpatientMedicalVO;
import kd.imc.bdm.common.dto.BillOutpatientMedicalVO;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.ExtraInfoItemVo;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.dto.TractorInfo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.model.BaseInvoiceItem;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.service.CheckBillService;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.commons.lang3.tuple.Pair;

/**
 * All members are static and, apart from the logger, there is no shared state. Every call works
 * only on the bill objects passed in and on the base data it loads.
 */
public class BillValidaterHelper {
    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    // 数字、英文、下划线、连接线
    private static final String billNoReg = "^[0-9a-zA-Z_\\-]+$";

    /**
     * Checks the fields of the all-electronic special invoice kinds and returns the first failure
     * as an ApiResult. isIssueProcess turns on the checks that only apply when issuing. Some
     * branches throw instead of returning: E12, E07, E10 and E11. MsgException from the E08 date
     * checks inside convertBillVo2BaseInvoice also propagates, because that call sits outside the
     * try block. Callers must therefore handle both failed results and exceptions. The bill is
     * changed in place: industry info is filled from base data, and the admin division id is
     * written back to the build, lease or sale info.
     */
    public static ApiResult validAllESpecial(BillVo bill, boolean isIssueProcess) {
        // Bills that are neither all-electronic invoices nor electronic paper may not use an
        // all-electronic special type, with "02" as the one exception. Such bills get no other
        // special-type checks here.
        if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && !AllEleAuthHelper.isElePaper(bill.getIsElePaper())) {
            if (InvoiceSpecialType.allEleSpecialType(bill.getSpecialType()) && !"02".equals(bill.getSpecialType())) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(),
                        String.format(ResManager.loadKDString(
                                "当前发票种类为【%1$s】,不支持数电的特殊票种【%2$s】",
                                "BillValidaterHelper_0", "imc-sim-service", new Object[0]),
                                InvoiceType.getDescription(bill.getInvoiceType()),
                                InvoiceSpecialType.InvoiceSpecialTypeEnum
                                        .getDescriptionByCode(bill.getSpecialType())));
            }
            // Non-all-electronic, non-electronic-paper bills succeed here without any industry
            // supplementing or base-data lookup.
            return ResponseVo.success("");
        }

        // Purchase invoices, as TaxUtils decides from the special type, must be ALL_E_NORMAL. When
        // they are, none of the later special-type checks run.
        if (TaxUtils.isPurchaseInvoice(bill.getSpecialType())) {
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                // 校验发票类型
                return ResponseVo.fail(ErrorType.FAIL.getCode(), String.format(
                        InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(), ResManager.loadKDString(
                                "发票类型不支持数电农产品收购发票。", "BillValidaterHelper_128", "imc-sim-service",
                                new Object[0])));
            }
            return ResponseVo.success("");
        }

        // Special types outside the all-electronic set need no further work, so they succeed
        // before any base data is read.
        if (!InvoiceSpecialType.allEleSpecialType(bill.getSpecialType())) {
            return ResponseVo.success("");
        }
        // 减按征税时，特殊票种只有数电不动产经营租赁服务支持
        if ("3".equals(bill.getTaxationStyle()) && StringUtils.isNotEmpty(bill.getSpecialType())
                && !InvoiceSpecialType.InvoiceSpecialTypeEnum.ESTATE_LEASE.getCode().equals(bill.getSpecialType())
                && !"00".equals(bill.getSpecialType())) {
            // Example: taxation style "3" with special type "E03" fails here. With the
            // ESTATE_LEASE code, "00" or an empty special type, the bill passes on to the next
            // step.
            return ResponseVo.fail(ErrorType.FAIL.getCode(), String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                    bill.getBillNo(), ResManager.loadKDString("特殊票种只有数电不动产经营租赁服务支持减按征税",
                            "BillValidaterHelper_127", "imc-sim-service", new Object[0])));
        }

        // 建筑服务、不动产经营租赁、不动产交易特殊信息补充
        if ("E03".equals(bill.getSpecialType()) || "E06".equals(bill.getSpecialType())
                || "E05".equals(bill.getSpecialType())) {
            // Supplementing runs before the issue checks so that records named by a special
            // industry number, or matched for pushed bills, can fill blank fields first. It only
            // fills an existing buildInfo object, so the E03 null check below still fails when
            // buildInfo was never set.
            supplementSpecialIndustryInfo(bill);
        }

        // 建筑服务校验
        if (isIssueProcess && "E03".equals(bill.getSpecialType()) && bill.getBuildInfo() == null) {
            // 建筑服务-建筑服务信息
            return ResponseVo.fail(ErrorType.FAIL.getCode(), String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                    bill.getBillNo(), ResManager.loadKDString("“建筑服务信息”不能为空。", "BillValidaterHelper_1",
                            "imc-sim-service", new Object[0])));

        }

        // 物流运输信息
        if (isIssueProcess && "E04".equals(bill.getSpecialType()) && bill.getFreightItems().size() == 0) {
            // This is enforced only while issuing, so a bill that is merely saved may leave
            // freight items empty. The list itself must be non-null, because size() is called on
            // it directly.
            return ResponseVo.fail(ErrorType.FAIL.getCode(), String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                    bill.getBillNo(), ResManager.loadKDString("“货物运输信息”不能为空。", "BillValidaterHelper_4",
                            "imc-sim-service", new Object[0])));
        }

        // 自产农产品销售：发票类型须为数电普通发票，明细须为免税
        if ("E12".equals(bill.getSpecialType())) {
            // A wrong invoice type throws KDBizException instead of returning a failed result, so
            // this rule stops the caller's whole flow.
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据“%s”的发票类型不支持数电农产品收购发票。",
                                "BillValidaterHelper_140", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }

            List<BillDetailVo> details = bill.getBillDetail();
            for (int i = 0; i < details.size(); i++) {
                String privilegeContent = details.get(i).getPrivilegeContent();
                int privilegeFlag = details.get(i).getPrivilegeFlag();

                String taxRate = details.get(i).getTaxRate();
                // TEN is the fallback so that a null or unparseable rate fails the zero-rate test
                // below. Both cases throw inside the try and are ignored. Example: "abc" keeps 10
                // and the row is rejected, while "0.00" parses and compareTo treats it as equal to
                // zero.
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception e) {
                }
                // Each row needs all three at once: privilege flag 1, content "免税" and a zero
                // rate. The message reports the one-based row number i + 1.
                if (privilegeFlag != 1 || !"免税".equals(privilegeContent)
                        || taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString(
                                    "单据“%1$s”第%2$s行明细明细税率应为：0；是否享受优惠政策标识为：享受；优惠政策内容为：免税（自产农产品销售发票明细税率要求为免税）。",
                                    "BillValidaterHelper_141", "imc-sim-service", new Object[0]),
                            bill.getBillNo(), i + 1));
                }
            }
        }

        // 数电旅客运输服务-一行商品明细,旅客运输信息等级限长50
        if ("E09".equals(bill.getSpecialType())) {
            List<BillDetailVo> billDetailList = bill.getBillDetail();
            // 统计明细行数
            int count = countItemNumMethod(null, billDetailList);
            // countItemNumMethod counts only rows whose line property is 2, so discount lines do
            // not count toward the one-row limit. Example: rows with properties 2,1 give 1 and
            // pass, while rows 2,2 give 2 and fail.
            if (count > 1) {
                String errorMsg = ResManager.loadKDString("旅客运输特殊票种，只支持填写一行商品明细。",
                        "BillValidaterHelper_129", "imc-sim-service", new Object[0]);
                return ResponseVo.fail(ErrorType.FAIL.getCode(), String.format(
                        InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(), errorMsg));
            }

            List<BillTravlerInfoVo> travelerList = bill.getTravelerList();
            // 旅客运输服务限长校验
            if (!CollectionUtils.isEmpty(travelerList)) {
                for (int i = 0; i < travelerList.size(); i++) {

                    // Seat class length is counted in Java chars, not GBK bytes. The reported row
                    // is one-based.
                    if (StringUtils.isNotBlank(travelerList.get(i).getSeatClass())
                            && travelerList.get(i).getSeatClass().length() > 50) {
                        String errorMsg = ResManager.loadKDString("单据编号%1$s第%2$s行旅客运输信息等级超过最大字长度50。",
                                "BillValidaterHelper_198", "imc-sim-service", new Object[0]);
                        return ResponseVo.fail(ErrorType.FAIL.getCode(),
                                String.format(errorMsg, bill.getBillNo(), i + 1));
                    }
                }
            }
        } else if ("E07".equals(bill.getSpecialType())) {
            // 行性质为2的明细行，单位需要是“辆”
            List<BillDetailVo> billDetailList = bill.getBillDetail();
            for (BillDetailVo billDetailVo : billDetailList) {
                String unit = billDetailVo.getUnits();
                int lineProperty = billDetailVo.getLineProperty();
                // Only rows with line property 2 are checked, so discount lines may carry any
                // unit.
                if (2 == lineProperty) {
                    if (!"辆".equals(unit)) {
                        String errorMsg = String.format(ResManager
                                .loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]),
                                bill.getBillNo());
                        // This is a MsgException thrown outside the try below, so it reaches the
                        // caller instead of becoming a failed result.
                        throw new MsgException(errorMsg);
                    }
                }
            }
        } else if ("E10".equals(bill.getSpecialType())) {
            // The length checks throw KDBizException on the first field that is too long. A
            // missing inpatient object is skipped without error.
            checkInpatientMedicalLength(bill);
        } else if ("E11".equals(bill.getSpecialType())) {
            checkOutpatientMedicalLength(bill);
        }
        // Besides building the BaseInvoice, conversion reshapes lease and sale info into item
        // lists on the bill itself and validates the E08 vehicle fields. Those E08 checks can
        // throw MsgException here, outside the try block further down.
        BaseInvoice baseInvoice = convertBillVo2BaseInvoice(bill);
        // 发生地校验 bdm_admindivision
        String simpleaddress = baseInvoice.getSimpleaddress();

        if (StringUtils.isNotBlank(simpleaddress)) {
            DynamicObject adminDivision;
            // A purely numeric address is treated as the primary key of an admin division;
            // anything else is looked up by division name. Both paths read from cache. Example:
            // "12345" is loaded by id, while a name string goes through the name filter.
            if (BigDecimalUtil.isNumber(simpleaddress)) {
                adminDivision = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(simpleaddress),
                        "bdm_admindivision");
            } else {
                adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
                        new QFilter("name", "=", simpleaddress).toArray());
            }
            // The failure message names the field by special type: the build service location for
            // E03, the estate address for every other type.
            if (adminDivision == null) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(),
                        String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), bill.getBillNo(), String.format(
                                ResManager.loadKDString("%s不正确", "BillValidaterHelper_5", "imc-sim-service",
                                        new Object[0]),
                                "E03".equals(bill.getSpecialType())
                                        ? ResManager.loadKDString("建筑服务发生地", "BillValidaterHelper_6",
                                                "imc-sim-service", new Object[0])
                                        : ResManager.loadKDString("不动产地址", "BillValidaterHelper_7",
                                                "imc-sim-service", new Object[0]))));
            }

            // From here the base invoice carries the division name for checkEleSpecialType. The
            // bill's info object stores the division primary key as text, so a later round
            // resolves it again by id.
            baseInvoice.setSimpleaddress(adminDivision.getString("name"));
            if ("E03".equals(bill.getSpecialType())) {
                // getBuildInfo is non-null here because conversion read this address from it.
                bill.getBuildInfo().setSimpleAddress(adminDivision.getPkValue().toString());
            }
            if ("E06".equals(bill.getSpecialType())) {
                bill.getEstateLeaseInfo().setSimpleAddress(adminDivision.getPkValue().toString());
            }
            if ("E05".equals(bill.getSpecialType())) {
                bill.getEstateSaleInfo().setSimpleAddress(adminDivision.getPkValue().toString());
            }
        }
        try {
            // checkEleSpecialType runs only while issuing. Only its MsgException is turned into a
            // failed result; other exceptions propagate.
            if (isIssueProcess) {
                InvoiceCheckService.checkEleSpecialType(baseInvoice);
            }
        } catch (MsgException e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(ErrorType.FAIL.getCode(), e.getErrorMsg());
        }
        return ResponseVo.success("");
    }

    /**
     * 计算非折扣行总数
     */
    @SdkDeprecated
    public static int countItemNumMethod(DynamicObjectCollection itemObjectCollection,
            List<BillDetailVo> billDetailList) {
        // Counts from both sources are added together, so passing both a collection and a list
        // sums them. Either source may be null or empty and then contributes zero.
        int count = 0;
        if ((itemObjectCollection != null && !itemObjectCollection.isEmpty())) {
            {
                for (DynamicObject itemObject : itemObjectCollection) {
                    // DynamicObject rows compare rowtype with the string "2", while BillVo rows
                    // compare the int line property with 2. Both identify the same non-discount
                    // row kind.
                    String rowtype = itemObject.getString("rowtype");
                    if ("2".equals(rowtype)) {
                        // 非折扣行数量叠加
                        count++;
                    }
                }
            }
        }

        // 电子发票详情
        if (billDetailList != null && !billDetailList.isEmpty()) {
            {
                for (BillDetailVo billDetailVo : billDetailList) {
                    int lineProperty = billDetailVo.getLineProperty();
                    if (lineProperty == 2) {
                        // 非折扣行数量叠加
                        count++;
                    }
                }
            }
        }
        return count;
    }




    /**
     * Fills blank special-industry fields from bdm_estatelease_info records and returns the same
     * bill it was given. A record is found either by the special industry number on the info or
     * item, or, for pushed bills whose industry info is completely empty, through matchBuilding.
     * Fields are copied only when the record's estatetype matches the branch and every target
     * field on the bill is blank, so partly filled info is never overwritten. For lease and sale,
     * the record id is stored as salebasedata whenever a record is found, even if the type does
     * not match and nothing else is copied.
     */
    public static BillVo supplementSpecialIndustryInfo(BillVo bill){
        // 全电行业信息补录以item为准，item下存在则直接取item存在使用
        DynamicObject dynamicObject = null;
        // E03 needs an existing buildInfo; when buildInfo is null, supplementing is skipped
        // completely.
        if("E03".equals(bill.getSpecialType()) && bill.getBuildInfo() != null){
            if(StringUtils.isNotBlank(bill.getBuildInfo().getSpecialIndustryNumber())) {
                dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
                        new QFilter("number", "=", bill.getBuildInfo().getSpecialIndustryNumber()).toArray());
            } else if (bill.isFromBillPush() && isEstateInfoEmpty("E03",bill)){
                // 推送生成且未填写行业信息时，按单据匹配不动产信息
                dynamicObject = matchBuilding(bill,"buildInfo");
            }
            // The estatetype test keeps a lease or sale record, named by a build's number, from
            // being copied into build fields. The record's simpleaddress is a reference object, so
            // its name is what gets copied.
            if(dynamicObject!= null && dynamicObject.get("estatetype").equals("buildInfo") && isAllBlank(new String[]{bill.getBuildInfo().getBuildingName(),
                    bill.getBuildInfo().getCrossCitySign(), bill.getBuildInfo().getDetailAddress(), bill.getBuildInfo().getLandTaxNo(),bill.getBuildInfo().getSimpleAddress()})){
                bill.getBuildInfo().setSimpleAddress(((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
                bill.getBuildInfo().setBuildingName(dynamicObject.getString("buildingname"));
                bill.getBuildInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
                bill.getBuildInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
                bill.getBuildInfo().setLandTaxNo(dynamicObject.getString("landtaxno"));
            }

        }
        if("E06".equals(bill.getSpecialType())) {

            if (!CollectionUtils.isEmpty(bill.getEstateLeaseItems())) {
                // Holds the first matchBuilding result so that every row without its own number
                // reuses one lookup instead of querying once per row.
                DynamicObject matchedDynamicObject = null;
                for (int i = 0; i < bill.getEstateLeaseItems().size(); i++) {
                    // Reset for each row so that a record found for an earlier row is not applied
                    // to a row that has neither a number nor a match.
                    dynamicObject = null;
                    if(StringUtils.isNotBlank( bill.getEstateLeaseItems().get(i).getSpecialIndustryNumber())) {
                        dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
                                new QFilter("number", "=", bill.getEstateLeaseItems().get(i).getSpecialIndustryNumber()).toArray());
                    } else if (bill.isFromBillPush() && isEstateInfoEmpty("E06",bill)){
                        // 只匹配一次，各行复用同一匹配结果
                        if(null==matchedDynamicObject) {
                            matchedDynamicObject = matchBuilding(bill, "estateLeaseInfo");
                        }
                        dynamicObject = matchedDynamicObject;
                    }
                    BillEstateSaleItemVo estateItem = bill.getEstateLeaseItems().get(i);
                    // salebasedata is set before the type test, so a found record links the row
                    // even when its fields are not copied.
                    if(dynamicObject!= null){
                        bill.getEstateLeaseItems().get(i).setSalebasedata(dynamicObject.getLong("id"));
                    }
                    // isEstateInfoEmpty looks at all rows together, so once any row has address
                    // data no row gets a matched record. Rows with their own industry number are
                    // still loaded and filled.
                    if(dynamicObject!= null && dynamicObject.get("estatetype").equals("estateLeaseInfo") && isAllBlank(new String[]{estateItem.getCityAdreess(),
                            estateItem.getAreaunit(), estateItem.getCrossCitySign(), estateItem.getDetailAddress(),estateItem.getEstateId()})){
                        String simpleAddress = ((DynamicObject) dynamicObject.get("simpleaddress")).getString("name");
                        // The division name is split into province, city and a remaining detail
                        // part. The stored detail address is that remainder followed by the
                        // record's own detail address, with no separator. Example: a remainder "X
                        // District" and record detail "No. 1 Road" give "X DistrictNo. 1 Road".
                        Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                        String provinceName = adrressMap.get("province");
                        String cityName = adrressMap.get("city");
                        bill.getEstateLeaseItems().get(i).setProvinceAdress(provinceName);
                        bill.getEstateLeaseItems().get(i).setCityAdreess(cityName);
                        bill.getEstateLeaseItems().get(i).setDetailAddress(adrressMap.get("detail") +dynamicObject.getString("detailaddress"));
                        bill.getEstateLeaseItems().get(i).setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateLeaseItems().get(i).setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateLeaseItems().get(i).setEstateId(dynamicObject.getString("estateid"));
                    }
                }
            } else {
                // Without lease items, only the single estateLeaseInfo is used. It is loaded by
                // number first, and the push match runs only when no number is given.
                if(StringUtils.isNotBlank( bill.getEstateLeaseInfo().getSpecialIndustryNumber())) {

                    dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
                            new QFilter("number", "=", bill.getEstateLeaseInfo().getSpecialIndustryNumber()).toArray());
                    if(dynamicObject!= null){
                        bill.getEstateLeaseInfo().setSalebasedata(dynamicObject.getLong("id"));
                    }
                    if(dynamicObject!= null && dynamicObject.get("estatetype").equals("estateLeaseInfo") && isAllBlank(new String[]{bill.getEstateLeaseInfo().getSimpleAddress(),
                            bill.getEstateLeaseInfo().getAreaunit(), bill.getEstateLeaseInfo().getCrossCitySign(), bill.getEstateLeaseInfo().getDetailAddress(),bill.getEstateLeaseInfo().getEstateId()})){
                        bill.getEstateLeaseInfo().setSimpleAddress(((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
                        bill.getEstateLeaseInfo().setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateLeaseInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateLeaseInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
                        bill.getEstateLeaseInfo().setEstateId(dynamicObject.getString("estateid"));
                    }
                } else if(bill.isFromBillPush() && isEstateInfoEmpty("E06",bill)) {
                    // Applies the same copy rule as the numbered path, but to the first building
                    // that matchBuilding accepts.
                    dynamicObject = matchBuilding(bill, "estateLeaseInfo");
                    if (dynamicObject != null) {
                        bill.getEstateLeaseInfo().setSalebasedata(dynamicObject.getLong("id"));
                    }
                    if (dynamicObject != null && dynamicObject.get("estatetype").equals("estateLeaseInfo") && isAllBlank(new String[]{bill.getEstateLeaseInfo().getSimpleAddress(),
                            bill.getEstateLeaseInfo().getAreaunit(), bill.getEstateLeaseInfo().getCrossCitySign(), bill.getEstateLeaseInfo().getDetailAddress(),bill.getEstateLeaseInfo().getEstateId()})) {
                        bill.getEstateLeaseInfo().setSimpleAddress(((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
                        bill.getEstateLeaseInfo().setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateLeaseInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateLeaseInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
                        bill.getEstateLeaseInfo().setEstateId(dynamicObject.getString("estateid"));
                    }
                }
            }
        }

        // The sale branch mirrors the lease branch. It also copies estate code, land tax number,
        // approved price, actual turnover and online contract number.
        if("E05".equals(bill.getSpecialType())) {
            if (!CollectionUtils.isEmpty(bill.getEstateSaleItems())) {
                // Caches one matchBuilding result for all sale rows, as in the lease branch.
                DynamicObject matchedDynamicObject = null;
                for (int i = 0; i < bill.getEstateSaleItems().size(); i++) {
                    dynamicObject = null;
                    if(StringUtils.isNotBlank( bill.getEstateSaleItems().get(i).getSpecialIndustryNumber())) {
                        dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
                            new QFilter("number", "=", bill.getEstateSaleItems().get(i).getSpecialIndustryNumber()).toArray());
                    } else if (bill.isFromBillPush() && isEstateInfoEmpty("E05",bill)){
                        // 只匹配一次，各行复用同一匹配结果
                        if(null==matchedDynamicObject){
                            matchedDynamicObject = matchBuilding(bill,"estateSaleInfo");
                        }
                        dynamicObject = matchedDynamicObject;
                    }
                    if(null != dynamicObject){
                        bill.getEstateSaleItems().get(i).setSalebasedata(dynamicObject.getLong("id"));
                    }
                    // A row counts as blank only when every listed field is blank; one filled
                    // field keeps the row's own values.
                    if(dynamicObject!= null && dynamicObject.get("estatetype").equals("estateSaleInfo") && isAllBlank(new String[]{
                            bill.getEstateSaleItems().get(i).getProvinceAdress(),
                            bill.getEstateSaleItems().get(i).getEstateCode(),
                            bill.getEstateSaleItems().get(i).getDetailAddress(),
                            bill.getEstateSaleItems().get(i).getCrossCitySign(),
                            bill.getEstateSaleItems().get(i).getLandTaxNo(),
                            bill.getEstateSaleItems().get(i).getAreaunit(),
                            bill.getEstateSaleItems().get(i).getEstateId()})
                    ){
                        String simpleAddress = ((DynamicObject) dynamicObject.get("simpleaddress")).getString("name");
                        Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                        String provinceName = adrressMap.get("province");
                        String cityName = adrressMap.get("city");
                        bill.getEstateSaleItems().get(i).setProvinceAdress(provinceName);
                        bill.getEstateSaleItems().get(i).setCityAdreess(cityName);
                        bill.getEstateSaleItems().get(i).setEstateCode(dynamicObject.getString("estatecode"));
                        bill.getEstateSaleItems().get(i).setDetailAddress(adrressMap.get("detail")+ dynamicObject.getString("detailaddress"));
                        bill.getEstateSaleItems().get(i).setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateSaleItems().get(i).setLandTaxNo(dynamicObject.getString("landtaxno"));
                        // The record's price fields are read as text and converted with the
                        // BigDecimal constructor.
                        bill.getEstateSaleItems().get(i).setApprovedPrice(new BigDecimal(dynamicObject.getString("approvedprice")));
                        bill.getEstateSaleItems().get(i).setActualTurnover(new BigDecimal(dynamicObject.getString("actualturnover")));
                        bill.getEstateSaleItems().get(i).setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateSaleItems().get(i).setEstateId(dynamicObject.getString("estateid"));
                        bill.getEstateSaleItems().get(i).setOnLineContracteNo(dynamicObject.getString("onlinecontracteno"));
                    }
                }
            } else {
                if(StringUtils.isNotBlank( bill.getEstateSaleInfo().getSpecialIndustryNumber())) {

                    dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
                        new QFilter("number", "=", bill.getEstateSaleInfo().getSpecialIndustryNumber()).toArray());
                    if(null != dynamicObject){
                        bill.getEstateSaleInfo().setSalebasedata(dynamicObject.getLong("id"));
                    }
                    if(dynamicObject!= null && dynamicObject.get("estatetype").equals("estateSaleInfo") && isAllBlank(new String[]{bill.getEstateSaleInfo().getSimpleAddress(),
                        bill.getEstateSaleInfo().getEstateCode(), bill.getEstateSaleInfo().getDetailAddress(), bill.getEstateSaleInfo().getCrossCitySign(),
                        bill.getEstateSaleInfo().getLandTaxNo(), bill.getEstateSaleInfo().getAreaunit(),bill.getEstateSaleInfo().getEstateId()})){
                        // On the single sale info, simpleAddress keeps the whole division name,
                        // while item rows are split into province and city.
                        bill.getEstateSaleInfo().setSimpleAddress(((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
                        bill.getEstateSaleInfo().setEstateCode(dynamicObject.getString("estatecode"));
                        bill.getEstateSaleInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
                        bill.getEstateSaleInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateSaleInfo().setLandTaxNo(dynamicObject.getString("landtaxno"));
                        bill.getEstateSaleInfo().setApprovedPrice(new BigDecimal(dynamicObject.getString("approvedprice")));
                        bill.getEstateSaleInfo().setActualTurnover(new BigDecimal(dynamicObject.getString("actualturnover")));
                        bill.getEstateSaleInfo().setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateSaleInfo().setEstateId(dynamicObject.getString("estateid"));
                    }
                } else if (bill.isFromBillPush() && isEstateInfoEmpty("E05",bill)){
                    dynamicObject = matchBuilding(bill,"estateSaleInfo");
                    if(null != dynamicObject){
                        bill.getEstateSaleInfo().setSalebasedata(dynamicObject.getLong("id"));
                    }
                    if(dynamicObject!= null && dynamicObject.get("estatetype").equals("estateSaleInfo") && isAllBlank(new String[]{bill.getEstateSaleInfo().getSimpleAddress(),
                        bill.getEstateSaleInfo().getEstateCode(), bill.getEstateSaleInfo().getDetailAddress(), bill.getEstateSaleInfo().getCrossCitySign(),
                        bill.getEstateSaleInfo().getLandTaxNo(), bill.getEstateSaleInfo().getAreaunit(),bill.getEstateSaleInfo().getEstateId()})){
                        bill.getEstateSaleInfo().setSimpleAddress(((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
                        bill.getEstateSaleInfo().setEstateCode(dynamicObject.getString("estatecode"));
                        bill.getEstateSaleInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
                        bill.getEstateSaleInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateSaleInfo().setLandTaxNo(dynamicObject.getString("landtaxno"));
                        bill.getEstateSaleInfo().setApprovedPrice(new BigDecimal(dynamicObject.getString("approvedprice")));
                        bill.getEstateSaleInfo().setActualTurnover(new BigDecimal(dynamicObject.getString("actualturnover")));
                        bill.getEstateSaleInfo().setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateSaleInfo().setEstateId(dynamicObject.getString("estateid"));
                    }
                }
            }
        }
        // Returns the argument itself after the in-place changes, so callers may ignore the return
        // value.
        return bill;
    }

    /**
     * Reports whether the bill has no industry data for the given special type. It returns true
     * when the relevant info object is null, when item rows exist but all their listed fields are
     * blank, or when the single info's listed fields are blank. Any special type other than E03,
     * E05 and E06 returns false, so matching is never triggered for other types.
     */
    private static boolean isEstateInfoEmpty( String estateLeaseType, BillVo bill) {
        if ("E06".equals(estateLeaseType)) {
            // When items are present, one filled field on any row makes the whole bill count as
            // non-empty.
            if (!CollectionUtils.isEmpty(bill.getEstateLeaseItems())) {
                for (int i = 0; i < bill.getEstateLeaseItems().size(); i++) {
                    BillEstateSaleItemVo estateLeaseItem = bill.getEstateLeaseItems().get(i);
                    if (StringUtils.isNotBlank(estateLeaseItem.getCityAdreess()) ||
                        StringUtils.isNotBlank(estateLeaseItem.getProvinceAdress()) ||
                        StringUtils.isNotBlank(estateLeaseItem.getDetailAddress()) ||
                        StringUtils.isNotBlank(estateLeaseItem.getCrossCitySign()) ||
                        StringUtils.isNotBlank(estateLeaseItem.getAreaunit()) ||
                        StringUtils.isNotBlank(estateLeaseItem.getEstateId())) {
                        return false;
                    }
                }
            } else {
                BillEstateLeaseInfoVo estateLeaseInfo = bill.getEstateLeaseInfo();
                // No items and no info object counts as empty, which lets a pushed bill be matched
                // against buildings.
                if(null==estateLeaseInfo){
                    return true;
                }
                if (StringUtils.isNotBlank(estateLeaseInfo.getSimpleAddress()) ||
                        StringUtils.isNotBlank(estateLeaseInfo.getAreaunit()) ||
                        StringUtils.isNotBlank(estateLeaseInfo.getCrossCitySign()) ||
                    StringUtils.isNotBlank(estateLeaseInfo.getDetailAddress()) ||
                    StringUtils.isNotBlank(estateLeaseInfo.getEstateId())) {
                    return false;
                }
            }
        } else if ("E03".equals(estateLeaseType)) {
            BillBuildInfoVo buildInfo = bill.getBuildInfo();
            if(null==buildInfo){
                return true;
            }
            if (StringUtils.isNotBlank(buildInfo.getSimpleAddress()) ||
                    StringUtils.isNotBlank(buildInfo.getBuildingName()) ||
                    StringUtils.isNotBlank(buildInfo.getCrossCitySign()) ||
                    StringUtils.isNotBlank(buildInfo.getDetailAddress()) ||
                    StringUtils.isNotBlank(buildInfo.getLandTaxNo())) {
                return false;
            }
        } else if ("E05".equals(estateLeaseType)) {
            List<BillEstateSaleItemVo> estateSaleItems = bill.getEstateSaleItems();
            if (!CollectionUtils.isEmpty(bill.getEstateSaleItems())) {
                for (BillEstateSaleItemVo estateSaleItem : estateSaleItems) {
                    // A sale price counts as filled when BigDecimalUtil.compareZero returns false
                    // for it.
                    if (StringUtils.isNotBlank(estateSaleItem.getProvinceAdress())||
                        StringUtils.isNotBlank(estateSaleItem.getCityAdreess()) ||
                        StringUtils.isNotBlank(estateSaleItem.getEstateCode()) ||
                        StringUtils.isNotBlank(estateSaleItem.getDetailAddress()) ||
                        StringUtils.isNotBlank(estateSaleItem.getLandTaxNo()) ||
                        !BigDecimalUtil.compareZero(estateSaleItem.getApprovedPrice()) ||
                        !BigDecimalUtil.compareZero(estateSaleItem.getActualTurnover()) ||
                        StringUtils.isNotBlank(estateSaleItem.getAreaunit()) ||
                        StringUtils.isNotBlank(estateSaleItem.getEstateId()) ||
                        StringUtils.isNotBlank(estateSaleItem.getOnLineContracteNo())){
                        return false;
                    }
                }
            } else {
                BillEstateSaleInfoVo saleInfo = bill.getEstateSaleInfo();
                if(null==saleInfo){
                    return true;
                }
                if (StringUtils.isNotBlank(saleInfo.getEstateCode()) ||
                        StringUtils.isNotBlank(saleInfo.getDetailAddress()) ||
                        StringUtils.isNotBlank(saleInfo.getCrossCitySign()) ||
                        StringUtils.isNotBlank(saleInfo.getLandTaxNo()) ||
                    !BigDecimalUtil.compareZero(saleInfo.getApprovedPrice()) ||
                    !BigDecimalUtil.compareZero(saleInfo.getActualTurnover()) ||
                    StringUtils.isNotBlank(saleInfo.getAreaunit())||
                    StringUtils.isNotBlank(saleInfo.getEstateId())){
                    return false;
                }
            }
        } else {
            // Unknown special types are never treated as empty.
            return false;
        }
        return true;
    }

    /**
     * 自动匹配楼宇楼层
     */
    private static DynamicObject matchBuilding(BillVo billVo, String EstateType) {
        // Matching is switched on only when the matchBuilding config key holds "1"; with any other
        // value no building is returned.
        if (!"1".equals(ImcConfigUtil.getValue("matchBuilding", "matchBuilding"))) {
            return null;
        }
        QFilter baseFilter = ImcBaseDataHelper.getMatchBuildingFilter(billVo.getOrgId());
        baseFilter = baseFilter.and("estatetype", "=", EstateType);
        // Candidates are limited by the org filter from ImcBaseDataHelper and by the requested
        // estate type. They are loaded with only filter_tag and priority, sorted by ascending
        // priority, so the lowest priority value is tried first.
        DynamicObject[] buildings = BusinessDataServiceHelper.load("bdm_estatelease_info", "filter_tag,priority", baseFilter.toArray(), "priority asc");
        for (DynamicObject building : buildings) {
            String filterStr = building.getString("filter_tag");
            QFilter filter = new QFilter("id", "=", building.getLong("id"));
            // A candidate with no filter rule matches any bill, so it wins whenever it is reached
            // before a stricter rule matches.
            if (StringUtils.isBlank(filterStr)) {
                // 过滤规则为空，直接返回当前楼宇
                DynamicObject[] array = BusinessDataServiceHelper.load("bdm_estatelease_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info", true),
                        filter.toArray());
                // The full record is reloaded by id with all properties, because the candidate
                // list carries only two fields. array[0] expects that id to still exist.
                return array[0];
            }
            // The BillVo is copied into a fresh sim_original_bill object so that
            // ConditionMatchHelper can evaluate the filter expression against bill fields. This
            // copy is rebuilt for each candidate that has a rule.
            DynamicObject bill = DynamicObjectUtil.bean2DynamicObject(billVo, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
            if (ConditionMatchHelper.verify(filterStr, bill)) {
                DynamicObject[] array = BusinessDataServiceHelper.load("bdm_estatelease_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info", true),
                        filter.toArray());
                return array[0];
            }
        }
        // No candidate was accepted, so callers leave the bill's industry fields as they are.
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
        // Keeps scanning after a non-blank value is found, which gives the same result as stopping
        // early. An empty array returns true.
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
        // Builds the BaseInvoice view that InvoiceCheckService checks. It also writes back to the
        // bill. E06 single info becomes a one-row lease item list, which is then also set as
        // estateSaleItems. E05 single info becomes a one-row sale list, with co-buyers cleared.
        // E08 rows are checked for length and date format, and a failure throws MsgException.
        BaseInvoice baseInvoice = new BaseInvoice();
        baseInvoice.setBillno(bill.getBillNo());
        baseInvoice.setInvoicetype(bill.getInvoiceType());
        baseInvoice.setSpecialtype(bill.getSpecialType());
        baseInvoice.setSalertaxno(bill.getSellerTaxpayerId());
        baseInvoice.setBuyerproperty(bill.getBuyerProperty());
        baseInvoice.setBuyertaxno(bill.getBuyerTaxpayerId());
        // Bill property 1 maps to a blue issue type, and any other value, including -1, maps to
        // red. validBillCommon sets this property from the sign of the total amount.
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
                    // With no lease items, the single estateLeaseInfo becomes one item: its
                    // division name is split into province and city, and the split remainder is
                    // prefixed to its detail address. Lease dates and salebasedata are carried
                    // over as they are.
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
                            // Existing items are split only when they have a simpleAddress but
                            // lack a province or city. A second conversion of the same bill
                            // therefore does not prefix the detail address twice.
                            if (StringUtils.isNotBlank(itemVo.getSimpleAddress()) && (StringUtils.isBlank(itemVo.getProvinceAdress()) || StringUtils.isBlank(itemVo.getCityAdreess()))) {
                                Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(itemVo.getSimpleAddress());
                                itemVo.setProvinceAdress(adrressMap.get("province"));
                                itemVo.setCityAdreess(adrressMap.get("city"));
                                itemVo.setDetailAddress(adrressMap.get("detail") + itemVo.getDetailAddress());
                            }
                        }
                    }
                    // Lease items are exposed as sale items both on the base invoice and on the
                    // bill, so later steps that read estateSaleItems see the lease rows.
                    baseInvoice.setEstateSaleItems(bill.getEstateLeaseItems());
                    bill.setEstateSaleItems(bill.getEstateLeaseItems());
                    break;
                case "E05":
                    // Single sale info becomes a one-row item list. This path also forces
                    // coBuyerFlag to "0" and clears co-buyers on the bill, so the base invoice
                    // gets those values.
                    if (CollectionUtils.isEmpty(bill.getEstateSaleItems())) {
                        baseInvoice.setAreaunit(bill.getEstateSaleInfo().getAreaunit());
                        List<BillEstateSaleItemVo> saleItemVos = new ArrayList<>(1);
                        BillEstateSaleItemVo saleItemVo = billEstateSaleInfoVo2BillEstateSaleItemVo(bill.getEstateSaleInfo());
                        saleItemVos.add(saleItemVo);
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
                    // Non-lenient parsing rejects out-of-range parts; for example, a month of 13
                    // fails instead of rolling over. The format object is created for each
                    // conversion, so no parser is shared between calls.
                    sdf.setLenient(false);
                    String errorMsg = ResManager.loadKDString("单据编号：%1$s,第%2$s行明细%3$s日期格式不正确，应为“yyyy-MM-dd HH:mm:ss”格式。",
                            "BillValidaterHelper_199", "imc-sim-service");
                    for (int i = 0; i < invoiceItemList.size(); i++) {
                        BillDetailVo baseInvoiceItem = invoiceItemList.get(i);
                        //车船附加信息校验
                        InvoiceCheckService.checkStrLength(baseInvoiceItem.getVehPlate(), String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), billNo, String.format(ResManager.loadKDString("明细第%s行，“车牌号码”", "InvoiceAllESpecialCheckService_127", "imc-sim-common"), i + 1)), 20);
                        // Length limits are 20 for the plate, 5 for the vehicle type code and 40
                        // for the type name. Each limit gets a bill-and-row label for its message.
                        InvoiceCheckService.checkStrLength(baseInvoiceItem.getVehicleTypeCode(), String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), billNo, String.format(ResManager.loadKDString("明细第%s行，“车辆类型代码”", "InvoiceAllESpecialCheckService_130", "imc-sim-common"), i + 1)), 5);
                        InvoiceCheckService.checkStrLength(baseInvoiceItem.getVehicleTypeName(), String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(), billNo, String.format(ResManager.loadKDString("明细第%s行，“车辆类型名称”", "InvoiceAllESpecialCheckService_132", "imc-sim-common"), i + 1)), 40);


                        // Dates are optional, but when present they must parse with the yyyy-MM-dd
                        // HH:mm:ss pattern. The message names the field as startDate or endDate
                        // and gives the one-based row.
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
                    // Tractor fields are copied only when tractor info exists;
                    // checkTractorHarvester rejects the missing case separately.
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
        // Every detail row becomes a BaseInvoiceItem in the same order. Blank text becomes null,
        // and a blank quantity or price becomes null rather than zero. Non-numeric quantity or
        // price text throws NumberFormatException from the BigDecimal constructor.
        List<BaseInvoiceItem> items = new ArrayList<>(billDetails.size());
        for (int i = 0; i < billDetails.size(); i++) {
            BillDetailVo billDetail = billDetails.get(i);
            BaseInvoiceItem item = new BaseInvoiceItem();
            // The line property is stored as its decimal string; for example, 2 becomes "2".
            item.setRowtype(String.valueOf(billDetail.getLineProperty()));
            item.setNum(StringUtils.isBlank(billDetail.getQuantity()) ? null : new BigDecimal(billDetail.getQuantity()));
            item.setUnitprice(StringUtils.isBlank(billDetail.getPrice()) ? null : new BigDecimal(billDetail.getPrice()));
            item.setTaxunitprice(StringUtils.isBlank(billDetail.getIncludeTaxPrice()) ? null : new BigDecimal(billDetail.getIncludeTaxPrice()));
            item.setUnit(StringUtils.isBlank(billDetail.getUnits()) ? null : billDetail.getUnits());
            item.setSpecification(StringUtils.isBlank(billDetail.getSpecification()) ? null : billDetail.getSpecification());
            item.setAmount(billDetail.getAmount());
            // setTaxAmount receives the tax-inclusive amount and setTax receives the tax amount
            // itself.
            item.setTaxAmount(billDetail.getIncludeTaxAmount());
            item.setTax(billDetail.getTaxAmount());
            item.setGoodscode(StringUtils.isBlank(billDetail.getRevenueCode()) ? null : billDetail.getRevenueCode());
            item.setGoodsname(StringUtils.isBlank(billDetail.getGoodsName()) ? null : billDetail.getGoodsName());
            if ("E08".equals(bill.getSpecialType())) {
                //车船附加信息
                item.setVehplate(billDetail.getVehPlate());
                item.setVehicletypecode(billDetail.getVehicleTypeCode());
                item.setVehicletypename(billDetail.getVehicleTypeName());
                if (StringUtils.isNotBlank(billDetail.getStartDate())) {
                    // The date strings were already format-checked in the E08 switch case above,
                    // so conversion here expects valid values.
                    item.setStartdate(DateUtils.stringToDate(billDetail.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
                }
                if (StringUtils.isNotBlank(billDetail.getEndDate())) {
                    item.setEnddate(DateUtils.stringToDate(billDetail.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
                }
                item.setZzstsgl(billDetail.getPrivilegeContent());
            }
            // Gold special types pass on the privilege content and the flag as a string; for
            // example, flag 1 becomes "1".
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
        // Maps single sale info to one item row. The division name is split into province and
        // city, and the remainder is prefixed to the detail address. Prices, codes, estate id,
        // area unit and salebasedata are copied as they are.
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
        // Only taxation styles accepted by alleTaxedTypeDeduction are checked; every other style
        // succeeds at once.
        if (!TaxedTypeEnum.alleTaxedTypeDeduction(bill.getTaxationStyle())) {
            return ResponseVo.success("");
        }
        try {
            //先通过数据库补齐凭证信息
            if (validType == ValidTypeEnum.BILL) {
                // Database enrichment runs only for BILL validation. INVOICE validation, as
                // validBillInvoice calls it, checks the deduction items as they stand.
                for (BillDeductionItemVo deductionItem : bill.getDeductionItems()) {
                    QFilter qFilter = null;
                    // Evidence type "01" is looked up by e-tax invoice number alone, and "02" and
                    // "03" by code plus number. Other types, or missing numbers, skip the lookup.
                    if ("01".equals(deductionItem.getEvidenceType()) && StringUtils.isNotBlank(deductionItem.getEtaxInvoiceNo())) {
                        qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", deductionItem.getEtaxInvoiceNo());
                    } else if (("02".equals(deductionItem.getEvidenceType()) || "03".equals(deductionItem.getEvidenceType())) && StringUtils.isNotBlank(deductionItem.getInvoiceCode()) && StringUtils.isNotBlank(deductionItem.getInvoiceNo())) {
                        qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(deductionItem.getInvoiceCode(), deductionItem.getInvoiceNo());
                    }
                    if (qFilter != null) {
                        // Limits the invoice lookup to the bill's own org.
                        qFilter.and(new QFilter("orgid", "=", bill.getOrgId()));
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
                        if (invoice != null) {
                            // A found invoice supplies the original amount and issue date. It
                            // supplies the evidence amount only when the item left that null or
                            // zero. Example: evidence amount 0 with invoice total 500 becomes 500,
                            // while an entered 300 stays 300.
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
            // The converted invoice is checked with a flag saying whether the bill is
            // auto-invoiced, that is, autoInvoice equals 1. MsgException from the check becomes a
            // failed result.
            BaseInvoice baseInvoice = convertBillVo2BaseInvoice(bill);
            //验证发票
            InvoiceCheckService.checkEleDeduction(baseInvoice, bill.getAutoInvoice() == 1);
        } catch (MsgException e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(ErrorType.FAIL.getCode(), e.getErrorMsg());
        }
        return ResponseVo.success("");
    }


    /**
     * 校验开票单据并填充{@link BillVo}
     *
     * @param confirmBill 数据包
     * @return 返回提示结果
     */
    public static ApiResult validBillInvoice(DynamicObject confirmBill, boolean isPluginSave, BillCheckProcessDto process) {
        // Runs the whole issue-time validation on the stored bill. It maps the DynamicObject to a
        // BillVo, sets autoInvoice from isPluginSave (0 for a plugin save, 1 otherwise) and maps
        // the special-type structures. It then runs the checks in a fixed order and returns the
        // first failure. That order matters because several checks write to the BillVo:
        // validBillCommon sets billProperty, which the special, deduction, detail and coal checks
        // all read.
        if (null == confirmBill) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                    ResManager.loadKDString("“单据信息”不能为空。", "BillValidaterHelper_8", "imc-sim-service"));
        }
        BillVo bill = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, confirmBill);
        if (null == bill) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                    ResManager.loadKDString("“单据信息”不能为空。", "BillValidaterHelper_8", "imc-sim-service"));
        }
        bill.setAutoInvoice(isPluginSave ? 0 : 1);
        // Dates are Date objects on the DynamicObject and must be formatted into strings before
        // checkBillDate and the deduction checks read them.
        fillDateType(bill, confirmBill);

        // 特殊业务要素
        // get special type
        switch (bill.getSpecialType()) {
            // Each special type gets its own structure, mapped from the bill object itself or from
            // one of its entry collections.
            case "E06":
                bill.setEstateLeaseInfo(DynamicObjectUtil.dynamicObject2Bean(BillEstateLeaseInfoVo.class, confirmBill));
                // Lease items are taken from estatesales only when that entry exists and has rows;
                // estateLeaseInfo is always set for E06.
                if (DynamicObjectUtil.checkDynamicObjectHasField(confirmBill, "estatesales")
                        && !CollectionUtils.isEmpty(confirmBill.getDynamicObjectCollection("estatesales"))) {
                    bill.setEstateLeaseItems(DynamicObjectUtil.dynamicObjectCollection2List(BillEstateSaleItemVo.class, confirmBill.getDynamicObjectCollection("estatesales")));
                }
                break;
            case "E03":
                bill.setBuildInfo(DynamicObjectUtil.dynamicObject2Bean(BillBuildInfoVo.class, confirmBill));
                break;
            case "E05":
                // Sale info is mapped only when the estatesales entry exists and is empty. When
                // rows are present, nothing is set here.
                if (DynamicObjectUtil.checkDynamicObjectHasField(confirmBill, "estatesales")
                        && CollectionUtils.isEmpty(confirmBill.getDynamicObjectCollection("estatesales"))) {
                    bill.setEstateSaleInfo(DynamicObjectUtil.dynamicObject2Bean(BillEstateSaleInfoVo.class, confirmBill));
                }
                break;
            case "E04":
                // Freight rows are mapped one to one from the freights entry, keeping their order.
                DynamicObjectCollection freightItems = confirmBill.getDynamicObjectCollection("freights");
                List<BillFreightItemVo> items = new ArrayList<>(freightItems.size());
                freightItems.forEach(freightItem -> items.add(DynamicObjectUtil.dynamicObject2Bean(BillFreightItemVo.class, freightItem)));
                bill.setFreightItems(items);
                break;
            case "E08":
                List<BillDetailVo> billDetails = bill.getBillDetail();
                DynamicObjectCollection itemCollection = confirmBill.getDynamicObjectCollection("sim_original_bill_item");
                // Detail rows and item entries are paired by position, so the BillVo detail list
                // must match sim_original_bill_item in order and size. Dates are formatted back to
                // yyyy-MM-dd HH:mm:ss strings for the E08 checks.
                for(int i = 0; i < billDetails.size(); i++) {
                    if(null!=itemCollection.get(i).getDate("startdate")) {
                        billDetails.get(i).setStartDate(DateUtils.format(itemCollection.get(i).getDate("startdate"), "yyyy-MM-dd HH:mm:ss"));
                    }
                    if(null!=itemCollection.get(i).getDate("enddate")) {
                        billDetails.get(i).setEndDate(DateUtils.format(itemCollection.get(i).getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
                break;
            case "E10":
                BillInpatientMedicalVO inpatient = DynamicObjectUtil.dynamicObject2Bean(BillInpatientMedicalVO.class, confirmBill);
                // Hospital stay dates are formatted as yyyy-MM-dd. The charge entries are then
                // mapped one by one; an empty charge entry leaves the charge list unset.
                inpatient.setHospitalizationStartDate(DateUtils.format(confirmBill.getDate("hospitalizationstartdate"),"yyyy-MM-dd"));
                inpatient.setHospitalizationEndDate(DateUtils.format(confirmBill.getDate("hospitalizationenddate"),"yyyy-MM-dd"));
                DynamicObjectCollection inpatientCharges = confirmBill.getDynamicObjectCollection("inpatientcharges");
                if(!CollectionUtils.isEmpty(inpatientCharges)) {
                    List<BillInpatientChargeVO> chargeList = new ArrayList<>(inpatientCharges.size());
                    for(DynamicObject chargeItem: inpatientCharges) {
                        chargeList.add(DynamicObjectUtil.dynamicObject2Bean(BillInpatientChargeVO.class, chargeItem));
                    }
                    inpatient.setInpatientCharges(chargeList);
                }
                bill.setInpatientMedicalService(inpatient);
                break;
            case "E11":
                BillOutpatientMedicalVO outpatient = DynamicObjectUtil.dynamicObject2Bean(BillOutpatientMedicalVO.class, confirmBill);
                outpatient.setOutpatientVisitTime(DateUtils.format(confirmBill.getDate("outpatientvisittime"),"yyyy-MM-dd HH:mm:ss"));
                bill.setOutpatientMedicalService(outpatient);
                break;
            case "E13":
                bill.setTractorInfo(DynamicObjectUtil.dynamicObject2Bean(TractorInfo.class,confirmBill));
                break;
            default:
                break;
        }

        //基础信息校验
        ApiResult validResult = validBillCommon(bill, null, ValidTypeEnum.INVOICE, !isPluginSave, process);
        // validBillCommon received needCheckRed as !isPluginSave, so the red normal invoice checks
        // only ran when the bill is not a plugin save.
        if (!validResult.getSuccess()) {
            return validResult;
        }
        //买方信息校验
        validResult = validBillBuyer(bill, ValidTypeEnum.INVOICE);
        if (!validResult.getSuccess()) {
            return validResult;
        }
        //卖方信息校验
        validResult = validBillSeller(bill, null, null, ValidTypeEnum.INVOICE);
        if (!validResult.getSuccess()) {
            return validResult;
        }

        //特殊业务要数校验
        validResult = validAllESpecial(bill, process.isCheckAllESpecialFields());
        // process.isCheckAllESpecialFields decides whether the issue-only special checks ran.
        if (!validResult.getSuccess()) {
            return validResult;
        }

        try {
            // Traveler checks need the raw entries, so they run on confirmBill rather than on the
            // BillVo. Any exception becomes a failed result carrying its message.
            if(process.isCheckAllESpecialFields() && "E09".equals(bill.getSpecialType())) {
                DynamicObjectCollection dynamicObjectCollection = confirmBill.getDynamicObjectCollection("travelers");
                DynamicObjectCollection itemObjectCollection = confirmBill.getDynamicObjectCollection("sim_original_bill_item");
                InvoiceOriginalFormControl.dealCheckTravelerItemMethod(bill.getBillNo(), itemObjectCollection, dynamicObjectCollection);
                InvoiceOriginalFormControl.dealCheckTransportTypeMethod(dynamicObjectCollection);
            }
        } catch (Exception e) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%1$s：%2$s。", "BillValidaterHelper_187", "imc-sim-service"),
                            bill.getBillNo(), e.getMessage()));
        }

        //全电抵扣字段校验
        validResult = validAllEDeduction(bill, ValidTypeEnum.INVOICE);
        // Passing INVOICE skips the database enrichment of deduction items.
        if (!validResult.getSuccess()) {
            return validResult;
        }
        // 仅需提交校验时不再校验明细
        if (isPluginSave && BotpHelper.onlySubmitCheck(confirmBill)) {
            // When a plugin save needs only submit checks, the detail, coal and renewal checks are
            // skipped, and the deduction result, a success, is returned.
            return validResult;
        }
        //明细校验
        if (process.isCheckBackAll()) {
            // isCheckBackAll gathers every detail error through BillBatchValidaterHelper and joins
            // them into one message. Otherwise the first detail error is returned.
            List<String> errorList = BillBatchValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.INVOICE);
            if (!errorList.isEmpty()) {
                // Reuses the last success result object and turns it into a failure whose data is
                // the list of errors.
                validResult.setData(errorList);
                validResult.setErrorCode(ErrorType.FAIL.getCode());
                validResult.setSuccess(false);
                validResult.setMessage(String.join("", errorList));
                return validResult;
            }
        } else {
            validResult = validBillDetailEntrance(bill, ValidTypeEnum.INVOICE);
            if (!validResult.getSuccess()) {
                return validResult;
            }
        }

        // 煤炭类型编码与质量校验
        validResult = checkCoalTypeCodeAndQuality(bill, process.isCheckAllESpecialFields());
        if (!validResult.getSuccess()) {
            return validResult;
        }
        // 已存在换开记录时不允许提交开票
        if (!isPluginSave && StringUtils.isNotBlank(bill.getWxId()) && StringUtils.isNotBlank(bill.getBillNo())) {
            QFilter renewFilter = new QFilter("billno", "=", bill.getBillNo());
            if (bill.getOrgId() != null) {
                renewFilter = renewFilter.and(new QFilter("org", "=", bill.getOrgId()));
            }
            boolean existsRenewRecord = QueryServiceHelper.exists("sim_scan_renew_record", renewFilter.toArray());
            if (existsRenewRecord) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s已存在换开记录，不允许提交开票。", "BillValidaterHelper_188", "imc-sim-service"),
                                bill.getBillNo()));
            }
        }

        return validResult;
    }

    private static void fillDateType(BillVo bill, DynamicObject confirmBill) {
        // Turns the date properties on the DynamicObject into yyyy-MM-dd strings on the BillVo. A
        // blank date leaves the BillVo value unchanged.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if(StringUtils.isNotBlank(confirmBill.get("billdate"))) {
            bill.setBillDate(format.format(confirmBill.getDate("billdate")));
        }
        if (StringUtils.isNotBlank(confirmBill.getDate("contractdate"))) {
            bill.setContractDate(format.format(confirmBill.getDate("contractdate")));
        }
        if(StringUtils.isNotBlank(confirmBill.getDate("exchangedate"))) {
            bill.setExchangeDate(format.format(confirmBill.getDate("exchangedate")));
        }
        if (StringUtils.isNotBlank(confirmBill.getDate("originalissuetime"))) {
            bill.setOriginalIssueTime(format.format(confirmBill.getDate("originalissuetime")));
        }

        // Deduction invoice dates are copied only for the all_e_deduction taxation style.
        if(!TaxedTypeEnum.all_e_deduction.getValue().equals(confirmBill.getString("taxationstyle"))) {
            return;
        }
        // 填充扣除项的发票日期
        DynamicObjectCollection deductions = confirmBill.getDynamicObjectCollection("deductions");
        List<BillDeductionItemVo> deductionItems = bill.getDeductionItems();
        // Rows are paired by index, so bill.getDeductionItems must hold at least as many items as
        // the deductions entry, in the same order.
        for(int i = 0; i < deductions.size(); i++) {
            DynamicObject deduction = deductions.get(i);
            BillDeductionItemVo billDeductionItemVo = deductionItems.get(i);
            Date date = deduction.getDate("invoicedate");
            if(date != null) {
                billDeductionItemVo.setInvoiceDate(format.format(date));
            }
        }
    }

    /**
     * 基本信息校验
     *
     * @param bill 数据包
     * @return 返回提示结果
     */
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum validType, boolean needCheckRed, BillCheckProcessDto process) {
        // CheckBillService runs the bill number, invoice type, total amount and buyer property
        // checks in that order. The first failure throws MsgException, which becomes a failed
        // result with its own code.
        try {
            new CheckBillService(bill).checkBillNO().checkInvoiceType(process).checkTotalAmount().checkBuyerProperty();
        } catch (MsgException e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }

        // Bill property comes from the sign of the total: zero or more gives 1, negative gives -1.
        // Example: a total of 0 gives 1, and -0.01 gives -1. The red, deduction, detail and coal
        // checks all read this value.
        int billProperty = bill.getTotalAmount().compareTo(BigDecimal.ZERO);
        if (billProperty >= 0) {
            bill.setBillProperty(1);
        } else {
            bill.setBillProperty(-1);
        }

        // Normalizes the flags: any value other than 1 becomes 0, so later tests only need to
        // compare with 1 or 0.
        if (bill.getAutoInvoice() != 1) {
            bill.setAutoInvoice(0);
        }
        if(bill.getIncludeTaxFlag() != 1) {
            bill.setIncludeTaxFlag(0);
        }
        if (bill.getPriority() != 1) {
            bill.setPriority(0);
        }

        // Red normal invoice checks can fill the blue type and original issue time from the stored
        // invoice, or reset them.
        if (needCheckRed) {
            ApiResult normalInfoResult = checkRedNormalInfo(bill);
            if (normalInfoResult != null) {
                return normalInfoResult;
            }
        }

        // Each sub-check returns null on success or a failure result; the first non-null result is
        // returned.
        ApiResult apiResult = checkPhoneAndEmail(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }

        apiResult = checkDeduction(bill, validType, process);
        if (apiResult != null) {
            return apiResult;
        }

        apiResult = checkBillDate(bill);
        if (apiResult != null) {
            return apiResult;
        }

        // The seller tax number is required here as well as in validBillSeller, because the
        // duplicate query below filters on it.
        if(StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s的“销方纳税人识别号”不能为空。", "BillValidaterHelper_9", "imc-sim-service"),
                        bill.getBillNo()));
        }

        if (null ==  bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s明细数据未传入。", "BillValidaterHelper_10", "imc-sim-service"),
                            bill.getBillNo()));
        }

        // For BILL validation, duplicates are checked both within this push (billNos) and against
        // stored bills with the same number and seller tax number.
        if (validType == ValidTypeEnum.BILL) {
            //本次推送中单据编号重复
            if (null != billNos && billNos.contains(bill.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s重复推送。", "BillValidaterHelper_11", "imc-sim-service"),
                                bill.getBillNo()));
            }
            //单据编号+销方税号的单据是否已经存在
            QFilter qfilter = new QFilter("billno", "=", bill.getBillNo()).and(new QFilter("salertaxno", "=", bill.getSellerTaxpayerId()));
            if (QueryServiceHelper.exists("sim_original_bill", qfilter.toArray())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s已存在。", "BillValidaterHelper_12", "imc-sim-service"),
                                bill.getBillNo()));
            }
        } else if (validType == ValidTypeEnum.INVOICE) {
            // 原始价税合计和价税合计相差应小于等于10
            BigDecimal extra = bill.getOriginalIncludeTaxAmount().subtract(bill.getIncludeTaxAmount()).setScale(2, BigDecimal.ROUND_HALF_UP).abs();
            // For INVOICE validation, the original and current tax-inclusive totals may differ by
            // at most 10 after rounding to 2 places. Example: 1000.00 against 990.00 differs by
            // 10.00 and passes, while 1000.01 against 990.00 differs by 10.01 and fails.
            if (extra.compareTo(new BigDecimal("10")) > 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s原始价税合计与价税合计相差应小于等于10。", "BillValidaterHelper_13", "imc-sim-service"),
                                bill.getBillNo()));
            }
        }

        //开票人、备注校验
        apiResult = drawerAndRemarkCheck(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }

        // 合同号、采购信息、备注长度限制
        apiResult = checkExtNoUseField(bill);
        if (apiResult != null) {
            return apiResult;
        }

        //减按征税时校验减按征税类型与发票类型
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())) {
            // The reduced-tax style needs a reduction tax type, unless
            // EnterpriseHelper.isLqptChannel is true for the seller. It always needs an
            // all-electronic invoice type.
            if (StringUtils.isEmpty(bill.getReductionTaxType())
                    && !(EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId()))) {
                String first = ResManager.loadKDString("单据编号", "BillValidaterHelper_142", "imc-sim-service");
                String end = ResManager.loadKDString("征税方式为减按征税，发票类型为数电发票时，“减按征税类型”不能为空。", "BillValidaterHelper_143", "imc-sim-service");
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo()+end);
            }
            if(!InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                String first = ResManager.loadKDString("单据编号", "BillValidaterHelper_142", "imc-sim-service");
                String end = ResManager.loadKDString("征税方式为减按征税-数电时，发票类型需为数电发票。", "BillValidaterHelper_144", "imc-sim-service");
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo()+end);
            }
        }

        // The reverse rule: a reduction tax type requires taxation style "3".
        if (StringUtils.isNotEmpty(bill.getReductionTaxType()) && !"3".equals(bill.getTaxationStyle())) {
            String first = ResManager.loadKDString("单据编号", "BillValidaterHelper_142", "imc-sim-service");
            String end = ResManager.loadKDString("减按征税类型不为空时，征税方式需填减按征税 3","BillValidaterHelper_145","imc-sim-service");
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo()+end);
        }

        //单据附加信息校验
        apiResult = checkBillExtraInfo(bill);
        // The extra info and agency refund checks run last. They can also change the bill: extras
        // are cleared on negative totals, and the refund flag defaults to "0".
        if (null != apiResult) {
            return apiResult;
        }
        //代理退税标志校验
        apiResult = checkAgencyTaxRefundFlag(bill);
        if (null != apiResult) {
            return apiResult;
        }

        return ResponseVo.success("");
    }

    private static ApiResult checkExtNoUseField(BillVo bill) {
        // Limits come from the sim_original_bill metadata, so each maximum follows the form
        // definition. checkLength measures GBK bytes and throws KDBizException, which is turned
        // into a failed result here.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        DataEntityPropertyCollection properties = entityType.getProperties();
        try {
            checkLength(properties, "contractno", bill, bill.getContractNo());
            checkLength(properties, "purchasername", bill, bill.getPurchaserName());
            checkLength(properties, "purchasercontact", bill, bill.getPurchaserContact());
            checkLength(properties, "purchaserphone", bill, bill.getPurchaserPhone());
            checkLength(properties, "billremark", bill, bill.getNote());
        } catch (KDBizException e) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), e.getMessage());
        }
        return null;
    }



	private static ApiResult checkBillExtraInfo(BillVo bill) {
		// A negative total drops all extra info items and skips every extra check.
		if (BigDecimalUtil.lessZero(bill.getTotalAmount())) {
			// 仅支持正数的额外要素 负数一律清空
			bill.setExtraInfoItems(null);
			return null;
		}
		List<ExtraInfoItemVo> extraInfoItems = bill.getExtraInfoItems();
		if (null != extraInfoItems && extraInfoItems.size() > 0) {
			HashSet<String> nameSet = new HashSet<>();
			for (int i = 0; i < extraInfoItems.size(); i++) {
				ExtraInfoItemVo extraInfoItem = extraInfoItems.get(i);
				String extraName = extraInfoItem.getExtraInfoName();
				String extraType = extraInfoItem.getExtraInfoType();
				String extraValue = extraInfoItem.getExtraInfoValue();
				// Type "2" values are parsed as yyyy-MM-dd, stored as a Date and rewritten in that
				// format; a parse failure returns the format error. This runs before the type
				// check below, so an invalid type is only reported after the date handling.
				if("2".equals(extraType)){ // 日期型额外要素
					try{
						Date date =DateUtils.stringToDate(extraValue,"yyyy-MM-dd");
						extraInfoItem.setExtraDate(date);
						// 统一格式为yyyy-MM-dd
						String dateStr = DateUtils.format(date, "yyyy-MM-dd");
						extraInfoItem.setExtraInfoValue(dateStr);
					}catch (Exception e){
						return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
								String.format(ResManager.loadKDString("单据%1$s的第%2$s行附加要素值格式有误。", "BillValidaterHelper_160", "imc-sim-service"), bill.getBillNo(), i + 1));
					}
				}
				// Only types "0", "1" and "2" are accepted.
				if (!"1".equals(extraType) && !"0".equals(extraType) && !"2".equals(extraType)) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据%1$s的第%2$s行附加要素类型有误。", "BillValidaterHelper_162", "imc-sim-service"), bill.getBillNo(), i + 1));
				}
				Date extraDate = extraInfoItem.getExtraDate();
				// Type "2" may leave the value blank when a date was set; other types fail on any
				// blank field.
				if (StringUtils.isBlank(extraName) || StringUtils.isBlank(extraType) || StringUtils.isBlank(extraValue)) {
					// For the date type, a blank value is tolerated when a date was parsed above,
					// but the name is still required. Every other type fails on any blank field.
					if("2".equals(extraType)){ // 日期型额外要素
						if(null == extraDate || StringUtils.isBlank(extraName)){
							return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
									String.format(ResManager
											.loadKDString("单据%1$s第%2$s行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空。",
													"BillValidaterHelper_158", "imc-sim-service"),
											bill.getBillNo(), i + 1));
						}
					}else{
						return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
								String.format(ResManager
										.loadKDString("单据%1$s第%2$s行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空。",
												"BillValidaterHelper_158", "imc-sim-service"),
										bill.getBillNo(), i + 1));
					}

				}
				// Name and value are each limited to 200 chars. String.valueOf turns a null value
				// into the 4-char text "null" instead of throwing.
				if (extraName.length() > 200 || String.valueOf(extraValue).length() > 200) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据%1$s的第%2$s行“附加要素名称”、“附加要素值”字符长度应小于等于200。", "BillValidaterHelper_159", "imc-sim-service"), bill.getBillNo(), i + 1));
				}
				// Type "1" values must be numbers according to BigDecimalUtil.isNumber.
				if("1".equals(extraType) && !BigDecimalUtil.isNumber(extraValue)){
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据%1$s的第%2$s行附加要素值格式有误。", "BillValidaterHelper_160", "imc-sim-service"), bill.getBillNo(), i + 1));
				}
				// Names must be unique within the bill; the comparison is exact and
				// case-sensitive.
				if(nameSet.contains(extraName)){
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据%1$s的第%2$s行已存在相同名称的附加要素，请勿重复添加。", "BillValidaterHelper_161", "imc-sim-service"), bill.getBillNo(), i + 1));
				}
				nameSet.add(extraName);
			}
		}
		return null;
	}


	/**
	 * 校验红字普票的待冲蓝票信息
	 */
	public static ApiResult checkRedNormalInfo(BillVo bill) {
		// Only negative normal invoices are checked; all other bills return null untouched.
		if (InvoiceUtils.isNormalInvoice(bill.getInvoiceType()) && -1 == bill.getBillProperty()) {
			// Three cases: blue code and number both given (validate the format and look up the
			// invoice), exactly one given (fail), or neither given (reset the red-related fields).
			if (StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
				if (!RegexUtil.isInvoiceCode(bill.getBlueinvoiceCode())) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager
									.loadKDString("单据编号“%1$s”的待冲蓝票代码“%2$s”格式不正确。",
											"BillValidaterHelper_14", "imc-sim-service"),
									bill.getBillNo(), bill.getBlueinvoiceCode()));
				}
				if (!RegexUtil.isInvoiceNo(bill.getBlueinvoiceNo())) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager
									.loadKDString("单据编号“%1$s”的待冲蓝票号码“%2$s”格式不正确。",
											"BillValidaterHelper_15", "imc-sim-service"),
									bill.getBillNo(), bill.getBlueinvoiceNo()));
				}

				// Looks up the original invoice by code and number with issue status "0" and issue
				// type "0". For a paper volume invoice the stored type must also be volume;
				// otherwise the special invoice types are excluded.
				QFilter filter = new QFilter("invoicecode", "=", bill.getBlueinvoiceCode())
						.and("invoiceno", "=", bill.getBlueinvoiceNo())
						.and("issuestatus", "=", "0")
						.and("issuetype", "=", "0");
				if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())) {
					filter.and("invoicetype", "=", InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
				} else {
					// 去除红冲蓝票， 防止蓝票和红票相同
					filter.and("invoicetype", "not in", InvoiceUtils.getSpecialInvoiceType().toArray());
				}

				DynamicObject[] load = BusinessDataServiceHelper.load("sim_vatinvoice",
						PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter[] {filter});
				// Only the first match is read. Invoice status "6" or "3" fails with the
				// already-reversed-or-voided message; otherwise the blue type and issue date are
				// copied from the stored invoice.
				if (load.length > 0) {
					if ("6".equals(load[0].getString("invoicestatus"))
							|| "3".equals(load[0].getString("invoicestatus"))) {
						return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
								String.format(ResManager
										.loadKDString("单据编号%s待冲发票“已红冲”或“已作废”。", "BillValidaterHelper_16", "imc-sim-service"),
										bill.getBillNo()));
					}
					bill.setBlueInvoiceType(load[0].getString("invoicetype"));
					bill.setOriginalIssueTime(new SimpleDateFormat("yyyy-MM-dd").format(load[0].getDate("issuetime")));
				} else {
					// When no stored invoice exists, non-auto bills go through the lighter
					// checkUnAutoInvoiceNormalRed. Auto bills must supply the blue type and issue
					// date themselves.
					if (bill.getAutoInvoice() == 0) {
						return checkUnAutoInvoiceNormalRed(bill);
					} else if (StringUtils.isBlank(bill.getBlueInvoiceType())
							|| StringUtils.isBlank(bill.getOriginalIssueTime())) {
						return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
								String.format(ResManager.loadKDString("请补充单据编号%s的“待冲发票种类”或“待冲蓝票开票日期”。", "BillValidaterHelper_17", "imc-sim-service"),
										bill.getBillNo()));
					}
				}
				// A missing or unknown red reason defaults to INVOICE_ERR.
				if (StringUtils.isBlank(bill.getRedReason()) || !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
					bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
				}
				// The blue invoice must be a normal or paper volume invoice, and a volume red
				// invoice needs a volume blue invoice.
				if (!InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType())
						&& !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager
									.loadKDString("单据编号%s“待冲发票种类”应为“普票”或“卷票”。", "BillValidaterHelper_18",
											"imc-sim-service"),
									bill.getBillNo()));
				} else if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())
						&& !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据编号%s卷票的“待冲发票种类”应为“卷票”。", "BillValidaterHelper_19", "imc-sim-service"),
									bill.getBillNo()));
				}
			} else if (StringUtils.isBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())
					|| StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isBlank(bill.getBlueinvoiceNo())) {
				return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
						String.format(ResManager.loadKDString("单据编号%s的“待冲蓝票代码”和“待冲蓝票号码”需同时填或者不填。", "BillValidaterHelper_20", "imc-sim-service"),
								bill.getBillNo()));
			} else {
				// With no blue reference, the red-related fields are reset so values from the
				// source do not carry forward.
				bill.setOriginalIssueTime(null);
				bill.setBlueInvoiceType("");
				bill.setRedReason("");
			}
		}
		return null;
	}

	private static ApiResult checkUnAutoInvoiceNormalRed(BillVo bill) {
		// For non-auto bills without a stored original, an unknown red reason is replaced but a
		// blank one stays blank. The blue type is checked only when it is given.
		if (StringUtils.isNotBlank(bill.getRedReason()) && !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
				bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
		}
		if(StringUtils.isNotBlank(bill.getBlueInvoiceType())
				&& !InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType())
				&& !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
			return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
					String.format(ResManager
							.loadKDString("单据编号%s“待冲发票种类”应为“普票”或“卷票”。", "BillValidaterHelper_18",
									"imc-sim-service"),
							bill.getBillNo()));
		} else if (StringUtils.isNotBlank(bill.getBlueInvoiceType())
				&& InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())
				&& !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
			return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
					String.format(ResManager.loadKDString("单据编号%s卷票的“待冲发票种类”应为“卷票”。", "BillValidaterHelper_19", "imc-sim-service"),
							bill.getBillNo()));
		}
		return null;
	}


	public static ApiResult checkPhoneAndEmail(BillVo bill, ValidTypeEnum validType) {
		// For e-invoices, the mobile number is validated only when the org's message settings ask
		// for phone checks. For other types the recipients are cleared, unless the volume-PDF
		// config is "1" and the invoice is a paper volume; in that case invalid entries are
		// cleared silently.
		if (InvoiceUtils.isEtcInvoice(bill.getInvoiceType())) {
			if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone())
					&& !InvoiceValidHelper.isMobile(bill.getBuyerRecipientPhone())
					&& MsgAuthSettingCacheHelper.isCheckPhone(bill.getOrgId())) {
				return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(),
						String.format(
								ResManager
										.loadKDString("单据编号%1$s“收票人手机号”%2$s格式不正确。",
												"BillValidaterHelper_21", "imc-sim-service"),
								bill.getBillNo(), bill.getBuyerRecipientPhone()));
			}
		} else {
			boolean volumeCreatePdf = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF));
			if (!volumeCreatePdf || !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())) {
				bill.setBuyerRecipientMail("");
				bill.setBuyerRecipientPhone("");
			} else {
				checkVolumePhoneEmail(bill);
			}
		}
		if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone())) {
			String[] phones = bill.getBuyerRecipientPhone().split(";");
			if (phones.length > 3) {
				return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(),
						String.format(
								ResManager.loadKDString("单据编号%1$s“收票人手机号”%2$s最多支持传入3个手机号。",
										"BillValidaterHelper_22", "imc-sim-service"),
								bill.getBillNo(), bill.getBuyerRecipientPhone()));
			}
		}

		if (StringUtils.isNotBlank(bill.getBuyerRecipientMail())) {
			String[] mail = bill.getBuyerRecipientMail().split(";");
			if (mail.length > 10) {
				return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(),
						String.format(
								ResManager.loadKDString("单据编号%1$s“收票人邮箱”%2$s最多支持传入10个邮箱。",
										"BillValidaterHelper_23", "imc-sim-service"),
								bill.getBillNo(), bill.getBuyerRecipientMail()));
			}
			for (String m : mail) {
				if (!RegexUtil.isEmail(m)) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(),
							String.format(
									ResManager.loadKDString("单据编号%1$s“收票人邮箱”%2$s格式不正确。",
											"BillValidaterHelper_24", "imc-sim-service"),
									bill.getBillNo(), m));
				}
			}

		}

		// Positive e-invoice bills that are being issued or auto-invoiced need at least one mail
		// or phone when the org's phone check setting is the default code.
		if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)
				&& InvoiceUtils.isEtcInvoice(bill.getInvoiceType()) && bill.getBillProperty() == 1) {
			String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(bill.getOrgId());
			if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone) && StringUtils.isBlank(bill.getBuyerRecipientMail())
					&& StringUtils.isBlank(bill.getBuyerRecipientPhone())) {
				return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(), String.format(
						ResManager.loadKDString("单据编号：%1$s,%2$s。", "BillValidaterHelper_25", "imc-sim-service"),
						bill.getBillNo(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg()));
			}
		}
		return null;
	}

	/**
	 * One invalid entry clears the whole field rather than only that entry. Example: a list with
	 * one valid and one invalid mail becomes empty.
	 */
	private static void checkVolumePhoneEmail(BillVo bill) {
		if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone())) {
			String[] phones = bill.getBuyerRecipientPhone().split(";");
			for (String phone : phones) {
				if (!InvoiceValidHelper.isMobile(phone)) {
					bill.setBuyerRecipientPhone("");
				}
			}
		}
		if (StringUtils.isNotBlank(bill.getBuyerRecipientMail())) {
			String[] mails = bill.getBuyerRecipientMail().split(";");
			for (String mail : mails) {
				if (!RegexUtil.isEmail(mail)) {
					bill.setBuyerRecipientMail("");
				}
			}
		}
	}


    /**
     * 日期校验
     *
     * @param bill 单据
     * @return 校验结果
     */
    public static ApiResult checkBillDate(BillVo bill) {

        //校验单据日期
        if (StringUtils.isNotBlank(bill.getBillDate())) {
            // Uses a default, lenient SimpleDateFormat, unlike the non-lenient E08 check, and
            // parse(String) reads from the start of the text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(bill.getBillDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s对应“单据日期”%2$s格式不正确(yyyy-MM-dd)。",
                                "BillValidaterHelper_26", "imc-sim-service"), bill.getBillNo(), bill.getBillDate()));
            }
        }

        //校验合同日期
        if (StringUtils.isNotBlank(bill.getContractDate())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(bill.getContractDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s对应“合同日期”%2$s格式不正确(yyyy-MM-dd)。",
                                "BillValidaterHelper_27", "imc-sim-service"), bill.getBillNo(), bill.getContractDate()));
            }
        }
        return null;
    }

    /**
     * 抵扣信息检查
     *
     * @param bill       单据
     * @param process    检查变量
     * @param validType  校验类型
     * @return 校验结果
     */
    public static ApiResult checkDeduction(BillVo bill, ValidTypeEnum validType, BillCheckProcessDto process) {
        // A blank taxation style defaults to normal before any check.
        if (StringUtils.isBlank(bill.getTaxationStyle())) {
            bill.setTaxationStyle(TaxedTypeEnum.normal.getValue());
        }

        // 1. 校验征税方式的有效性
        if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
            if (!TaxedTypeEnum.alleTaxedType(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s数电票“征税方式”有误，应为：0普通征税，01差额征税-全额开票," +
                                "02差额征税-差额开票,3减按征税。", "BillValidaterHelper_28", "imc-sim-service"), bill.getBillNo()));
            }
        } else {
            if (!TaxedTypeEnum.taxControlTaxedType(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s税控发票“征税方式”有误，应为：0普通征税,1减按计增,2差额征税。",
                                "BillValidaterHelper_29", "imc-sim-service"), bill.getBillNo()));
            }
        }


        // 2. 补充缺少的值：单据扣除额为空时，以差额明细扣除额合计为准
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle())) {
            List<BillDeductionItemVo> dedectionItems = bill.getDeductionItems();
            // Example: items with deductions 30 and 20 and a zero bill deduction give 50, while a
            // non-zero bill deduction stays as it is.
            if (!CollectionUtils.isEmpty(dedectionItems) && MathUtils.isNullOrZero(bill.getDeduction())) {
                bill.setDeduction(dedectionItems.stream().map(BillDeductionItemVo::getDeduction).reduce(BigDecimal.ZERO, BigDecimal::add));
            }

            // 3. 扣除额写入备注（保留之前的备注）
            if (!MathUtils.isNullOrZero(bill.getDeduction())) {
                // The deduction is rounded to 2 places, trailing zeros are stripped, and the text
                // is put before the old remark on its own line. Example: 100.00 prints as "100"
                // and 12.50 prints as "12.5".
                String remark = String.format("扣除额：%s。", bill.getDeduction().setScale(2, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());
                bill.setRemark(remark + (bill.getRemark() == null ? "" : System.lineSeparator() + bill.getRemark()));
            }
        }

        //非数电票有扣除额时，征税方式置为差额征税
        if (!MathUtils.isNullOrZero(bill.getDeduction()) && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
            // Non-all-electronic bills with any non-zero deduction are switched to the deduction
            // style.
            bill.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }

        // 4. 校验流程
        if (!process.isCheckAllESpecialFields()) {
            // Everything below is skipped unless special-field checking is on.
            return null;
        }

        // 4.1. 差额明细
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle())) {
            List<BillDeductionItemVo> dedectionItems = bill.getDeductionItems();

            // For auto bills, a negative bill gets an empty item list, while a positive bill must
            // have items.
            if (bill.getAutoInvoice() == 1) {
                // 负数单差额明细无需传入
                if (bill.getTotalAmount().compareTo(BigDecimal.ZERO) < 0) {
                    bill.setDeductionItems(new ArrayList<>(1));
                } else {
                    if (CollectionUtils.isEmpty(dedectionItems)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号%s差额征税-差额开票“差额明细”不能为空。",
                                        "BillValidaterHelper_30","imc-sim-service"), bill.getBillNo()));
                    }
                }
            }
        } else {
            // Other styles drop the deduction items, and the full-invoice deduction style also
            // zeroes the amount.
            bill.setDeductionItems(null);
            if (TaxedTypeEnum.all_e_deduction_full.getValue().equals(bill.getTaxationStyle())) {
                bill.setDeduction(BigDecimal.ZERO);
            }
        }

        // 4.2. 抵扣存在性校验
        if (MathUtils.isNullOrZero(bill.getDeduction())) {
            if (TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s差额征税“扣除额”不能为0。","BillValidaterHelper_31","imc-sim-service"), bill.getBillNo()));
            }
            if (TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s差额征税-差额开票“扣除额”不能为0。",
                                "BillValidaterHelper_32", "imc-sim-service"), bill.getBillNo()));
            }
        } else {
            // 4.3. 扣除额方向校验
            if (bill.getBillProperty() == -1 && bill.getDeduction().compareTo(BigDecimal.ZERO) > 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s为“负数单据”，“差额”应小于等于0。",
                                "BillValidaterHelper_33", "imc-sim-service"), bill.getBillNo()));
            }

            if (bill.getBillProperty() == 1 && bill.getDeduction().compareTo(BigDecimal.ZERO) < 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s为“正数单据”，“差额”应大于等于0。",
                                "BillValidaterHelper_34", "imc-sim-service"), bill.getBillNo()));
            }
            if (validType == ValidTypeEnum.INVOICE) {
                if (bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%s差额应小于等于发票金额。",
                                    "BillValidaterHelper_35", "imc-sim-service"), bill.getBillNo()));
                }
            }
        }

        return null;
    }

    /**
     * 开票人和备注校验
     *
     * @param bill      单据
     * @param validType 校验类型
     * @return 校验结果
     */
    public static ApiResult drawerAndRemarkCheck(BillVo bill, ValidTypeEnum validType) {
        // 开票人非空时，校验合法的gbk字符
        if (StringUtils.isNotBlank(bill.getDrawer())) {
            // The drawer must be GBK-only and at most 16 GBK bytes. A Chinese character counts as
            // 2 bytes, so 8 Chinese characters fit.
            if (!GBKUtils.checkValidGbk(bill.getDrawer()) || GBKUtils.getGBKLength(bill.getDrawer()) > 16) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString(
                                "单据编号%1$s“开票人”%2$s不合法。请排查以下原因：是否包含非GBK编码或是超最大长度%3$s字节。",
                                "BillValidaterHelper_36", "imc-sim-service"), bill.getBillNo(), bill.getDrawer(), 16));
            }
        }
        // The drawer is required only for non-all-electronic, non-electronic-paper bills that are
        // being issued or auto-invoiced.
        if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)
                && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                && !AllEleAuthHelper.isElePaper(bill.getIsElePaper())) {
            if (StringUtils.isBlank(bill.getDrawer())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("请填写单据编号%s“开票人”信息。", "BillValidaterHelper_37", "imc-sim-service"), bill.getBillNo()));
            }
        }

        String invoiceType = bill.getInvoiceType();
        // 数电票其他字段校验
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {

            // 收款人
            if (StringUtils.isNotBlank(bill.getPayee())) {
                // All-electronic invoices limit payee and reviewer to 16 chars; the else branch
                // limits them to 16 GBK bytes.
                if (!GBKUtils.checkValidGbk(bill.getPayee()) || String.valueOf(bill.getPayee()).length() > 16) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                    "单据编号%1$s“收款人”%2$s不合法。请排查以下原因：是否包含非GBK编码或是超最大长度%3$s字符。",
                                    "BillValidaterHelper_38", "imc-sim-service"), bill.getBillNo(), bill.getPayee(), 16));
                }
            }

            // 复核人
            if (StringUtils.isNotBlank(bill.getReviewer())) {
                if (!GBKUtils.checkValidGbk(bill.getReviewer()) || String.valueOf(bill.getReviewer()).length() > 16) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                    "单据编号%1$s“复核人”%2$s不合法。请排查以下原因：是否包含非GBK编码或是超最大长度%3$s字符。",
                                    "BillValidaterHelper_39", "imc-sim-service"), bill.getBillNo(), bill.getReviewer(), 16));
                }
            }
        } else {
            // 收款人
            if (StringUtils.isNotBlank(bill.getPayee())) {
                if (!GBKUtils.checkValidGbk(bill.getPayee()) || GBKUtils.getGBKLength(bill.getPayee()) > 16) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                    "单据编号%1$s“收款人”%2$s不合法。请排查以下原因：是否包含非GBK编码或是超最大长度%3$s字节。",
                                    "BillValidaterHelper_40", "imc-sim-service"), bill.getBillNo(), bill.getPayee(), 16));
                }
            }

            // 复核人
            if (StringUtils.isNotBlank(bill.getReviewer())) {
                if (!GBKUtils.checkValidGbk(bill.getReviewer()) || GBKUtils.getGBKLength(bill.getReviewer()) > 16) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                    "单据编号%1$s“复核人”%2$s不合法。请排查以下原因：是否包含非GBK编码或是超最大长度%3$s字节。",
                                    "BillValidaterHelper_41", "imc-sim-service"), bill.getBillNo(), bill.getReviewer(), 16));
                }
            }
        }


        // 备注
        if (StringUtils.isNotBlank(bill.getRemark())) {
            if (!GBKUtils.checkValidGbk(bill.getRemark())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“发票备注”请填写GBK编码字符。","BillValidaterHelper_42", "imc-sim-service"), bill.getBillNo()));
            }


            // The remark is limited to 450 chars for all-electronic or electronic-paper bills and
            // to 230 GBK bytes otherwise. Over the limit, the org setting decides whether to fail
            // or to cut.
            if (InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(bill.getIsElePaper())) {
                // 数电票、电纸票备注按字符数校验
                if (String.valueOf(bill.getRemark()).length() > 450) {
                    //超过最大长度是否需要截取
                    if (!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号%1$s“发票备注”%3$s超过发票可开具最大长度%2$s字符。",
                                        "BillValidaterHelper_43", "imc-sim-service"), bill.getBillNo(), 450, bill.getRemark()));
                    }
                    String billRemark = InvoiceUtils.cutRemarkChar(bill.getRemark(), 450);
                    bill.setRemark(billRemark);
                }
            } else {
                // 税控发票备注按GBK字节数校验
                if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
                    //超过最大长度是否需要截取
                    if (!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号%1$s“发票备注”%3$s超过发票可开具最大长度%2$s字节。",
                                        "BillValidaterHelper_44", "imc-sim-service"), bill.getBillNo(), 230, bill.getRemark()));
                    }
                    String remark = GBKUtils.cutGBKString(bill.getRemark(), 230);
                    bill.setRemark(remark);
                }
            }
        }
        return null;
    }




    public static ApiResult validBillBuyer(BillVo bill, ValidTypeEnum validType) {
        String invoiceType = bill.getInvoiceType();
        // A buyer name is required only for auto-invoiced bills whose bill source is not "5".
        if (StringUtils.isBlank(bill.getBuyerName())
                && !"5".equals(bill.getBillSource())
                && bill.getAutoInvoice() == 1) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("请填写单据编号%s的“购方名称”。", "BillValidaterHelper_50", "imc-sim-service"), bill.getBillNo()));
        }
        // checkValidGbk is called even when the name is blank.
        if (!GBKUtils.checkValidGbk(bill.getBuyerName())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s“购方名称”%2$s请填写GBK编码字符。", "BillValidaterHelper_51", "imc-sim-service"), bill.getBillNo(), bill.getBuyerName()));
        }
        // Tax-control invoice types limit the buyer name to 100 GBK bytes.
        if (InvoiceType.checkIsTaxInvoice(invoiceType)
                && (GBKUtils.getGBKLength(bill.getBuyerName()) > 100)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%1$s“购方名称”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_52", "imc-sim-service"), bill.getBillNo(),
                            bill.getBuyerName(), 100));
        }
        int buyerProperty = bill.getBuyerProperty();
        // All-electronic bills limit bank and account to 150 chars, and tax-control types limit it
        // to 100 GBK bytes. When it is blank, enterprise buyers (property 0) of special paper or
        // electronic invoices that are being issued must supply it; address and tel follow the
        // same pattern below, with 120 chars.
        if (StringUtils.isNotBlank(bill.getBuyerBankAndAccount())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerBankAndAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“购方银行账号”%2$s，请填写GBK编码字符。", "BillValidaterHelper_55", "imc-sim-service"), bill.getBillNo(),
                                bill.getBuyerBankAndAccount()));
            }
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (String.valueOf(bill.getBuyerBankAndAccount()).length() > 150) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s“购方银行账号”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_56", "imc-sim-service"),
                                    bill.getBillNo(), bill.getBuyerBankAndAccount(), 150));
                }
            } else if (InvoiceType.checkIsTaxInvoice(invoiceType)
                    && (GBKUtils.getGBKLength(bill.getBuyerBankAndAccount()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“购方银行账号”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_57", "imc-sim-service"),
                                bill.getBillNo(), bill.getBuyerBankAndAccount(), 100));
            }
        } else if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) && buyerProperty == 0
                && ((InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s开具专用发票“购方银行账号”不能为空。", "BillValidaterHelper_58", "imc-sim-service"), bill.getBillNo()));
        }
        if (StringUtils.isNotBlank(bill.getBuyerAddressAndTel())) {
            if (!GBKUtils.checkValidGbk(bill.getBuyerAddressAndTel())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“购方地址电话”%2$s请填写GBK编码字符。", "BillValidaterHelper_59", "imc-sim-service"), bill.getBillNo(),
                                bill.getBuyerAddressAndTel()));
            }
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (String.valueOf(bill.getBuyerAddressAndTel()).length() > 120) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s“购方地址电话”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_60", "imc-sim-service"),
                                    bill.getBillNo(), bill.getBuyerAddressAndTel(), 120));
                }
            } else if (InvoiceType.checkIsTaxInvoice(invoiceType)
                    && (GBKUtils.getGBKLength(bill.getBuyerAddressAndTel()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“购方地址电话”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_61", "imc-sim-service"),
                                bill.getBillNo(), bill.getBuyerAddressAndTel(), 100));
            }

        } else if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) && buyerProperty == 0
                && ((InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType())))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s开具专用发票“购方地址电话”不能为空。", "BillValidaterHelper_62", "imc-sim-service"), bill.getBillNo()));
        }

        // Buyer property 1 is rejected for special invoices, including the all-electronic special
        // type.
        if ((InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType))
                && ("1".equals(buyerProperty + ""))) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]专用发票请选择企业类型。", "BillValidaterHelper_193", "imc-sim-service"), bill.getBillNo()));
        }

        return ResponseVo.success("");
    }

    public static ApiResult validBillSeller(BillVo bill, DynamicObject seller,
                                            DynamicObject sellerInvoiceSetting, ValidTypeEnum validType) {
        String invoiceType = bill.getInvoiceType();
        // 销方纳税人识别号
        if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s“销方纳税人识别号”不能为空。", "BillValidaterHelper_63", "imc-sim-service"), bill.getBillNo()));
        }
        // Only on BILL entry, a non-blank name from the seller record replaces the bill's seller
        // name.
        if (validType == ValidTypeEnum.BILL) {
            // 录入单据时销方名称
            if (null != seller && StringUtils.isNotBlank(seller.getString("name"))) {
                bill.setSellerName(seller.getString("name"));
            }
        }
        // 处理销方名称
        if (StringUtils.isNotBlank(bill.getSellerName())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerName())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方名称”%2$s请填写GBK编码字符。", "BillValidaterHelper_64", "imc-sim-service"), bill.getBillNo(),
                                bill.getSellerName()));
            }
            if (InvoiceType.checkIsTaxInvoice(invoiceType)
                    && (GBKUtils.getGBKLength(bill.getSellerName()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“销方名称”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_65", "imc-sim-service"), bill.getBillNo(),
                                bill.getSellerName(), 100));
            }
        } else {
            // 如果是开票单据，销方名称不能为空
            if (validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方名称”不能为空。", "BillValidaterHelper_66", "imc-sim-service"), bill.getBillNo()));
            }
        }

        // 录入单据时赋值地址电话
        if (validType == ValidTypeEnum.BILL
                && StringUtils.isBlank(bill.getSellerAddressAndTel())
                && null != sellerInvoiceSetting
        ) {
            // BILL entry fills a blank address/tel, and below a blank bank, from the invoice
            // setting, using an empty string when the setting has none.
            bill.setSellerAddressAndTel(StringUtils.isBlank(sellerInvoiceSetting.getString("invoiceaddr")) ? "" : sellerInvoiceSetting.getString("invoiceaddr"));
        }

        // 录入单据时赋值银行账号
        if (validType == ValidTypeEnum.BILL
                && StringUtils.isBlank(bill.getSellerBankAndAccount()) && null != sellerInvoiceSetting) {
            bill.setSellerBankAndAccount(StringUtils.isBlank(sellerInvoiceSetting.getString("openuserbank")) ? "" : sellerInvoiceSetting.getString("openuserbank"));
        }
        // 销方银行账号
        if (StringUtils.isNotBlank(bill.getSellerBankAndAccount())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerBankAndAccount())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方银行账号”%2$s请填写GBK编码字符。", "BillValidaterHelper_67", "imc-sim-service"), bill.getBillNo(),
                                bill.getSellerBankAndAccount()));
            }
            if (InvoiceType.checkIsTaxInvoice(invoiceType)
                    && (GBKUtils.getGBKLength(bill.getSellerBankAndAccount()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“销方银行账号”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_68", "imc-sim-service"),
                                bill.getBillNo(), bill.getSellerBankAndAccount(), 100));
            }
        } else {
            // The seller bank may be blank only for non-auto bills, or for all-electronic invoices
            // whose seller makes EnterpriseHelper.isLqptChannel true.
            if (bill.getAutoInvoice() == 1 && !(InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId()))) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方名称银行账号”不能为空。", "BillValidaterHelper_69", "imc-sim-service"), bill.getBillNo()));
            }
        }
        if (StringUtils.isNotBlank(bill.getSellerAddressAndTel())) {
            if (!GBKUtils.checkValidGbk(bill.getSellerAddressAndTel())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方地址电话”%2$s请填写GBK编码字符。", "BillValidaterHelper_70", "imc-sim-service"), bill.getBillNo(),
                                bill.getSellerAddressAndTel()));
            }
            if (InvoiceType.checkIsTaxInvoice(invoiceType)
                    && (GBKUtils.getGBKLength(bill.getSellerAddressAndTel()) > 100)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s“销方地址电话”%2$s可开具发票字节长度应小于等于%3$s。", "BillValidaterHelper_71", "imc-sim-service"),
                                bill.getBillNo(), bill.getSellerAddressAndTel(), 100));
            }
        } else {
            // The seller address/tel follows the same exemption, but it is also required for
            // INVOICE validation.
            if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)
                    && !(InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId()))) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_SELLER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“销方地址电话”不能为空。", "BillValidaterHelper_72", "imc-sim-service"), bill.getBillNo()));
            }
        }

        return ResponseVo.success("");
    }


    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum validType) {
        // Checks each detail row, splits row discounts into separate lines for BILL entry and sums
        // the rounded amounts. It then checks the sums against the bill totals, and for BILL entry
        // overwrites the totals with them.
        if (null == bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                String.format(ResManager.loadKDString("单据编号%s明细数据未传入。"
                    , "BillValidaterHelper_10", "imc-sim-service", new Object[0]), bill.getBillNo()));
        }

        // Running totals of the rounded row amounts, used to check or overwrite the bill totals.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal includeTaxAmount = BigDecimal.ZERO;

        // inx is the one-based row number used in messages and passed to validBillDetail as index.
        // It advances once per loop pass, so an inserted discount line gets no number of its own.
        int inx = 1;
        DynamicObject issueInvSetting;
        // BILL entry uses the org's issue settings and INVOICE the default settings; both supply
        // the too-long handling modes.
        if (validType == ValidTypeEnum.BILL) {
            issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(bill.getOrgId());
        } else {
            issueInvSetting = IssueInvSettingHelper.getDefaultIssueInvSetting(bill.getOrgId());
        }

        // These flags are stored on the bill and read for every row by validBillDetail and its
        // helpers: the normal-row rule, the amount-difference check and the tax-difference skip.
        bill.setNormalRowCheck(InvoiceUtils.normalRowCheck());
        bill.setCheckAmountDiff(isCheckAmountDiff001(bill));
        bill.setNotCheckTaxDiff(isCheckTaxDiff006(bill));
        for (int i = 0; i < bill.getBillDetail().size() ; i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            if (validType == ValidTypeEnum.BILL) {
                detail.setDetailRowNo(i);
            }
            // Validation runs before discount splitting, so each row is validated with its
            // discount amount still on it.
            ApiResult validResult = validBillDetail(bill, detail, i, inx, validType, issueInvSetting);
            if(!validResult.getSuccess()){
                return validResult;
            }
            // Gift rows must have a quantity and do not add to the totals.
            if(null != detail.getGift() && detail.getGift()){
                if(StringUtils.isBlank(detail.getQuantity())){
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("第%d行“赠品行数量”不能为0。"
                            , "BillValidaterHelper_73", "imc-sim-service", new Object[0]), i + 1));
                }
                inx++;
            }else {
                if(validType == ValidTypeEnum.BILL){
                    // For BILL entry, a row with a discount amount is split: a new discount line
                    // is inserted right after it, its amounts are added to the totals, and the
                    // original row's discount fields are cleared. i is advanced past the new line
                    // so that it is not validated again.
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
                        bill.getBillDetail().add(i + 1, discountLine);
                        i+=1;
                        // Inserted line amounts are added without rounding, while the row amounts
                        // below are rounded to 2 places first.
                        totalAmount = totalAmount.add(discountLine.getAmount());
                        totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
                        includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());
                        detail.setDiscountAmount(BigDecimal.ZERO);
                        detail.setDiscountTaxAmount(BigDecimal.ZERO);
                        detail.setDiscountRate("");
                    }
                }
                totalAmount = totalAmount.add(detail.getAmount().setScale(2,RoundingMode.HALF_UP));
                totalTaxAmount = totalTaxAmount.add(detail.getTaxAmount().setScale(2,RoundingMode.HALF_UP));
                includeTaxAmount = includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2,RoundingMode.HALF_UP));
                // Goods names are trimmed after validation, so the length checks saw the untrimmed
                // value.
                detail.setGoodsName(detail.getGoodsName().trim());
                inx++;
            }
        }

        // The sums are rounded again to fix their scale at 2 before the exact compareTo checks.
        totalTaxAmount = totalTaxAmount.setScale(2,RoundingMode.HALF_UP);
        includeTaxAmount = includeTaxAmount.setScale(2,RoundingMode.HALF_UP);
        totalAmount = totalAmount.setScale(2,RoundingMode.HALF_UP);

        if (validType == ValidTypeEnum.BILL) {
            //校验单据合计含税金额和明细含税金额
            if (bill.getIncludeTaxFlag() == 1) {
                // For a tax-inclusive bill whose included total is zero, the given total is taken
                // as the included total, and the net total is that minus the detail tax. Example:
                // total 113 with detail tax 13 gives an included total of 113 and a net total of
                // 100.
                if (MathUtils.isZero(bill.getIncludeTaxAmount())) {
                    bill.setIncludeTaxAmount(bill.getTotalAmount());
                    bill.setTotalAmount(bill.getIncludeTaxAmount().subtract(totalTaxAmount));
                }
                if (!MathUtils.isZero(bill.getIncludeTaxAmount())) {
                    if (bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%s“明细合计含税金额”与传入“单据合计含税金额”不一致。"
                                , "BillValidaterHelper_74", "imc-sim-service", new Object[0]), bill.getBillNo()));
                    }
                }
            }
            //校验明细合计不含税金额和单据合计不含税金额
            if (bill.getIncludeTaxFlag() == 0) {
                // Totals given on the bill must equal the detail sums exactly; a zero total skips
                // the comparison.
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
            // BILL entry then overwrites all the bill totals with the detail sums, including the
            // original included total.
            bill.setTotalAmount(totalAmount);
            bill.setTotalTaxAmount(totalTaxAmount);
            bill.setIncludeTaxAmount(includeTaxAmount);
            bill.setOriginalIncludeTaxAmount(includeTaxAmount);
        } else {
            // INVOICE validation does not overwrite anything; any difference in the three totals
            // fails.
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
        // Loads seller invoice settings for all the tax numbers and groups them by taxno. Within
        // each group, settings are sorted by ischeck as a string in ascending order.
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
        // Only the first bill is matched against the settings. Its resulting bank and address fill
        // blanks in every bill, and every bill gets the given tax number and name, so bills must
        // not be empty.
        Set<String> taxNoSet = new HashSet<>(Collections.singletonList(saleAddrAndPayee.getSaleTaxNo()));
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);

        BillMatchHelper billMatchHelper = new BillMatchHelper();
        Map<String, Object> billMap = bills.get(0);
        DynamicObject billHead = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.map2DynamicObject(billMap, billHead);

        List<DynamicObject> settings = settingByTaxNo.getOrDefault(saleAddrAndPayee.getSaleTaxNo(), new ArrayList<>(1));
        billMatchHelper.matchSalerAddrAndBank(billHead, settings.toArray(new DynamicObject[0]));

        // 循环填充销方信息
        for (Map<String, Object> bill : bills) {
            bill.put("salertaxno", saleAddrAndPayee.getSaleTaxNo());
            bill.put("salername", saleAddrAndPayee.getSaleName());
            if (StringUtils.isBlank(bill.get("salerbank"))) {
                bill.put("salerbank", billHead.getString("salerbank"));
            }
            if (StringUtils.isBlank(bill.get("saleraddr"))) {
                bill.put("saleraddr", billHead.getString("saleraddr"));
            }
        }
    }

    public static void setSaleInfoByTaxNo(List<BillVo> bills) {
        // Each BillVo is matched against the settings for its own seller tax number, and only a
        // blank bank or address is filled. Any exception is logged at info level and not rethrown,
        // so bills may be left partly filled.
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
        // Matches the bill's seller address and bank against the settings for its salertaxno;
        // BillMatchHelper writes the result into the bill.
        Set<String> taxNoSet = new HashSet<>(1);
        taxNoSet.add(bill.getString("salertaxno"));
        Map<Object, List<DynamicObject>> settingByTaxNo = getSettingByTaxNo(taxNoSet);
        // 组装发票设置实体
        List<DynamicObject> settings = settingByTaxNo.getOrDefault(bill.getString("salertaxno"), new ArrayList<>(1));
        // 匹配销方
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
    }

    /**
     * Copies goods defaults onto the detail only for goods fields that are non-null, leaving all
     * other detail fields as they were.
     */
    private static void setDetailGoods(BillDetailVo detailGoods, DynamicObject goods) {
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


    /**
     * 校验明细
     */
    public static ApiResult validBillDetail(BillVo bill, BillDetailVo detail, int i, int index, ValidTypeEnum validType, DynamicObject issueInvSetting) {

        // Validates and normalizes one detail row. i is the zero-based list position and index the
        // one-based number shown in messages. MsgException from the helpers becomes a failed
        // result, and KDBizException from checkDiscountRow is caught separately. The row is
        // changed in place: rounding, derived price or quantity, padded revenue code, names and
        // remaining amount.
        try {

            if (detail == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s第%2$s行明细不能为空。", "BillValidaterHelper_78", "imc-sim-service"), bill.getBillNo(), index));
            }

            // Line property 0 is rejected outright; the later check lets only 1 (discount) and 2
            // (normal) through.
            if (detail.getLineProperty() == 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("不支持单据编号%1$s第%2$s行的行性质。", "BillValidaterHelper_79", "imc-sim-service"), bill.getBillNo(), index));// 不能为0
            }
            //检验明细编号 检验之前明细编号长度都不超 直接按50个字符的正则检验 len>50的话特殊检验
            if (StringUtils.isNotBlank(detail.getBillSourceId()) && (detail.getBillSourceId().length() > 50 || !detail.getBillSourceId().matches("^[0-9a-zA-Z_\\-]+$"))) {
                //超了
                if (detail.getBillSourceId().length() > 50) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细编号”字符长度应小于等于%3$s。", "BillValidaterHelper_80", "imc-sim-service"), bill.getBillNo(), index, 50));
                }
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细编号”传入不合法，只能包含数字、字符及下划线。", "BillValidaterHelper_81", "imc-sim-service"), bill.getBillNo(), index));
            }
            // The line remark must be GBK-only and at most 200 GBK bytes.
            if (StringUtils.isNotBlank(detail.getLineRemark()) && (!GBKUtils.checkValidGbk(detail.getLineRemark()) || GBKUtils.getGBKLength(detail.getLineRemark()) > 200)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细行备注”%3$s不合法，请排查以下原因：是否包含非GBK编码或超过最大字节长度%4$s。", "BillValidaterHelper_82", "imc-sim-service")
                        , bill.getBillNo(), index, detail.getLineRemark(), 200));
            }

            // Goods name, specification, vehicle, tax rate and privilege checks each throw
            // MsgException on the first problem.
            checkGoodsName(bill, detail, index, issueInvSetting);

            //规格型号校验
            checkSpecificationAndUnit(bill, detail, index, issueInvSetting);
            //机动车相关金额校验
            checkVehicleItem(bill, detail, i);
            //商品税率校验
            checkTaxRate(bill, detail, index);

            //优惠政策标识校验
            checkPrivilegeFlag(bill, detail, index);

            // BILL entry rounds the non-zero amounts to 2 places before the discount checks.
            if (validType == ValidTypeEnum.BILL) {
                if (!MathUtils.isNullOrZero(detail.getAmount())) {
                    detail.setAmount(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getTaxAmount())) {
                    detail.setTaxAmount(detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getDiscountAmount())) {
                    detail.setDiscountAmount(detail.getDiscountAmount().setScale(2, RoundingMode.HALF_UP));
                }
            }
            // Discount lines are checked against the previous row, then cleaned by
            // clearAndFillDiscountData.
            if (detail.getLineProperty() == 1) {
                // 折扣行校验

                try {
                    // 是否需要抵减折扣
                    checkDiscountRow(bill, detail, i, index, validType);
                } catch (KDBizException e) {
                    LOGGER.error(e.getMessage(), e);
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
                }
                BillPushSetValueHelper.clearAndFillDiscountData(bill, detail, i);// 折扣行处理,抹掉无效数据

            }

            //数量和单价精度处理
            checkAmountPriceQuanlity(bill, detail, index);

            // 明细折扣，折扣额需要小于明细金额，通过折扣额vs折扣率判断是否要抵减
            if (validType == ValidTypeEnum.BILL) {
                // For BILL entry, a discount rate becomes a discount amount when no amount is
                // given. A rate with % or an integer rate is a percentage; otherwise it is a
                // fraction. Example: amount 200 with rate "10%" or "10" gives 20.00, and rate
                // "0.1" also gives 20.00. "0" and "0E-10" mean no discount.
                if ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                        || (StringUtils.isNotBlank(detail.getDiscountRate()) && !"0E-10".equals(detail.getDiscountRate()) && !"0".equals(detail.getDiscountRate()))) {
                    //折扣额为空或为0
                    if (null == detail.getDiscountAmount() || detail.getDiscountAmount().compareTo(BigDecimal.ZERO) == 0) {
                        //折扣率不为空且有效
                        if (!"0E-10".equals(detail.getDiscountRate()) && !"0".equals(detail.getDiscountRate())) {
                            if (RegexUtil.isFloatLargeZero(detail.getDiscountRate().replaceAll("%", ""))) {
                                BigDecimal discountAmount;
                                if (detail.getDiscountRate().contains("%") || RegexUtil.isInteger(detail.getDiscountRate())) {
                                    // 带%或者0以上整数
                                    discountAmount = detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate().replaceAll("%", ""))).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
                                } else {
                                    discountAmount = detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate())).setScale(2, RoundingMode.HALF_UP);
                                }
                                detail.setDiscountRate("");
                                detail.setDiscountAmount(discountAmount);
                            } else {
                                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细折扣率”%3$s不合法。", "BillValidaterHelper_83", "imc-sim-service"), bill.getBillNo(), index, detail.getDiscountRate()));
                            }
                        }
                    }

                    // The discount's absolute value may not exceed the row amount; a zero row
                    // amount gets its own message.
                    if (detail.getAmount().compareTo(detail.getDiscountAmount().abs()) < 0) {
                        if (MathUtils.isZero(detail.getAmount())) {
                            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s第%2$s行“明细金额”为0时，不能填写“折扣”。", "BillValidaterHelper_84", "imc-sim-service"), bill.getBillNo(), index));
                        }
                        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s第%2$s行“明细折扣金额”应小于等于“商品金额”。", "BillValidaterHelper_85", "imc-sim-service"), bill.getBillNo(), index));
                    }
                }
            }

            // Revenue codes of up to 19 chars are right-padded with zeros to 19 before the lookup.
            // The found code supplies the revenue name and the tax code id.
            if (StringUtils.isNotBlank(detail.getRevenueCode())) {
                if (detail.getRevenueCode().length() <= 19) {
                    detail.setRevenueCode(paddingRevenueCode(detail.getRevenueCode()));
                }
                DynamicObject revenueCode = TaxClassCodeCheckHelper.geTaxCode(detail.getRevenueCode());
                if (null == revenueCode) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细分类编码”%3$s不正确。", "BillValidaterHelper_86", "imc-sim-service"), bill.getBillNo(), index, detail.getRevenueCode()));
                } else {
                    detail.setRevenueName(revenueCode.getString("simplename"));
                    detail.setTaxCodeId(DynamicObjectUtil.getDynamicObjectLongValue(revenueCode));
                }
            } else {
                // A missing revenue code is an error only when issuing.
                if (validType == ValidTypeEnum.INVOICE) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细分类编码”未传入或不正确。", "BillValidaterHelper_87", "imc-sim-service"), bill.getBillNo(), index));
                }
            }

            //发票或含税单据才需要校验
            if (validType == ValidTypeEnum.INVOICE || bill.getIncludeTaxFlag() == 1) {
                // For issuing or tax-inclusive bills, the invoice name is "*revenue name*goods
                // name". All-electronic types limit the goods name alone to 100 chars. Other types
                // over 92 GBK bytes are cut or rejected according to fieldtolong, and any other
                // setting lets them pass unchanged.
                if (!GBKUtils.checkValidGbk(("*" + detail.getRevenueName() + "*" + detail.getGoodsName()))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细商品名称”%3$s应只包含GBK编码字符。", "BillValidaterHelper_88", "imc-sim-service"), bill.getBillNo(), index, "*" + detail.getRevenueName() + "*" + detail.getGoodsName()));
                }
                // 税收分类名称+商品名称长度校验
                String gName = "*" + detail.getRevenueName() + "*" + detail.getGoodsName();
                if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType()) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                    if (detail.getGoodsName() != null && detail.getGoodsName().length() > 100) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号“%1$s”第%2$s行明细商品名称“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_139", "imc-sim-service"), bill.getBillNo(), index, gName, 100));
                    }
                }
                else if (GBKUtils.getGBKLength(gName) > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // The cut value includes the asterisk prefix, so the stored goods name then
                    // starts with "*revenue name*".
                    detail.setGoodsName(GBKUtils.cutGBKString(gName, 92));
                } else if (GBKUtils.getGBKLength(gName) > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细商品名称”%3$s超过最大字节数%4$s。", "BillValidaterHelper_89", "imc-sim-service"), bill.getBillNo(), index, gName, 92));
                }

            }

            // 差额征税单据的明细行只能有一行
            if (TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle()) && !"KINGDEE_FI".equals(bill.getSystemSource())
                    && (index > 2 || (index == 2 && detail.getLineProperty() != 1))) {
                // Deduction-style bills not from KINGDEE_FI may hold one normal row, optionally
                // followed by one discount line. Example: index 2 with line property 1 passes,
                // while index 2 with property 2, or any index of 3 or more, fails.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s的“差额发票明细”只能有一行。", "BillValidaterHelper_90", "imc-sim-service")
                        , bill.getBillNo()));
            }

            //明细行性质：1 折扣行，2 正常商品行
            if (detail.getLineProperty() != 1 && detail.getLineProperty() != 2) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行的明细行性质不合法，枚举值：1-折扣行，2-正常商品行。", "BillValidaterHelper_91", "imc-sim-service"), bill.getBillNo(), index));
            }
            // 明细行性质有折扣行 和 正常商品行，正常商品行可以没有关联的折扣行，但折扣行不能没有关联的正常商品行
            if (bill.isNormalRowCheck() && validType == ValidTypeEnum.INVOICE && detail.getLineProperty() == 1) {
                //必须有正常商品行
                if (index <= 1) {
                    //如果第一行就是折扣行
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s首行明细不能为折扣行。", "BillValidaterHelper_92", "imc-sim-service"), bill.getBillNo()));
                } else {
                    // In INVOICE mode no lines are inserted, so index equals i + 1 and index - 2
                    // is the position of the previous row.
                    BillDetailVo normalDetail = bill.getBillDetail().get(index - 2);// 上一行
                    if (normalDetail.getLineProperty() != 2) {
                        // 与上一条明细的关系必须是正常商品行
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s为折扣行对应的被折扣行行性质不正确。", "BillValidaterHelper_93", "imc-sim-service"), bill.getBillNo()));
                    }
                }
            }

            // BILL entry derives the missing amounts through BillPushSetValueHelper, choosing by
            // the tax-inclusive flag. INVOICE expects complete amounts and only checks them.
            if (validType == ValidTypeEnum.BILL) {
                detail.setOriUnitPrice(detail.getPrice());
                if (bill.getIncludeTaxFlag() == 1) {
                    // 含税设置
                    BillPushSetValueHelper.setDetailHS(bill, detail, index);
                } else {
                    // 不含税设置
                    BillPushSetValueHelper.setDetailBHS(bill, detail, index);
                }
            } else {


                if (null == detail.getTaxAmount()) {
                    detail.setTaxAmount(BigDecimal.ZERO);
                }
                // The included amount minus tax, rounded to 2 places, must equal the net amount.
                // Example: 113.00 − 13.00 = 100.00 passes against 100.00 but fails against 100.01.
                if (detail.getIncludeTaxAmount().subtract(detail.getTaxAmount()).setScale(2, RoundingMode.HALF_UP).compareTo(detail.getAmount()) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细金额+税额与价税合计不一致。", "BillValidaterHelper_94", "imc-sim-service"), bill.getBillNo(), index));
                }


            }


            // 负数单据不能有折扣行！
            if (bill.getBillProperty() == -1 && ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                    || detail.getLineProperty() == 0 || detail.getLineProperty() == 1)) {
                // Negative bills may not have discount lines or row discounts.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s为“负数单据”，不能有“折扣行”。", "BillValidaterHelper_95", "imc-sim-service"), bill.getBillNo()));
            }

            // All three amounts are rounded before the tax check, so checkZSFS compares 2-place
            // values.
            detail.setAmount(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
            detail.setTaxAmount(detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
            detail.setIncludeTaxAmount(detail.getIncludeTaxAmount().setScale(2, RoundingMode.HALF_UP));
            //征税方式校验
            checkZSFS(bill, detail, index);
            // The remaining amount starts from the tax-inclusive amount or the net amount,
            // depending on the flag.
            if (bill.getIncludeTaxFlag() == 1) {
                BillPushSetValueHelper.setRemainAmount(detail, detail.getIncludeTaxAmount());
            } else {
                BillPushSetValueHelper.setRemainAmount(detail, detail.getAmount());
            }

        } catch (MsgException msgException) {
            LOGGER.error(msgException.getErrorMsg(), msgException);
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        }
        return ResponseVo.success("");
    }

	
	private static void checkAmountPriceQuanlity(BillVo bill, BillDetailVo detail, int index) {
		// isAllEle selects the all-electronic precision that PriceHelper uses.
		boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
		// 校验单价*数量=金额
		String quantityStr = detail.getQuantity();
		String priceStr = detail.getPrice();
		// There are four cases, depending on which of amount, quantity and price are present:
		// derive the amount, check the amount against price × quantity, derive the price, or
		// derive the quantity. With a zero amount and a price or quantity missing, nothing
		// changes. Example: amount 0, quantity 3 and price 2.505 give 7.515, which HALF_UP rounds
		// to 7.52.
		if (MathUtils.isNullOrZero(detail.getAmount())
				&& StringUtils.isNotBlank(quantityStr) && StringUtils.isNotBlank(priceStr)) {
			detail.setAmount(new BigDecimal(priceStr).multiply(new BigDecimal(quantityStr)).setScale(2, BigDecimal.ROUND_HALF_UP));
		} else if (!MathUtils.isNullOrZero(detail.getAmount()) && StringUtils.isNotBlank(quantityStr)
				&& StringUtils.isNotBlank(priceStr)) {
			// The quantity's sign follows the amount; for example, amount -100 with quantity "5"
			// makes the quantity "-5".
			detail.setQuantity(getQuantityByAmount(detail.getAmount(), quantityStr));
			BigDecimal amount = new BigDecimal(detail.getQuantity()).multiply(new BigDecimal(priceStr)).setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal abs = amount.subtract(detail.getAmount()).abs();
			// The ±0.01 tolerance is checked only when isCheckAmountDiff is on.
			if (bill.isCheckAmountDiff()) {
				if (abs.compareTo(InvoiceConstant.DIFF_01) > 0) {
					throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString(
							"单据编号%1$s第%2$s行明细商品单价*数量（%3$s）与金额（%4$s）误差大于±0.01。",
							"BillValidaterHelper_96", "imc-sim-service", new Object[0]),
							bill.getBillNo(), index, amount, detail.getAmount()));
				}
			}
		} else if (!MathUtils.isNullOrZero(detail.getAmount()) && StringUtils.isNotBlank(quantityStr)
				&& StringUtils.isBlank(priceStr)) {
			//算单价
			try {
				detail.setQuantity(getQuantityByAmount(detail.getAmount(), quantityStr));
				// A KDBizException from the price calculation is rethrown as MsgException with the
				// bill number and row in the message.
				BigDecimal price = PriceHelper.calcPriceOrNum(detail.getAmount(), new BigDecimal(detail.getQuantity()), isAllEle);
				detail.setPrice(price.toPlainString());
			} catch (KDBizException e) {
				throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
						String.format(ResManager.loadKDString("单据编号%1$s第%2$s行%3$s", "BillValidaterHelper_97", "imc-sim-service", new Object[0]),
								bill.getBillNo(), index,e.getMessage()));
			}
		} else if (!MathUtils.isNullOrZero(detail.getAmount()) && StringUtils.isBlank(quantityStr)
				&& StringUtils.isNotBlank(priceStr)) {
			try {
				// The quantity is derived from amount and price, and its failure is reported the
				// same way as the price case.
				BigDecimal quantity = UnitPriceHelper.calcNum(detail.getAmount(), new BigDecimal(priceStr));
				detail.setQuantity(quantity.toPlainString());
			} catch (KDBizException e) {
				throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
						String.format(ResManager.loadKDString("单据编号%1$s第%2$s行%3$s", "BillValidaterHelper_97", "imc-sim-service", new Object[0]),
								bill.getBillNo(), index,e.getMessage()));
			}
		}
	}
	
	private static String getQuantityByAmount(BigDecimal amount, String quantityStr) {
		// A positive amount makes the quantity positive, and a zero or negative amount makes it
		// negative. Example: amount 0 with "2" gives "-2".
		if (amount.compareTo(BigDecimal.ZERO) > 0) {
			if (quantityStr.startsWith("-")) {
				return quantityStr.replaceFirst("-", "");
			} else {
				return quantityStr;
			}
		} else {
			if (!quantityStr.startsWith("-")) {
				return "-" + quantityStr;
			} else {
				return quantityStr;
			}
		}
	}
	
	private static void checkDiscountRow(BillVo bill, BillDetailVo detail, int i, int index, ValidTypeEnum validType) {
		// With the normal-row rule on, a discount line may not be first, may not follow another
		// discount line, and its previous row may not carry its own discount (BILL only) or a zero
		// amount. In all cases the discount amount must be non-zero and negative. With the rule
		// on, its absolute value may not exceed the previous row's amount, using the tax-inclusive
		// amount for tax-inclusive bills.
		boolean normalCheck = bill.isNormalRowCheck();
		if (normalCheck && i == 0) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"单据编号%s第一行不能为“折扣行”。", "BillValidaterHelper_98", "imc-sim-service", new Object[0]),
					bill.getBillNo()));
		}
		BillDetailVo preDetail = null;
		if (normalCheck) {
			// i - 1 is at least 0 here, because i == 0 already threw when the rule is on.
			preDetail = bill.getBillDetail().get(i - 1);
		}
		if (normalCheck && preDetail != null && preDetail.getLineProperty() == 1) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“折扣行”上一行不能为“折扣行”。",
							"BillValidaterHelper_99", "imc-sim-service", new Object[0]),
							bill.getBillNo(), index));
		}
		if (normalCheck && preDetail != null && validType == ValidTypeEnum.BILL) {
			if (!MathUtils.isNullOrZero(preDetail.getDiscountAmount())) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“折扣行”上一行的“折扣金额”不能有值。",
								"BillValidaterHelper_100", "imc-sim-service", new Object[0]),
								bill.getBillNo(), index));
			}
		}
		if (MathUtils.isNullOrZero(detail.getAmount())) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额不能为0。",
							"BillValidaterHelper_101", "imc-sim-service", new Object[0]),
							bill.getBillNo(), index));
		}
		// Example: -10 passes, 10 fails here, and 0 fails at the earlier check.
		if (detail.getAmount().compareTo(BigDecimal.ZERO) > 0) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额应小于等于0。",
							"BillValidaterHelper_102", "imc-sim-service", new Object[0]),
							bill.getBillNo(), index));
		}
		if (normalCheck && preDetail != null) {
			if (MathUtils.isNullOrZero(preDetail.getAmount())) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“折扣行”上一行的“金额”不能为0。",
								"BillValidaterHelper_103", "imc-sim-service", new Object[0]),
								bill.getBillNo(), index));
			}
		}
		// Example for a tax-inclusive bill: a previous included amount of 113 allows a discount
		// down to -113, while -120 fails.
		if (bill.getIncludeTaxFlag() == 1 && preDetail != null) {
			if (normalCheck) {
				if (detail.getAmount().abs().compareTo(preDetail.getIncludeTaxAmount().abs()) > 0) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额不能大于上一行。",
									"BillValidaterHelper_104", "imc-sim-service", new Object[0]),
									bill.getBillNo(), index));
				}
			}
		} else {
			if (preDetail != null && normalCheck) {
				if (detail.getAmount().abs().compareTo(preDetail.getAmount().abs()) > 0) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额不能大于上一行。",
									"BillValidaterHelper_104", "imc-sim-service", new Object[0]),
									bill.getBillNo(), index));
				}
			}
		}
	}
	
	private static void checkPrivilegeFlag(BillVo bill, BillDetailVo detail, int index) {
		// Flag 0 allows only empty content or "普通零税率", while flag 1 requires content.
		if (detail.getPrivilegeFlag() == 0 && StringUtils.isNotBlank(detail.getPrivilegeContent()) && !"普通零税率".equals(detail.getPrivilegeContent())) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号“%1s”%2$s行“明细”不享受优惠，“享受优惠内容”应为空。",
					"BillValidaterHelper_105", "imc-sim-service", new Object[0]),
					bill.getBillNo(),index));
		}
		if (detail.getPrivilegeFlag() == 1 && StringUtils.isBlank(detail.getPrivilegeContent())) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细享受优惠时，优惠政策内容不能为空。",
					"BillValidaterHelper_106", "imc-sim-service", new Object[0]),bill.getBillNo(),index));
		}
		
		
		// Purchase invoices need the rate string "0" exactly, so "0.00" fails the string compare,
		// plus flag 1 with content "免税".
		if(TaxUtils.isPurchaseInvoice(bill.getSpecialType())){
			if(!StringUtils.equals(detail.getTaxRate(), "0")){
				throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行农产品收购发票的税率应为0。",
						"BillValidaterHelper_107", "imc-sim-service", new Object[0]),bill.getBillNo(),index));
			}
			if(!StringUtils.equals(detail.getPrivilegeContent(), "免税") || detail.getPrivilegeFlag() != 1){
				throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行收购票商品应享受优惠政策，优惠政策内容为“免税”。",
						"BillValidaterHelper_108", "imc-sim-service", new Object[0]),bill.getBillNo(),index));
			}
		}

		// Reduced-tax bills need the T_10 policy content. The first test rejects the 1.5% policy
		// text when the rate is not "0.015".
		if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())) {//减按征税
			if ("按5%简易征收减按1.5%计征".equals(detail.getPrivilegeContent())
					&& !"0.015".equals(detail.getTaxRate())) {
				throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("明细优惠政策“按5%简易征收减按1.5%计征”时，需要传“减按征税类型”。", "BillValidaterHelper_146", "imc-sim-service", new Object[0]));
			}
			if (!AllEPrivilegeTypeEnum.T_10.getName().equals(detail.getPrivilegeContent())) {
				throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("减按征税，优惠政策应是按5%简易征收减按1.5%计征", "BillValidaterHelper_147", "imc-sim-service", new Object[0]));
			}
		}

	}
	
	private static void checkTaxRate(BillVo bill, BillDetailVo detail, int index) {
		// The rate must be present; setDetailTaxRate then sets the row's rate.
		if (StringUtils.isBlank(detail.getTaxRate())) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("请填写单据编号%1$s第%2$s行“明细税率”。",
					"BillValidaterHelper_109", "imc-sim-service", new Object[0]), bill.getBillNo(),index));
		}
		//设置开票明细税率
		BillPushSetValueHelper.setDetailTaxRate(bill, detail, index);
	}
	
	private static void checkZSFS(BillVo bill, BillDetailVo detail, int index) {
		// Computes the expected tax from taxation style and policy, then compares amount +
		// expected tax with the row's included amount. Deduction styles use the deduction helpers,
		// and the subtract style uses ReducedHelper for special policies. All-electronic 1.5%
		// policies use ReduceOnePoint5Helper, and everything else calls TaxCalcUtil.calTax with 2
		// places. The BigDecimal constructor throws on non-numeric rate text.
		BigDecimal taxRate = new BigDecimal(detail.getTaxRate());
		String policyConstants = detail.getPrivilegeContent();
		BigDecimal calcTax = null;
		//差额征税
		boolean isCezs = TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle())
				|| TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle());
		if (isCezs) {
			BigDecimal deduction = BillPushSetValueHelper.getDeduction(bill, detail);
			LOGGER.info("BillPush 差额征税明细 原税额： " + detail.getTaxAmount());
			LOGGER.info("BillPush 差额征税明细 扣除额： " + deduction);
			if (bill.getIncludeTaxFlag() == 1) {
				calcTax = BillPushSetValueHelper.getCETaxHS(detail, deduction, taxRate);
			} else {
				calcTax = BillPushSetValueHelper.getCETaxBHS(detail, deduction, taxRate);
			}
		} else if (TaxedTypeEnum.subtract.getValue().equals(bill.getTaxationStyle()) && ReducedHelper.isSpecialCalc(policyConstants)) {
			// 减按征收
			if (0 == bill.getIncludeTaxFlag()) {
				calcTax = ReducedHelper.calcTaxWithoutTax(policyConstants, detail.getAmount());
			} else {
				calcTax = ReducedHelper.calcTaxWithTax(policyConstants, detail.getIncludeTaxAmount());
			}
		} else if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && "0.015".equals(detail.getTaxRate()) && ZzstsglEnum.TEN.getDescription().equals(policyConstants)) {
			//全电减按1.5%计征
			if (0 == bill.getIncludeTaxFlag()) {
				calcTax = ReduceOnePoint5Helper.getTaxAmountBHS(detail.getAmount(), new BigDecimal(detail.getTaxRate()),detail.getRevenueCode());
			} else {
				calcTax = ReduceOnePoint5Helper.getTaxAmountHS(detail.getIncludeTaxAmount(), new BigDecimal(detail.getTaxRate()),detail.getRevenueCode());
			}
		} else if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && "0.015".equals(detail.getTaxRate()) && ZzstsglEnum.TWENTY.getDescription().equals(policyConstants)) {
			//全电按照3%减按1.5%计征
			if (0 == bill.getIncludeTaxFlag()) {
				calcTax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(detail.getAmount(), new BigDecimal(detail.getTaxRate()));
			} else {
				calcTax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(detail.getIncludeTaxAmount(), new BigDecimal(detail.getTaxRate()));
			}
		}else {
			calcTax = TaxCalcUtil.calTax(detail.getAmount(), BigDecimal.ZERO, detail.getTaxRate(), false, 2);
		}
		// Example: amount 100.00, expected tax 13.00 and included 113.05 give a difference of
		// -0.05, inside the 0.06 stated in the message; 113.07 would fail.
		BigDecimal billDetailTaxDiff = detail.getAmount().add(calcTax).subtract(detail.getIncludeTaxAmount());
		// bill.isNotCheckTaxDiff comes from isCheckTaxDiff006. When it is true, the method returns
		// here after computing the tax but before comparing it.
		if (bill.isNotCheckTaxDiff()) {
			return;
		}

		if (billDetailTaxDiff.abs().compareTo(InvoiceConstant.DIFFF_06) > 0) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString(
					"单据编号%1$s第%2$s行商品“%3$s”税额计算存在误差："
							+ "按税率%4$s应算税额%5$s，当前税额%6$s，相差%7$s元（超出允许误差0.06元），请核对金额、税额或含税金额。",
					"BillValidaterHelper_110", "imc-sim-service", new Object[0]),
					bill.getBillNo(), index, detail.getGoodsName(), detail.getTaxRate(), calcTax.setScale(2, BigDecimal.ROUND_HALF_UP),
					detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP),
					billDetailTaxDiff.abs().setScale(2, BigDecimal.ROUND_HALF_UP)));
		}
	}
	


    private static void checkSpecificationAndUnit(BillVo bill, BillDetailVo detail, int detailIndex, DynamicObject issueInvSetting) {
        // Tax-control types without electronic paper limit the specification to 40 GBK bytes;
        // all-electronic or electronic-paper bills limit it to 150 chars. Over the limit, a
        // specificationtolong setting of split cuts the text, and any other value fails.
        String invoiceType = bill.getInvoiceType();
        // 规格型号
        if (StringUtils.isNotBlank(detail.getSpecification())) {
            if (!GBKUtils.checkValidGbk(detail.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细规格型号“%3$s”包含非GBK编码字符。", "BillValidaterHelper_111", "imc-sim-service", new Object[0])
                                , bill.getBillNo(), detailIndex, detail.getSpecification()));
            }
            if (!InvoiceUtils.isAllEInvoice(invoiceType) && !"1".equals(bill.getIsElePaper())) {
                if (GBKUtils.getGBKLength(detail.getSpecification()) > 40) {
                    if (!BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("specificationtolong"))) {
                        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细规格型号“%3$s”超过最大字节数%4$s。", "BillValidaterHelper_112", "imc-sim-service", new Object[0])
                                        , bill.getBillNo(), detailIndex, detail.getSpecification(), 40));
                    } else {
                        String spec = GBKUtils.cutGBKString(detail.getSpecification(), 40);
                        detail.setSpecification(spec);
                    }
                }
            } else {
                // 全电发票或电子纸质发票，规格型号按150个字符校验
                if (String.valueOf(detail.getSpecification()).length() > 150) {
                    if (!BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("specificationtolong"))) {
                        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细规格型号“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_116", "imc-sim-service", new Object[0])
                                        , bill.getBillNo(), detailIndex, detail.getSpecification(), 150));
                    } else {
                        String spec = InvoiceUtils.cutSpecificationChar(detail.getSpecification(), 150);
                        detail.setSpecification(spec);
                    }
                }
            }
        }
        // 计量单位
        if (StringUtils.isNotBlank(detail.getUnits())) {
            if (!GBKUtils.checkValidGbk(detail.getUnits())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细计量单位“%3$s”包含非GBK编码字符。", "BillValidaterHelper_113", "imc-sim-service", new Object[0])
                                , bill.getBillNo(), detailIndex, detail.getUnits()));
            }
            // Units are limited to 22, counted in chars for all-electronic bills and in GBK bytes
            // otherwise. A fieldtolong setting of split cuts, hint fails, and any other setting
            // leaves the long unit as it is.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (detail.getUnits().length() > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    detail.setUnits(detail.getUnits().substring(0, 22));
                } else if (detail.getUnits().length() > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细计量单位“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_114", "imc-sim-service", new Object[0])
                                    , bill.getBillNo(), detailIndex, detail.getUnits(), 22));
                }
            } else {
                if (GBKUtils.getGBKLength(detail.getUnits()) > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    detail.setUnits(GBKUtils.cutGBKString(detail.getUnits(), 22));
                } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细计量单位“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_115", "imc-sim-service", new Object[0])
                                    , bill.getBillNo(), detailIndex, detail.getUnits(), 22));
                }
            }
        }
    }


    private static void checkVehicleItem(BillVo bill, BillDetailVo detail, int detailIndex) {
        String specialType = bill.getSpecialType();
        String invoiceType = bill.getInvoiceType();
        String property = String.valueOf(detail.getLineProperty());
        String num = detail.getQuantity();
        String price = detail.getPrice();
        String unit = detail.getUnits();
        // Any exception from the shared checker is rethrown as MsgException with its message, so
        // validBillDetail reports it as a failed result.
        try {
            InvoiceCheckService.checkVehicleItem(specialType, invoiceType, property, detailIndex, num, price, unit);
        } catch (Exception e) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), e.getMessage());
        }
    }


    public static void checkSpecificationAndUnitAndRemark(BillVo bill, int detailIndex, DynamicObject issueInvSetting, BillDetailVo detailVo) {
        // Public variant that also checks the line remark. Here electronic paper is measured in
        // GBK bytes, while checkSpecificationAndUnit measures it in chars.
        String invoiceType = bill.getInvoiceType();
        // 规格型号
        if (StringUtils.isNotBlank(detailVo.getSpecification())) {
            if (!GBKUtils.checkValidGbk(detailVo.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细规格型号“%3$s”包含非GBK编码字符。", "BillValidaterHelper_111", "imc-sim-service", new Object[0])
                                , bill.getBillNo(), detailIndex, detailVo.getSpecification()));
            }
            // 全电发票按150个字符校验，其他发票按40个字节校验
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (String.valueOf(detailVo.getSpecification()).length() > 150) {
                    if (!BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("specificationtolong"))) {
                        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细规格型号“%3$s”超过最大字节数%4$s。", "BillValidaterHelper_112", "imc-sim-service", new Object[0])
                                        , bill.getBillNo(), detailIndex, detailVo.getSpecification(), 150));
                    } else {
                        String spec = InvoiceUtils.cutSpecificationChar(detailVo.getSpecification(), 150);
                        detailVo.setSpecification(spec);
                    }
                }
            } else if (GBKUtils.getGBKLength(detailVo.getSpecification()) > 40) {
                if (!BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("specificationtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细规格型号“%3$s”超过最大字节数%4$s。", "BillValidaterHelper_112", "imc-sim-service", new Object[0])
                                    , bill.getBillNo(), detailIndex, detailVo.getSpecification(), 40));
                } else {
                    String spec = GBKUtils.cutGBKString(detailVo.getSpecification(), 40);
                    detailVo.setSpecification(spec);
                }
            }
        }
        // 计量单位
        if (StringUtils.isNotBlank(detailVo.getUnits())) {
            if (!GBKUtils.checkValidGbk(detailVo.getUnits())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细计量单位“%3$s”包含非GBK编码字符。", "BillValidaterHelper_113", "imc-sim-service", new Object[0])
                                , bill.getBillNo(), detailIndex, detailVo.getUnits()));
            }

            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (detailVo.getUnits().length() > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    detailVo.setUnits(detailVo.getUnits().substring(0, 22));
                } else if (detailVo.getUnits().length() > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细计量单位“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_114", "imc-sim-service", new Object[0])
                                    , bill.getBillNo(), detailIndex, detailVo.getUnits(), 22));
                }
            } else {
                if (GBKUtils.getGBKLength(detailVo.getUnits()) > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    detailVo.setUnits(GBKUtils.cutGBKString(detailVo.getUnits(), 22));
                } else if (GBKUtils.getGBKLength(detailVo.getUnits()) > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细计量单位“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_115", "imc-sim-service", new Object[0])
                                    , bill.getBillNo(), detailIndex, detailVo.getUnits(), 22));
                }
            }
        }
        // 行备注
        if (StringUtils.isNotBlank(detailVo.getLineRemark())) {
            if (!GBKUtils.checkValidGbk(detailVo.getLineRemark())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细行备注“%3$s”包含非GBK编码字符。", "BillValidaterHelper_117", "imc-sim-service", new Object[0])
                                , bill.getBillNo(), detailIndex, detailVo.getLineRemark()));
            }
            // A line remark over 100 GBK bytes is cut or rejected according to fieldtolong; any
            // other setting leaves it unchanged.
            if (GBKUtils.getGBKLength(detailVo.getLineRemark()) > 100 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                detailVo.setLineRemark(GBKUtils.cutGBKString(detailVo.getLineRemark(), 100));
            } else if (GBKUtils.getGBKLength(detailVo.getLineRemark()) > 100 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细行备注“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_118", "imc-sim-service", new Object[0])
                                , bill.getBillNo(), detailIndex, detailVo.getLineRemark(), 100));
            }
        }
    }

    private static void checkGoodsName(BillVo bill, BillDetailVo detail, int detailIndex, DynamicObject issueInvSetting) {

        // A blank goods name fails first, so the checks below always see a non-blank name.
        if (StringUtils.isBlank(detail.getGoodsName())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细“商品名称”不能为空。", "BillValidaterHelper_119", "imc-sim-service", new Object[0])
                            , bill.getBillNo(), detailIndex));
        }

        // 商品名称
        if (StringUtils.isNotBlank(detail.getGoodsName())) {
            if (!GBKUtils.checkValidGbk(detail.getGoodsName())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细商品名称”%3$s应只包含GBK编码字符。", "BillValidaterHelper_88",
                                        "imc-sim-service", new Object[0])
                                , bill.getBillNo(), detailIndex, detail.getGoodsName()));
            }
            // 在明细商品名称前加*简称*，非全电发票判断是否超过92字节
            String revenueName = detail.getRevenueName();
            String star = "*";
            String tempGoodsName = star + revenueName + star + detail.getGoodsName();
            // For non-all-electronic types the prefixed name is measured: over 92 GBK bytes fails
            // unless fieldtolong is split, in which case validBillDetail cuts it later.
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType()) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                // 全电发票商品名称不得超过100字符
                if (detail.getGoodsName() != null && detail.getGoodsName().length() > 100) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号“%1$s”第%2$s行明细商品名称“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_139", "imc-sim-service", new Object[0])
                                    , bill.getBillNo(), detailIndex, detail.getGoodsName(), 100));
                }
            } else if (GBKUtils.getGBKLength(tempGoodsName) > 92 && !BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细简称+商品名称%3$s超过最大字节数%4$s。", "BillValidaterHelper_120",
                                        "imc-sim-service", new Object[0])
                                , bill.getBillNo(), detailIndex, tempGoodsName, 92));
            }
        } else {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细“商品名称”不能为空。", "BillValidaterHelper_119",
                                    "imc-sim-service", new Object[0])
                            , bill.getBillNo(), detailIndex));
        }

    }

    /**
     * 税收分类编号向右补0至19位
     */
    private static String paddingRevenueCode(String revenueCode) {
        // Appends one zero per recursive call until the code reaches 19 chars. Example: "1010101"
        // (7 chars) gains 12 zeros. Blank input gives an empty string, and 19 or more chars are
        // returned unchanged.
        if (StringUtils.isBlank(revenueCode)) {
            return "";
        }
        if (revenueCode.length() >= 19) {
            return revenueCode;
        }
        return paddingRevenueCode(revenueCode + "0");
    }

    private static boolean isCheckAmountDiff001(BillVo bill) {
        // Bills issued from AR never get the amount-difference check.
        if (CallbackHelperUtil.isFromArIssueBill(bill.getSystemSource())) {
            return false;
        }
        // 配置按销方纳税人识别号取值，取值优先级为：指定的sellerTaxpayerId > all
        Map<String, String> map = ImcConfigUtil.getValue("sim_bill_save_check_amount");
        // A seller-specific entry takes priority over "all". The check is on when the chosen value
        // is blank, including when "all" is absent.
        if (map.containsKey(bill.getSellerTaxpayerId())) {
            String billSaveAmountCheck = map.get(bill.getSellerTaxpayerId());
            return StringUtils.isBlank(billSaveAmountCheck);
        }
        String value = map.get("all");
        return StringUtils.isBlank(value);
    }


    private static boolean isCheckTaxDiff006(BillVo bill) {
        // 配置为1时表示需要进行税额校验，取值优先级为：指定的sellerTaxpayerId > all
        Map<String, String> map = ImcConfigUtil.getValue("sim_bill_save_check_tax");
        // Returns true only when the chosen value is "1". validBillDetailEntrance stores this as
        // notCheckTaxDiff, which makes checkZSFS return before comparing.
        if (map.containsKey(bill.getSellerTaxpayerId())) {
            String billSaveTaxCheck = map.get(bill.getSellerTaxpayerId());
            return StringUtils.isNotEmpty(billSaveTaxCheck) && "1".equals(billSaveTaxCheck);
        }
        String value = map.get("all");
        return StringUtils.isNotEmpty(value) && "1".equals(value);
    }



    public static void checkReductionTaxType(BillVo invoiceDTO) {
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            // The eight listed codes are the only allowed reduction tax types, and a non-empty
            // special type other than E06 is rejected.
            Set<String> stringSet = ImmutableSet.of("01", "02", "03", "04", "05", "51", "52", "53");
            if (!stringSet.contains(invoiceDTO.getReductionTaxType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getMsg());
            }
            if (StringUtils.isNotEmpty(invoiceDTO.getSpecialType()) && !"E06".equals(invoiceDTO.getSpecialType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getMsg());
            }
        }
    }

    public static void validSpecialType(BillVo bill) {
        // Throws KDBizException for the rules of special types "18", "02", E07 and E13; all other
        // types pass.
        String specialType = bill.getSpecialType();
        String billNo = bill.getBillNo();
        // 机动车增值税发票校验
        if ("18".equals(specialType)) {
            List<BillDetailVo> details = bill.getBillDetail();
            String invoiceType = bill.getInvoiceType();
            // Vehicle bills need a special invoice type, and every non-discount row needs a
            // positive integer quantity, a positive price and the unit "辆".
            if (!InvoiceUtils.isSpecialInvoice(invoiceType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s,机动车增值税发票的“发票类型”应为“专票”。", "BillValidaterHelper_121", "imc-sim-service", new Object[0]), billNo));
            }
            for (BillDetailVo detail : details) {
                int lineProperty = detail.getLineProperty();
                // 不是折扣行
                if (1 != lineProperty) {
                    String num = detail.getQuantity();
                    if (!RegexUtil.isIntegerLargeZero(num)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s,机动车增值税发票“数量”应为“正整数”。", "BillValidaterHelper_122", "imc-sim-service", new Object[0]), billNo));
                    }
                    String price = detail.getPrice();
                    if (!RegexUtil.isFloatLargeZero(price)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s,机动车增值税发票“单价”应为“正整数”。", "BillValidaterHelper_123", "imc-sim-service", new Object[0]), billNo));
                    }
                    String unit = detail.getUnits();
                    if (!"辆".equals(unit)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
                    }
                }
            }
        }
        // 农产品收购发票校验，国籍（地区）须与证件信息一致
        else if ("02".equals(specialType)) {
            // Blue versus red comes from billProperty when present, otherwise from the total's
            // sign, otherwise from the first row's amount. When none of these applies, blue is
            // assumed.
            boolean isAllEle = "1".equals(bill.getIsElePaper()) || InvoiceUtils.isAllEInvoice(bill.getInvoiceType());
            boolean isBlueInvoice = true;
            if (StringUtils.isNotBlank(bill.getBillProperty())) {
                isBlueInvoice = "1".equals(String.valueOf(bill.getBillProperty()));
            } else if (!BigDecimalUtil.compareZero(bill.getTotalAmount())) {
                isBlueInvoice = BigDecimalUtil.greaterZero(bill.getTotalAmount());
            } else if (null != bill.getBillDetail() && bill.getBillDetail().size() > 0) {
                isBlueInvoice = BigDecimalUtil.greaterZero(bill.getBillDetail().get(0).getAmount());
            }
            // The invoice type must be a normal type or ALL_E_NORMAL. All-electronic or
            // electronic-paper bills always need the buyer taxpayer id, and need card type and
            // nation when blue.
            if (!InvoiceUtils.isNormalInvoice(bill.getInvoiceType()) && !InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s农产品收购发票类型应为“普票”。", "BillValidaterHelper_125", "imc-sim-service", new Object[0]), billNo));
            }
            if (isBlueInvoice && isAllEle && StringUtils.isEmpty(bill.getCardType())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s, 数电票农产品收购发票证件类型不能为空。", "BillValidaterHelper_126", "imc-sim-service", new Object[0]), billNo));
            }
            if (isAllEle && StringUtils.isEmpty(bill.getBuyerTaxpayerId())) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写单据编号%s的数电票农产品收购发票“证件号码（购方纳税人识别号）”。", "BillValidaterHelper_190", "imc-sim-service", new Object[0]), billNo));
            }
            if (isBlueInvoice && isAllEle && bill.getNation() == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s数电票农产品收购发票，“国籍（地区）”不能为空。", "BillValidaterHelper_191", "imc-sim-service", new Object[0]), billNo));
            }
            // 证件号码及国籍（地区）校验
            if (isBlueInvoice && isAllEle) {
                InvoiceValidHelper.validateCardNoInfo(bill.getCardType(), bill.getBuyerTaxpayerId());
                // The nation derived from the card is compared with the chosen nation by primary
                // key; a null derivation skips the comparison.
                DynamicObject nation = InvoiceUtils.getNation(bill.getCardType(), bill.getBuyerTaxpayerId());
                if (null != nation && !Objects.equals(nation.getPkValue(), bill.getNation().getPkValue())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s“国籍（地区）”信息与证件信息不匹配，匹配到的国籍（地区）代码“%2$s”。", "BillValidaterHelper_192", "imc-sim-service", new Object[0]),
                            billNo, nation.getString("number")));
                }
            }
        }
        // E07 代收车船税服务校验
        else if ("E07".equals(specialType)) {
            dealCheckVesselVehicheMethod(bill);
        }
        // E13 拖拉机和联合收割机 校验
        else if ("E13".equals(specialType)) {
            checkTractorHarvester(bill);
        }
    }

    private static void checkTractorHarvester(BillVo bill) {
        String billNo = bill.getBillNo();
        TractorInfo tractorInfo = bill.getTractorInfo();
        // Tractor info must exist, and the engine and chassis numbers may be at most 40 chars
        // each.
        if (null == tractorInfo) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s拖拉机和联合收割机特殊要素不能为空。", "BillValidaterHelper_203", "imc-sim-service", new Object[0]), billNo));
        }
        if (StringUtils.isNotBlank(tractorInfo.getEngineNo()) && tractorInfo.getEngineNo().length() > 40) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s“发动机号码”长度不能超过40。", "BillValidaterHelper_201", "imc-sim-service", new Object[0]), billNo));
        }
        if (StringUtils.isNotBlank(tractorInfo.getChassisNo()) && tractorInfo.getChassisNo().length() > 40) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s“底盘号/机架号”长度不能超过40。", "BillValidaterHelper_202", "imc-sim-service", new Object[0]), billNo));
        }
    }

    /**
     * 代收车船税服务特殊要素校验
     */
    private static void dealCheckVesselVehicheMethod(BillVo bill) {
        String billNo = bill.getBillNo();
        List<BillDetailVo> details = bill.getBillDetail();
        // Every row other than a discount line (property 1) must use the unit "辆".
        for (BillDetailVo detail : details) {
            String unit = detail.getUnits();
            int lineProperty = detail.getLineProperty();
            // 不是折扣行
            if (lineProperty != 1 && !"辆".equals(unit)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
            }
        }
    }

    /**
     * 【明细信息】住院服务
     */
    private static void checkInpatientMedicalLength(BillVo bill) {
        // Limits are counted in chars: 50 for the serial number, and 20 each for the id number,
        // insurance number and other insurance type. For each charge row: 10 for sequence and
        // expense detail, 30 for unit and standard code, and 100 for the remark.
        String billNo = bill.getBillNo();
        BillInpatientMedicalVO inpatient = bill.getInpatientMedicalService();
        if (inpatient == null) {
            // 不存在时跳过校验
            return;
        }
        // 医疗业务流水号
        checkLength(billNo, inpatient.getMedicalBizSerialNo(), ResManager.loadKDString("医疗业务流水号", "BillValidaterHelper_206", "imc-sim-service", new Object[0]), 50);
        // 患者证件号码
        checkLength(billNo, inpatient.getPatientIdNo(), ResManager.loadKDString("患者证件号码", "BillValidaterHelper_207", "imc-sim-service", new Object[0]), 20);
        // 医保编号
        checkLength(billNo, inpatient.getMedicalInsuranceNo(), ResManager.loadKDString("医保编号", "BillValidaterHelper_208", "imc-sim-service", new Object[0]), 20);
        // 其他医保类型
        checkLength(billNo, inpatient.getOtherMedicalInsuranceType(), ResManager.loadKDString("其他医保类型", "BillValidaterHelper_209", "imc-sim-service", new Object[0]), 20);
        List<BillInpatientChargeVO> charges = inpatient.getInpatientCharges();
        if (charges != null) {
            for (int i = 0; i < charges.size(); i++) {
                BillInpatientChargeVO charge = charges.get(i);
                int row = i + 1;
                // 明细序号
                checkLength(billNo, charge.getDetailSeq(), String.format(ResManager.loadKDString("住院费用明细第%s行明细序号", "BillValidaterHelper_219", "imc-sim-service", new Object[0]), row), 10);
                // 费用明细
                checkLength(billNo, charge.getExpenseDetail(), String.format(ResManager.loadKDString("住院费用明细第%s行费用明细", "BillValidaterHelper_220", "imc-sim-service", new Object[0]), row), 10);
                // 单位
                checkLength(billNo, charge.getUnit(), String.format(ResManager.loadKDString("住院费用明细第%s行单位", "BillValidaterHelper_221", "imc-sim-service", new Object[0]), row), 30);
                // 医疗服务贯标码
                checkLength(billNo, charge.getMedicalServiceStandardCode(), String.format(ResManager.loadKDString("住院费用明细第%s行医疗服务贯标码", "BillValidaterHelper_225", "imc-sim-service", new Object[0]), row), 30);
                // 备注
                checkLength(billNo, charge.getRemark(), String.format(ResManager.loadKDString("住院费用明细第%s行备注", "BillValidaterHelper_226", "imc-sim-service", new Object[0]), row), 100);
            }
        }
    }

    /**
     * 【明细信息】门诊服务
     */
    private static void checkOutpatientMedicalLength(BillVo bill) {
        // Limits are 50 chars for the serial number and 20 for each of the patient, id, outpatient
        // and insurance fields.
        String billNo = bill.getBillNo();
        BillOutpatientMedicalVO outpatient = bill.getOutpatientMedicalService();
        if (outpatient == null) {
            // 不存在时跳过校验
            return;
        }
        // 医疗业务流水号
        checkLength(billNo, outpatient.getMedicalBizSerialNo(), ResManager.loadKDString("医疗业务流水号", "BillValidaterHelper_227", "imc-sim-service", new Object[0]), 50);
        // 姓名
        checkLength(billNo, outpatient.getPatientName(), ResManager.loadKDString("患者姓名", "BillValidaterHelper_228", "imc-sim-service", new Object[0]), 20);
        // 证件号码
        checkLength(billNo, outpatient.getPatientIdNo(), ResManager.loadKDString("患者证件号码", "BillValidaterHelper_229", "imc-sim-service", new Object[0]), 20);
        // 门诊号
        checkLength(billNo, outpatient.getOutpatientNo(), ResManager.loadKDString("门诊号", "BillValidaterHelper_230", "imc-sim-service", new Object[0]), 20);
        // 医保编号
        checkLength(billNo, outpatient.getMedicalInsuranceNo(), ResManager.loadKDString("医保编号", "BillValidaterHelper_231", "imc-sim-service", new Object[0]), 20);
    }

    private static void checkLength(String billNo, String value, String fieldName, int maxLength) {
        // Blank values pass, and lengths count Java chars rather than GBK bytes.
        if (StringUtils.isNotBlank(value) && value.length() > maxLength) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s“%2$s”长度不能超过%3$s。", "BillValidaterHelper_238", "imc-sim-service", new Object[0]), billNo, fieldName, maxLength));
        }
    }

    /**
     * 代收车船特殊校验
     */
    public static void dealCheckVessalVehicheMethod(DynamicObject originBillDynamicObject) {
        // Works on the bill DynamicObject. Tax-control types with E07 and vessel rows fail.
        // All-electronic E07 bills must be ALL_E_NORMAL, and their rowtype "2" rows need the unit
        // "辆".
        String billNo = originBillDynamicObject.getString("billno");
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        String specialType = originBillDynamicObject.getString("specialtype");
        boolean flag = InvoiceType.checkIsTaxInvoice(invoiceType);
        // 查询vehichevesselship列表
        DynamicObjectCollection dynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
        if (flag && "E07".equals(specialType) && dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            // 错误文案：开具“税控发票”时，不支持“代收车船税服务”。
            String errorMsg = ResManager.loadKDString("开具“税控发票”时，不支持“代收车船税服务”。",
                    "BillValidaterHelper_132", "imc-sim-service", new Object[0]);
            // 校验
            throw new KDBizException(errorMsg);
        }
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "E07".equals(specialType)) {
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
                // 错误文案：“代收车船税”特殊票种只能开具“数电票（普通发票）”。
                String errorMsg = ResManager.loadKDString("“代收车船税”特殊票种只能开具“数电票（普通发票）”。",
                        "BillValidaterHelper_131", "imc-sim-service", new Object[0]);
                // 校验
                throw new KDBizException(errorMsg);
            }
            DynamicObjectCollection itemObjectCollection = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject itemObject : itemObjectCollection) {
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                // 行类型为2时单位须为“辆”
                if ("2".equals(rowtype) && !"辆".equals(unit)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
                }
            }
        }
    }

    /**
     * 将开始时间结束时间拼接成为时间期间
     */
    public static void dealSetPeriodDateMethod(DynamicObject originBillDynamicObject) {
        // For E07, each vessel row that has both dates gets perioddate as the start and end months
        // in yyyy-MM, joined by a single space. A row missing either date keeps its old value.
        String specialType = originBillDynamicObject.getString("specialtype");
        if ("E07".equals(specialType)) {
            DynamicObjectCollection vesselShipCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
            for (DynamicObject vesselShipItem : vesselShipCollection) {
                Date periodStartDate = vesselShipItem.getDate("periodstartdate");
                Date peroidEndDate = vesselShipItem.getDate("periodenddate");
                if (periodStartDate != null && peroidEndDate != null) {
                    String periodDate = DateUtils.format(periodStartDate, "yyyy-MM") + " " + DateUtils.format(peroidEndDate, "yyyy-MM");
                    vesselShipItem.set("perioddate", periodDate);

                }
            }
        }
    }

    public static void dealCheckVessalShipPeriodMethod(String interfaceCode, String data) {
        // BILL_PUSH data is a JSON array of bills and ALLE_INVOICE_OPEN data a single JSON object.
        // Other interface codes are ignored.
        if (OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(interfaceCode)) {
            JSONArray jsonArray = JSONArray.parseArray(data);
            if (jsonArray == null || jsonArray.isEmpty()) {
                return;
            }
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.size(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                dealCheckVessalShipPeriodMethod(jsonObject, OpenApiInterfaceCodeEnum.BILL_PUSH.getCode());
            }
        } else if (OpenApiInterfaceCodeEnum.ALLE_INVOICE_OPEN.getCode().equals(interfaceCode)) {
            JSONObject jsonObject = JSONObject.parseObject(data);
            dealCheckVessalShipPeriodMethod(jsonObject, OpenApiInterfaceCodeEnum.ALLE_INVOICE_OPEN.getCode());
        }
    }

    /**
     * 特殊票种类型为代收车船税，税款所属期起止日期的格式检查；（yyyy-MM）
     */
    private static void dealCheckVessalShipPeriodMethod(JSONObject jsonObject, String interfaceCode) {
        // For pushes, dates are checked only when at least one is given, and then both must be
        // valid. For invoice open both are always checked, so missing dates fail there.
        boolean isBillPush = OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equalsIgnoreCase(interfaceCode);
        if (jsonObject.containsKey("vehicheVesselShipList")) {
            String vehicheVesselShipList = jsonObject.getString("vehicheVesselShipList");
            if (StringUtils.isNotBlank(vehicheVesselShipList)) {
                JSONArray subArray = JSONArray.parseArray(vehicheVesselShipList);
                for (int j = 0; j < subArray.size(); j++) {
                    JSONObject subObject = subArray.getJSONObject(j);
                    String periodStartDate = subObject.getString("periodStartDate");
                    String periodEndDate = subObject.getString("periodEndDate");
                    if (isBillPush) {
                        if (StringUtils.isNotBlank(periodStartDate) || StringUtils.isNotBlank(periodEndDate)) {
                            boolean flag1 = InvoiceCheckService.isValidDateFormat(periodStartDate);
                            boolean flag2 = InvoiceCheckService.isValidDateFormat(periodEndDate);
                            if (!flag1 || !flag2) {
                                throw new KDBizException(ResManager.loadKDString("特殊票种类型为“代收车船税”，税款所属期“起止日期”的格式应为:yyyy-MM。",
                                        "BillValidaterHelper_138", "imc-sim-service", new Object[0]));
                            }
                        }
                    } else {
                        boolean flag1 = InvoiceCheckService.isValidDateFormat(periodStartDate);
                        boolean flag2 = InvoiceCheckService.isValidDateFormat(periodEndDate);
                        if (!flag1 || !flag2) {
                            throw new KDBizException(ResManager.loadKDString("特殊票种类型为“代收车船税”，税款所属期“起止日期”的格式应为:yyyy-MM。",
                                    "BillValidaterHelper_138", "imc-sim-service", new Object[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验字段长度
     */
    public static void checkLength(DataEntityPropertyCollection propCollection, String fieldName, BillVo billVo, String srcFieldValue) {
        // Non-text properties and unknown field names, where get returns something that is not a
        // TextProp, are skipped.
        IDataEntityProperty field = propCollection.get(fieldName);
        if (field instanceof TextProp) {
            int maxLen = ((TextProp) field).getMaxLenth();
            if (GBKUtils.getGBKLength(srcFieldValue) > maxLen) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”的“%2$s”超长。", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), field.getDisplayName().getLocaleValue()));
            }
        }
    }

    /**
     * 附加要素校验
     */
    public static void checkExtraInfo(DynamicObject originBillDynamicObject) {
        // Only sim_original_bill objects are checked; any other entity returns at once.
        if (!"sim_original_bill".equals(originBillDynamicObject.getDataEntityType().getName())) {
            return;
        }
        DynamicObjectCollection extraItems = originBillDynamicObject.getDynamicObjectCollection("extra");
        HashSet<String> nameSet = new HashSet<>();

        for (int i = 0; i < extraItems.size(); i++) {
            DynamicObject extraItem = (DynamicObject) extraItems.get(i);
            String extraName = extraItem.getString("extrainfoname");
            String extraType = extraItem.getString("extrainfotype");
            String extraValue = extraItem.getString("extrainfovalue");
            Date extraTime = extraItem.getDate("extrainfotime");
            // Unlike checkBillExtraInfo, the date for type "2" comes from the extrainfotime
            // property and is not parsed from the value.
            if (StringUtils.isBlank(extraName) || StringUtils.isBlank(extraType)
                    || StringUtils.isBlank(extraValue)) {
                // A row with a blank name, type or value is rejected unless its type is "2". A
                // type "2" row may leave the value blank, but then extrainfotime must be set; the
                // name is still required.
                if (!"2".equals(extraType)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("单据%1$s第%2$s行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空。",
                                    "BillValidaterHelper_158", "imc-sim-service", new Object[0]),
                            originBillDynamicObject.getString("billno"), i + 1));
                }
                if (null == extraTime || StringUtils.isBlank(extraName)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("单据%1$s第%2$s行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空。",
                                    "BillValidaterHelper_158", "imc-sim-service", new Object[0]),
                            originBillDynamicObject.getString("billno"), i + 1));
                }
            }
            // Name and value are limited to 200 chars; a null value counts as the 4-char text
            // "null".
            if (extraName.length() > 200 || String.valueOf(extraValue).length() > 200) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的第%2$s行“附加要素名称”、“附加要素值”字符长度应小于等于200。",
                        "BillValidaterHelper_159", "imc-sim-service", new Object[0]),
                        originBillDynamicObject.getString("billno"), i + 1));
            }
            // Type "1" values must be numbers according to BigDecimalUtil.isNumber.
            if ("1".equals(extraType) && !BigDecimalUtil.isNumber(extraValue)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据%1$s的第%2$s行附加要素值格式有误。",
                                "BillValidaterHelper_160", "imc-sim-service", new Object[0]),
                        originBillDynamicObject.getString("billno"), i + 1));
            }
            // Names must be unique within the entry collection; the first duplicate row is
            // reported one-based.
            if (nameSet.contains(extraName)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据%1$s的第%2$s行已存在相同名称的附加要素，请勿重复添加。",
                                "BillValidaterHelper_161", "imc-sim-service", new Object[0]),
                        originBillDynamicObject.getString("billno"), i + 1));
            }
            // 增加name
            nameSet.add(extraName);
        }
    }

    /**
     * 校验煤炭种类代码和煤炭品质信息
     */
    public static ApiResult checkCoalTypeCodeAndQuality(BillVo billVo, boolean isFromAuto) {
        // Red bills skip all coal checks.
        if (-1 == billVo.getBillProperty()) {
            return ResponseVo.success("");
        }
        boolean isCoal = false;
        for (int i = 0; i < billVo.getBillDetail().size(); i++) {
            BillDetailVo billDetailVo = billVo.getBillDetail().get(i);
            // Rows whose revenue code is in the coal set are marked as coal. Their coal type code
            // is required only when isFromAuto is true, but when given it must be in the allowed
            // set.
            if (CoalTypeCodeEnum.coalTypeGoodsCode.contains(billDetailVo.getRevenueCode())) {
                isCoal = true;
                if (isFromAuto && StringUtils.isEmpty(billDetailVo.getCoalTypeCode())) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s第%2$s行煤炭种类代码必填。",
                                            "BillValidaterHelper_163", "imc-sim-service", new Object[0]),
                                    billVo.getBillNo(), i + 1));
                }
                if (StringUtils.isNotBlank(billDetailVo.getCoalTypeCode())
                        && !CoalTypeCodeEnum.coalTypeCodeSet.contains(billDetailVo.getCoalTypeCode())) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                            "单据编号%1$s第%2$s行煤炭种类代码填写有误，正确值为：0100，0201，0202，0203，0204，0300其中之一。",
                                            "BillValidaterHelper_164", "imc-sim-service", new Object[0]),
                                    billVo.getBillNo(), i + 1));
                }
            }
        }
        // ************************************以上校验煤炭种类代码，以下校验煤炭品质信息*************************
        if (!isCoal) { // 校验完后，如果税收编码不是煤炭相关，煤炭品质不允许有值
            // Coal quality is dropped when no row is coal, so the quality checks below only run
            // for coal bills.
            billVo.setCoalQuality(null);
        }
        if (null != billVo.getCoalQuality()) {
            // 校验每千克煤炭发热量，1-4位整数，长度小于等于10
            if (StringUtils.isNotEmpty(billVo.getCoalQuality().getCoalHeat())) {
                if (billVo.getCoalQuality().getCoalHeat().length() > 10) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                            "单据编号%s煤炭品质信息“每千克煤炭发热量(千卡)”字符长度应小于等于10。",
                                            "BillValidaterHelper_175", "imc-sim-service", new Object[0]),
                                    billVo.getBillNo()));
                }
                // Example: "3500" passes, while "35000" and "35.5" fail.
                if (!billVo.getCoalQuality().getCoalHeat().matches("^\\d{1,4}$")) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                            "单据编号%s煤炭品质信息“每千克煤炭发热量(千卡)”必须是1-4位整数。",
                                            "BillValidaterHelper_194", "imc-sim-service", new Object[0]),
                                    billVo.getBillNo()));
                }
            }
            // 校验干基全硫，长度小于等于10,格式校验为XX.XX
            if (StringUtils.isNotEmpty(billVo.getCoalQuality().getTotalSulfurInDry())) {
                if (billVo.getCoalQuality().getTotalSulfurInDry().length() > 10) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                            "单据编号%s煤炭品质信息“干基全硫”字符长度应小于等于10。",
                                            "BillValidaterHelper_176", "imc-sim-service", new Object[0]),
                                    billVo.getBillNo()));
                }
                // Allows up to 2 integer digits and up to 2 decimals, and the pattern also accepts
                // a trailing dot. Example: "12.5" and "12." pass, while "123.4" fails.
                if (!billVo.getCoalQuality().getTotalSulfurInDry().matches("^\\d{1,2}(\\.\\d{0,2})?$")) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                            "单据编号%s煤炭品质信息“干基全硫”格式不正确，应为XX.XX格式。",
                                            "BillValidaterHelper_195", "imc-sim-service", new Object[0]),
                                    billVo.getBillNo()));
                }
            }
            // 校验干燥无灰基挥发分，长度小于等于10，格式校验为XX.XX，最多2位整数，最多2位小数
            if (StringUtils.isNotEmpty(billVo.getCoalQuality().getDryAshFreeVolatileMatter())) {
                if (billVo.getCoalQuality().getDryAshFreeVolatileMatter().length() > 10) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                            "单据编号%s煤炭品质信息“干燥无灰基挥发分”字符长度应小于等于10。",
                                            "BillValidaterHelper_177", "imc-sim-service", new Object[0]),
                                    billVo.getBillNo()));
                }
                if (!billVo.getCoalQuality().getDryAshFreeVolatileMatter().matches("^\\d{1,2}(\\.\\d{0,2})?$")) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                            "单据编号%s煤炭品质信息“干燥无灰基挥发分”格式不正确，应为XX.XX格式。",
                                            "BillValidaterHelper_196", "imc-sim-service", new Object[0]),
                                    billVo.getBillNo()));
                }
            }
        }
        return ResponseVo.success("");
    }


    /**
     * 校验非税控发票的购销方信息长度，返回第一个超长字段的错误信息，全部合格时返回 null
     */
    public static String checkDigitalInvoiceBuyerSellerInfo(DynamicObject originBillDynamicObject) {
        // Tax-control types return null at once. The other checks run in a fixed order, and the
        // first too-long field's message is returned.
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        if (InvoiceType.checkIsTaxInvoice(invoiceType)) {
            return null;
        }
        String billNo = originBillDynamicObject.getString("billno");
        String buyerName = originBillDynamicObject.getString("buyername");
        if (StringUtils.isNotBlank(buyerName) && buyerName.length() > 100) {
            String errorMsg = null;
            errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方名称”%2$s发票可开具字符长度应小于等于%3$s。",
                    "BillValidaterHelper_165", "imc-sim-service", new Object[0]), billNo, buyerName, 100);
            return errorMsg;
        }

        String buyerTaxNo = originBillDynamicObject.getString("buyertaxno");
        if (StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.length() > 20) {
            String errorMsg = null;
            errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方税号”%2$s可开具发票字符长度应小于等于%3$s。",
                    "BillValidaterHelper_166", "imc-sim-service", new Object[0]), billNo, buyerTaxNo, 20);
            return errorMsg;
        }

        String buyerBankAndAccount = originBillDynamicObject.getString("buyerbank");
        if (StringUtils.isNotBlank(buyerBankAndAccount)) {
            // AddressSplitHelper splits the bank text into bank name and account, and the address
            // text into address and phone, before each part's limit is applied.
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(buyerBankAndAccount);
            String buyerBankName = pairMap.getKey();
            if (StringUtils.isNotBlank(buyerBankName) && buyerBankName.length() > 100) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方开户行名称”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_167", "imc-sim-service", new Object[0]), billNo, buyerBankName, 100);
                return errorMsg;
            }

            String buyerBankNo = pairMap.getValue();
            if (StringUtils.isNotBlank(buyerBankNo) && buyerBankNo.length() > 50) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方银行账号”%2$s可开具发票字节长度应小于等于%3$s。",
                        "BillValidaterHelper_56", "imc-sim-service", new Object[0]), billNo, buyerBankNo, 50);
                return errorMsg;
            }
        }

        String buyerAddressAndTel = originBillDynamicObject.getString("buyeraddr");
        if (StringUtils.isNotBlank(buyerAddressAndTel)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(buyerAddressAndTel);
            String buyerAddress = pairMap.getKey();
            if (StringUtils.isNotBlank(buyerAddress) && buyerAddress.length() > 100) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方地址”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_168", "imc-sim-service", new Object[0]), billNo, buyerAddress, 100);
                return errorMsg;
            }

            String buyerTel = pairMap.getValue();
            if (StringUtils.isNotBlank(buyerTel) && buyerTel.length() > 20) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“购方地址电话”%2$s可开具发票字节长度应小于等于%3$s。",
                        "BillValidaterHelper_60", "imc-sim-service", new Object[0]), billNo, buyerTel, 20);
                return errorMsg;
            }
        }

        String sellerName = originBillDynamicObject.getString("salername");
        if (StringUtils.isNotBlank(sellerName) && sellerName.length() > 100) {
            String errorMsg = null;
            errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方名称”%2$s可开具发票字符长度应小于等于%3$s。",
                    "BillValidaterHelper_169", "imc-sim-service", new Object[0]), billNo, sellerName, 100);
            return errorMsg;
        }

        String sellerTaxNo = originBillDynamicObject.getString("salertaxno");
        if (StringUtils.isNotBlank(sellerTaxNo) && sellerTaxNo.length() > 20) {
            String errorMsg = null;
            errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方税号”%2$s可开具发票字符长度应小于等于%3$s。",
                    "BillValidaterHelper_170", "imc-sim-service", new Object[0]), billNo, sellerTaxNo, 20);
            return errorMsg;
        }

        String sellerBankAndAccount = originBillDynamicObject.getString("salerbank");
        if (StringUtils.isNotBlank(sellerBankAndAccount)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(sellerBankAndAccount);
            String sellerBankName = pairMap.getKey();
            if (StringUtils.isNotBlank(sellerBankName) && sellerBankName.length() > 100) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方开户行名称”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_171", "imc-sim-service", new Object[0]), billNo, sellerBankName, 100);
                return errorMsg;
            }

            String sellerBankNo = pairMap.getValue();
            if (StringUtils.isNotBlank(sellerBankNo) && sellerBankNo.length() > 50) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方银行账号”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_172", "imc-sim-service", new Object[0]), billNo, sellerBankNo, 50);
                return errorMsg;
            }
        }

        String sellerAddressAndTel = originBillDynamicObject.getString("saleraddr");
        if (StringUtils.isNotBlank(sellerAddressAndTel)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(sellerAddressAndTel);
            String sellerAddress = pairMap.getKey();
            if (StringUtils.isNotBlank(sellerAddress) && sellerAddress.length() > 100) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方地址”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_173", "imc-sim-service", new Object[0]), billNo, sellerAddress, 100);
                return errorMsg;
            }

            String sellerTel = pairMap.getValue();
            if (StringUtils.isNotBlank(sellerTel) && sellerTel.length() > 20) {
                String errorMsg = null;
                errorMsg = String.format(ResManager.loadKDString("单据编号%1$s“销方地址电话”%2$s可开具发票字符长度应小于等于%3$s。",
                        "BillValidaterHelper_174", "imc-sim-service", new Object[0]), billNo, sellerTel, 20);
                return errorMsg;
            }
        }
        return null;
    }

    public static void addErrMessage(ExtendedDataEntity dataEntity, String errMsg, String title, OperationResult operationResult) {
        // Any null argument makes this a no-op.
        if (dataEntity == null || errMsg == null || title == null || operationResult == null) {
            return;
        }
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        ErrorLevel errorLevel = ErrorLevel.Error;
        // The error carries the entity's pk, data index and row index, the fixed code
        // "errorcode_001" and Error level.
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex,
                dataEntity.getRowIndex(), "errorcode_001", title, errMsg, errorLevel);
        /* 添加到错误集 */
        operationResult.addErrorInfo(errInfo);
    }

    /**
     * 校验“代办退税”字段
     */
    private static ApiResult checkAgencyTaxRefundFlag(BillVo bill) {
        // Flag "1" is allowed only for ALL_E_SPECIAL or for electronic-paper PAPER_SPECIAL. Any
        // other value, including blank, is normalized to "0".
        if (!StringUtils.isEmpty(bill.getAgencyTaxRefundFlag()) && "1".equals(bill.getAgencyTaxRefundFlag())) {
            if (!InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType())
                    &&
                    !(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(bill.getInvoiceType()) && AllEleAuthHelper.isElePaper(bill.getIsElePaper()))) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s开具的发票类型不适用“代办退税专用”标记。", "BillValidaterHelper_197", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }
        } else {
            bill.setAgencyTaxRefundFlag("0");
        }
        return null;
    }
}
