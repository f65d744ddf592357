// Replacement for the sibling base-data module's SplitResponseDTO: the invoices a bill was split into and the links from bill rows to invoice rows.
package kd.imc.bdm.common.dto.split;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

public class SplitResponseDTO {

    private final List<DynamicObject> invoices;
    private final List<BillRelationDTO> relations;

    public SplitResponseDTO(List<DynamicObject> invoices, List<BillRelationDTO> relations) {
        this.invoices = invoices;
        this.relations = relations;
    }

    public List<DynamicObject> getInvoices() {
        return invoices;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }
}
