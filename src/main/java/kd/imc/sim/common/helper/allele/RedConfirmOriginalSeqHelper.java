/*
 * Builds a map from a blue invoice's line sequence numbers to line ids for matching red
 * confirmation lines. When any line has sequence 0, every sequence is shifted up by one so the
 * keys start from 1.
 */
package kd.imc.sim.common.helper.allele;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 红字确认单明细与原蓝票明细序号的对应
 */
public class RedConfirmOriginalSeqHelper {

    private RedConfirmOriginalSeqHelper() {
    }

    /**
     * 原蓝票明细序号与明细id的映射。序号统一从1开始：原蓝票存在序号为0的明细时，所有序号加1。
     *
     * @param invoiceItems 原蓝票明细，每行含 seq、id
     * @return <原蓝票明细序号，原蓝票明细id>
     */
    public static Map<Integer, Long> getOriginalSeqItemIdMap(DynamicObjectCollection invoiceItems) {
        Map<Integer, Long> seqItemIdMap = new HashMap<>(invoiceItems.size());
        // A single seq of 0 anywhere shifts every line, e.g. seqs 0,1,2 become keys 1,2,3, while
        // seqs 1,2,3 stay unchanged.
        boolean startZero = invoiceItems.stream().anyMatch(item -> item.getInt("seq") == 0);
        for (DynamicObject item : invoiceItems) {
            int seq = startZero ? item.getInt("seq") + 1 : item.getInt("seq");
            // Lines with the same seq overwrite each other, so the last such line's id is kept.
            seqItemIdMap.put(seq, item.getLong("id"));
        }
        return seqItemIdMap;
    }
}
