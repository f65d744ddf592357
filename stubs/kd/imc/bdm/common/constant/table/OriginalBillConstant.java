// Replacement for the sibling base-data module's original-bill (sim_original_bill) constants.
package kd.imc.bdm.common.constant.table;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class OriginalBillConstant {

    /**
     * The bill source types ("billsourcetype") of bills built by the reverse workbench rather than
     * pushed: "B" red flush, "C" void, "D" reissue. "A" (and blank) is an ordinary bill.
     */
    private static final Set<String> SPECIAL_SOURCE_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("B", "C", "D")));

    private OriginalBillConstant() {
    }

    /** Whether the bill source type is one of the special (reverse workbench) types. */
    public static boolean isSpecialSourcType(String billSourceType) {
        return billSourceType != null && SPECIAL_SOURCE_TYPES.contains(billSourceType);
    }
}
