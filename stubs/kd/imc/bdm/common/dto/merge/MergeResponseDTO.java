// Replacement for the sibling base-data module's MergeResponseDTO: the merged bills, the links from source rows to merged rows and the new bill numbers.
package kd.imc.bdm.common.dto.merge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

public class MergeResponseDTO {

    private List<DynamicObject> bills;
    private List<BillRelationDTO> relations;
    /** Merged bill's number before -> its new number. */
    private Map<String, String> billNoMap;
    /** The bills taken out of the merge (their negative rows could not be offset). */
    private List<MergeRemoveBillDTO> removeBills = new ArrayList<>();
    /** The invoice content the merge fixed for the split, if any. */
    private String invoiceContent;

    public MergeResponseDTO() {
    }

    public MergeResponseDTO(List<DynamicObject> bills, List<BillRelationDTO> relations, Map<String, String> billNoMap) {
        this.bills = bills;
        this.relations = relations;
        this.billNoMap = billNoMap;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    public void setRelations(List<BillRelationDTO> relations) {
        this.relations = relations;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public List<MergeRemoveBillDTO> getRemoveBills() {
        return removeBills;
    }

    public void setRemoveBills(List<MergeRemoveBillDTO> removeBills) {
        this.removeBills = removeBills;
    }

    public String getInvoiceContent() {
        return invoiceContent;
    }

    public void setInvoiceContent(String invoiceContent) {
        this.invoiceContent = invoiceContent;
    }
}
