// Replacement for the base-data module's GoodsInfoItemVo: one source item of a goods info.
package kd.imc.bdm.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

public class GoodsInfoItemVo {

    private String sourcetype;
    private String materialName;
    private DynamicObject material;
    private DynamicObject baseUnit;
    private DynamicObject issueUnit;
    private String modelnumRate;

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public DynamicObject getMaterial() {
        return material;
    }

    public void setMaterial(DynamicObject material) {
        this.material = material;
    }

    public DynamicObject getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(DynamicObject baseUnit) {
        this.baseUnit = baseUnit;
    }

    public DynamicObject getIssueUnit() {
        return issueUnit;
    }

    public void setIssueUnit(DynamicObject issueUnit) {
        this.issueUnit = issueUnit;
    }

    public String getModelnumRate() {
        return modelnumRate;
    }

    public void setModelnumRate(String modelnumRate) {
        this.modelnumRate = modelnumRate;
    }
}
