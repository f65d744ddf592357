/*
 * Decides whether an invoice may be red-flushed or voided: BotpHelper.isSrcCancelRedMarked marks
 * the blocked case, and the result is a localized refusal text, with an empty string meaning the
 * operation may go ahead.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.BotpHelper;

/**
 * 财务应收单（来源于应收模块的发票）的红冲、作废校验
 */
public class FiArFinArBillHelper {

    private FiArFinArBillHelper() {
    }

    /**
     * 发票能否红冲或作废：来源于应收模块、且关联的财务应收单已冲销（发票已标记 cancelredlable）的发票不能再红冲或作废。
     *
     * @param invoice     发票
     * @param operateName 操作名称，用于提示；为空时为“作废或红冲”
     * @return 不能操作的原因，可以操作时为空串
     */
    public static String isCanRedOrCancelNew(DynamicObject invoice, String operateName) {
        // A null invoice also returns the empty string, the same as an allowed operation.
        if (invoice == null || !BotpHelper.isSrcCancelRedMarked(invoice)) {
            return "";
        }
        // A blank operation name falls back to the default wording for both operations.
        String operate = StringUtils.isBlank(operateName)
                ? ResManager.loadKDString("作废或红冲", "FiArFinArBillHelper_1", "imc-sim-common") : operateName;
        return String.format(ResManager.loadKDString("发票号码“%1$s”关联的财务应收单已冲销，不能%2$s。", "FiArFinArBillHelper_0",
                "imc-sim-common"), invoice.getString("invoiceno"), operate);
    }
}
