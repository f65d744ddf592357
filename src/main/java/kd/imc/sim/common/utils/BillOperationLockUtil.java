/*
 * Keeps per-bill operation locks as shared-cache entries whose value is the holder's identifier.
 * Batch locking (getBillsDbLock, getMatchBillsDbLock) also records the locked keys under a batch
 * key, so releaseDbLock can free them all by batch number. Workbench locking (getBillsLock) uses a
 * user-and-org identifier and is released bill by bill through unOperationLook. Both acquiring
 * paths undo only the keys they newly took and then throw when any key is held by someone else.
 * All public state-changing methods are static synchronized on the class.
 */
package kd.imc.sim.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * 单据操作锁：开票、工作台提交等操作期间占用单据，防止同一单据被重复处理。
 * <p>锁放在共享缓存中：键为 组织id + "!!!" + 单据编号（匹配单为 "matchbill!!!" + 组织id + "!!!" + 匹配单id），
 * 值为加锁标识；同一标识可重复加锁，释放时只释放本标识加的锁。锁30分钟后自动失效。</p>
 */
public class BillOperationLockUtil {

    private static final Log LOGGER = LogFactory.getLog(BillOperationLockUtil.class);

    private static final String SEPARATOR = "!!!";

    private static final String MATCH_BILL_PREFIX = "matchbill" + SEPARATOR;

    /**
     * 按批次记录加锁的键，释放批次时使用
     */
    private static final String BATCH_PREFIX = "sim_bill_lock_batch_";

    /**
     * 1800 seconds. Every put renews the expiry, and the batch record uses the same duration.
     */
    private static final int LOCK_SECONDS = 30 * 60;

    private BillOperationLockUtil() {
    }

    /**
     * 按批次号锁定单据，已被其他批次锁定时抛出异常（本次已加的锁同时释放）
     *
     * @param batchNo 批次号（加锁标识）
     * @param billNos 单据编号
     * @param orgId   组织id
     */
    public static void getBillsDbLock(String batchNo, List<String> billNos, long orgId) {
        // Keys follow the order of billNos, e.g. org 100 and bill "B01" give "100!!!B01".
        List<String> keys = new ArrayList<>(billNos.size());
        for (String billNo : billNos) {
            keys.add(orgId + SEPARATOR + billNo);
        }
        lockByBatch(batchNo, keys, billNos);
    }

    /**
     * 按批次号锁定匹配单
     *
     * @param batchNo     批次号
     * @param matchBillIds 匹配单id
     * @param orgId       组织id
     */
    public static void getMatchBillsDbLock(String batchNo, List<String> matchBillIds, long orgId) {
        List<String> keys = new ArrayList<>(matchBillIds.size());
        for (String matchBillId : matchBillIds) {
            // E.g. org 100 and match bill id "42" give "matchbill!!!100!!!42".
            keys.add(MATCH_BILL_PREFIX + orgId + SEPARATOR + matchBillId);
        }
        lockByBatch(batchNo, keys, matchBillIds);
    }

    /**
     * 释放批次号加的全部锁
     */
    public static synchronized void releaseDbLock(String batchNo) {
        String batchKey = BATCH_PREFIX + batchNo;
        // The batch record is a comma-joined list of every key locked under this batch number.
        String keys = CacheHelper.get(batchKey);
        if (StringUtils.isNotBlank(keys)) {
            for (String key : keys.split(",")) {
                // A key is removed only while its holder is still this batch, so a key that
                // expired and was locked again by another holder is left alone.
                if (batchNo.equals(CacheHelper.get(key))) {
                    CacheHelper.remove(key);
                }
            }
        }
        // The batch record is removed in all cases, including when it was missing or blank.
        CacheHelper.remove(batchKey);
    }

    /**
     * 工作台提交时锁定单据，加锁标识为当前用户
     *
     * @param billNos         单据编号
     * @param previewDataSave 预览数据是否已保存（已保存的单据已确认，无需再锁）
     * @param orgId           组织id
     * @return 是否加锁成功
     */
    public static boolean getBillsLock(List<String> billNos, boolean previewDataSave, long orgId) {
        // The identifier is userId + "!!!" + orgId, e.g. user 7 in org 100 gives "7!!!100".
        // unOperationLook must receive this same string to release the lock.
        return getBillsLock(billNos, previewDataSave, orgId, RequestContext.get().getUserId() + SEPARATOR + orgId);
    }

    /**
     * 工作台提交时锁定单据，单据已被他人占用时抛出异常
     *
     * @param billNos         单据编号
     * @param previewDataSave 预览数据是否已保存（已保存的单据已确认，无需再锁）
     * @param orgId           组织id
     * @param lockVal         加锁标识，释放时使用同一标识
     * @return 是否加锁成功
     */
    public static synchronized boolean getBillsLock(List<String> billNos, boolean previewDataSave, long orgId, String lockVal) {
        if (previewDataSave) {
            return true;
        }
        List<String> locked = new ArrayList<>(billNos.size());
        for (String billNo : billNos) {
            String key = orgId + SEPARATOR + billNo;
            String holder = CacheHelper.get(key);
            // A conflict means the key has a non-blank holder other than lockVal. Keys already
            // held by lockVal count as this caller's own.
            if (StringUtils.isNotBlank(holder) && !holder.equals(lockVal)) {
                // Only keys this call created are removed; keys that lockVal held before the call
                // stay locked.
                for (String lockedKey : locked) {
                    CacheHelper.remove(lockedKey);
                }
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s正在处理中，请稍后重试。",
                        "BillOperationLockUtil_0", "imc-sim-service"), billNo));
            }
            // A key re-entered by the same holder is not queued for rollback, but the put below
            // still renews its expiry.
            if (StringUtils.isBlank(holder)) {
                locked.add(key);
            }
            CacheHelper.put(key, lockVal, LOCK_SECONDS);
        }
        LOGGER.info(String.format("单据加锁：%s", billNos));
        return true;
    }

    /**
     * 释放工作台加的锁（只释放标识相同的锁）
     *
     * @param org     组织id
     * @param billNos 单据编号
     * @param lockVal 加锁标识
     */
    public static synchronized void unOperationLook(String org, List<String> billNos, String lockVal) {
        // A null list is a no-op, and an empty list has nothing to remove.
        if (billNos == null) {
            return;
        }
        for (String billNo : billNos) {
            // org must render exactly as the long orgId did when locking, e.g. "100" for 100, or
            // the key will not match.
            String key = org + SEPARATOR + billNo;
            String holder = CacheHelper.get(key);
            // A missing key has a null holder and is skipped, as is a key held by any other
            // identifier.
            if (holder != null && holder.equals(lockVal)) {
                CacheHelper.remove(key);
            }
        }
    }

    private static synchronized void lockByBatch(String batchNo, List<String> keys, List<String> names) {
        // Insertion order is kept so that the rollback walks keys in the order they were taken.
        Set<String> locked = new LinkedHashSet<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String holder = CacheHelper.get(key);
            if (StringUtils.isNotBlank(holder) && !holder.equals(batchNo)) {
                for (String lockedKey : locked) {
                    CacheHelper.remove(lockedKey);
                }
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s正在处理中，请稍后重试。",
                        "BillOperationLockUtil_0", "imc-sim-service"), names.get(i)));
            }
            if (StringUtils.isBlank(holder)) {
                locked.add(key);
            }
            CacheHelper.put(key, batchNo, LOCK_SECONDS);
        }
        String batchKey = BATCH_PREFIX + batchNo;
        // The batch record merges this call's keys with those already recorded, so repeated calls
        // with one batch number accumulate and a single releaseDbLock frees them all. The merged
        // list is rewritten with a fresh expiry.
        Set<String> batchKeys = new LinkedHashSet<>(keys);
        String existing = CacheHelper.get(batchKey);
        if (StringUtils.isNotBlank(existing)) {
            for (String key : existing.split(",")) {
                batchKeys.add(key);
            }
        }
        CacheHelper.put(batchKey, String.join(",", batchKeys), LOCK_SECONDS);
    }
}
