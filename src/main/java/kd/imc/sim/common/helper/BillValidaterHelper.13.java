package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.vo.openapi.ResponseVo;

public class BillValidaterHelper {
    /**
     * 特殊票种类型为代收车船税，税款所属期起止日期的格式检查；（yyyy-MM）
     */
    private static void dealCheckVessalShipPeriodMethod(JSONObject jsonObject, String interfaceCode) {
        boolean isBillPush = OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equalsIgnoreCase(interfaceCode);
        if (jsonObject.containsKey("vehicheVesselShipList")) {
            String vehicheVesselShipList = jsonObject.getString("vehicheVesselShipList");
            if (StringUtils.isNotBlank(vehicheVesselShipList)) {
                JSONArray subArray = JSONArray.parseArray(vehicheVesselShipList);
                for (int j = 0; j < subArray.size(); j++) {
                    JSONObject subObject = subArray.getJSONObject(j);
                    String periodStartDate = subObject.getString("periodStartDate");
                    String periodEndDate = subObject.getString("periodEndDate");
                    // For bill push, a row with both dates blank is accepted; once either date is
                    // present, both must pass isValidDateFormat. Other interface codes check both
                    // dates on every row, blank values included.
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
        IDataEntityProperty field = propCollection.get(fieldName);
        // No check is made when the property is not a TextProp, including when the lookup by field
        // name yields null.
        if (field instanceof TextProp) {
            int maxLen = ((TextProp) field).getMaxLenth();
            // The limit is the TextProp max length, compared with GBKUtils.getGBKLength of the
            // value rather than String.length().
            if (GBKUtils.getGBKLength(srcFieldValue) > maxLen) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”的“%2$s”超长。", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), field.getDisplayName().getLocaleValue()));
            }
        }
    }

    /**
     * 附加要素校验
     */
    public static void checkExtraInfo(DynamicObject originBillDynamicObject) {
        // Only sim_original_bill entities are validated; any other entity type returns without a
        // check.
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
            if (StringUtils.isBlank(extraName) || StringUtils.isBlank(extraType)
                    || StringUtils.isBlank(extraValue)) {
                // A row with a blank name, type or value is rejected unless its type is "2". A
                // type "2" row may leave the name or value blank, but then extrainfotime must be
                // set.
                if (!"2".equals(extraType)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("单据%1$s第%2$s行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空。",
                                    "BillValidaterHelper_158", "imc-sim-service", new Object[0]),
                            originBillDynamicObject.getString("billno"), i + 1));
                }
                if (null == extraTime) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("单据%1$s第%2$s行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空。",
                                    "BillValidaterHelper_158", "imc-sim-service", new Object[0]),
                            originBillDynamicObject.getString("billno"), i + 1));
                }
            }
            // Name and value are each limited to 200 characters, counted by String.length().
            if (extraName.length() > 200 || String.valueOf(extraValue).length() > 200) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的第%2$s行“附加要素名称”、“附加要素值”字符长度应小于等于200。",
                        "BillValidaterHelper_159", "imc-sim-service", new Object[0]),
                        originBillDynamicObject.getString("billno"), i + 1));
            }
            // Type "1" marks a numeric element, so its value must pass BigDecimalUtil.isNumber.
            if ("1".equals(extraType) && !BigDecimalUtil.isNumber(extraValue)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据%1$s的第%2$s行附加要素值格式有误。",
                                "BillValidaterHelper_160", "imc-sim-service", new Object[0]),
                        originBillDynamicObject.getString("billno"), i + 1));
            }
            // Names must be unique within one bill, compared exactly as stored (case-sensitive).
            // Row numbers in messages are 1-based (i + 1).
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
        // A bill property of -1 skips both the coal type and coal quality checks, and coal quality
        // is left as it is.
        if (-1 == billVo.getBillProperty()) {
            return ResponseVo.success("");
        }
        boolean isCoal = false;
        for (int i = 0; i < billVo.getBillDetail().size(); i++) {
            BillDetailVo billDetailVo = billVo.getBillDetail().get(i);
            if (CoalTypeCodeEnum.coalTypeGoodsCode.contains(billDetailVo.getRevenueCode())) {
                isCoal = true;
                // The coal type code is mandatory only when isFromAuto is true. Otherwise it may
                // be empty, but a non-blank value must still be in coalTypeCodeSet.
                if (isFromAuto && StringUtils.isEmpty(billDetailVo.getCoalTypeCode())) {
                    // Returns on the first failing row, so later rows are not examined in that
                    // call.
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
            // This changes the caller's BillVo. If no detail line has a coal revenue code,
            // including when there are no detail lines, coal quality is cleared and the quality
            // checks below are skipped.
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
                // Integers of 1 to 4 digits only: "5000" passes, while "12345" and "50.5" fail.
                // Because the length check runs first, an 11-character value gets the length
                // message rather than this one.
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
                // Up to 2 integer digits and an optional dot with up to 2 decimals. "1.5", "12.34"
                // and "12." pass; "123", ".5" and "1.234" fail.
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
                // Same pattern as the dry total sulfur check, so "12." is accepted and "123" is
                // rejected.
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

}
