/*
 * Holds an immutable code and name pair whose equality and hash cover both fields, so identical
 * pairs collapse to one entry in a HashSet.
 */
package kd.imc.sim.common.dto;

import java.util.Objects;

/**
 * 按编码和名称查询物料的条件，放在Set中去重
 */
public class GoodsInfoQueryDTO {

    private final String code;

    private final String name;

    public GoodsInfoQueryDTO(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GoodsInfoQueryDTO)) {
            return false;
        }
        GoodsInfoQueryDTO other = (GoodsInfoQueryDTO) o;
        // Objects.equals lets null fields compare, so two entries with a null code and the same
        // name count as equal.
        return Objects.equals(code, other.code) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, name);
    }
}
