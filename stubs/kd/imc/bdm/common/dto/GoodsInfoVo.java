// Replacement for the base-data module's GoodsInfoVo: one goods info (bdm_goods_info) with its used items.
package kd.imc.bdm.common.dto;

import java.util.List;

public class GoodsInfoVo {

    private Integer priority;
    private String ctrlstrategy;
    private String filterTag;
    private List<GoodsInfoItemVo> usedItems;

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getCtrlstrategy() {
        return ctrlstrategy;
    }

    public void setCtrlstrategy(String ctrlstrategy) {
        this.ctrlstrategy = ctrlstrategy;
    }

    public String getFilterTag() {
        return filterTag;
    }

    public void setFilterTag(String filterTag) {
        this.filterTag = filterTag;
    }

    public List<GoodsInfoItemVo> getUsedItems() {
        return usedItems;
    }

    public void setUsedItems(List<GoodsInfoItemVo> usedItems) {
        this.usedItems = usedItems;
    }
}
