/*
 * Backs the invoice form when it opens, edits and saves a pending (batch-split) invoice record of
 * entity sim_vatinvoice. initBatchJumpAndView loads the record and fills the model. It locks
 * controls by issue type, status and special business type, and writes page-cache entries: JSON
 * copies of the item, deduction, freight, traveler and vessel-ship rows, and the equipment, seller
 * tax number and order number. On save, batchEditBuildInvoiceDynamicObject reads the edited rows
 * back from the page-cache key issueItemData and copies main fields from an invoice rebuilt from
 * the view. It then merges or rebuilds the item rows, runs the sub-entry handlers and checks, and
 * saves. The items JSON built here and the one read back share the row id as a string, which is
 * how edited rows are matched to stored ones.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.ConfigCacheHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.BillConstant;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.issuing.helper.ViewBuildInvoiceHelper;

/**
 * Stateless apart from the logger: each method takes the plugin or view it acts on, and all but
 * batchEditSave are static.
 */
public class CreateInvoiceWaitControl {
    private static final Log LOGGER = LogFactory.getLog(CreateInvoiceWaitControl.class);

    // 是否需要编辑所有项 (缓存按照，分隔)
    public static boolean isWaitNeedEditAll(String sellerTaxNo) {
        // The config value is a comma-separated list of seller tax numbers; a seller matches only
        // when one entry equals its tax number exactly, with no trimming. For "A, B", seller "B"
        // does not match because the entry is " B".
        String cacheValue = ConfigCacheHelper.getCacheValue("sim_wait_edit_enable");
        boolean waitNeedEditAll = false;
        try {
            // An empty or missing config value leaves the result false, and so does any exception
            // while reading it, which is only logged.
            if (!StringUtils.isEmpty(cacheValue)) {
                String[] split = cacheValue.split(",");
                for (String taxNo : split) {
                    // The loop does not stop at the first match; duplicates in the list make no
                    // difference to the result.
                    if (taxNo.equals(sellerTaxNo)) {
                        waitNeedEditAll = true;
                    }
                }

            }
        } catch (Exception e) {
            LOGGER.error("isWaitNeedEditAll获取配置失败");
        }
        return waitNeedEditAll;
    }

    /**
     * 开票、编辑 批拆records
     *
     * @param plugin   插件 -this
     * @param view     视图 - this.getview()
     * @param fid      id
     * @param editFlag 编辑/查看
     */
    public static void initBatchJumpAndView(AbstractFormPlugin plugin, IFormView view, Object fid, boolean editFlag) {
        // Any KDBizException from the steps below, for example a missing tax class code while
        // building the items JSON, skips all later steps and goes to the catch block.
        try {
            // 加载批拆records实体
            DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle(fid, "sim_vatinvoice");
            // The issue type is read from the loaded record rather than the model, because the
            // model is only filled further down.
            String issueType = waitInvoice.getString("issuetype");
            if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
                // Marks in the page cache that the issue type was changed here, and switches the
                // model to a red (negative) invoice.
                plugin.getPageCache().put("has_change_issue_type", "yes");
                plugin.getView().getModel().setValue("issuetype", Integer.valueOf(IssueTypeEnum.red.getValue()));
                //红字
                if (InvoiceUtils.isSpecialInvoice(waitInvoice.getString("invoicetype"))) {  //专票不允许编辑
                    // A red special invoice loses its edit button for the whole session of the
                    // page; the later status checks can only hide more.
                    plugin.getView().setVisible(false, "edit");
                }
            }
            // Remembers the record's machine number before the model is filled, so it is kept even
            // if the disabled-equipment check below clears the model field.
            plugin.getPageCache().put("pageCacheEquipment", waitInvoice.getString("jqbh"));

            // 卷烟标签信息
            CreateInvoiceBaseControl.showTobaccoLabel(plugin, waitInvoice, Boolean.FALSE);
            //查看时不可编辑项目
            view.setEnable(editFlag, "billno", "buyerphone", "extra12", "specialindustrynumber", "crosscitytaxverifyno", "toolbarap11", "buyeremail", "remark", "payee", "drawer", "reviewer");
            // These three lease and address values are set directly as well as by the bulk copy
            // below.
            view.getModel().setValue("simpleaddress", waitInvoice.get("simpleaddress"));
            view.getModel().setValue("startleasedate", waitInvoice.get("startleasedate"));
            view.getModel().setValue("endleasedate", waitInvoice.get("endleasedate"));
            //房地产不可编辑
            view.setEnable(editFlag, "estatesales", "simpleaddress", "rentdate", "crosscitysign", "areaunit", "buildingname", "landtaxno", "estateid", "detailaddress", "approvedprice", "actualturnover", "estatecode", "leasedatetime", "carbrandno");
            //查看不显示新增行按钮
            view.setVisible(editFlag, "baritemap11", "baritemap3");
            //将发票数据赋值到页面模型
            ModelUtil.setModelAndEntryValueFromDynamicObject(waitInvoice, plugin, false);

            //禁用的设备清空机器编号和终端号
            Object sellerTaxNo = view.getModel().getValue("salertaxno");
            // If the seller's machine number belongs to disabled equipment, the machine and
            // terminal numbers are cleared so the user must pick a valid device.
            Object jqbh = view.getModel().getValue("jqbh");
            if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
                view.getModel().setValue("jqbh", null);
                view.getModel().setValue("terminalno", null);
            }

            // 红票批拆用，加载红票记录的值
            if (IssueType.RED_INVOICE.getTypeCode().equals(waitInvoice.getString("issuetype"))) {
                // 处理负数的字段值
                initBatchViewRedInvoice(plugin, waitInvoice);
            }
            // 更新发票类型列表控件的值
            CreateInvoiceControl.updateInvoiceTypeView(false, waitInvoice.getString("invoicetype"), view);

            //设置开票类型
            Map<String, String> issueTypeSelectMap = new HashMap<>();
            // The issue type drop-down always offers the positive entry "0"; the negative entry
            // "1" is added only when the record is a red invoice.
            issueTypeSelectMap.put(ResManager.loadKDString("正数发票", "CreateInvoiceWaitControl_0", "imc-sim-service"), "0");

            if (IssueType.RED_INVOICE.getTypeCode().equals(waitInvoice.getString("issuetype"))) {
                issueTypeSelectMap.put(ResManager.loadKDString("负数发票", "CreateInvoiceWaitControl_1", "imc-sim-service"), "1");
            }
            ViewUtil.setDropDownViewData(plugin, "issuetype", issueTypeSelectMap);

            //设置差额标志
            plugin.getView().getModel().setValue("taxedtype", StringUtils.isEmpty(waitInvoice.getString("taxedtype")) ? "0" : waitInvoice.getString("taxedtype"));
            // Flag "2" means difference taxation: the remark shows the deduction rounded half-up
            // to two places, so 12.345 is shown as 12.35.
            if ("2".equals(waitInvoice.getString("taxedtype"))) {
                // This reads deduction without a null check, so flag "2" records are expected to
                // carry a deduction amount.
                String templateRemark = String.format("差额征税：%s。", waitInvoice.getBigDecimal("deduction").setScale(2, RoundingMode.HALF_UP));
                view.getModel().setValue("redremark", templateRemark);
                view.getModel().setValue("taxedtype", "2");
            }
            // The tax-inclusive flag and order number are cached for later handlers on the same
            // page.
            plugin.getPageCache().put("loadTaxFlag", waitInvoice.getString("hsbz"));
            plugin.getPageCache().put("batchOrderNo", waitInvoice.getString("orderno"));
            // Stays zero in edit mode, so the custom panel only receives a real tail difference in
            // view mode.
            BigDecimal taxDiff = BigDecimal.ZERO;
            // 查看情况下显示尾差额
            if (!editFlag) {
                //初始化尾差额，设置设备和终端号
                taxDiff = showTaxDiff(view, fid);
                // In view mode the record's own device and terminal are shown; in edit mode the
                // machine number field is unlocked instead.
                CreateInvoiceBaseControl.setEquipmentAndTerminalNoByInvoiceDynamicObject(plugin, waitInvoice);
            } else {
                // Enables the machine number field and refreshes it so the change shows at once.
                view.setEnable(Boolean.TRUE, new String[]{"jqbh"});
                view.updateView("jqbh");
            }
            // The record's original machine and terminal numbers are cached under separate keys,
            // even if the model values were cleared above.
            plugin.getPageCache().put("waitInvoiceJQBH",waitInvoice.getString("jqbh"));
            plugin.getPageCache().put("waitInvoiceTerminalNo", waitInvoice.getString("terminalno") );
            //为发票、发票明细数据，转换结构，初始化view
            putItems2PageCache(plugin, waitInvoice);
            // Machine and seller tax number are cached again under the keys read by other
            // handlers.
            plugin.getPageCache().put("equipment_no", waitInvoice.getString("jqbh"));
            plugin.getPageCache().put("seller_tax_no", waitInvoice.getString("salertaxno"));

            //初始化自定义面板
            CreateInvoiceCustomViewControl.initCustomViewData(plugin, plugin.getPageCache().get("editType"),
                    waitInvoice.getString("issuetype"), taxDiff);

            //B、C 状态不可编辑
            if ("B".equals(waitInvoice.getString("issuebillstatus")) || "C".equals(waitInvoice.getString("issuebillstatus"))) {
                view.setVisible(Boolean.FALSE, new String[]{"edit"});
            }
            //A、B 状态不可开票
            if ("A".equals(waitInvoice.getString("issuebillstatus")) || "B".equals(waitInvoice.getString("issuebillstatus"))) {
                view.setVisible(Boolean.FALSE, new String[]{"openinvoice"});
            }
            //隐藏作废按钮
            view.setVisible(Boolean.FALSE, new String[]{"cancel"});
            //将开票类型置灰
            view.setEnable(Boolean.FALSE, new String[]{"issuetype"});
            //将含税标志置灰
            view.setEnable(Boolean.FALSE, new String[]{"hsbz"});
            //将卷烟按条零售置灰
            view.setEnable(Boolean.FALSE, new String[]{"checkboxtobacco"});
            //将差额标志置灰
            view.setEnable(Boolean.FALSE, new String[]{"taxedtype"});
            //特殊业务类型控制，关联的销售方等
            handleViewPurchase(plugin, view, waitInvoice, true);
            //特殊业务类型置灰
            view.setEnable(Boolean.FALSE, new String[]{"specialtype"});
            view.setEnable(Boolean.FALSE, new String[]{"cardtype"});
            // Sets the invoice type combo's default before it is locked.
            ComboEditUtil.setComboEditDefault(plugin, "invoicetype");
            view.setEnable(Boolean.FALSE, new String[]{"invoicetype"});

            //购方类型不为4时允许编辑清单标志
            String buyerType = waitInvoice.getString("buyertype");
            // Any buyer type other than "4" unlocks the inventory mark; type "4" keeps whatever
            // state it had.
            if (!"4".equals(buyerType)) {
                view.setEnable(Boolean.TRUE, new String[]{"inventorymark"});
            }
            //处理全电发票数据
            CreateInvoiceEInvoiceControl.warpAllEData(plugin, waitInvoice);
            view.getModel().setValue("buyerproperty", waitInvoice.getString("buyerproperty"));

            //全电减免税政策
            if (waitInvoice.get("taxedtype").equals(TaxedTypeEnum.all_e_reduced_tax.getValue())) {
                plugin.getView().setVisible(Boolean.TRUE, "reductiontaxtype");
                plugin.getView().setEnable(editFlag, "reductiontaxtype");
            }

            CreateInvoiceBaseControl.setCreateInvoiceEstateTime(waitInvoice, plugin);
        } catch (KDBizException e) {
            // On failure the error is shown and the buyer name switches from the custom control to
            // the flex control.
            view.showErrorNotification(e.getMessage());
            view.setVisible(false, "custombuyername");
            view.setVisible(true, "flexbuyername");
        }
    }


    /**
     * 特殊业务类型控制，关联的销售方等
     *
     * @param plugin
     * @param view
     * @param waitInvoice
     * @param needReverseBuyerSeller
     */
    public static void handleViewPurchase(AbstractFormPlugin plugin, IFormView view, DynamicObject waitInvoice, boolean needReverseBuyerSeller) {
        // An empty special type is shown as "00" (ordinary); nothing else changes for non-purchase
        // types.
        plugin.getView().getModel().setValue("specialtype", StringUtils.isEmpty(waitInvoice.getString("specialtype")) ? "00" : waitInvoice.getString("specialtype"));
        if (InvoiceSpecialType.isPurchaseType(waitInvoice.getString("specialtype"))) {
            // For purchase types the seller name is passed in before any reversal, and the seller
            // tax number and invoice type are locked.
            CreateInvoicePropertyChangeControl.disposePurchase(plugin, plugin.getView().getModel(), waitInvoice.getString("salername"), needReverseBuyerSeller);
            if (needReverseBuyerSeller) {
                // Swaps buyer and seller on the given record only when the caller asks, for
                // example when opening a stored record.
                IssueInvoiceService.reverseBuyerSellerByPurchase(waitInvoice);
            }
            view.setEnable(Boolean.FALSE, new String[]{"salertaxno"});
            view.setEnable(Boolean.FALSE, new String[]{"invoicetype"});
            // With reversal the flex seller-name control is shown and the custom one hidden;
            // without reversal it is the other way round.
            plugin.getView().setVisible(!needReverseBuyerSeller, new String[]{"customsalername"});
            plugin.getView().setVisible(needReverseBuyerSeller, new String[]{"flexsalername"});
        }
    }

    /**
     * 为发票、发票明细数据，转换结构，初始化view
     *
     * @param plugin
     * @param waitInvoice
     */
    public static void putItems2PageCache(AbstractFormPlugin plugin, DynamicObject waitInvoice) {
        // Each optional sub-entry is cached only when it has rows; an empty or missing collection
        // writes nothing for its key.
        DynamicObjectCollection deducItems = (DynamicObjectCollection) waitInvoice.get("deductions");
        if (null != deducItems && deducItems.size() > 0) {
            JSONArray deducArray = getDeducItemArray(deducItems);//转换成JSONArray
            plugin.getPageCache().put("loadDeducItems", deducArray.toJSONString());
        }

        DynamicObjectCollection freightsItems = (DynamicObjectCollection) waitInvoice.get("freights");//货运明细
        if (null != freightsItems && freightsItems.size() > 0) {
            JSONArray freightArray = getFreightArray(freightsItems);//转换货运明细
            plugin.getPageCache().put("loadFreightItems", freightArray.toJSONString());
        }

        DynamicObjectCollection travelerItems = waitInvoice.getDynamicObjectCollection("travelers");
        if (travelerItems != null && travelerItems.size() > 0) {
            JSONArray travelerArray = getTravelerArray(travelerItems);
            plugin.getPageCache().put("loadTravelerItems", travelerArray.toJSONString());
        }

        DynamicObjectCollection vesselShipItems = waitInvoice.getDynamicObjectCollection("vehichevesselships");
        if (vesselShipItems != null && vesselShipItems.size() > 0) {
            JSONArray vesselShipArray = getVesselShipArray(vesselShipItems);
            plugin.getPageCache().put("loadVesselShipItems", vesselShipArray.toJSONString());
        }

        // The items JSON is always cached, even for zero rows, with every field turned to a string
        // by convertField2String.
        JSONArray batchItemJsonArray = InvoiceUtils.convertField2String(getBatchItemInitCustomView(waitInvoice));
        plugin.getPageCache().put("loadItems", batchItemJsonArray.toJSONString());

    }

    /**
     * One JSON object per vehicle and vessel tax row, with amounts kept as BigDecimal.
     */
    private static JSONArray getVesselShipArray(DynamicObjectCollection dynamicObjectCollection) {
        JSONArray vesselShipArray = new JSONArray();
        for (DynamicObject vesselShipItemObject : dynamicObjectCollection) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("policyno", vesselShipItemObject.getString("policyno"));
            jsonObject.put("perioddate", vesselShipItemObject.getString("perioddate"));
            jsonObject.put("shipsno", vesselShipItemObject.getString("shipsno"));
            jsonObject.put("vehiclecode", vesselShipItemObject.getString("vehiclecode"));
            jsonObject.put("vehiclevesselamount", vesselShipItemObject.getBigDecimal("vehiclevesselamount"));
            jsonObject.put("vehiclelateamount", vesselShipItemObject.getBigDecimal("vehiclelateamount"));
            jsonObject.put("vehicletotalamount", vesselShipItemObject.getBigDecimal("vehicletotalamount"));
            vesselShipArray.add(jsonObject);
        }
        return vesselShipArray;
    }

    /**
     * One JSON object per traveler row; the travel date is formatted with DateUtils' default
     * pattern.
     */
    private static JSONArray getTravelerArray(DynamicObjectCollection travelerItems) {
        JSONArray travelerArray = new JSONArray();
        for (DynamicObject travelerItem : travelerItems) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("traveler", travelerItem.getString("traveler"));
            jsonObject.put("travelercardno", travelerItem.getString("travelercardno"));
            jsonObject.put("travelercardtype", travelerItem.getString("travelercardtype"));
            jsonObject.put("travelertransporttype", travelerItem.getString("travelertransporttype"));
            jsonObject.put("travelerstartplace", travelerItem.getString("travelerstartplace"));
            jsonObject.put("travelerendplace", travelerItem.getString("travelerendplace"));
            jsonObject.put("travelerseatclass", travelerItem.getString("travelerseatclass"));
            jsonObject.put("traveldate", DateUtils.format(travelerItem.getDate("traveldate")));
            travelerArray.add(jsonObject);
        }
        return travelerArray;
    }

    /**
     * Freight rows are copied as raw values under the same field names.
     */
    private static JSONArray getFreightArray(DynamicObjectCollection freightItems) {
        JSONArray freightArray = new JSONArray();
        for (DynamicObject freightItem : freightItems) {
            JSONObject item = new JSONObject();
            item.put("startplace", freightItem.get("startplace"));
            item.put("endplace", freightItem.get("endplace"));
            item.put("transporttype", freightItem.get("transporttype"));
            item.put("licenseplate", freightItem.get("licenseplate"));
            item.put("transportgoods", freightItem.get("transportgoods"));
            freightArray.add(item);
        }
        return freightArray;
    }

    /**
     * Deduction rows keep their field names; only the invoice date is formatted, as yyyy-MM-dd.
     */
    private static JSONArray getDeducItemArray(DynamicObjectCollection deducItems) {
        JSONArray deducArray = new JSONArray();
        for (DynamicObject deducItem : deducItems) {
            JSONObject item = new JSONObject();
            item.put("invoicedate", DateUtils.format(deducItem.getDate("invoicedate"), "yyyy-MM-dd"));
            item.put("deductioninvoicecode", deducItem.get("deductioninvoicecode"));
            item.put("etaxinvoiceno", deducItem.get("etaxinvoiceno"));
            item.put("deductioninvoiceno", deducItem.get("deductioninvoiceno"));
            item.put("evidenceno", deducItem.get("evidenceno"));
            item.put("evidenceamount", deducItem.get("evidenceamount"));
            item.put("deductionamount", deducItem.get("deductionamount"));
            item.put("deductionedamount", deducItem.get("deductionedamount"));
            item.put("deductionremark", deducItem.get("deductionremark"));
            item.put("orievidenceamount", deducItem.get("orievidenceamount"));
            item.put("evidencetype", deducItem.get("evidencetype"));
            deducArray.add(item);
        }
        return deducArray;
    }

    /**
     * 显示尾差额
     *
     * @param view
     * @param fid
     * @return
     */
    private static BigDecimal showTaxDiff(IFormView view, Object fid) {
        // Sums the tax deviation of the source-bill item rows that were turned into this invoice.
        BigDecimal taxDiff = BigDecimal.ZERO;//尾差额
        // Relation rows link this invoice (tbillid) to source bills (sbillid) and their detail
        // rows (sdetailid).
        QFilter filter = new QFilter("tbillid", "=", fid);
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation", true), filter.toArray());
        // With no relation rows the result is zero and the panel's visibility is left as it was.
        if (relations.length > 0) {
            // The source-bill ids are collected with duplicates; one bill can appear once per
            // linked detail row.
            Object[] sourceKey = Arrays.stream(relations).map(original -> original.getLong("sbillid")).collect(Collectors.toList()).toArray();
            List<Long> itemsId = Arrays.stream(relations).map(item -> item.getLong("sdetailid")).collect(Collectors.toList());
            DynamicObject[] sourceData = BusinessDataServiceHelper.load(sourceKey, EntityMetadataCache.getDataEntityType("sim_original_bill"));
            List<DynamicObject> items = Lists.newArrayListWithCapacity(sourceData.length);
            // Flattens all item rows of all loaded source bills, then keeps only the ones named in
            // sdetailid.
            Arrays.stream(sourceData).map(originalBill -> originalBill.getDynamicObjectCollection("sim_original_bill_item")).forEach(items::addAll);
            List<DynamicObject> diffs = items.stream().filter(o -> itemsId.contains(o.getLong("id"))).collect(Collectors.toList());
            // Example: two linked rows with deviations -0.01 and 0.03 give 0.02.
            taxDiff = diffs.stream().map(diff -> diff.getBigDecimal("taxdeviation")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Any non-zero sum, positive or negative, shows the panel.
            if (taxDiff.abs().compareTo(BigDecimal.ZERO) > 0) {
                view.setVisible(Boolean.TRUE, "taxdiffflex");
                // The unformatted sum is cached, for example 0.02 or -0.1, while the label uses
                // two decimals.
                view.getPageCache().put("tempTaxDiff", taxDiff.stripTrailingZeros().toPlainString());
                // DecimalFormat rounds half-even by default, so the text may differ from the
                // cached value beyond two decimals.
                DecimalFormat df = new DecimalFormat("0.00");
                view.getModel().setValue("taxdiff", String.format(ResManager.loadKDString("业务单据税额尾差：%1$s。",
                        "CreateInvoiceWaitControl_5", "imc-sim-service"), df.format(taxDiff.stripTrailingZeros())));
            } else {
                view.setVisible(Boolean.FALSE, "taxdiffflex");
            }
        }
        return taxDiff;
    }

    /**
     * 查询红票，解析处负数发票信息
     *
     * @param plugin
     * @param waitInvoiceDynamicObject
     */
    private static void initBatchViewRedInvoice(AbstractFormPlugin plugin, DynamicObject waitInvoiceDynamicObject) {
        // A red invoice keeps its bill number editable even in view mode.
        plugin.getView().setEnable(Boolean.TRUE, new String[]{"billno"});
        String originalCode = waitInvoiceDynamicObject.getString("originalinvoicecode");
        String originalNo = waitInvoiceDynamicObject.getString("originalinvoiceno");
        // Looks up the original positive invoice by its code and number to get its difference-tax
        // data.
        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalCode, originalNo);
        DynamicObject originalDynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,taxedtype,deduction,originalinvoicetype",
                qFilter.toArray());
        String templateRemark;
        // When the original is found, its deduction and original invoice type are copied into the
        // model whatever its tax type.
        if (originalDynamicObject != null) {
            String taxedType = originalDynamicObject.getString("taxedtype");
            plugin.getView().getModel().setValue("deduction", originalDynamicObject.get("deduction"));
            plugin.getView().getModel().setValue("originalinvoicetype", originalDynamicObject.get("originalinvoicetype"));
            // An original with flag "2" gets the deduction amount in front of the code and number
            // text.
            if ("2".equals(taxedType)) {
                templateRemark = String.format("差额征税：%1$s。对应正数发票代码:%2$s号码:%3$s ", originalDynamicObject.get("deduction"), originalCode, originalNo);
            } else {
                templateRemark = String.format("对应正数发票代码:%1$s号码:%2$s ", originalCode, originalNo);
            }
        } else {
            // When no original is found, the remark still names the code and number stored on the
            // red record.
            templateRemark = String.format("对应正数发票代码:%1$s号码:%2$s ", originalCode, originalNo);
        }
        // The remark is written to redremark only if the record's remark does not already contain
        // it, so it is not added twice.
        if (!waitInvoiceDynamicObject.getString("remark").contains(templateRemark)) {
            plugin.getView().getModel().setValue("redremark", templateRemark);
        }
        plugin.getView().setEnable(Boolean.FALSE, new String[]{"issuetype"});
        plugin.getView().setEnable(Boolean.FALSE, new String[]{"taxedtype"});

        // Caches the record's inventory mark under qdhp for later red-invoice handlers.
        plugin.getView().getPageCache().put("qdhp", waitInvoiceDynamicObject.getString("inventorymark"));

    }

    /**
     * 获取批拆发票商品区view
     *
     * @param invoiceBatchDynamicObject - View中商品区数据
     * @return
     */
    public static JSONArray getBatchItemInitCustomView(DynamicObject invoiceBatchDynamicObject) {
        // Builds one JSON row per item for the item grid, using the grid's short keys.
        DynamicObjectCollection batchItems = invoiceBatchDynamicObject.getDynamicObjectCollection("items");
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < batchItems.size(); i++) {
            DynamicObject itemDynamicObject = batchItems.get(i);
            JSONObject jsonItem = new JSONObject();
            // The primary key is stored as a string; batchEditBuildInvoiceDynamicObject compares
            // it as a string to match rows on save.
            jsonItem.put("id", itemDynamicObject.getPkValue().toString());
            String mergeCode = itemDynamicObject.getString("goodscode");
            jsonItem.put("spbm", mergeCode);
            //商品编码对应的税收分类编码
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(mergeCode);
            String goodsName = itemDynamicObject.getString("goodsname");

            //价外费用明细且发票金额为负
            if (BillConstant.TIP_ITEM_DETAIL.equals(goodsName) && BigDecimalUtil.lessZero(invoiceBatchDynamicObject.getBigDecimal("invoiceamount"))) {
                jsonItem.put("spmc", "");
            } else {
                if (taxClassCode == null) {
                    // Any other row whose goods code has no tax class entry stops the whole build
                    // with an error.
                    throw new KDBizException(ResManager.loadKDString("批量数据商品编码不存在", "CreateInvoiceWaitControl_3", "imc-sim-service"));
                }
                String simpleName = taxClassCode.getString("simplename");
                // The short name is wrapped in asterisks and put in front of the goods name unless
                // already there; "*X*" and "pen" give "*X*pen".
                simpleName = String.format("*%s*", simpleName);
                jsonItem.put("spmc", simpleName);
                if (!goodsName.contains(simpleName)) {
                    goodsName = simpleName + goodsName;
                }
            }

            jsonItem.put("xmmc", goodsName);
            jsonItem.put("xmlx", itemDynamicObject.get("rowtype"));
            jsonItem.put("xmdw", itemDynamicObject.get("unit"));
            String yhzcbs = itemDynamicObject.getString("taxpremark");
            String yhzcnr = itemDynamicObject.getString("zzstsgl");

            String slText = itemDynamicObject.getString("taxrate");
            // Normalises the rate text so it matches a drop-down option: "0.1" becomes "0.10", and
            // "0", "0.0" or "0.00" become "0.00Z3".
            if ("0.1".equals(slText)) {
                slText = "0.10";
            } else if ("0.00".equals(slText) || "0.0".equals(slText) || "0".equals(slText)) {
                slText = "0.00Z3";
            }
            jsonItem.put("slText", slText);//防止下拉框取不到值
            // The numeric rate uses "0" for the "0.00Z3" code and the rate text otherwise; the
            // preferential branches below change only slText.
            jsonItem.put("sl", "0.00Z3".equals(slText) ? "0" : slText);
            // Flag "1" marks a preferential policy: the policy text picks a coded zero rate (Z0,
            // Z1, Z2) or a simple-levy rate. Only the levy rates and unknown texts keep the policy
            // text in zzstsgl.
            if ("1".equals(yhzcbs)) {
                if ("出口退税".equals(yhzcnr) || "出口零税".equals(yhzcnr)) {
                    // Example: a taxrate of "0" with export refund gives slText "0.00Z0" while sl
                    // stays "0".
                    jsonItem.put("slText", "0.00Z0");
                } else if ("免税".equals(yhzcnr)) {
                    jsonItem.put("slText", "0.00Z1");
                } else if ("不征税".equals(yhzcnr)) {
                    jsonItem.put("slText", "0.00Z2");
                } else if ("按3%简易征收".equals(yhzcnr)) {
                    jsonItem.put("slText", "0.03");
                    jsonItem.put("zzstsgl", yhzcnr);
                } else if ("按5%简易征收减按1.5%计征".equals(yhzcnr)) {
                    jsonItem.put("slText", "0.015");
                    jsonItem.put("zzstsgl", yhzcnr);
                } else if ("按5%简易征收".equals(yhzcnr)) {
                    jsonItem.put("slText", "0.05");
                    jsonItem.put("zzstsgl", yhzcnr);
                } else {
                    jsonItem.put("zzstsgl", yhzcnr);
                }
            } else {
                // Without the preferential flag the policy text is blanked.
                jsonItem.put("zzstsgl", "");
            }
            //==========初始化明细行 start===========
            jsonItem.put("ggxh", itemDynamicObject.get("specification"));
            // The invoice-level deduction is repeated on every row.
            jsonItem.put("kce", invoiceBatchDynamicObject.get("deduction"));
            jsonItem.put("se", String.valueOf(itemDynamicObject.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP)));
            // Rounding mode 4 is BigDecimal's legacy ROUND_HALF_UP, the same rule as the tax line
            // above.
            jsonItem.put("xmje", itemDynamicObject.getBigDecimal("amount").setScale(2, 4).toString());
            jsonItem.put("xmjehs", itemDynamicObject.getBigDecimal("taxamount").setScale(2, 4).toString());
            BigDecimal num = itemDynamicObject.getBigDecimal("num");
            // A zero quantity is shown as blank; otherwise trailing zeros are dropped, so 2.500000
            // becomes 2.5 and 100.00 becomes 100.
            jsonItem.put("xmsl", BigDecimal.ZERO.compareTo(num) == 0 ? "" : new BigDecimal(num.stripTrailingZeros().toPlainString()));
            BigDecimal unitPriceBigDecimal = itemDynamicObject.getBigDecimal("unitprice");
            // A zero unit price blanks both price columns; otherwise the pre-tax and tax-inclusive
            // prices are both copied.
            if (BigDecimal.ZERO.compareTo(unitPriceBigDecimal) != 0) {
                jsonItem.put("xmdj", itemDynamicObject.getBigDecimal("unitprice"));
                jsonItem.put("xmdjhs", itemDynamicObject.getBigDecimal("taxunitprice"));
            } else {
                jsonItem.put("xmdj", "");
                jsonItem.put("xmdjhs", "");
            }
            jsonItem.put("billsourceid", itemDynamicObject.getString("billsourceid"));
            //==========初始化明细行 end===========
            jsonArray.add(jsonItem);
        }
        return jsonArray;
    }

    /**
     * 批量发票-编辑 保存
     *
     * @param plugin
     */
    public void batchEditSave(AbstractFormPlugin plugin) {
        try {//加载批量发票实体
            // The record id comes from the page cache key invoiceBatchFid, which must hold a
            // number for Long.valueOf.
            DynamicObject waitInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle(
                    Long.valueOf(plugin.getPageCache().get("invoiceBatchFid")), "sim_vatinvoice");
            // Type 0 copies the page data into the record and saves it before returning.
            batchEditBuildInvoiceDynamicObject(plugin, plugin.getView(), waitInvoiceDynamicObject, 0);
            plugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CreateInvoiceWaitControl_4", "imc-sim-service"));
            // Success is shown and the form refreshed only after the save returned; the device and
            // buyer property fields are then locked again.
            plugin.getView().invokeOperation("refresh");
            plugin.getView().setEnable(Boolean.FALSE, new String[]{"jqbh"});
            plugin.getView().setEnable(Boolean.FALSE, new String[]{"terminalno"});
            plugin.getView().setEnable(Boolean.FALSE, new String[]{"buyerproperty"});
        } catch (MsgException e) {
            // Only MsgException is turned into a notice here; other exceptions leave this method.
            plugin.getView().showErrorNotification(e.getErrorMsg());
        }
    }


    /**
     * 根据视图数据，构造批拆发票DynamicObject  保存结构
     *
     * @param plugin                   plugin
     * @param view                     view
     * @param waitInvoiceDynamicObject - 加载的实体数据
     * @param type                     0 保存，直接保存全部内容 ； 1新增清单
     * @return 批拆发票DynamicObject
     */
    public static DynamicObject batchEditBuildInvoiceDynamicObject(AbstractFormPlugin plugin, IFormView view,
                                                                   DynamicObject waitInvoiceDynamicObject, int type) {
        // Type 1 only checks and rebuilds the inventory (extra) rows on the given object and
        // returns it, without copying view data or saving. Any other type takes the full save
        // path.
        if (type == 1) {
            String errMsg = InvoiceCheckService.checkParams(waitInvoiceDynamicObject, false);
            if (!StringUtils.isBlank(errMsg)) {
                throw new MsgException(errMsg);
            }
            //组装清单发票明细  warp-items
            ViewBuildInvoiceHelper.rebuildExtraItems(plugin.getView(), waitInvoiceDynamicObject);
            String errorMsg = InvoiceCheckService.checkExtraItems(waitInvoiceDynamicObject);
            if (!StringUtils.isEmpty(errorMsg)) {
                throw new MsgException(errorMsg);
            }
            // warp inventorymark
            String itemJsonArray = plugin.getPageCache().get("issueItemData");
            // With no cached page items the inventory mark on the object is left unchanged.
            if (itemJsonArray != null) {
                JSONArray itemJSONArray = JSON.parseArray(itemJsonArray);
                setInventoryRemark(view, waitInvoiceDynamicObject, itemJSONArray);
            }
            return waitInvoiceDynamicObject;
        }
        //获取当前页面的商品明细
        String itemJsonArray = plugin.getPageCache().get("issueItemData");
        //保存发票主数据
        updateWaitInvoiceMainData(plugin, view, waitInvoiceDynamicObject, itemJsonArray);
        // The main fields were already copied above, so the items collection here is the loaded
        // one, not yet changed.
        DynamicObjectCollection waitInvoiceItems = waitInvoiceDynamicObject.getDynamicObjectCollection("items");
        JSONArray itemJSONArray = JSONArray.parseArray(itemJsonArray);
        Object[] storedItemPks = null;
        //购方类型为1时，删除发票明细所有的商品后重建
        if ("1".equals(waitInvoiceDynamicObject.get("buyertype"))) {
            storedItemPks = waitInvoiceItems.stream().map(DataEntityBase::getPkValue).toArray();
            waitInvoiceItems.clear();
            for (int i = 0; i < itemJSONArray.size(); i++) {
                // New rows get no explicit id here; each takes its position i in the page list.
                ViewBuildInvoiceHelper.buildItemData(i, waitInvoiceItems.addNew(), (JSONObject) itemJSONArray.get(i));
            }
        } else {//刷新的发票明细
            HashSet<Object> allItemPkSet = new HashSet<>();
            // Other buyer types merge: a page row whose id matches a stored row updates it in
            // place, and any other page row becomes a new row.
            for (int i = 0; i < itemJSONArray.size(); i++) {
                JSONObject jsonItem = (JSONObject) itemJSONArray.get(i);
                boolean isUpdate = false;

                for (DynamicObject waitInvoiceItem : waitInvoiceItems) {
                    // The page row id is compared as a string, as written by
                    // getBatchItemInitCustomView.
                    if (waitInvoiceItem.getPkValue().toString().equals(jsonItem.get("id"))) {
                        allItemPkSet.add(waitInvoiceItem.getPkValue());
                        ViewBuildInvoiceHelper.buildItemData(i, waitInvoiceItem, jsonItem);
                        isUpdate = true;
                    }
                }

                if (!isUpdate) {
                    // A new row gets a generated global id at once, so the removal step below can
                    // recognise it as kept.
                    long globalLongId = DBServiceHelper.genGlobalLongId();
                    DynamicObject newItem = waitInvoiceItems.addNew();
                    ViewBuildInvoiceHelper.buildItemData(i, newItem, jsonItem);
                    newItem.set("id", globalLongId);
                    allItemPkSet.add(globalLongId);
                }

            }

            // Stored rows whose id is not in the page list were deleted by the user and are
            // dropped from the collection.
            waitInvoiceItems.removeIf(item -> !allItemPkSet.contains(item.getPkValue()));
        }


        //处理差额征税数据
        ViewBuildInvoiceHelper.dealCEZSItems(plugin, waitInvoiceDynamicObject);
        //处理货运明细数据
        ViewBuildInvoiceHelper.dealFreightItems(plugin, waitInvoiceDynamicObject);
        //处理差旅明细数据
        ViewBuildInvoiceHelper.dealTravelrItems(plugin, waitInvoiceDynamicObject);
        //处理车船税明细数据
        ViewBuildInvoiceHelper.dealVesselShipItems(plugin, waitInvoiceDynamicObject);
        //房地产销售数据
        ViewBuildInvoiceHelper.dealEstateSale(plugin, waitInvoiceDynamicObject);
        //设置是否勾选清单发票
        setInventoryRemark(view, waitInvoiceDynamicObject, itemJSONArray);

        //组装清单发票明细 warpe-items
        ViewBuildInvoiceHelper.rebuildExtraItems(plugin.getView(), waitInvoiceDynamicObject);

        // A failed inventory check stops before saving, so nothing is written and the old rows
        // stay.
        String errorMsg = InvoiceCheckService.checkExtraItems(waitInvoiceDynamicObject);
        if (!StringUtils.isEmpty(errorMsg)) {
            throw new MsgException(errorMsg);
        }

        //保存
        ImcSaveServiceHelper.save(waitInvoiceDynamicObject);
        // Old rows of a buyer type "1" rebuild are deleted only after the save returned; if the
        // save throws, they remain stored.
        if (storedItemPks != null) {
            DeleteServiceHelper.delete(waitInvoiceItems.getDynamicObjectType(), storedItemPks);
        }
        return waitInvoiceDynamicObject;
    }


    private static void setInventoryRemark(IFormView view, DynamicObject waitInvoiceDynamicObject, JSONArray itemJSONArray) {
        String inventoryMark = null;
        try {
            // If the model has no inventorymark field or reading it fails, the object is left
            // untouched, including the row-count rule below.
            inventoryMark = (String) view.getModel().getValue("inventorymark");
        } catch (Exception e) {
            return;
        }
        // More than eight item rows forces the inventory mark to "1"; nine rows give "1", while
        // eight keep the view's value.
        if (itemJSONArray.size() > 8) {
            inventoryMark = "1";
        }
        waitInvoiceDynamicObject.set("inventorymark", inventoryMark);
    }

    /**
     * 删除发票明细所有的商品，并按页面明细重建
     *
     * @param waitInvoiceDynamicObject
     * @param waitInvoiceItems
     * @param itemJSONArray
     */
    public static void deleteInvoiceItem(DynamicObject waitInvoiceDynamicObject, DynamicObjectCollection waitInvoiceItems, JSONArray itemJSONArray) {
        // The stored rows are deleted here, before any save. The
        // rebuilt rows get no explicit id.
        DeleteServiceHelper.delete(waitInvoiceItems.getDynamicObjectType(), waitInvoiceItems.stream()
                .map(DataEntityBase::getPkValue).toArray());
        // Rows are cleared from the given collection and added to the invoice's items collection,
        // so both are expected to be the same collection.
        DynamicObjectCollection dynamicObjectCollection = waitInvoiceDynamicObject.getDynamicObjectCollection("items");
        waitInvoiceItems.clear();
        for (int i = 0; i < itemJSONArray.size(); i++) {
            JSONObject jsonItem = (JSONObject) itemJSONArray.get(i);
            // Each rebuilt row takes its position i in the page list, as in the save path.
            ViewBuildInvoiceHelper.buildItemData(i, dynamicObjectCollection.addNew(), jsonItem);
        }
    }

    /**
     * 主数据 刷新至DynamicObject
     *
     * @param plugin                   plugin
     * @param view                     view
     * @param waitInvoiceDynamicObject Dynamic
     * @param itemJsonArray            当前页面的商品明细
     */
    public static void updateWaitInvoiceMainData(AbstractFormPlugin plugin, IFormView view,
                                                 DynamicObject waitInvoiceDynamicObject, String itemJsonArray) {
        //构造当前页面发票Dynamic
        ViewBuildInvoiceHelper viewBuildInvoiceHelper = new ViewBuildInvoiceHelper();
        // Builds a separate invoice object from the current view and page item JSON; only its
        // header fields are copied below.
        DynamicObject buildInvoiceDynamicObjectByView = viewBuildInvoiceHelper.
                buildInvoiceByView(plugin, view, itemJsonArray, "sim_vatinvoice");

        // The view-built object is discarded after the copy; it is not saved.
        updateInvMainData(view, waitInvoiceDynamicObject, buildInvoiceDynamicObjectByView);
    }


    /**
     * 主数据 刷新至DynamicObject（通过页面刷新DynamicObject）
     *
     * @param view                            view
     * @param waitInvoiceDynamicObject        Dynamic
     * @param buildInvoiceDynamicObjectByView 当前页面发票转换成Dynamic
     */
    public static void updateInvMainData(IFormView view, DynamicObject waitInvoiceDynamicObject,
                                         DynamicObject buildInvoiceDynamicObjectByView) {
        // Only the fields listed here are refreshed; others, such as issuetype, taxedtype and
        // salertaxno, keep their loaded values.
        waitInvoiceDynamicObject.set("invoiceamount", buildInvoiceDynamicObjectByView.get("invoiceamount"));
        waitInvoiceDynamicObject.set("totaltax", buildInvoiceDynamicObjectByView.get("totaltax"));
        waitInvoiceDynamicObject.set("totalamount", buildInvoiceDynamicObjectByView.get("totalamount"));
        waitInvoiceDynamicObject.set("buyername", buildInvoiceDynamicObjectByView.get("buyername"));
        waitInvoiceDynamicObject.set("buyertaxno", buildInvoiceDynamicObjectByView.get("buyertaxno"));
        waitInvoiceDynamicObject.set("buyeraddr", buildInvoiceDynamicObjectByView.get("buyeraddr"));
        waitInvoiceDynamicObject.set("buyerbank", buildInvoiceDynamicObjectByView.get("buyerbank"));
        waitInvoiceDynamicObject.set("buyerphone", buildInvoiceDynamicObjectByView.get("buyerphone"));
        waitInvoiceDynamicObject.set("buyeremail", buildInvoiceDynamicObjectByView.get("buyeremail"));
        waitInvoiceDynamicObject.set("saleraddr", buildInvoiceDynamicObjectByView.get("saleraddr"));
        waitInvoiceDynamicObject.set("salerbank", buildInvoiceDynamicObjectByView.get("salerbank"));
        waitInvoiceDynamicObject.set("remark", buildInvoiceDynamicObjectByView.get("remark"));
        waitInvoiceDynamicObject.set("jqbh", buildInvoiceDynamicObjectByView.get("jqbh"));
        //开户银行
        waitInvoiceDynamicObject.set("account", buildInvoiceDynamicObjectByView.get("account"));
        //房地产销售
        waitInvoiceDynamicObject.set("simpleaddress", buildInvoiceDynamicObjectByView.get("simpleaddress"));
        waitInvoiceDynamicObject.set("detailaddress", buildInvoiceDynamicObjectByView.get("detailaddress"));
        waitInvoiceDynamicObject.set("crosscitysign", buildInvoiceDynamicObjectByView.get("crosscitysign"));
        waitInvoiceDynamicObject.set("areaunit", buildInvoiceDynamicObjectByView.get("areaunit"));
        waitInvoiceDynamicObject.set("startleasedate", buildInvoiceDynamicObjectByView.get("startleasedate"));
        waitInvoiceDynamicObject.set("endleasedate", buildInvoiceDynamicObjectByView.get("endleasedate"));
        waitInvoiceDynamicObject.set("buildingname", buildInvoiceDynamicObjectByView.get("buildingname"));
        waitInvoiceDynamicObject.set("landtaxno", buildInvoiceDynamicObjectByView.get("landtaxno"));
        waitInvoiceDynamicObject.set("estateid", buildInvoiceDynamicObjectByView.get("estateid"));
        // 终端编号
        waitInvoiceDynamicObject.set("terminalno", buildInvoiceDynamicObjectByView.get("terminalno"));
        //发票类型
        waitInvoiceDynamicObject.set("invoicetype", buildInvoiceDynamicObjectByView.get("invoicetype"));
        //单据编号、开票人、复核人、收款人
        waitInvoiceDynamicObject.set("billno", view.getModel().getValue("billno"));
        // The bill number, drawer, reviewer, payee and buyer property come straight from the model
        // instead of the view-built object.
        waitInvoiceDynamicObject.set("drawer", view.getModel().getValue("drawer"));
        waitInvoiceDynamicObject.set("reviewer", view.getModel().getValue("reviewer"));
        waitInvoiceDynamicObject.set("payee", view.getModel().getValue("payee"));

        waitInvoiceDynamicObject.set("buyerproperty", view.getModel().getValue("buyerproperty"));
    }


}
