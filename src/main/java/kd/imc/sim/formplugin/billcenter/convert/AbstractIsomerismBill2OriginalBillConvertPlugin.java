/*
 * Supplies the steps of a conversion that turns source bill rows into original bills and item
 * rows. afterBuildQueryParemeter adds the source fields that fillinItem later reads. fillInBill
 * fills seller data, goods data, unit prices and the invoice type on each target bill. It also
 * groups the bills by orgid into the caller's map and collects seller tax numbers into the
 * caller's set. matchBill and convertEatateLease only read those two collections, so fillInBill
 * has to run first on the same instances.
 */
package kd.imc.sim.formplugin.billcenter.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 异构账单转原始账单单据转化插件
 */
public abstract class AbstractIsomerismBill2OriginalBillConvertPlugin extends AbstractConvertPlugIn{
    /**
     * One static logger shared by every step, used mostly for info-level tracing of goods and
     * tax-code matching.
     */
    private static Log log = LogFactory.getLog(AbstractIsomerismBill2OriginalBillConvertPlugin.class);

    /**
     * 查询前
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e){
        // fillinItem looks up exactly this key in getFldProperties, so removing it leaves that
        // lookup without a property to read the rate from.
        e.addSrcField("sim_isomerism_item_data.id");
        //税率
        e.addSrcField("sim_isomerism_item_data.tax_rate");
        e.addSrcField("id");
    }

    /**
     * 填充item的信息
     */
    protected void fillinItem(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Each target item row keeps its source rows under "ConvertSource", which is how the tax
        // rate is traced back to the source data.
        ExtendedDataEntity[] itemExtendedDataEntities = entitySet.FindByEntityKey("sim_original_bill_item");
        for (ExtendedDataEntity itemExtendedDataEntity : itemExtendedDataEntities) {
            DynamicObject item = itemExtendedDataEntity.getDataEntity();
            List<DynamicObject> sourceBillRows = (List<DynamicObject>) itemExtendedDataEntity.getValue("ConvertSource");
            // Only the first source row is read, so an item built from several source rows takes
            // its tax rate from the first; an empty list would throw here.
            DynamicObject sourceItem = sourceBillRows.get(0);

            //税率
            BigDecimal taxRate = (BigDecimal) ((DynamicProperty) e.getFldProperties().get("sim_isomerism_item_data.tax_rate"))
                    .getValue(sourceItem);
            // The rate is normalised to plain text before conversion, e.g. 0.130 becomes "0.13"
            // and 6.00 becomes "6", so scale differences do not reach TaxRateUtil.convertTaxRate.
            item.set("taxrate",TaxRateUtil.convertTaxRate(taxRate.stripTrailingZeros().toPlainString()));
        }
    }

    /**
     * 填充主单数据
     */
    protected void fillInBill(AfterConvertEventArgs e, Map<Long, List<DynamicObject>> orgBillMaps,
                              Set<String> taxNoSet){
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(getTgtMainType().getName());
        // Caches SaleInfo per orgid for this call only, so bills of the same org trigger a single
        // TaxUtils lookup.
        Map<Long, SaleInfo> orgSaleInfoMap = new HashMap<>(entities.length);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject originalBill = entity.getDataEntity();
            //原始单据行号唯一编码
            originalBill.set("originbillseq","100" + "_" + UUID.getBatchNumber() + "_" + "0001");
            //销方信息
            fillInSalerInfo(orgSaleInfoMap,originalBill);
            // Collected tax numbers are later resolved in one batch by matchBill through
            // BillValidaterHelper.getSettingByTaxNo.
            taxNoSet.add(originalBill.getString("salertaxno"));

            //判断是否是全电票
            boolean isAllEle = InvoiceUtils.isAllEInvoice(originalBill.getString("invoicetype")) ||
                    "1".equals(originalBill.getString("iselepaper"));
            //发票类型开票项统计
            Map<String,Integer> countMap = new HashMap<>(8);
            // Goods data is filled before the unit price is computed, and each row is counted
            // under its extrafield2 type.
            DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            for(DynamicObject item : items){
               //开票项
               fillInGoodInfos(originalBill,item);
               //单价计算
                item.set("unitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("amount"), item.getBigDecimal("num"), isAllEle));

                //统计汇总
               String extrafield2 = item.getString("extrafield2");
               // A blank row type is counted as "02", so rows without a type push the bill towards
               // the normal type.
               if (StringUtils.isBlank(extrafield2)){
                   extrafield2 = "02";
               }

               if (countMap.containsKey(extrafield2)){
                   countMap.put(extrafield2,countMap.get(extrafield2) + 1);
               } else {
                   countMap.put(extrafield2,1);
               }
            }

            //查询改进审批流是否启动，true，一票多行按照每一行信息开全电专票或全电普票
            String switch_cfg = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigType(), CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigKey());
            // The invoice type is only overridden when every row has the same type. With 3 rows
            // counted as {01:3}, the special type is set. With {01:2, 02:1}, neither branch fires
            // and the converted type stays. With no rows, both counts equal 0 and the normal type,
            // set last, wins.
            if (StringUtils.isNotBlank(switch_cfg) && "Y".equals(switch_cfg)){
                //发票类型开票项统计,专票
                int specialInvoiceCount = countMap.containsKey("01")?countMap.get("01"):0;
                //发票类型开票项统计,普票
                int normalInvoiceCount = countMap.containsKey("02")?countMap.get("02"):0;
                //全部行同一类型时设置发票类型
                if (specialInvoiceCount == items.size()) {
                    originalBill.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
                }
                if (normalInvoiceCount == items.size()) {
                    originalBill.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
                }
            }

            // Bills are grouped by orgid so matchBill and convertEatateLease can work per
            // organisation.
            List<DynamicObject> list = orgBillMaps.computeIfAbsent(DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")),
                            k -> new ArrayList<>());
            list.add(originalBill);
        }
    }


    /**
     * 销方信息填充
     */
    private void fillInSalerInfo(Map<Long, SaleInfo> salerInfoMap,DynamicObject originalBill){
        // Reuses the SaleInfo cached for this org and otherwise asks TaxUtils. An org without
        // seller data gets an empty SaleInfo, which is cached as well so the lookup is not
        // repeated.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid"));
        SaleInfo saleInfo = salerInfoMap.get(orgId);
        if (saleInfo == null) {
            saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            if (saleInfo == null) {
                saleInfo = new SaleInfo();
            }
        }
        salerInfoMap.put(orgId,saleInfo);
        originalBill.set("salername",saleInfo.getSaleName());
        originalBill.set("salertaxno",saleInfo.getSaleTaxNo());
        //默认设备编号
        if (StringUtils.isBlank(originalBill.getString("jqbh"))) {
            originalBill.set("jqbh", saleInfo.getDefaultDev());
        }
    }

    /**
     * 设置开票项基础信息
     */
    private void fillInGoodInfos(DynamicObject bill,DynamicObject item){
        //开票项编码
        String goodsCode = item.getString("spbm");
        //开票项编码是否为空
        if (StringUtils.isNotBlank(goodsCode)){
            // A numeric org id in the row's extrafield overrides the bill's orgid for goods
            // matching; a non-numeric value makes Long.parseLong throw NumberFormatException.
            long orgId;
            String extrafield = item.getString("extrafield");
            if (StringUtils.isNotBlank(extrafield)) {
                orgId = Long.parseLong(extrafield);
            } else {
                orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            }

            //系统编码，行上为空时取单据上的系统编码
            String systemCode = item.getString("extrafield3");
            // The row's system code wins, and the bill's textfield1 is only used when the row has
            // none.
            if(StringUtils.isBlank(systemCode)){
                systemCode = bill.getString("textfield1");
            }

            if (log.isInfoEnabled()){
                log.info(String.format("当前匹配行的商品名称为[%s]，开票项编码为[%s]，税收分类编码为[%s]，组织为[%s]，系统编码[%s]",
                        item.getString("goodsname"),goodsCode,item.getString("goodscode"),orgId,systemCode));
            }

            //匹配到的开票项
            DynamicObject goodsInfo = null;
            //通过组织条件过滤出开票项
            Map<Object, DynamicObject> goodsInfoMap = BusinessDataServiceHelper.loadFromCache("bdm_goods_info",
                    String.join(",","id","name","unit","specifications","taxcode","privilegeflag","privilegetype","filter_tag"),
                    ImcBaseDataHelper.getGoodsInfoFilter(orgId).and("number", "=", goodsCode).toArray(),
                    "priority asc");
            // Candidates share the org filter and the number equal to spbm and are requested in
            // ascending priority. The first one that passes both the system-code check and its
            // filter_tag condition is taken.
            Collection<DynamicObject> goodsInfos = goodsInfoMap.values();
            for (DynamicObject info : goodsInfos) {
                //判断当前匹配出来的数据与系统编码是否一致，若不一致继续匹配下一条
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(info.getLong("id"), "bdm_goods_info");
                if (dynamicObject != null){
                    DynamicObject matchGoodsInfo = dealMatchGoodsInfoMethod(dynamicObject, systemCode, info);
                    if (matchGoodsInfo == null){
                        continue;
                    }else{
                        // On a system-code match the full record replaces the cached one, so later
                        // reads such as filter_tag come from it.
                        info = matchGoodsInfo;
                    }
                }
                String filterStr = info.getString("filter_tag");
                // The filter_tag condition is evaluated against the whole bill, so a candidate can
                // be rejected by bill-level values.
                if (!ConditionMatchHelper.verify(filterStr, bill)) {
                    continue;
                }
                if (log.isInfoEnabled()){
                    log.info(String.format("开票项编码匹配到开票项目，开票项编码为[%s],开票项id为[%s],策略条件是[%s]",goodsCode,info.getPkValue(),filterStr));
                }
                goodsInfo = info;
                break;
            }

            if (goodsInfo == null) {
                if (log.isInfoEnabled()) {
                    log.info(String.format("开票项编码未匹配到开票项，开票项编码为[%s],组织id为[%s]", goodsCode,orgId));
                }
                // Without a match a new, empty goods object is used, so the copies below read
                // blank values instead of failing on null.
                goodsInfo = BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
            }
            //商品主键
            item.set("goodsid",goodsInfo);
            // Values already on the row take precedence, and each field is copied from the goods
            // record only when the row's own value is blank.
            if (StringUtils.isBlank(item.getString("goodsname"))){
                item.set("goodsname",goodsInfo.getString("name"));
            }
            if (StringUtils.isBlank(item.getString("unit"))){
                item.set("unit",goodsInfo.getString("unit"));
            }
            if (StringUtils.isBlank(item.getString("specification"))){
                item.set("specification",goodsInfo.getString("specifications"));
            }
            if (StringUtils.isBlank(item.getString("goodscode"))){
                DynamicObject taxCode = goodsInfo.getDynamicObject("taxcode");
                // The tax classification code comes from the goods record's taxcode mergecode, or
                // an empty string when that reference is null.
                item.set("goodscode",taxCode!=null?taxCode.getString("mergecode"):"");
            }
            if (StringUtils.isBlank(item.getString("policylogo"))){
                item.set("policylogo",goodsInfo.getString("privilegeflag"));
            }
            if (StringUtils.isBlank(item.getString("policycontants"))){
                item.set("policycontants",goodsInfo.getString("privilegetype"));
            }
        }
        //根据发票开票项，补充空的税收信息
        String revenueCode = item.getString("goodscode");
        if (StringUtils.isBlank(revenueCode)){
            return;
        }
        // The code is padded to 19 characters before the lookup below, so the lookup always uses
        // the padded form.
        item.set("goodscode",fillInTaxCode(revenueCode));
        if (log.isInfoEnabled()){
            log.info(String.format("税收分类编码不为空，开始进行补充简称，税收分类编码为[%s]", revenueCode));
        }
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(item.getString("goodscode"));
        if(taxClassCode == null){
            return;
        }
        // The tax class record is linked in every case, but its simple name only fills a blank
        // goodssimplename.
        item.set("taxratecodeid",taxClassCode);
        if (StringUtils.isBlank(item.getString("goodssimplename"))){
            if (log.isInfoEnabled()){
                log.info("查询到简称:{},进行补充!",taxClassCode.getString("simplename"));
            }
            item.set("goodssimplename",taxClassCode.getString("simplename"));
        }
    }

    /**
     * Returns the full record when its lbsv_system_code equals the system code, and null to skip
     * the candidate when they differ. When the entity has no such field it returns the cached
     * candidate unchanged.
     */
    private DynamicObject dealMatchGoodsInfoMethod(DynamicObject goodsInfoObject, String systemCode, DynamicObject info) {
        boolean hasField = DynamicObjectUtil.checkDynamicObjectHasField(goodsInfoObject, "lbsv_system_code");
        if (hasField) {
            //匹配开票项时校验系统编码
            String lbsv_system_code = goodsInfoObject.getString("lbsv_system_code");
            log.info("账单中心下推开票申请单，匹配开票项处理，systemCode:{}, lbsv_system_code:{}", systemCode, lbsv_system_code);
            // A blank code on either side throws KDBizException instead of skipping, which stops
            // the whole conversion and not just this row.
            if (StringUtils.isEmpty(systemCode)){
                String errorMsg = ResManager.loadKDString("当前账单中心订单数据下推开票申请单，系统编码为空。", "IsomerismBill2OriginalPlugin_1",
                        "imc-sim-formplugin");
                throw new KDBizException(errorMsg);
            }
            if (StringUtils.isEmpty(lbsv_system_code)){
                String errorMsg = ResManager.loadKDString("当前匹配到的开票项配置数据，系统编码字段为空。", "IsomerismBill2OriginalPlugin_2",
                        "imc-sim-formplugin");
                throw new KDBizException(errorMsg);
            }
            if (lbsv_system_code.equals(systemCode)) {
                return goodsInfoObject;
            } else {
                return null;
            }
        }
        return info;
    }

    /**
     * 补充税收分类编码0操作
     */
    private Object fillInTaxCode(String mergeCode) {
        // Pads with trailing zeros up to 19 characters. For example, "1010101" (7 characters) gets
        // 12 zeros appended. Codes of 19 or more characters are returned unchanged, not cut down.
        int length = mergeCode.length();
        if (length >= 19) {
            return mergeCode;
        }
        StringBuilder mergeCodeSb = new StringBuilder(mergeCode);
        for (int i = 0; i < 19 - length; i++){
            mergeCodeSb.append('0');
        }
        if (log.isInfoEnabled()){
            log.info(String.format("税收分类编码不为空，开始进行补0操作，原税收分类编码[%s]," +
                    "补全后的税收分类编码[%s]",mergeCode,mergeCodeSb.toString()));
        }
        return mergeCodeSb.toString();
    }

    /**
     * 单据匹配
     */
    protected void matchBill(Map<Long, List<DynamicObject>> orgBillMaps, Set<String> taxNoSet) {
        // One helper instance serves every org and bill in this call.
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        //默认开票人策略
        DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
        // A strategy object that exists only in memory, with value "1,1,1", handed to matchDrawer
        // together with each org's own strategies.
        defaultDrawerStrategy.set("drawerstrategy", "1,1,1");
        // Settings for all collected tax numbers are loaded in one query before the per-bill loop.
        Map<Object, List<DynamicObject>> settingByTaxNo = BillValidaterHelper.getSettingByTaxNo(taxNoSet);

        //单据匹配
        Set<Map.Entry<Long,List<DynamicObject>>> entries = orgBillMaps.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            //拆合单规则
            billMatchHelper.matchSplitOrMergeRule(entry.getKey(),entry.getValue(),"2");
            //开票人策略
            DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(entry.getKey());
            for (DynamicObject originalBill : entry.getValue()) {
                // A tax number with no settings yields an empty array rather than null for the
                // address and bank matching.
                List<DynamicObject> settings = settingByTaxNo.getOrDefault(originalBill.getString("salertaxno"), new ArrayList<>(1));
                //地址银行信息
                billMatchHelper.matchSalerAddrAndBank(originalBill, settings.toArray(new DynamicObject[0]));
                //开票人策略
                billMatchHelper.matchDrawer(originalBill, drawerStrategyArr, defaultDrawerStrategy);
            }
        }
    }

    /**
     * 不动产出租信息
     */
    protected void convertEatateLease(Map<Long, List<DynamicObject>> orgBillMaps){
        // Any exception in this step is logged and swallowed, so the conversion goes on even if
        // some bills got no lease row or only a partial one.
        try{
        Set<Map.Entry<Long,List<DynamicObject>>> entries = orgBillMaps.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            for (DynamicObject originalBill : entry.getValue()) {
                // Only "E06" bills with a simple address and no estatesales rows get one row built
                // from the bill's own fields. Existing rows are left as they are.
                if ("E06".equals(originalBill.getString("specialtype"))){
                    DynamicObjectCollection sales = originalBill.getDynamicObjectCollection("estatesales");
                    DynamicObject simpleAddressObj = originalBill.getDynamicObject("simpleaddress");
                    if (CollectionUtils.isEmpty(sales) && simpleAddressObj != null){
                        // The simple address name is split into province, city and detail parts,
                        // which fill the new row's address fields.
                        Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddressObj.getString("name"));
                        DynamicObject dynamicObject = sales.addNew();
                        dynamicObject.set("saleestateid", originalBill.getString("estateid"));
                        dynamicObject.set("saleprincename", adrressMap.get("province"));
                        dynamicObject.set("salecityname", adrressMap.get("city"));
                        // The detail address joins the split detail part with the bill's own
                        // detailaddress, with no separator between them.
                        dynamicObject.set("saledetailaddress",  adrressMap.get("detail") + originalBill.getString("detailaddress"));
                        dynamicObject.set("salecrosscitysign", originalBill.getString("crosscitysign"));
                        dynamicObject.set("saleunit", originalBill.getString("areaunit"));
                        dynamicObject.set("leasestartdate", originalBill.getDate("startleasedate"));
                        dynamicObject.set("leaseenddate",  originalBill.getDate("endleasedate"));
                    }
                }
            }
        }
        }catch(Exception e){
            //记录异常
            log.error("不动产出租信息转换失败", e);
        }
    }
}
