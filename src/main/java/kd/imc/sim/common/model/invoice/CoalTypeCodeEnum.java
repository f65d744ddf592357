/*
 * Holds two fixed immutable sets: the allowed coal type codes, and the 19-digit tax classification
 * codes that require one. The private constructor blocks instantiation.
 */
package kd.imc.sim.common.model.invoice;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * 煤炭种类代码，以及需要填写煤炭种类代码的税收分类编码
 */
public class CoalTypeCodeEnum {

    /**
     * 煤炭种类代码的合法值
     */
    public static final Set<String> coalTypeCodeSet = ImmutableSet.of("0100", "0201", "0202", "0203", "0204", "0300");

    /**
     * 煤炭类的税收分类编码（19位）
     */
    public static final Set<String> coalTypeGoodsCode = ImmutableSet.of(
            "1020101000000000000", "1020102000000000000", "1020103000000000000");

    private CoalTypeCodeEnum() {
    }
}
