package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.sdk.annotation.SdkDeprecated;

public class BillValidaterHelper {
    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    // 数字、英文、下划线、连接线
    private static final String billNoReg = "^[0-9a-zA-Z_\\-]+$";

    /**
     * Failures come back as a failed ApiResult, except for the E12 and E07 checks, which throw.
     * The checks run in a fixed order, and the first failure ends validation.
     */
    public static ApiResult validAllESpecial(BillVo bill, boolean isIssueProcess) {
        // Bills that are neither all-electronic nor electronic paper only reject all-electronic
        // special types, with "02" allowed. Everything else passes here without further checks.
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
            return ResponseVo.success("");
        }

        // Purchase invoices are decided here, before the general special-type filter below, and
        // skip every later check.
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

        if (!InvoiceSpecialType.allEleSpecialType(bill.getSpecialType())) {
            return ResponseVo.success("");
        }
        // 减按征税时，特殊票种只有数电不动产经营租赁服务支持
        if ("3".equals(bill.getTaxationStyle()) && StringUtils.isNotEmpty(bill.getSpecialType())
                && !InvoiceSpecialType.InvoiceSpecialTypeEnum.ESTATE_LEASE.getCode().equals(bill.getSpecialType())
                && !"00".equals(bill.getSpecialType())) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(), String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                    bill.getBillNo(), ResManager.loadKDString("特殊票种只有数电不动产经营租赁服务支持减按征税",
                            "BillValidaterHelper_127", "imc-sim-service", new Object[0])));
        }

        // 建筑服务、不动产经营租赁、不动产交易特殊信息补充
        if ("E03".equals(bill.getSpecialType()) || "E06".equals(bill.getSpecialType())
                || "E05".equals(bill.getSpecialType())) {
            // This runs before the E03 build-info null check and before the conversion to
            // BaseInvoice, so both of them see the bill after it has been supplemented.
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
            return ResponseVo.fail(ErrorType.FAIL.getCode(), String.format(InvoiceCheckService.BILL_ERROR_TEMPLATE(),
                    bill.getBillNo(), ResManager.loadKDString("“货物运输信息”不能为空。", "BillValidaterHelper_4",
                            "imc-sim-service", new Object[0])));
        }

        // 自产农产品销售：发票类型须为数电普通发票，明细须为免税
        if ("E12".equals(bill.getSpecialType())) {
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                // E12 reports its failures by throwing KDBizException instead of returning
                // ResponseVo.fail, so callers must handle both ways of failing.
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据“%s”的发票类型不支持数电农产品收购发票。",
                                "BillValidaterHelper_140", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }

            List<BillDetailVo> details = bill.getBillDetail();
            for (int i = 0; i < details.size(); i++) {
                String privilegeContent = details.get(i).getPrivilegeContent();
                int privilegeFlag = details.get(i).getPrivilegeFlag();

                String taxRate = details.get(i).getTaxRate();
                // Starting at ten means an empty or unparsable tax rate, including null, which the
                // constructor rejects, keeps a non-zero value and fails the exemption check. For
                // example "abc" stays 10 and the row is rejected. compareTo is used so that "0.00"
                // counts as zero.
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception e) {
                }
                if (privilegeFlag != 1 || !"免税".equals(privilegeContent)
                        || taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
                    // i + 1 makes the reported row number 1-based.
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

                    // length() counts characters, not bytes, so the limit is 50 characters.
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
                if (2 == lineProperty) {
                    if (!"辆".equals(unit)) {
                        String errorMsg = String.format(ResManager
                                .loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]),
                                bill.getBillNo());
                        // This MsgException is thrown out of the method rather than returned as a
                        // failed result. The catch further down only wraps checkEleSpecialType.
                        throw new MsgException(errorMsg);
                    }
                }
            }
        } else if ("E10".equals(bill.getSpecialType())) {
            checkInpatientMedicalLength(bill);
        } else if ("E11".equals(bill.getSpecialType())) {
            checkOutpatientMedicalLength(bill);
        }
        // The conversion happens after the per-type checks, so a bill that fails those checks is
        // never converted.
        BaseInvoice baseInvoice = convertBillVo2BaseInvoice(bill);
        // 发生地校验 bdm_admindivision
        String simpleaddress = baseInvoice.getSimpleaddress();

        if (StringUtils.isNotBlank(simpleaddress)) {
            DynamicObject adminDivision;
            // A purely numeric address is taken to be a bdm_admindivision primary key. Any other
            // value is looked up by division name.
            if (BigDecimalUtil.isNumber(simpleaddress)) {
                adminDivision = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(simpleaddress),
                        "bdm_admindivision");
            } else {
                adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
                        new QFilter("name", "=", simpleaddress).toArray());
            }
            if (adminDivision == null) {
                // Every special type other than E03 reports the failure with the real-estate
                // address label.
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

            // From here on the base invoice carries the division name, while the bill's build,
            // lease or sale info carries its primary key as a string.
            baseInvoice.setSimpleaddress(adminDivision.getString("name"));
            if ("E03".equals(bill.getSpecialType())) {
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
            // checkEleSpecialType runs only during issuing. Its MsgException becomes a failed
            // result carrying the exception's error message.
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
        // Sums the matching rows from both sources. Either argument may be null or empty and then
        // adds nothing. For example, two rowtype "2" entries plus one detail with line property 2
        // give 3.
        int count = 0;
        if ((itemObjectCollection != null && !itemObjectCollection.isEmpty())) {
            {
                for (DynamicObject itemObject : itemObjectCollection) {
                    String rowtype = itemObject.getString("rowtype");
                    // rowtype is compared as the string "2", whereas lineProperty below is
                    // compared as the int 2.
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

}
