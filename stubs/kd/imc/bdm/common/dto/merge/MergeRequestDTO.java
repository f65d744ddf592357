// Replacement for the sibling base-data module's MergeRequestDTO: the bills to merge, how to merge them and the tax device they go to.
package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

public class MergeRequestDTO {

    /** The bills to merge (sim_original_bill rows with their items). */
    private final DynamicObject[] bills;
    /** Whether bills are merged into one. */
    private final boolean mergeBill;
    /** Whether like items are merged into one row. */
    private final boolean mergeBillDetail;
    /** The number of the tax device the merged bills are issued on. */
    private final String jqbh;

    private MergeRequestDTO(Builder builder) {
        this.bills = builder.bills;
        this.mergeBill = builder.mergeBill;
        this.mergeBillDetail = builder.mergeBillDetail;
        this.jqbh = builder.jqbh;
    }

    public DynamicObject[] getBills() {
        return bills;
    }

    public boolean isMergeBill() {
        return mergeBill;
    }

    public boolean isMergeBillDetail() {
        return mergeBillDetail;
    }

    public String getJqbh() {
        return jqbh;
    }

    public static class Builder {
        private DynamicObject[] bills = new DynamicObject[0];
        private boolean mergeBill;
        private boolean mergeBillDetail;
        private String jqbh;

        public Builder bills(DynamicObject[] bills) {
            this.bills = bills;
            return this;
        }

        public Builder mergeBill(boolean mergeBill) {
            this.mergeBill = mergeBill;
            return this;
        }

        public Builder mergeBillDetail(boolean mergeBillDetail) {
            this.mergeBillDetail = mergeBillDetail;
            return this;
        }

        public Builder setJqbh(String jqbh) {
            this.jqbh = jqbh;
            return this;
        }

        public MergeRequestDTO build() {
            return new MergeRequestDTO(this);
        }
    }
}
