// Replacement for the sibling base-data module's MergeTaxDeviationDTO: the tax difference of one merged row and the row's kind.
package kd.imc.bdm.common.dto.merge;

import java.math.BigDecimal;

public class MergeTaxDeviationDTO {

    /** The row's kind ("rowtype"; "2" is a discount row). */
    private final String rowType;
    /** The row's tax less the tax computed from its amount and rate. */
    private final BigDecimal taxDeviation;

    public MergeTaxDeviationDTO(String rowType, BigDecimal taxDeviation) {
        this.rowType = rowType;
        this.taxDeviation = taxDeviation;
    }

    public String getRowType() {
        return rowType;
    }

    public BigDecimal getTaxDeviation() {
        return taxDeviation;
    }
}
