/*
 * Carries the negative original bills that still lack a match bill, together with the relations
 * between original bills and match bills, for saving in one request.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 由负数原始单据生成匹配单时的保存请求
 */
public class MatchBillRequest {

    /**
     * 尚未生成匹配单的负数原始单据
     */
    private List<DynamicObject> noMatchOriginalBills = new ArrayList<>();

    /**
     * 原始单据与匹配单的关系
     */
    private List<BillRelationDTO> relations = new ArrayList<>();

    /**
     * Both lists start empty and the getters return them live, so callers can add entries directly
     * without calling the setters.
     */
    public List<DynamicObject> getNoMatchOriginalBills() {
        return noMatchOriginalBills;
    }

    public void setNoMatchOriginalBills(List<DynamicObject> noMatchOriginalBills) {
        this.noMatchOriginalBills = noMatchOriginalBills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    public void setRelations(List<BillRelationDTO> relations) {
        this.relations = relations;
    }
}
