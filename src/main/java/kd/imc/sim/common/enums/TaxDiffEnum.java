package kd.imc.sim.common.enums;

/**
 * 尾差处理方式
 */
public enum TaxDiffEnum {

    /**
     * 单行尾差不超过0.06（乐企渠道数电票、非平均尾差设备的税控票）
     */
    DIFF_006,

    /**
     * 单行尾差不超过0.06，且整票尾差合计不超过 行数*0.01（税控设备平均尾差）
     */
    DIFF_AVG_001,

    /**
     * 数电票（非乐企渠道）：折扣行尾差不超过0.01
     */
    DIFF_RPA_001
}
