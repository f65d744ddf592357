/*
 * Fills the lines of an original bill form (entry sim_original_bill_item) from red info records or
 * from the remaining red balances of VAT invoices, and removes such lines again. copyRedInfo loads
 * red info records by code and hands them to copyRedInfoDetail; copyVatInvoiceDetail rebuilds the
 * lines from invoice lines, folding discount lines into the product line before them. Both fill
 * paths build each line through getNewEntryRow and set FILL_COPY_INFO in the page cache while they
 * run. Each copied line keeps its source code in sourceinfocode, and a blank code marks a manual
 * line. The ITEM_TYPE cache value and checkItemFrom decide whether a fill is skipped.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.BillConstant;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * All members are static and take the calling form plugin; the state they share lives in that
 * plugin's view model and page cache.
 */
public class OriginalBillPluginCopyRedInfoControl {

    /**
     * 标记明细正在自动带出
     */
    public static final String FILL_COPY_INFO = "fillCopyInfo";

    private static final Log LOGGER = LogFactory.getLog(OriginalBillPluginCopyRedInfoControl.class);


    /**
     * Page cache key that copyRedInfo sets to FROM_RED_INFO at its end; isFromRedInfo and
     * isFromInvoice compare its value, and a blank value counts as neither source.
     */
    public static final String ITEM_TYPE = "itemType";
    /**
     * 从红字带出
     */
    public static final String FROM_RED_INFO = "fromRedInfo";

    /**
     * 从增值税发票带出
     */
    public static final String FROM_INVOICE = "fromInvoice";

    /**
     * Replaces all bill lines with the lines of the given invoices that still carry a red balance,
     * negated, and records each invoice number as the line's sourceinfocode. Nothing is done if
     * the lines came from red info or if any manual line exists.
     */
    public static void copyVatInvoiceDetail(AbstractFormPlugin that, DynamicObject[] vatInvoices) {
        if (isFromRedInfo(that)) {
            return;
        }
        if (checkItemFrom(that)) {
            return;
        }
        // The flag is set before the lines are deleted and is removed in the finally block, so it
        // is cleared even when a line fails to build.
        that.getPageCache().put(OriginalBillPluginCopyRedInfoControl.FILL_COPY_INFO, "1");
        try {
            // checkItemFrom has already returned false, so every line removed here was copied
            // earlier and no manual input is lost.
            that.getView().getModel().deleteEntryData("sim_original_bill_item");
            IFormView view = that.getView();
            // These three values are declared outside the invoice loop, so a discount line may
            // still refer to the last row, red balance state or skip flag left by the previous
            // invoice.
            Integer lastRow = null;
            boolean lastRedRemainAmountExist = true;
            boolean isContinue = false;
            for (DynamicObject vatInvoice : vatInvoices) {
                DynamicObjectCollection items = vatInvoice.getDynamicObjectCollection("items");
                QFilter qFilter = new QFilter("id", "=", vatInvoice.getLong("id"));
                qFilter.and("items.seq", "=", 0);
                // True when the invoice has a line with seq 0; getNewEntryRow then adds one to
                // each seq so originalseq starts at 1.
                boolean startZero = QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
                int itemsSize = items.size();
                //判断当前所有明细行都没有红字余额(明细行可能为空，全部明细行为0直接带出)
                boolean isRedAmountNotAllZero = false;
                for (DynamicObject item : items) {
                    if ((item.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) != 0)) {
                        isRedAmountNotAllZero = true;
                        break;
                    }
                }
                for (int i = 0; i < itemsSize; i++) {
                    DynamicObject infoItem = (DynamicObject) items.get(i);
                    // A line is copied when its remaining red amount is non-zero. If every line's
                    // remaining amount is zero, a line is copied when its amount differs from
                    // zero. Example: remaining amounts 0 and 0 with amounts 50 and 0 copy only the
                    // first line.
                    if ((infoItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) != 0) ||
                            (!isRedAmountNotAllZero && infoItem.getBigDecimal("itemremainredamount")
                                    .compareTo(infoItem.getBigDecimal("amount")) != 0)) {
                        if ("1".equals(infoItem.getString("rowtype"))) {
                            // This discount line belongs to a product line skipped as fully
                            // discounted, so it is skipped too and the flag is reset for the next
                            // pair.
                            if (isContinue) {
                                isContinue = false;
                            } else {
                                // For invoices that are not all-electronic, the discount is folded
                                // into the last created row only when the product line before it
                                // had no remaining red amount.
                                if (!InvoiceUtils.isAllEInvoice(vatInvoice.getString("invoicetype"))
                                        && !lastRedRemainAmountExist) {
                                    setDiscountItem(view, lastRow, infoItem);
                                }
                            }
                        } else {
                            // Saved for the discount line that may follow, which reads it in the
                            // branch above.
                            lastRedRemainAmountExist = infoItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) != 0;
                            if (i + 1 < itemsSize) {
                                DynamicObject nextRow = (DynamicObject) items.get(i + 1);
                                String nextRowType = nextRow.getString("rowtype");
                                if ("1".equals(nextRowType)) {
                                    BigDecimal nextAmount = nextRow.getBigDecimal("amount");
                                    BigDecimal amount = infoItem.getBigDecimal("amount");
                                    // A product line whose next line is a discount of the same
                                    // absolute amount nets to zero. Example: amount 100 followed
                                    // by a discount of -100 skips both lines, and isContinue makes
                                    // the discount line skip as well.
                                    if (nextAmount.abs().compareTo(amount.abs()) == 0) {
                                        isContinue = true;
                                        continue;
                                    }
                                }
                            }
                            int newEntryRow = OriginalBillPluginCopyRedInfoControl.getNewEntryRow(that, view, infoItem, true, startZero, items);
                            view.getModel().setValue("sourceinfocode", vatInvoice.getString("invoiceno"), newEntryRow);
                            lastRow = newEntryRow;
                        }
                    }
                }
            }

        } finally {
            that.getPageCache().remove(OriginalBillPluginCopyRedInfoControl.FILL_COPY_INFO);
        }
        // Runs only when the fill ends without an exception, and asks the client to call back
        // updateBillTotalAmount with a delay of 100.
        that.getView().addClientCallBack("updateBillTotalAmount", 100);
    }

    /**
     * Subtracts a discount line's amount, tax-inclusive amount and tax from the row at lastRow,
     * then sets that row's remaining values and unit prices from the results. Example: a row
     * amount of 100 minus a discount amount of 10 leaves 90.
     */
    private static void setDiscountItem(IFormView view, Integer lastRow, DynamicObject discountItem) {
        // A null lastRow means no product row has been created before this discount line, so the
        // fill stops with a business error.
        if (null == lastRow) {
            throw new KDBizException(ResManager.loadKDString("第一行不能是“折扣行”。", "OriginalBillPluginCopyRedInfoControl_0",
                    "imc-sim-service", new Object[0]));
        }
        BigDecimal discountAmount = discountItem.getBigDecimal("amount");
        BigDecimal discountTaxAmount = discountItem.getBigDecimal("taxamount");
        BigDecimal discountTax = discountItem.getBigDecimal("tax");
        BigDecimal lastRowAmount = (BigDecimal) view.getModel().getValue("amount", lastRow);
        BigDecimal lastRowTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", lastRow);
        BigDecimal lastRowTax = (BigDecimal) view.getModel().getValue("tax", lastRow);
        BigDecimal num = (BigDecimal) view.getModel().getValue("num", lastRow);
        view.getModel().setValue("amount", lastRowAmount.subtract(discountAmount), lastRow);
        view.getModel().setValue("taxamount", lastRowTaxAmount.subtract(discountTaxAmount), lastRow);
        view.getModel().setValue("tax", lastRowTax.subtract(discountTax), lastRow);

        Object hsbz = view.getModel().getValue("hsbz");
        BigDecimal remainvalidamount;
        // With hsbz equal to "1" the remaining valid amount is the tax-inclusive amount; otherwise
        // it is the amount without tax.
        if ("1".equals(hsbz)) {
            remainvalidamount = lastRowTaxAmount.subtract(discountTaxAmount);
        } else {
            remainvalidamount = lastRowAmount.subtract(discountAmount);
        }
        view.getModel().setValue("remainvalidamount", remainvalidamount, lastRow);
        view.getModel().setValue("remainvalidtax", lastRowTax.subtract(discountTax), lastRow);
        // Unit prices are recalculated only when BigDecimalUtil.compareZero(num) is false. The
        // all-electronic flag, taken from the invoice type or iselepaper, is passed to
        // PriceHelper.calcPriceOrNum.
        if (!BigDecimalUtil.compareZero(num)) {
            Object invoiceType = view.getModel().getValue("invoicetype");
            Object isElePaper = view.getModel().getValue("iselepaper");
            boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(isElePaper);
            BigDecimal unitprice = PriceHelper.calcPriceOrNum(lastRowAmount.subtract(discountAmount), num, isAllEle);
            BigDecimal taxunitprice = PriceHelper.calcPriceOrNum(lastRowTaxAmount.subtract(discountTaxAmount), num, isAllEle);
            view.getModel().setValue("unitprice", unitprice, lastRow);
            view.getModel().setValue("taxunitprice", taxunitprice, lastRow);
        }
    }

    /**
     * Syncs the lines with the comma-separated red info codes. It deletes copied lines whose code
     * is not in the list, then appends the lines of the given records that are not already
     * present. Example: lines from codes A and B with infoCode "A,C" deletes B's lines, keeps A's
     * and appends C's.
     */
    public static void copyRedInfoDetail(AbstractFormPlugin that, DynamicObject[] redInfoArray, String infoCode) {
        that.getPageCache().put(OriginalBillPluginCopyRedInfoControl.FILL_COPY_INFO, "1");
        try {
            DynamicObjectCollection entryEntity =
                    that.getView().getModel().getEntryEntity("sim_original_bill_item");
            // Detail ids are collected from every line before any deletion, so the lines of kept
            // records are matched by id and not appended twice.
            List<String> itemIds = new ArrayList<>(entryEntity.size());
            List<Integer> indexs = new ArrayList<>(entryEntity.size());
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject item = (DynamicObject) entryEntity.get(i);
                itemIds.add(item.getString("sourceinfodetailid"));
                // Each code of the comma-separated infoCode string is matched exactly.
                if (StringUtils.isNotBlank(item.getString("sourceinfocode")) && !Arrays.asList(infoCode.split(",")).contains(item.getString("sourceinfocode"))) {
                    indexs.add(i);
                }
            }
            that.getView().getModel().deleteEntryRows("sim_original_bill_item",
                    indexs.stream().mapToInt(v -> v).toArray());
            IFormView view = that.getView();
            for (DynamicObject redInfo : redInfoArray) {
                DynamicObjectCollection items = redInfo.getDynamicObjectCollection("items");
                for (DynamicObject infoItem : items) {
                    if (itemIds.contains(infoItem.getString("id"))) {
                        continue;
                    }
                    // Red info lines are copied with their own values, without negation, since
                    // isBlueInvoice is false.
                    int newEntryRow = OriginalBillPluginCopyRedInfoControl.getNewEntryRow(that, view, infoItem, false, false, items);
                    view.getModel().setValue("sourceinfocode", redInfo.getString("infocode"), newEntryRow);
                }
            }
        } finally {
            that.getPageCache().remove(OriginalBillPluginCopyRedInfoControl.FILL_COPY_INFO);
        }
        that.getView().addClientCallBack("updateBillTotalAmount", 100);
    }

    /**
     * Appends one bill line built from an invoice or red info line and returns its row index. The
     * row is created only after the goods name is checked and parsed.
     */
    private static int getNewEntryRow(AbstractFormPlugin that, IFormView view, DynamicObject item,
                                      boolean isBlueInvoice, boolean startZero, DynamicObjectCollection items) {
        // A goods name equal to BillConstant.TIP_ITEM_DETAIL marks a list-style red info, whose
        // lines cannot be copied.
        String goodsName = item.getString("goodsname");
        if (BillConstant.TIP_ITEM_DETAIL.equals(goodsName)) {
            throw new KDBizException(ResManager.loadKDString("清单红字信息表无法带出明细。",
                    "OriginalBillPluginCopyRedInfoControl_1", "imc-sim-service"));
        }
        BigDecimal negativeOne = new BigDecimal("-1");
        String simpleName;
        try {
            // 商品名称形如 *简称*名称
            int index = goodsName.indexOf('*');
            int ent = goodsName.indexOf('*', index + 1);
            simpleName = goodsName.substring(index + 1, ent);
            goodsName = goodsName.substring(ent + 1);
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("清单红字信息表无法带出明细。",
                    "OriginalBillPluginCopyRedInfoControl_1", "imc-sim-service"));
        }
        // The row is created only after parsing succeeds, so a bad goods name leaves no empty row
        // behind.
        int newEntryRow = that.getView().getModel().createNewEntryRow("sim_original_bill_item");
        view.getModel().setValue("goodsname", goodsName, newEntryRow);

        long itemId = item.getLong("id");
        String goodsCode = item.getString("goodscode");
        view.getModel().setValue("goodscode", goodsCode, newEntryRow);
        DynamicObject taxClass = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
        view.getModel().setValue("taxratecodeid", taxClass, newEntryRow);
        view.getModel().setValue("goodssimplename", simpleName, newEntryRow);
        view.getModel().setValue("specification", item.getString("specification"), newEntryRow);
        view.getModel().setValue("unit", item.getString("unit"), newEntryRow);
        view.getModel().setValue("rowtype", OriginalBillPluginCopyRedInfoControl.castRowType(item.getString("rowtype")), newEntryRow);
        view.getModel().setValue("policycontants", item.getString("zzstsgl"), newEntryRow);
        view.getModel().setValue("policylogo", item.getString("taxpremark"), newEntryRow);
        // The policy text from zzstsgl is replaced by the ordinary zero-rate label when taxpremark
        // is "0" and the tax rate is zero.
        if ("0".equals(item.getString("taxpremark")) && item.getBigDecimal("taxrate").compareTo(BigDecimal.ZERO) == 0) {
            view.getModel().setValue("policycontants",
                    ResManager.loadKDString("普通零税率", "OriginalBillPluginCopyRedInfoControl_3", "imc-sim-service"), newEntryRow);
        }

        BigDecimal num;
        BigDecimal unitPrice;
        BigDecimal amount;
        BigDecimal tax;
        // Invoice lines contribute their remaining red quantity, price, amount and tax; red info
        // lines contribute their own values.
        if (isBlueInvoice) {
            num = item.getBigDecimal("itemremainrednum");
            unitPrice = item.getBigDecimal("redprice");
            amount = item.getBigDecimal("itemremainredamount");
            tax = item.getBigDecimal("itemremainredtax");
        } else {
            num = item.getBigDecimal("num");
            unitPrice = item.getBigDecimal("unitprice");
            amount = item.getBigDecimal("amount");
            tax = item.getBigDecimal("tax");
        }
        // For a blue invoice type that is not all-electronic and a zero amount, the original
        // amount is used and tax is amount times rate at two decimals. Example: 100 at 0.13 gives
        // 13.00. A zero quantity takes the original quantity, and the price is amount divided by
        // quantity at 16 decimals (100 over 4 gives 25).
        if (null != that.getView().getModel().getValue("blueinvoicetype")
                && !InvoiceUtils.isAllEInvoice(that.getView().getModel().getValue("blueinvoicetype").toString())
                && amount.compareTo(BigDecimal.ZERO) == 0) {
            amount = item.getBigDecimal("amount");
            tax = amount.multiply(item.getBigDecimal("taxrate")).setScale(2, RoundingMode.HALF_UP);
            if (num.compareTo(BigDecimal.ZERO) == 0) {
                BigDecimal oriNum = item.getBigDecimal("num");
                if (oriNum.compareTo(BigDecimal.ZERO) != 0) {
                    num = oriNum;
                    unitPrice = amount.divide(num, 16, RoundingMode.HALF_UP);
                } else {
                    num = BigDecimal.ZERO;
                    unitPrice = BigDecimalUtil.ZERO;
                }
            }
        }
        // 全电会有amount有值，num没值的情况，按金额/单价算红字数量
        if (null != that.getView().getModel().getValue("blueinvoicetype")
                && InvoiceUtils.isAllEInvoice(that.getView().getModel().getValue("blueinvoicetype").toString())
                && amount.compareTo(BigDecimal.ZERO) != 0
                && num.compareTo(BigDecimal.ZERO) == 0
                && item.getBigDecimal("num").compareTo(BigDecimal.ZERO) != 0) {
            // The red quantity comes back from InvoiceUtils.calculateRedNum as a string and is
            // parsed through a double.
            num = BigDecimal.valueOf(Double.parseDouble(InvoiceUtils.calculateRedNum(item, items)));
        }
        // These two checks run for every source type and fill whatever quantity or price is still
        // empty after the branches above.
        if (BigDecimalUtil.compareZero(num)) {
            num = BigDecimal.valueOf(Double.parseDouble(InvoiceUtils.calculateRedNum(item, items)));
        }
        if (BigDecimalUtil.compareZero(unitPrice)) {
            unitPrice = BigDecimal.valueOf(Double.parseDouble(InvoiceUtils.calculateRedPrice(item, items)));
        }
        // Example: amount 100 and tax 13 give 113. The tax-inclusive unit price is price times (1
        // + rate), so a price of 10 at 0.13 gives 11.30; it is computed before the sign change
        // below.
        BigDecimal taxAmount = amount.add(tax);
        BigDecimal taxUnitPrice = unitPrice.multiply(item.getBigDecimal("taxrate")).add(unitPrice);
        // Invoice lines are stored negated for the red bill, while unit prices stay positive. Only
        // invoice lines set originalseq and the vehicle and trip fields.
        if (isBlueInvoice) {
            num = num.multiply(negativeOne);
            amount = amount.multiply(negativeOne);
            taxAmount = taxAmount.multiply(negativeOne);
            tax = tax.multiply(negativeOne);
            if (startZero) {
                view.getModel().setValue("originalseq", item.getInt("seq") + 1, newEntryRow);
            } else {
                view.getModel().setValue("originalseq", item.getInt("seq"), newEntryRow);
            }
            view.getModel().setValue("vehplate", item.get("vehplate"), newEntryRow);
            view.getModel().setValue("vehicletypecode", item.get("vehicletypecode"), newEntryRow);
            view.getModel().setValue("vehicletypename", item.get("vehicletypename"), newEntryRow);
            view.getModel().setValue("startdate", item.get("startdate"), newEntryRow);
            view.getModel().setValue("enddate", item.get("enddate"), newEntryRow);
        }
        BigDecimal taxRate = item.getBigDecimal("taxrate");
        view.getModel().setValue("num", num, newEntryRow);
        view.getModel().setValue("unitprice", unitPrice, newEntryRow);
        view.getModel().setValue("taxunitprice", taxUnitPrice, newEntryRow);
        view.getModel().setValue("amount", amount, newEntryRow);
        view.getModel().setValue("taxamount", taxAmount, newEntryRow);
        view.getModel().setValue("taxrate", taxRate, newEntryRow);
        view.getModel().setValue("tax", tax, newEntryRow);
        Object hsbz = that.getView().getModel().getValue("hsbz");
        BigDecimal remainvalidamount;
        if ("1".equals(hsbz)) {
            remainvalidamount = taxAmount;
        } else {
            remainvalidamount = amount;
        }
        // The remaining valid values start equal to the line's own values, after negation, and
        // setDiscountItem later reduces them for a following discount.
        view.getModel().setValue("remainvalidnum", num, newEntryRow);
        view.getModel().setValue("remainvalidamount", remainvalidamount, newEntryRow);
        view.getModel().setValue("remainvalidtax", tax, newEntryRow);

        // The source line id stored here is what copyRedInfoDetail checks to avoid copying the
        // same line again.
        view.getModel().setValue("sourceinfodetailid", itemId, newEntryRow);
        return newEntryRow;
    }

    /**
     * Deletes every line with a non-blank sourceinfocode, meaning all copied lines, and keeps
     * manual lines.
     */
    public static void deleteRow(AbstractFormPlugin that) {
        DynamicObjectCollection entryEntity =
                that.getView().getModel().getEntryEntity("sim_original_bill_item");
        List<Integer> indexs = Lists.newArrayList();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject item = (DynamicObject) entryEntity.get(i);
            if (StringUtils.isNotBlank(item.getString("sourceinfocode"))) {
                indexs.add(i);
            }
        }
        int[] ints = indexs.stream().mapToInt(v -> v).toArray();
        that.getView().getModel().deleteEntryRows("sim_original_bill_item", ints);
    }

    /**
     * Maps the source row types "2", "0" and an empty string to "2" and returns any other value
     * unchanged, so "1" stays "1" and null stays null.
     */
    public static String castRowType(String redInfoRowType) {
        if ("2".equals(redInfoRowType)
                || "0".equals(redInfoRowType)
                || "".equals(redInfoRowType)) {
            return "2";
        }
        return redInfoRowType;
    }

    /**
     * Entry point when the red info code field changes. A blank code clears the lines copied from
     * red info, re-enables the goods fields and clears ITEM_TYPE, unless the page cache holds a
     * "fromCopy" value.
     */
    public static void copyRedInfo(AbstractFormPlugin plugin, String infoCode) {
        if (StringUtils.isBlank(infoCode)) {
            if (!StringUtils.isEmpty(plugin.getPageCache().get("fromCopy"))) {
                return;
            }
            //信息编号为空
            if (isFromRedInfo(plugin)) {
                deleteRow(plugin);
                recover(plugin);
                plugin.getPageCache().remove(OriginalBillPluginCopyRedInfoControl.ITEM_TYPE);
            }
            return;
        }
        // Codes are ignored when the lines came from an invoice or when manual lines exist.
        if (isFromInvoice(plugin)) {
            return;
        }
        if (checkItemFrom(plugin)) {
            return;
        }
        QFilter redInfoFromFilter = createQueryFilter(plugin, infoCode);
        DynamicObject[] redInfoArray = BusinessDataServiceHelper.load("sim_red_info", PropertieUtil
                .getAllPropertiesSplitByComma("sim_red_info", true), redInfoFromFilter.toArray());
        // An empty result means no code matched under the applicant, tax number and organization
        // filter, and the user is told to correct the code.
        if (redInfoArray.length == 0) {
            throw new KDBizException(ResManager.loadKDString("红字信息表编号在发票云系统内不存在，请修正",
                    "OriginalBillPluginCopyRedInfoControl_2", "imc-sim-service"));
        }
        // The first record's hsbz is written to the header before the lines are copied, so
        // getNewEntryRow chooses the remaining valid amount with that flag.
        disableControl(plugin, redInfoArray[0]);
        copyRedInfoDetail(plugin, redInfoArray, infoCode);
        plugin.getPageCache().put(OriginalBillPluginCopyRedInfoControl.ITEM_TYPE, "fromRedInfo");
    }

    /**
     * Returns true when at least one line has a blank sourceinfocode, which marks it as manual and
     * blocks automatic fills. An empty entry returns false.
     */
    public static boolean checkItemFrom(AbstractFormPlugin plugin) {
        DynamicObjectCollection billItems = plugin.getView().getModel().getEntryEntity("sim_original_bill_item");
        List<DynamicObject> dynamicObjects = (List<DynamicObject>) billItems.stream().filter(e -> StringUtils.isBlank(e.getString("sourceinfocode"))).collect(Collectors.toList());
        if (dynamicObjects.size() > 0) {
            LOGGER.info("copyRedInfo 存在手动明细行，不执行带出明细");
            return true;
        }
        return false;
    }

    /**
     * Combines the filter from RedInfoHelper, built from applicant, buyer and seller tax numbers
     * and organization, with an "in" condition on each comma-separated code.
     */
    private static QFilter createQueryFilter(AbstractFormPlugin plugin, String infoCode) {
        IFormView view = plugin.getView();
        Object applicant = view.getModel().getValue("applicant");
        Object buyerTaxNo = view.getModel().getValue("buyertaxno");
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(view.getModel().getValue("orgid"));
        Object salesTaxNo = view.getModel().getValue("salertaxno");
        QFilter redInfoFromFilter = RedInfoHelper.getRedInfoFromFilter(applicant, buyerTaxNo, orgId, salesTaxNo);
        redInfoFromFilter.and("infocode", "in", infoCode.split(","));
        return redInfoFromFilter;
    }

    /**
     * Used when the red info code is cleared: shows the advcontoolbarap toolbar again and
     * re-enables the goodsid and producttype fields at header level.
     */
    private static void recover(AbstractFormPlugin plugin) {
        plugin.getView().setVisible(Boolean.TRUE, "advcontoolbarap");
        plugin.getView().setEnable(Boolean.TRUE, "goodsid", "producttype");
    }

    /**
     * Copies hsbz from the red info to the header and disables goodsid and producttype. The
     * goodsid cell is disabled only on the rows present at the time of the call.
     */
    @SdkDeprecated
    public static void disableControl(AbstractFormPlugin that, DynamicObject redInfo) {
        that.getView().getModel().setValue("hsbz", redInfo.getString("hsbz"));
        that.getView().setEnable(Boolean.FALSE, "goodsid", "producttype");
        DynamicObjectCollection entryEntity =
                that.getView().getModel().getEntryEntity("sim_original_bill_item");
        for (int i = 0; i < entryEntity.size(); i++) {
            that.getView().setEnable(Boolean.FALSE, i, "goodsid");
        }
    }

    /**
     * True only when ITEM_TYPE holds FROM_RED_INFO; a missing or blank value gives false.
     */
    public static boolean isFromRedInfo(AbstractFormPlugin that) {
        String itemType = that.getPageCache().get(OriginalBillPluginCopyRedInfoControl.ITEM_TYPE);
        if(StringUtils.isNotBlank(itemType)) {
            return OriginalBillPluginCopyRedInfoControl.FROM_RED_INFO.equals(itemType);
        }
        return false;
    }

    /**
     * True only when ITEM_TYPE holds FROM_INVOICE; a missing or blank value gives false.
     */
    public static boolean isFromInvoice(AbstractFormPlugin that) {
        String itemType = that.getPageCache().get(OriginalBillPluginCopyRedInfoControl.ITEM_TYPE);
        if(StringUtils.isNotBlank(itemType)) {
            return OriginalBillPluginCopyRedInfoControl.FROM_INVOICE.equals(itemType);
        }
        return false;
    }

}
