/*
 * Checks, before a receipt code is made, that the invoiceable lines of one bill can go on a single
 * invoice. It resolves the bill's organization through BillCenterInvoiceCommonService, then walks
 * the sim_isomerism_item_data entries in order. Each invoiceable line must have a product code
 * that resolves to goods information, lines sharing a product code must agree on tax rate and tax
 * classification code, and each line is classed as a special or a normal invoice. The first broken
 * rule throws KDBizException, and mixed classes throw after the loop.
 */
package kd.imc.sim.billcenter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceType;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单中心小票码服务
 */
public class SimGiftReceiptService {

    private static final Log logger = LogFactory.getLog(SimGiftReceiptService.class);

    /**
     * 校验账单（sim_isomerism_bill_data）可开票的商品明细能否合并开成一张票：
     * 每行商品编码须匹配到业务系统组织下的开票项；同一商品编码的各行税率、税收分类编码须一致；
     * 各行须同为开具普票或同为开具专票的商品。不通过时抛出 KDBizException。
     */
    public void checkGroupGoodsItems(DynamicObject bill) {
        String billNo = bill.getString("billno");
        String systemCode = bill.getString("system_code");
        String orgCode = bill.getString("org_code");
        BillCenterInvoiceCommonService commonService = new BillCenterInvoiceCommonService();
        DynamicObject org = commonService.getOrgMethod(new QFilter("system_code", "=", systemCode).and("number", "=", orgCode));
        if (org == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s业务系统的组织映射关系匹配失败，不能生成小票码。",
                    "SimGiftReceiptService_0", "imc-sim-service", new Object[0]), billNo));
        }
        Map<String, DynamicObject> goodsItemMap = new HashMap<>(8);
        Set<String> invoiceTypes = new HashSet<>(2);
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_isomerism_item_data");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Only lines whose invoicable_switch is exactly "1" are checked; the rest are skipped,
            // so a bill with no such line passes.
            if (!"1".equals(item.getString("invoicable_switch"))) {
                continue;
            }
            // The reported row number counts skipped lines too: if the first entry is skipped and
            // the second has no product code, the message names row 2.
            int index = i + 1;
            String productCode = item.getString("product_code");
            if (StringUtils.isBlank(productCode)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“商品编码”为空，不能生成小票码。",
                        "SimGiftReceiptService_1", "imc-sim-service", new Object[0]), billNo, index));
            }
            DynamicObject goodsInfo = commonService.getBdmGoodsInfoObject(systemCode, orgCode, productCode);
            if (goodsInfo == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行商品编码“%3$s”未匹配到开票项，不能生成小票码。",
                        "SimGiftReceiptService_2", "imc-sim-service", new Object[0]), billNo, index, productCode));
            }
            // 同一商品的明细合并成一行开票，税率与税收分类编码须一致
            DynamicObject groupItem = goodsItemMap.putIfAbsent(productCode, item);
            // putIfAbsent keeps the first line for each product and returns it on later lines. For
            // P1 at rate 0.13 followed by P1 at 0.130, compareTo finds them equal, but a later
            // 0.09 or a different tax_code throws.
            if (groupItem != null && (groupItem.getBigDecimal("tax_rate").compareTo(item.getBigDecimal("tax_rate")) != 0
                    || !groupItem.getString("tax_code").equals(item.getString("tax_code")))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s商品编码“%2$s”的明细税率或税收分类编码不一致，不能生成小票码。",
                        "SimGiftReceiptService_3", "imc-sim-service", new Object[0]), billNo, productCode));
            }
            DynamicObject specialInvoice = commonService.dealGetSpecialInvoiceMethod(systemCode, org.getLong("id"), productCode,
                    item.getString("tax_code"));
            // A line counts as special only when the lookup returns a result whose
            // is_special_invoice is neither blank nor "0"; no result means normal.
            boolean isSpecial = specialInvoice != null && StringUtils.isNotBlank(specialInvoice.getString("is_special_invoice"))
                    && !"0".equals(specialInvoice.getString("is_special_invoice"));
            invoiceTypes.add(isSpecial ? InvoiceType.ALL_E_SPECIAL.getTypeCode() : InvoiceType.ALL_E_NORMAL.getTypeCode());
        }
        logger.info("checkGroupGoodsItems, billNo:{}, invoiceTypes:{}", billNo, invoiceTypes);
        // The set can hold only the two type codes, so a size above one means both special and
        // normal lines are present.
        if (invoiceTypes.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s的可开票商品中既有开具专票的也有开具普票的，不能生成小票码。",
                    "SimGiftReceiptService_4", "imc-sim-service", new Object[0]), billNo));
        }
    }
}
