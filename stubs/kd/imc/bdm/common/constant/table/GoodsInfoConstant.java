// Replacement for the base-data module's goods-info (invoice item) table constants (entity "bdm_goods_info").
package kd.imc.bdm.common.constant.table;

public class GoodsInfoConstant {
    /** The goods info fields loaded for matching, with its item entry "bdm_goods_info_item". */
    public static final String SELECT_PROPERTIES = String.join(",", "id", "number", "name", "org", "ctrlstrategy",
            "priority", "filter_tag", "taxcode", "taxrate", "specifications", "unit", "privilegeflag", "privilegetype",
            "coaltypecode", "bdm_goods_info_item.sourcetype", "bdm_goods_info_item.material_no",
            "bdm_goods_info_item.material_name", "bdm_goods_info_item.material_modelnum",
            "bdm_goods_info_item.modelnum_code", "bdm_goods_info_item.materialtype", "bdm_goods_info_item.expenseitem");

    /** Where a goods info item's match value comes from ("sourcetype" of the item). */
    public enum SourceTypeEnum {
        MATERIAL("0"),
        MATERIAL_TYPE("1"),
        GOODS_NAME("2"),
        EXPENSE_ITEM("3");

        private final String code;

        SourceTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The source type of a code, or null for an unknown code. */
        public static SourceTypeEnum getValueByCode(String code) {
            for (SourceTypeEnum type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** The rule a pushed bill's details are matched to goods info with, and the item source type it compares. */
    public enum PushMatchRulesEnum {
        DEFAULT_MATERIAL("0", SourceTypeEnum.MATERIAL),
        MATERIAL_TYPE("1", SourceTypeEnum.MATERIAL_TYPE),
        GOODS_NAME("2", SourceTypeEnum.GOODS_NAME),
        EXPENSE_ITEM("3", SourceTypeEnum.EXPENSE_ITEM),
        /** The source's material is kept as it is; no goods info is looked up. */
        SOURCE_MATERIAL_NAME("4", SourceTypeEnum.MATERIAL);

        private final String code;
        private final SourceTypeEnum sourceType;

        PushMatchRulesEnum(String code, SourceTypeEnum sourceType) {
            this.code = code;
            this.sourceType = sourceType;
        }

        public String getCode() {
            return code;
        }

        /** The code of the item source type the rule compares. */
        public String getSourceType() {
            return sourceType.getCode();
        }

        /** The rule of a code; a blank or unknown code gives the default material rule. */
        public static PushMatchRulesEnum getValueByCode(String code) {
            for (PushMatchRulesEnum rule : values()) {
                if (rule.code.equals(code)) {
                    return rule;
                }
            }
            return DEFAULT_MATERIAL;
        }
    }
}
