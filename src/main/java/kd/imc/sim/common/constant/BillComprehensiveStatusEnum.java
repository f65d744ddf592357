/*
 * Defines the comprehensive status codes for original bills during negative-bill matching and red
 * confirmation upload, and builds a fixed set of the codes that keep the workbench on the negative
 * page.
 */
package kd.imc.sim.common.constant;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 原始单据综合状态（负数单据的匹配、红字确认单上传过程）
 */
public enum BillComprehensiveStatusEnum {

    MATCH_PART_SUCCESS("32", "部分匹配成功"),
    MATCH_SUCCESS("33", "匹配成功"),
    MATCH_FAIL("34", "匹配失败"),
    MATCH_WAIT("35", "待匹配"),
    UPLOAD_PART_SUCCESS("36", "红字确认单部分上传成功"),
    UPLOAD_SUCCESS("37", "红字确认单上传成功"),
    UPLOAD_FAIL("38", "红字确认单上传失败"),
    REDCONFIRM_PART_MATCH("40", "部分匹配红字确认单"),
    REDCONFIRM_MATCH("41", "匹配红字确认单成功");

    /**
     * 负数单据尚在匹配处理（未上传红字确认单）的状态，再次进入工作台时停留在负数处理页
     */
    public static final Set<String> SECOND_NEGATIVE_PAGE_STATUS;

    static {
        // Runs after the enum constants exist, since they are declared first; the set takes the
        // six matching-stage codes 32, 33, 34, 35, 40 and 41 and leaves out the upload codes 36 to
        // 38, and the unmodifiable wrapper makes any add throw UnsupportedOperationException.
        Set<String> set = new HashSet<>(8);
        set.add(MATCH_PART_SUCCESS.getCode());
        set.add(MATCH_SUCCESS.getCode());
        set.add(MATCH_FAIL.getCode());
        set.add(MATCH_WAIT.getCode());
        set.add(REDCONFIRM_PART_MATCH.getCode());
        set.add(REDCONFIRM_MATCH.getCode());
        SECOND_NEGATIVE_PAGE_STATUS = Collections.unmodifiableSet(set);
    }

    private final String code;
    private final String description;

    BillComprehensiveStatusEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
