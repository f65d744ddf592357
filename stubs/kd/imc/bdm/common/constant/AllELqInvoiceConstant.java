// Replacement for the sibling base-data module's all-electronic invoice constants: the entry field keys of the real-estate and co-buyer rows.
package kd.imc.bdm.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AllELqInvoiceConstant {

    /** Fields of an "estatesales" row shared by real-estate sale (E05) and lease (E06). */
    public static final List<String> ESTATETRING = Collections.unmodifiableList(Arrays.asList(
            "salebasedata", "saleestateid", "saleprincename", "salecityname", "saledetailaddress",
            "salecrosscitysign", "saleunit"));

    /** Fields of an "estatesales" row used only by real-estate sale (E05). */
    public static final List<String> ESTATESALESTRING = Collections.unmodifiableList(Arrays.asList(
            "saleestatecode", "onlinecontracteno", "salelandtaxno", "assessmenttaxamount", "actualtotalamount"));

    /** Fields of an "estatesales" row used only by real-estate lease (E06). */
    public static final List<String> ESTATELEASESTRING = Collections.unmodifiableList(Arrays.asList(
            "leasestartdate", "leaseenddate", "carbrandno"));

    /** Fields of a "cobuyers" row. */
    public static final List<String> COBUYERSTRING = Collections.unmodifiableList(Arrays.asList(
            "cobuyer", "cobuyercardtype", "cobuyercardno"));

    private AllELqInvoiceConstant() {
    }
}
