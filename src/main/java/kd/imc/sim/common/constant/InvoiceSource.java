/*
 * Names the two linked-invoice sources: the red info sheet and the red confirmation bill.
 */
package kd.imc.sim.common.constant;

/**
 * 单据关联票据的来源为红字信息表、红字确认单时，该行不计入已开发票数
 */
public enum InvoiceSource {

    RED_INFO,

    RED_CONFIRM
}
