/*
 * Holds the item name printed on the invoice face when the details go to a sales list.
 */
package kd.imc.sim.common.constant;

/**
 * 单据、发票明细的常量
 */
public class BillConstant {

    /**
     * 清单发票在票面上的明细行名称，明细见销货清单
     */
    public static final String TIP_ITEM_DETAIL = "(详见销货清单)";

    private BillConstant() {
    }
}
