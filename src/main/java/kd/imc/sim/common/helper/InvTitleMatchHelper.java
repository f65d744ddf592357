/*
 * Rewrites the buyer details on pushed bills from an org's title-mapping setting. setAsstactInfo
 * trims the four buyer fields, and matchInvTitle compares the pushed buyer name exactly with each
 * mapping's trimmed original name. A name with surrounding spaces therefore matches only after the
 * trim step has run. Both methods do nothing when mapping is switched off.
 */
package kd.imc.sim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.dto.BillVo;

/**
 * 开票申请单推送时的抬头映射：按组织的抬头映射设置，把推送的购方名称换成设置中的购方抬头（名称、税号、地址电话、银行账号）
 */
public class InvTitleMatchHelper {

    /**
     * 抬头映射设置中的映射分录
     */
    private static final String MAPPING_ENTRY = "entryentity";

    private InvTitleMatchHelper() {
    }

    /**
     * 开启抬头映射时，整理用于匹配的购方信息（去除首尾空白）
     *
     * @param billVos            推送的单据
     * @param isOpenTitleMapping 是否开启抬头映射
     */
    public static void setAsstactInfo(List<BillVo> billVos, boolean isOpenTitleMapping) {
        if (!isOpenTitleMapping || billVos == null) {
            return;
        }
        for (BillVo billVo : billVos) {
            billVo.setBuyerName(trim(billVo.getBuyerName()));
            billVo.setBuyerTaxpayerId(trim(billVo.getBuyerTaxpayerId()));
            billVo.setBuyerAddressAndTel(trim(billVo.getBuyerAddressAndTel()));
            billVo.setBuyerBankAndAccount(trim(billVo.getBuyerBankAndAccount()));
        }
    }

    /**
     * 按抬头映射设置匹配购方抬头：推送的购方名称与映射的原购方名称（oribuyername）相同时，
     * 用映射的购方名称、税号、地址电话、银行账号替换（映射值为空的字段保留推送值）
     *
     * @param billVos            推送的单据
     * @param isOpenTitleMapping 是否开启抬头映射
     * @param invTitleSetting    组织的抬头映射设置
     */
    public static void matchInvTitle(List<BillVo> billVos, boolean isOpenTitleMapping, DynamicObject invTitleSetting) {
        if (!isOpenTitleMapping || invTitleSetting == null || billVos == null) {
            return;
        }
        // Mapping rows are scanned in entry order for each bill, and the first matching row wins.
        List<DynamicObject> mappings = invTitleSetting.getDynamicObjectCollection(MAPPING_ENTRY);
        for (BillVo billVo : billVos) {
            String buyerName = billVo.getBuyerName();
            // Bills with a blank buyer name are never mapped.
            if (StringUtils.isBlank(buyerName)) {
                continue;
            }
            for (DynamicObject mapping : mappings) {
                // The match is exact and case-sensitive, and only the mapping side is trimmed
                // here: an untrimmed pushed " ABC " does not match "ABC".
                if (!buyerName.equals(trim(mapping.getString("oribuyername")))) {
                    continue;
                }
                // Each mapped value replaces the pushed one only when it is not blank, and it is
                // trimmed first. A mapping with a blank tax number renames the buyer but keeps the
                // pushed tax number.
                billVo.setBuyerName(valueOr(mapping.getString("buyername"), billVo.getBuyerName()));
                billVo.setBuyerTaxpayerId(valueOr(mapping.getString("buyertaxno"), billVo.getBuyerTaxpayerId()));
                billVo.setBuyerAddressAndTel(valueOr(mapping.getString("buyeraddr"), billVo.getBuyerAddressAndTel()));
                billVo.setBuyerBankAndAccount(valueOr(mapping.getString("buyerbank"), billVo.getBuyerBankAndAccount()));
                // Later mapping rows with the same original name are ignored.
                break;
            }
        }
    }

    private static String valueOr(String value, String defaultValue) {
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    private static String trim(String value) {
        // Null stays null here rather than becoming an empty string.
        return value == null ? null : value.trim();
    }
}
