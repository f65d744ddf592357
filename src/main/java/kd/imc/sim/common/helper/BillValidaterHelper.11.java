package kd.imc.sim.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.service.InvoiceCheckService;

public class BillValidaterHelper {

    /**
     * Validates the specification and unit of one detail line and may shorten them in place. The
     * bill number and detailIndex appear in every error message.
     */
    private static void checkSpecificationAndUnit(BillVo bill, BillDetailVo detail, int detailIndex, DynamicObject issueInvSetting) {
        String invoiceType = bill.getInvoiceType();
        // 规格型号
        if (StringUtils.isNotBlank(detail.getSpecification())) {
            // The GBK validity check runs before any length check, so byte lengths and cuts only
            // ever apply to text that encodes in GBK.
            if (!GBKUtils.checkValidGbk(detail.getSpecification())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细规格型号“%3$s”包含非GBK编码字符。", "BillValidaterHelper_111", "imc-sim-service", new Object[0])
                                , bill.getBillNo(), detailIndex, detail.getSpecification()));
            }
            // Bills that are neither all-electronic nor electronic-paper (isElePaper "1") are
            // limited to 40 GBK bytes. The others are limited to 150 characters.
            if (!InvoiceUtils.isAllEInvoice(invoiceType) && !"1".equals(bill.getIsElePaper())) {
                if (GBKUtils.getGBKLength(detail.getSpecification()) > 40) {
                    // For the specification, any setting other than TO_LONG_SPLIT, including null,
                    // rejects overlong text. Only TO_LONG_SPLIT truncates, and it writes the cut
                    // value back into the detail.
                    if (!BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("specificationtolong"))) {
                        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细规格型号“%3$s”超过最大字节数%4$s。", "BillValidaterHelper_112", "imc-sim-service", new Object[0])
                                        , bill.getBillNo(), detailIndex, detail.getSpecification(), 40));
                    } else {
                        // The cut is made by GBK byte count, matching the measure used in the
                        // check above.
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
                        // The 150 cut is made by InvoiceUtils.cutSpecificationChar, matching the
                        // character-based check above.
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
            // Units on all-electronic invoices are measured in characters, others in GBK bytes.
            // Both use a limit of 22.
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (detail.getUnits().length() > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    detail.setUnits(detail.getUnits().substring(0, 21));
                } else if (detail.getUnits().length() > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细计量单位“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_114", "imc-sim-service", new Object[0])
                                    , bill.getBillNo(), detailIndex, detail.getUnits(), 22));
                }
            } else {
                // Units follow "fieldtolong", not "specificationtolong". Only TO_LONG_SPLIT cuts
                // and only TO_LONG_HINT rejects. Any other value leaves an overlong unit
                // unchanged.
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


    /**
     * Any exception from the vehicle-item check, checked or not, becomes a MsgException with
     * BILL_PUSH_ITEM_ERROR. Only its message is kept, not its cause.
     */
    private static void checkVehicleItem(BillVo bill, BillDetailVo detail, int detailIndex) {
        String specialType = bill.getSpecialType();
        String invoiceType = bill.getInvoiceType();
        // String.valueOf turns a null line property into the text "null", not null.
        String property = String.valueOf(detail.getLineProperty());
        String num = detail.getQuantity();
        String price = detail.getPrice();
        String unit = detail.getUnits();
        try {
            InvoiceCheckService.checkVehicleItem(specialType, invoiceType, property, detailIndex, num, price, unit);
        } catch (Exception e) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), e.getMessage());
        }
    }


    /**
     * Checks the specification, then the unit, then the line remark, changing detailVo in place.
     * If a later field throws, truncations already made to earlier fields stay applied. Unlike
     * checkSpecificationAndUnit, isElePaper is not consulted, so electronic-paper bills that are
     * not all-electronic get the 40-byte specification limit.
     */
    public static void checkSpecificationAndUnitAndRemark(BillVo bill, int detailIndex, DynamicObject issueInvSetting, BillDetailVo detailVo) {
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
                    detailVo.setUnits(detailVo.getUnits().substring(0, 21));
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
            // The line remark must be valid GBK before its length is measured.
            if (!GBKUtils.checkValidGbk(detailVo.getLineRemark())) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细行备注“%3$s”包含非GBK编码字符。", "BillValidaterHelper_117", "imc-sim-service", new Object[0])
                                , bill.getBillNo(), detailIndex, detailVo.getLineRemark()));
            }
            // The remark limit is 100 GBK bytes for every invoice type. It uses the "fieldtolong"
            // setting, with the same split, hint and no-op outcomes as units.
            if (GBKUtils.getGBKLength(detailVo.getLineRemark()) > 100 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                detailVo.setLineRemark(GBKUtils.cutGBKString(detailVo.getLineRemark(), 100));
            } else if (GBKUtils.getGBKLength(detailVo.getLineRemark()) > 100 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细行备注“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_118", "imc-sim-service", new Object[0])
                                , bill.getBillNo(), detailIndex, detailVo.getLineRemark(), 100));
            }
        }
    }

    private static void checkGoodsName(BillVo bill, BillDetailVo detail, int detailIndex) {

        // A blank name is rejected here, so the isNotBlank test below always passes.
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
            // The 92-byte limit covers the whole "*short name*goods name" string, so both
            // asterisks count. If the revenue name is null, Java concatenation inserts "null"
            // between them.
            String tempGoodsName = star + revenueName + star + detail.getGoodsName();
            // All-electronic here means exactly the two codes ALL_E_SPECIAL and ALL_E_NORMAL, not
            // InvoiceUtils.isAllEInvoice.
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType()) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                // 全电发票商品名称不得超过100字符
                if (detail.getGoodsName() != null && detail.getGoodsName().length() > 100) {
                    throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号“%1$s”第%2$s行明细商品名称“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_139", "imc-sim-service", new Object[0])
                                    , bill.getBillNo(), detailIndex, detail.getGoodsName(), 100));
                }
            } else if (GBKUtils.getGBKLength(tempGoodsName) > 92) {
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
        if (StringUtils.isBlank(revenueCode)) {
            return "";
        }
        if (revenueCode.length() >= 19) {
            return revenueCode;
        }
        return paddingRevenueCode(revenueCode + "0");
    }

    /**
     * Bills whose system source is an AR issue bill never get this check. For the rest, the check
     * is on only when the configured value is blank, so any non-blank value turns it off.
     */
    private static boolean isCheckAmountDiff001(BillVo bill) {
        if (CallbackHelperUtil.isFromArIssueBill(bill.getSystemSource())) {
            return false;
        }
        // 配置按销方纳税人识别号取值，取值优先级为：指定的sellerTaxpayerId > all
        Map<String, String> map = ImcConfigUtil.getValue("sim_bill_save_check_amount");
        // A seller entry wins as soon as its key is present, even with a blank value. In that case
        // the check is on whatever "all" says.
        if (map.containsKey(bill.getSellerTaxpayerId())) {
            String billSaveAmountCheck = map.get(bill.getSellerTaxpayerId());
            return StringUtils.isBlank(billSaveAmountCheck);
        }
        String value = map.get("all");
        return StringUtils.isBlank(value);
    }


    /**
     * Only the exact value "1" turns the tax check on. A missing map entry, a blank value or any
     * other text leaves it off.
     */
    private static boolean isCheckTaxDiff006(BillVo bill) {
        // 配置为1时表示需要进行税额校验，取值优先级为：指定的sellerTaxpayerId > all
        Map<String, String> map = ImcConfigUtil.getValue("sim_bill_save_check_tax");
        // A present seller key overrides "all" completely. If the seller maps to "0" and "all"
        // maps to "1", the check is off for that seller.
        if (map.containsKey(bill.getSellerTaxpayerId())) {
            String billSaveTaxCheck = map.get(bill.getSellerTaxpayerId());
            return StringUtils.isNotEmpty(billSaveTaxCheck) && "1".equals(billSaveTaxCheck);
        }
        String value = map.get("all");
        return StringUtils.isNotEmpty(value) && "1".equals(value);
    }

}
