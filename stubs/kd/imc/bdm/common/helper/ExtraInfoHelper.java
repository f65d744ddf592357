// Replacement for the base-data module's helper for a bill's extra information (entry "extra").
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public class ExtraInfoHelper {
    /** The entry of extra-information rows (extrainfoname, extrainfotype, extrainfovalue, extrainfotime). */
    public static final String EXTRA_ENTRY = "extra";

    /**
     * Copies the extra-information rows of the request's bill onto every invoice made from it (new
     * rows replacing the invoice's); a bill without such rows leaves the invoices as they are.
     */
    public static void copyExtraInfo(List<DynamicObject> invoices, SplitRequestDTO request) {
        DynamicObject bill = request == null ? null : request.getBill();
        if (bill == null || invoices == null || !(bill.values().get(EXTRA_ENTRY) instanceof DynamicObjectCollection)) {
            return;
        }
        DynamicObjectCollection extraRows = bill.getDynamicObjectCollection(EXTRA_ENTRY);
        if (extraRows.isEmpty()) {
            return;
        }
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection target = invoice.getDynamicObjectCollection(EXTRA_ENTRY);
            target.clear();
            for (DynamicObject row : extraRows) {
                DynamicObjectUtil.copyDynamicObject(row, target.addNew(), false);
            }
        }
    }
}
