package kd.imc.sim.common.constant;

/**
 * 数电开票工作台常量
 */
public interface OriginalBillAllEWorkbenchConstant {

    /**
     * 工作台自定义控件标识
     */
    String WORKBENCH_TYPE = "invoicealleworkbench";

    /**
     * 正数页签
     */
    String TAB_POSITIVE = "positive";

    /**
     * 负数页签
     */
    String TAB_NEGATIVE = "negative";
}
