/*
 * Picks a splitter for a split request by asking each service in SPLIT_SERVICES in order whether
 * it supports the request, and lets the first one that does produce the SplitResponseDTO. The
 * overload that takes jqbh first replaces the request's limit amounts using getLimitAmounts, then
 * follows the same path. getLimitAmounts returns an unlimited LimitAmountsDTO for all-electronic
 * or electronic-paper bills; for other bills it builds the DTO from the device found by org and
 * jqbh.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.splitMerge.split.IBillSplitService;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.NoSplitServiceImpl;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;

/**
 * 单据拆分入口：按顺序询问各拆分实现，由第一个支持该请求的实现拆分，不拆分实现兜底
 */
public class BillSplitHelper {

    /**
     * 拆分实现，按顺序匹配；不拆分实现总是支持，必须放在最后
     */
    private static final List<IBillSplitService> SPLIT_SERVICES = Collections.unmodifiableList(Arrays.asList(
            new SplitByRuleServiceImpl(),
            new NoSplitServiceImpl()));

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private BillSplitHelper() {
    }

    /**
     * 拆分单据
     *
     * @param request 拆分请求（单据、限额、单号映射、拆分规则）
     * @return 拆分结果
     */
    public static SplitResponseDTO splitBill(SplitRequestDTO request) {
        // The list order decides which service wins: SplitByRuleServiceImpl is asked before
        // NoSplitServiceImpl, so a request it supports never reaches the no-split service.
        for (IBillSplitService splitService : SPLIT_SERVICES) {
            if (splitService.support(request)) {
                return splitService.split(request);
            }
        }
        // 不拆分实现总是支持，不会走到这里
        return new NoSplitServiceImpl().split(request);
    }

    /**
     * 按开票设备的限额拆分单据：税控发票取设备限额，数电票及数电纸票不限额
     *
     * @param request 拆分请求
     * @param jqbh    机器编号
     * @return 拆分结果
     */
    public static SplitResponseDTO splitBill(SplitRequestDTO request, String jqbh) {
        // Any limit amounts the caller already set on the request are overwritten by the ones
        // derived from the bill and device.
        request.setLimitAmounts(getLimitAmounts(request.getBill(), jqbh));
        return splitBill(request);
    }

    /**
     * 获取单据开具设备的限额
     */
    public static LimitAmountsDTO getLimitAmounts(DynamicObject bill, String jqbh) {
        // Either check being true returns the unlimited DTO, and no device lookup is made.
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
            return new LimitAmountsDTO(true);
        }
        // The org id is read as a long from "orgid", and the device is looked up by that org
        // together with jqbh.
        DynamicObject device = EquipmentUtil.getDevByCode(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")), jqbh);
        return new LimitAmountsDTO(device);
    }
}
