// Replacement for the sibling base-data module's LimitAmountsDTO: the per-invoice amount limits of the tax device, per paper / electronic normal and special type.
package kd.imc.bdm.common.dto.split;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class LimitAmountsDTO {

    /** The limit used where the device sets none (all-electronic issuing): sixteen nines. */
    private static final BigDecimal NO_LIMIT = new BigDecimal("9999999999999999");

    /** Paper normal invoice limit. */
    private BigDecimal pcLimitAmt;
    /** Paper special invoice limit. */
    private BigDecimal psLimitAmt;
    /** Electronic normal invoice limit. */
    private BigDecimal ecLimitAmt;
    /** Electronic special invoice limit. */
    private BigDecimal esLimitAmt;

    /** No limits known. */
    public LimitAmountsDTO() {
    }

    /** With noLimit, every limit is sixteen nines (issuing not bound to a device); otherwise none known. */
    public LimitAmountsDTO(boolean noLimit) {
        if (noLimit) {
            pcLimitAmt = NO_LIMIT;
            psLimitAmt = NO_LIMIT;
            ecLimitAmt = NO_LIMIT;
            esLimitAmt = NO_LIMIT;
        }
    }

    /**
     * The limits set on a tax device (bdm_tax_equipment): papercommonlimitamount,
     * paperspeciallimitamount, elecommonlimitamount, elespeciallimitamount. A null device gives no
     * limits.
     */
    public LimitAmountsDTO(DynamicObject device) {
        if (device != null) {
            pcLimitAmt = device.getBigDecimal("papercommonlimitamount");
            psLimitAmt = device.getBigDecimal("paperspeciallimitamount");
            ecLimitAmt = device.getBigDecimal("elecommonlimitamount");
            esLimitAmt = device.getBigDecimal("elespeciallimitamount");
        }
    }

    public BigDecimal getPcLimitAmt() {
        return pcLimitAmt;
    }

    public void setPcLimitAmt(BigDecimal pcLimitAmt) {
        this.pcLimitAmt = pcLimitAmt;
    }

    public BigDecimal getPsLimitAmt() {
        return psLimitAmt;
    }

    public void setPsLimitAmt(BigDecimal psLimitAmt) {
        this.psLimitAmt = psLimitAmt;
    }

    public BigDecimal getEcLimitAmt() {
        return ecLimitAmt;
    }

    public void setEcLimitAmt(BigDecimal ecLimitAmt) {
        this.ecLimitAmt = ecLimitAmt;
    }

    public BigDecimal getEsLimitAmt() {
        return esLimitAmt;
    }

    public void setEsLimitAmt(BigDecimal esLimitAmt) {
        this.esLimitAmt = esLimitAmt;
    }
}
