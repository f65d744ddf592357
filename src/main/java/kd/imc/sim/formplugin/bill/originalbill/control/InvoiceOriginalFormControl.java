/*
 * Controls which fields of an original-bill form can be edited or seen, recalculates row and
 * header amounts when a row's split ratio or the exchange rate changes, and validates
 * passenger-transport rows. Every method is static and works only on the plugin's view and model
 * passed in, so no state is kept between calls. The recalculating methods write inside a
 * beginInit/endInit pair and then refresh each touched field with updateView. The field-enable
 * methods rebuild a row's state from scratch, so a later call overrides an earlier one for the
 * same row. The two validators report the first bad row by throwing.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.enums.SeatClassTypeEnum;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.MathUtils;

/**
 * Holds no fields; callers must pass a plugin whose view already has its model loaded, because
 * most methods read model values straight away.
 */
public class InvoiceOriginalFormControl {
    /**
    * @Description 不可编辑字段
    * @Param plugin
    **/
    public static void notEdit(AbstractFormPlugin plugin) {
        //不可编辑
        plugin.getView().setEnable(Boolean.FALSE, "billsourcetype", "systemsource", "validstate", "billsource", "billstatus","confirmstate", "auditor", "auditdate", "auditsuggestion");
        //金额合计
        plugin.getView().setEnable(Boolean.FALSE, "totalamount", "invoiceamount", "totaltax", "confirmamount", "mainissuedamount",
                "mainissuedtax", "surplusamount", "surplustax", "maintaxdeviation");
        // Kept as its own call but part of the same set of locked totals.
        plugin.getView().setEnable(Boolean.FALSE,   "oldtotalamount");
        plugin.getView().setEnable(Boolean.FALSE, "foreignissuedamount", "foreigninvoiceamount", "foreigntax",
                "foreigntotalamount", "foreignissuedtotalamount", "foreignissuedtax", "foreigntaxdifference");
        // Read here rather than passed in, so the exchange-rate lock follows the model's current
        // system source whenever notEdit is called.
        Object systemSource = plugin.getView().getModel().getValue("systemsource");
        if(BotpHelper.isFromArZANGU(systemSource)){//来源于应收暂估时，汇率相关字段可编辑，否则不可编辑
            plugin.getView().setEnable(Boolean.TRUE, "exratetable", "exchangedate","exrate", "quotation");
        }else{
            // The else branch locks the fields explicitly, so calling notEdit again after the
            // source changes also closes fields that an earlier call had opened.
            plugin.getView().setEnable(Boolean.FALSE, "exratetable", "exchangedate","exrate", "quotation");
        }
    }

    /**
     * @Description: 隐藏购方名称相关字段
     * @param plugin
     */
    public static void buyerNameEdit(AbstractFormPlugin plugin) {
        // Hides the buyer name, its lookup control and the card type together, so they are never
        // shown one without the others.
        plugin.getView().setVisible(Boolean.FALSE,"buyername","epnamequery","cardtype");
    }
    /**
     * @Description: botp数据时的单据整体字段不可编辑性
     * @param plugin
     * @return void
     */
    public static void botpNotEdit(AbstractFormPlugin plugin) {
        //botp数据时的整体字段不可编辑
        plugin.getView().setEnable(Boolean.FALSE, "salertaxno", "salername","salesorg","settlementorg","capitalorg");
        // Shows the row-delete control even though the seller and organisation fields are locked;
        // editableInfluence can hide it again, so the last of these calls decides.
        plugin.getView().setVisible(Boolean.TRUE,"itemdel");
    }

    /**
     * @param plugin
     * @param keys
     * @Description: 文本输入框增加点击事件
     */
    public static void addTextEditClickListener(AbstractFormPlugin plugin, String... keys) {
        // Keys with no control on the view come back null and are skipped, so unknown keys are
        // harmless; the plugin itself receives the click events.
        for (String key : keys) {
            TextEdit textEdit = plugin.getView().getControl(key);
            if(textEdit != null) {
                textEdit.addClickListener(plugin);
            }
        }
    }

    /**
     *@Description 原始单据明细行字段可编辑性控制
     * @Param [itemList, plugin]
     * @return void
     **/
    public static void dealItemEnalbeStatus(DynamicObjectCollection itemList, AbstractFormPlugin plugin) {
        // Read once for the whole pass, because the answer does not depend on the row.
        boolean isNotForceGoodsMatch = !BotpHelper.isForceGoodsMatch();
        Object fromCurr = plugin.getView().getModel().getValue("fromcurr");
        plugin.getView().setEnable(Boolean.TRUE, "sim_original_bill_item");
        boolean isFrom = CurrencyHelper.isFrom(fromCurr);
        Object systemSource = plugin.getView().getModel().getValue("systemsource");
        // 是否为应收系统数据
        boolean fromArZANGU = BotpHelper.isFromArZANGU(systemSource);
        // Only the string "1" counts as tax-included; "0", null or any other value takes the
        // tax-excluded paths here and in dealZanGuItemEnable.
        boolean isIncludeTax = "1".equals(plugin.getView().getModel().getValue("hsbz"));
        int itemSize = itemList.size();
        // Index of the last row; with an empty list it is -1 and the loop never runs.
        int maxI = itemSize - 1;
        // Each row starts with new, empty sets, so nothing carries over from the previous row
        // except what is read from the list itself.
        for(int i = 0; i<itemSize; i++){
            Set<String> enableSet = new HashSet<>();
            Set<String> disableSet = new HashSet<>();
            Set<String> disableNormalSet = new HashSet<>();
            Collections.addAll(disableNormalSet,
                    "taxrate", "goodsid", "unitprice", "extrafield", "extrafield2", "extrafield3",
                    "extrafield4", "extrafield5", "orinum","origoodsname",
                    "oriunitprice", "oriunit",
                    "tax", "taxunitprice","remark",
                    "orispecification",
                    "expenseitem","materielfield"
            );
            // The configuration is read again on each pass of the loop, so every row gets the same
            // adjusted set.
            adjustDisableNormalSet(disableNormalSet);
            plugin.getView().setEnable(Boolean.FALSE, i, disableNormalSet.toArray(new String[0]));

            // Sets the baseline for num and the amount fields; the steps after it only add to or
            // move entries between the two sets.
            baseEnableFromBenchMark(itemList, plugin, i, isFrom, enableSet, disableSet);

            DynamicObject item = itemList.get(i);
            String rowType = item.getString("rowtype");
            // A rowtype of "1" marks a discount row, which has its amounts, prices, tax data and
            // goods fields locked.
            if("1".equals(rowType)){
                //折扣行全部不能编辑
                disableField(enableSet, disableSet,
                        "fromamount","fromtaxamount", "num", "amount",
                        "taxamount", "unitprice", "taxrate", "taxratecodeid", "materielfield",
                        "expenseitem", "goodsid", "taxunitprice",
                        "specification", "unit"
                        );
            }
            // Comes after the discount-row lock, so for estimate-sourced bills taxrate stays
            // editable even on discount rows, because enableField moves it out of disableSet.
            if(fromArZANGU){
                enableField(enableSet, disableSet, "taxrate");
            }
            // Any non-zero discount amount locks both source-currency amounts and num for this
            // row, whatever the baseline allowed.
            if(MathUtils.isNotZero(item.getBigDecimal("fromdiscountamount"))){
                //如果折扣金额不为0，则原币不含税金额，原币含税金额，数量不可编辑
                disableField(enableSet, disableSet, "fromamount","fromtaxamount", "num");
            }
            // 暂估
            boolean isNotlast = itemSize >= i + 2;
            // Only a normal row that has a next row is examined, because a discount row applies to
            // the row just before it.
            if(isNotlast && !"1".equals(rowType)){
                DynamicObject nextRow = itemList.get(i + 1);
                String nextRowType = nextRow.getString("rowtype");
                //如果下一行是折扣行
                if("1".equals(nextRowType)){
                    //如果不是强制匹配商品，则税收分类编码可编辑
                    if (isNotForceGoodsMatch){
                        // Under forced goods matching, the tax classification code of a discounted
                        // row keeps whatever state the earlier steps gave it.
                        enableField(enableSet, disableSet, "taxratecodeid");
                    }
                    //被折扣行的金额、单价、税额、数量不可编辑
                    disableField(enableSet, disableSet,  "fromtaxamount",
                            "amount", "fromprice","fromtaxprice", "fromtax",
                            "taxamount", "fromamount", "num"
                    );
                }
                // A row followed by a discount row skips the estimate reopening, so the locks just
                // applied stay in place.
                if(!"1".equals(nextRowType)){
                    dealZanGuItemEnable(isFrom, fromArZANGU, isIncludeTax, enableSet, disableSet, item);
                }
            }
            if(i == maxI && !"1".equals(rowType)){
                // 最后一行且并不是折扣行
                dealZanGuItemEnable(isFrom, fromArZANGU, isIncludeTax, enableSet, disableSet, item);
            }
            // enableSet and disableSet never share a key, because enableField and disableField
            // keep them apart, so the order of these two calls does not matter.
            plugin.getView().setEnable(Boolean.TRUE, i, enableSet.toArray(new String[0]));
            plugin.getView().setEnable(Boolean.FALSE, i, disableSet.toArray(new String[0]));
        }
    }

    /**
     * @description: 按配置调整禁用集
     * @param: [disableNormalSet]
     * @return: void
     */
    private static void adjustDisableNormalSet(Set<String> disableNormalSet) {
        // Both settings are comma-separated field keys under one configuration group; a blank
        // value leaves the base set as it is.
        String disableFields = ImcConfigUtil.getValue("OriginalBillItemFieldsLock", "disableFields");
        String enableFields = ImcConfigUtil.getValue("OriginalBillItemFieldsLock", "enableFields");
        if (StringUtils.isNotBlank(disableFields)) {
            // Entries are used exactly as split, so a space after a comma gives a key that matches
            // no field.
            disableNormalSet.addAll(Arrays.asList(disableFields.split(",")));
        }
        if (StringUtils.isNotBlank(enableFields)) {
            // Removals come after additions, so enabling wins. For example, disableFields
            // "remark,num" with enableFields "num" adds remark and leaves num out.
            Arrays.asList(enableFields.split(",")).forEach(disableNormalSet::remove);
        }
    }

    /**
     * @description: 应收暂估来源时数量、金额可编辑性
     * @param: [isFrom, fromArZANGU, isIncludeTax, enableSet, disableSet, item]
     * @return: void
     */
    private static void dealZanGuItemEnable(boolean isFrom, boolean fromArZANGU, boolean isIncludeTax, Set<String> enableSet, Set<String> disableSet, DynamicObject item) {
        // Does nothing unless the bill comes from a receivable estimate; for other sources the
        // baseline stands.
        if(fromArZANGU){
            String rowType = item.getString("rowtype");
            // num reopens only for a benchmark of "0" on a non-discount row, matching the rule in
            // baseEnableFromBenchMark.
            if("0".equals(item.get("benchmark")) && !"1".equals(rowType)){
                enableField(enableSet, disableSet, "num");
            }
            // Exactly one amount is reopened. With tax included it is the tax-inclusive amount,
            // and without tax it is the tax-exclusive amount; the source-currency version is used
            // when isFrom is true, otherwise the converted one.
            if(isIncludeTax){
                if(isFrom){
                    enableField(enableSet, disableSet, "fromtaxamount");
                }else {
                    enableField(enableSet, disableSet, "taxamount");
                }
            }else {
                if(isFrom){
                    enableField(enableSet, disableSet, "fromamount");
                }else{
                    enableField(enableSet, disableSet, "amount");
                }
            }
        }

    }

    /**
     * @description: 根据基准来控制原始行基础
     * @param: [itemList, plugin, i, isFrom, enableSet, disableSet]
     * @return: void
     */
    private static void baseEnableFromBenchMark(DynamicObjectCollection itemList, AbstractFormPlugin plugin, int i, boolean isFrom, Set<String> enableSet, Set<String> disableSet) {
        //基准标识为0时数量可编辑，否则数量不可编辑
        if("0".equals(itemList.get(i).get("benchmark"))){
            // The benchmark is compared as the string "0"; any other value, including null, locks
            // num.
            enableField(enableSet, disableSet, "num");
        }else {
            disableField(enableSet, disableSet, "num");
        }

        //根据含税不含税来控制是否可以编辑
        if(isFrom){
            // With isFrom true and hsbz "0", only fromamount stays editable among the money
            // fields; every other hsbz value opens fromtaxamount instead.
            if("0".equals(plugin.getView().getModel().getValue("hsbz"))){
                enableField(enableSet, disableSet, "fromamount");
                disableField(enableSet, disableSet, "fromtaxamount",
                        "amount", "fromprice","fromtaxprice", "fromtax",
                        "taxamount");
            }else {
                disableField(enableSet, disableSet, "fromamount", "taxamount",
                        "fromprice", "fromtaxprice", "fromtax", "amount");
                enableField(enableSet, disableSet, "fromtaxamount");
            }
        }else {
            // This branch touches only amount and taxamount, so the source-currency fields keep
            // whatever state they had in the base lock.
            if("0".equals(plugin.getView().getModel().getValue("hsbz"))){
                enableField(enableSet, disableSet, "amount");
                disableField(enableSet, disableSet, "taxamount");
            }else {
                disableField(enableSet, disableSet, "amount");
                enableField(enableSet, disableSet, "taxamount");
            }
        }
    }

    /**
     *
     * @description: 设置可编辑字段集，并在禁用字段集中删除可编辑字段
     * @param: [enableSet, disableSet, fields]
     * @return: void
     */
    private static void enableField(Set<String> enableSet, Set<String> disableSet, String... fields) {
        // Moving a key between the sets means the latest call for a field decides its state.
        for (String field : fields) {
            enableSet.add(field);
            disableSet.remove(field);
        }
    }

    /**
     * @description: 设置禁用字段集，并在可编辑字段集中删除禁用字段
     * @param: [enableSet, disableSet, fields]
     * @return: void
     */
    private static void disableField(Set<String> enableSet, Set<String> disableSet, String... fields) {
        // Mirror of enableField; calling it after enableField for the same key leaves the field
        // locked.
        for (String field : fields) {
            disableSet.add(field);
            enableSet.remove(field);
        }
    }

    public static void editableInfluence(DynamicObjectCollection itemList,  Object editable, AbstractFormPlugin plugin) {
        // Only the string "1" locks the ten row fields and hides row deletion; any other value,
        // including null, reopens nine of them and shows the control.
        if("1".equals(editable)){
            for(int  i = 0; i<itemList.size(); i++){
                plugin.getView().setEnable(Boolean.FALSE, i, "num","amount","taxamount","unitprice","taxrate","taxratecodeid","materielfield","expenseitem","goodsid","taxunitprice");
            }
            plugin.getView().setVisible(Boolean.FALSE,"itemdel");
        } else{
            for(int  i = 0; i<itemList.size(); i++){
                plugin.getView().setEnable(Boolean.TRUE, i, "num","amount","taxamount","unitprice","taxrate","taxratecodeid","materielfield","expenseitem","goodsid");
            }
            plugin.getView().setVisible(Boolean.TRUE,"itemdel");
        }
    }

    /**
     * Sets only the tax column on every row, using the Boolean as given.
     */
    public static void itemEditAble(DynamicObjectCollection itemList, Boolean editAble, AbstractFormPlugin plugin) {
        for(int  i = 0; i<itemList.size(); i++){
            plugin.getView().setEnable(editAble, i,  "tax");
        }
    }
    /**
    * @Description 修改模型数量比例后，重算数量、单价及当前模型数量比例
    * @Param [e, plugin, editIndex]
    **/
    public static void editModelNumRate(PropertyChangedArgs e, AbstractFormPlugin plugin, int editIndex){
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // Only the first entry of the change set is read, so the handler expects one changed row
        // at a time.
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal newValue = (BigDecimal)changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal)changeData.getOldValue();
        //如果拆分数量比例不为大于0而是其他，则不予变更
        if(!BigDecimalUtil.greaterZero(newValue)){
            model.setValue("modelnumrate", oldValue);
            return;
        }
        //原始数量
        BigDecimal oriNum = (BigDecimal)model.getValue("orinum", editIndex);
        // The writes below run in model init mode, which is why each touched field is refreshed
        // with updateView once endInit has run.
        model.beginInit();
        //更新数量
        BigDecimal numValue = UnitPriceHelper.getNumValue(oriNum.multiply(newValue));
        // The remaining valid quantity is reset to the new num, so any earlier remaining value on
        // the row is replaced.
        model.setValue("num", numValue, editIndex);
        //更新下有效数量
        model.setValue("remainvalidnum", numValue, editIndex);
        //含税金额
        BigDecimal fromTaxAmount = (BigDecimal) model.getValue("fromtaxamount");
        //不含税金额
        BigDecimal fromAmount = (BigDecimal) model.getValue("fromamount");
        //折算后含税金额
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount");
        //折算后金额 不含税金额
        BigDecimal amount = (BigDecimal) model.getValue("amount");
        //若有汇率，需计算原币单价 原币不含税单价,
        DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
        if (CurrencyHelper.isFrom(fromCurr)) {
            //原币含税单价 = 原币含税金额 / 数量
            int pricePrecision = fromCurr.getInt("priceprecision");
            // For example, a tax-inclusive amount of 113.00 over num 5 at precision 2 gives 22.60,
            // with HALF_UP rounding.
            BigDecimal fromTaxPrice = fromTaxAmount.divide(numValue, pricePrecision, RoundingMode.HALF_UP);
            //原币不含税单价 = 原币不含税金额 / 数量
            BigDecimal fromPrice = fromAmount.divide(numValue, pricePrecision, RoundingMode.HALF_UP);
            model.setValue("fromtaxprice", fromTaxPrice, editIndex);
            model.setValue("fromprice", fromPrice, editIndex);
        }
        Object value = model.getValue("iselepaper");
        // A bill counts as all-electronic when either the e-paper flag or the invoice type says
        // so; this flag is passed to PriceHelper.calcPriceOrNum.
        boolean isAllEle = (AllEleAuthHelper.isElePaper(value) || InvoiceUtils.isAllEInvoice((String)model.getValue("invoicetype")));
        //折算后含税金额 / 数量
        BigDecimal taxPrice = PriceHelper.calcPriceOrNum(taxAmount, numValue,isAllEle);
        //折算后不含税金额 / 数量
        BigDecimal price = PriceHelper.calcPriceOrNum(amount, numValue, isAllEle);
        model.setValue("taxunitprice", taxPrice, editIndex);
        model.setValue("unitprice", price, editIndex);
        //当前拆分数量比例 = 原始拆分数量比例 / 拆分数量比例
        BigDecimal oriModelrate = (BigDecimal) model.getValue("orimodelnumrate");
        // Uses DECIMAL128 so ratios that do not divide evenly still give a result. For example, an
        // original ratio of 1 with a new ratio of 0.5 gives 2.
        BigDecimal currentModelrate = oriModelrate.divide(newValue, MathContext.DECIMAL128);
        // Written without a row index and under an upper-case key; it is refreshed at editIndex
        // below.
        model.setValue("CURRENTMODELNUMRATE", currentModelrate);

        model.endInit();
        //刷新行字段
        view.updateView("fromtaxprice", editIndex);
        view.updateView("fromprice", editIndex);
        view.updateView("taxunitprice", editIndex);
        view.updateView("unitprice", editIndex);
        view.updateView("num", editIndex);
        view.updateView("remainvalidnum", editIndex);
        view.updateView("CURRENTMODELNUMRATE", editIndex);
        view.updateView("num", editIndex);
    }

    public static void enableUnitChange(DynamicObjectCollection itemList, AbstractFormPlugin plugin) {

    }

    public static void editExchangeRte(AbstractFormPlugin plugin, String quotation, BigDecimal exchangeRate) {
        IDataModel model = plugin.getView().getModel();
        // Every row is recomputed from its fromtaxamount, so earlier converted amounts are
        // replaced, not adjusted.
        model.beginInit();
        //按新汇率重算明细金额
        DynamicObjectCollection items = model.getEntryEntity("sim_original_bill_item");
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalInvoiceAmount = BigDecimal.ZERO;
        // 含税标识
        Object hsbz = model.getValue("hsbz");
        boolean isIncludeTax = "1".equals(hsbz);
        //是否全电
        Object value = model.getValue("iselepaper");
        boolean isAllEle = (AllEleAuthHelper.isElePaper(value) || InvoiceUtils.isAllEInvoice((String)model.getValue("invoicetype")));
        for(int i = 0; i<items.size(); i++){
            DynamicObject item = items.get(i);
            //原金额 * 新汇率和新报价换算 得出新的金额
            BigDecimal fromTaxAmount = item.getBigDecimal("fromtaxamount");
            //折算后含税金额
            BigDecimal itemTaxAmount = CurrencyHelper.calToAmount(quotation, exchangeRate, fromTaxAmount);

            //折算后不含税金额 = 折算后含税金额 / （1 + 税率）
            String taxRate = item.getString("taxrate");
            // Requires taxrate to be a numeric string. For example, with rate 0.13 the factor is
            // 1/1.13 to 20 places, and 113.00 times it rounds to 100.00.
            BigDecimal amountPercent = BigDecimal.ONE.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)), 20, RoundingMode.HALF_UP);
            BigDecimal itemAmount = itemTaxAmount.multiply(amountPercent).setScale(2, RoundingMode.HALF_UP);
            //折算后税额 = 折算后金额 - 折算后不含税金额
            BigDecimal itemTax = itemTaxAmount.subtract(itemAmount);
            //数量大于0时计算单价，否则单价不变
            BigDecimal num = item.getBigDecimal("num");
            // With num zero or below, the three price fields keep their old values while the
            // amounts still change.
            if(BigDecimalUtil.greaterZero(num)){
                BigDecimal price = PriceHelper.calcPriceOrNum(itemAmount, num, isAllEle);
                BigDecimal taxPrice = PriceHelper.calcPriceOrNum(itemTaxAmount, num, isAllEle);
                model.setValue("unitprice", price, i);
                model.setValue("oriunitprice", price, i);
                model.setValue("taxunitprice", taxPrice, i);
            }
            //折算后含税金额，折算后税额，折算后不含税金额
            model.setValue("taxamount", itemTaxAmount, i);
            model.setValue("tax", itemTax, i);
            model.setValue("amount", itemAmount, i);
            //有效金额，有效税额
            if(isIncludeTax){
                model.setValue("remainvalidamount", itemTaxAmount, i);
            }else {
                model.setValue("remainvalidamount", itemAmount, i);
            }
            model.setValue("remainvalidtax", itemTax, i);
            //凭证币含税金额
            model.setValue("combinelocalamount", itemTaxAmount, i);
            // Totals add up the already rounded row values, so the header always equals the sum of
            // the rows.
            totalTax = totalTax.add(itemTax);
            totalInvoiceAmount = totalInvoiceAmount.add(itemAmount);
        }
        //更新头部金额字段
        model.setValue("totalamount", totalInvoiceAmount.add(totalTax));
        model.setValue("totaltax", totalTax);
        model.setValue("invoiceamount", totalInvoiceAmount);
        model.setValue("oldtotalamount",totalInvoiceAmount.add(totalTax));
        model.setValue("surplusamount",totalInvoiceAmount);
        model.setValue("surplustax",totalTax);

        // endInit comes before the refresh calls below, so the view reads the final values.
        model.endInit();
        // 刷新行字段
        updateItemFields(plugin,
                "unitprice","taxunitprice", "taxamount", "tax",
                "amount", "remainvalidamount", "remainvalidtax", "combinelocalamount","oriunitprice");
        //刷新金额
        updateHeadFields(plugin, "totalamount","totaltax", "invoiceamount", "oldtotalamount","surplusamount","surplustax");

    }

    /**
     * @Description:  更新头部字段
     * @param plugin
     * @param params
     */
    private static void updateHeadFields(AbstractFormPlugin plugin, String... params) {
        // Refreshes header fields only; row fields need updateItemFields, which passes a row
        // index.
        for(String param : params){
            plugin.getView().updateView(param);
        }
    }
    /**
     * @Description:  更新行字段
     * @param plugin
     * @param params
     */
    private static void updateItemFields(AbstractFormPlugin plugin, String... params) {
        // Refreshes every listed field on every row, so the cost grows with rows times fields.
        DynamicObjectCollection items = plugin.getView().getModel().getEntryEntity("sim_original_bill_item");
        IFormView view = plugin.getView();
        for(int i = 0; i < items.size(); i++){
            for(String param : params){
                view.updateView(param, i);
            }
        }
    }

    /**
     *
     * @Description 汇率信息变更后刷新汇率
     * @param plugin
     **/
    public static void updateExrate(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        DynamicObject fromCurr = (DynamicObject) view.getModel().getValue("fromcurr");
        DynamicObject toCurr = (DynamicObject) view.getModel().getValue("tocurr");
        DynamicObject exrateTable = (DynamicObject) view.getModel().getValue("exratetable");
        Date date = (Date) view.getModel().getValue("exchangedate");
        String quotation = (String) view.getModel().getValue("quotation");
        // If any of the five inputs is missing or the quotation is blank, no lookup happens and
        // exrate keeps its current value.
        if (null == fromCurr || null == toCurr || null == exrateTable || null == date ||StringUtils.isBlank(quotation) ) {
            return;
        }
        setExrateValue(plugin, fromCurr, toCurr, exrateTable, date, quotation);
    }

    /**
     *
     * @Description: 按币别、汇率表、日期及换算方式查询并设置汇率
     * @param plugin
     * @param fromCurr
     * @param toCurr
     * @param exrateTable
     * @param usefulDate
     * @param quotation
     */
    private static void setExrateValue(AbstractFormPlugin plugin, DynamicObject fromCurr, DynamicObject toCurr, DynamicObject exrateTable, Date usefulDate, String quotation) {
        // Primary keys are cast to Long, and any quotation other than "0" is passed as true.
        BigDecimal exrateValue = BaseDataServiceHelper.getExchangeRateByQuoteType((Long) fromCurr.getPkValue(), (Long) toCurr.getPkValue(), (Long) exrateTable.getPkValue(),usefulDate, !"0".equals(quotation));
        IFormView view = plugin.getView();
        // When no rate is found, exrate is cleared in init mode and then refreshed by hand,
        // because nothing else updates the view.
        if (null == exrateValue) {
            view.getModel().beginInit();
            view.getModel().setValue("exrate", null);
            view.getModel().endInit();
            view.updateView("exrate");
            return;
        }
        // A rate that is found is written outside init mode, unlike the clearing branch above.
        view.getModel().setValue("exrate", exrateValue);
        return;
    }

    public static void dealCheckTravelerItemMethod(String billNo, DynamicObjectCollection itemObjectCollection,
        DynamicObjectCollection dynamicObjectCollection) {
        // Runs only when there are travel rows; with a null or empty collection nothing is
        // checked, not even the item count.
        if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
            // More than one goods row fails at once, before any travel row is looked at.
            int count = BillValidaterHelper.countItemNumMethod(itemObjectCollection, null);
            if (count > 1) {
                String errorMsg = ResManager.loadKDString("旅客运输特殊票种，只支持填写一行商品明细。",
                    "BillValidaterHelper_129", "imc-sim-service");
                throw new MsgException(errorMsg);
            }
            // The template is filled with the bill number and the row message, so every error
            // names both the bill and the 1-based row.
            String templateErrorType = InvoiceCheckService.BILL_ERROR_TEMPLATE();
            for (int rowIndex = 0; rowIndex < dynamicObjectCollection.size(); rowIndex++) {
                DynamicObject travelObject = dynamicObjectCollection.get(rowIndex);
                int seq = rowIndex + 1;
                String traveler = travelObject.getString("traveler");
                //citem.traveler:出行人:非空
                String travlerError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“出行人”不能为空。", "InvoiceAllESpecialCheckService_44", "imc-sim-common"), seq);
                // Each check gets its fully formatted message, which is built whether or not the
                // check fails.
                InvoiceCheckService.checkNull(traveler, String.format(templateErrorType, billNo, travlerError));
                //citem.traveler:字符数量应小于等于20
                String travlerLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“出行人”字符数量应小于等于20。", "InvoiceAllESpecialCheckService_45", "imc-sim-common"), seq);
                InvoiceCheckService.checkLen(traveler,20, String.format(templateErrorType, billNo, travlerLenError));

                //citem.travelercardtype:出行人证件类型:非空
                String cardType = travelObject.getString("travelercardtype");
                String cardTypeError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“出行人证件类型”不能为空。", "InvoiceAllESpecialCheckService_46", "imc-sim-common"), seq);
                InvoiceCheckService.checkNull(cardType, String.format(templateErrorType, billNo, cardTypeError));
                //citem.travelercardtype:字符数量应小于等于20
                String cardTypeLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“出行人证件类型”字符数量应小于等于20。", "InvoiceAllESpecialCheckService_47", "imc-sim-common"), seq);
                InvoiceCheckService.checkLen(cardType,20, String.format(templateErrorType, billNo, cardTypeLenError));

                //citem.travelercardno:出行人证件号码:非空
                String cardNo = travelObject.getString("travelercardno");
                String cardNoError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“出行人证件号码”不能为空。", "InvoiceAllESpecialCheckService_48", "imc-sim-common"), seq);
                InvoiceCheckService.checkNull(cardNo, String.format(templateErrorType, billNo, cardNoError));
                //citem.travelercardno:字符数量应小于等于20
                String cardNoLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“出行人证件号码”字符数量应小于等于20。", "InvoiceAllESpecialCheckService_49", "imc-sim-common"), seq);
                InvoiceCheckService.checkLen(cardNo,20, String.format(templateErrorType, billNo, cardNoLenError));

                //citem.traveldate:出行日期:非空
                Date travel_date = travelObject.getDate("traveldate");
                // The date is checked inline because it must be non-null before DateUtils.format
                // turns it into text for the length check.
                if (travel_date == null) {
                    String travelDateError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“出行日期”不能为空。", "InvoiceAllESpecialCheckService_50", "imc-sim-common"), seq);
                    String msg = String.format(templateErrorType, billNo, travelDateError);
                    throw new MsgException(msg);
                }
                String travelDate = DateUtils.format(travel_date);
                //citem.traveldate:字符数量应小于等于40
                String travelDateLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“出行日期”字符数量应小于等于40。", "InvoiceAllESpecialCheckService_51", "imc-sim-common"), seq);
                // The length limit applies to the formatted date text, not to the Date value.
                InvoiceCheckService.checkLen(travelDate,40, String.format(templateErrorType, billNo, travelDateLenError));

                //citem.travelerstartplace:出发地:非空
                String startPlace = travelObject.getString("travelerstartplace");
                String startPlaceError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“出发地”不能为空。", "InvoiceAllESpecialCheckService_52", "imc-sim-common"), seq);
                InvoiceCheckService.checkNull(startPlace, String.format(templateErrorType, billNo, startPlaceError));
                //citem.travelerstartplace:字符数量应小于等于80
                String startPlaceLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“出发地”字符数量应小于等于80。", "InvoiceAllESpecialCheckService_53", "imc-sim-common"), seq);
                InvoiceCheckService.checkLen(startPlace,80, String.format(templateErrorType, billNo, startPlaceLenError));

                //citem.travelerendplace:到达地:非空
                String endPlace = travelObject.getString("travelerendplace");
                String endPlaceError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“到达地”不能为空。", "InvoiceAllESpecialCheckService_54", "imc-sim-common"), seq);
                InvoiceCheckService.checkNull(endPlace, String.format(templateErrorType, billNo, endPlaceError));
                //citem.travelerendplace:字符数量应小于等于80
                String endPlaceLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“到达地”字符数量应小于等于80。", "InvoiceAllESpecialCheckService_55", "imc-sim-common"), seq);
                InvoiceCheckService.checkLen(endPlace,80, String.format(templateErrorType, billNo, endPlaceLenError));

                //citem.travelertransporttype:运输工具种类:非空
                String transportType = travelObject.getString("travelertransporttype");
                String transportTypeError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“交通工具类型”不能为空。", "InvoiceAllESpecialCheckService_56", "imc-sim-common"), seq);
                InvoiceCheckService.checkNull(transportType, String.format(templateErrorType, billNo, transportTypeError));
                //citem.travelertransporttype:字符数量应小于等于80
                String transportTypeLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“交通工具类型”字符数量应小于等于80。", "InvoiceAllESpecialCheckService_57", "imc-sim-common"), seq);
                InvoiceCheckService.checkLen(transportType,80, String.format(templateErrorType, billNo, transportTypeLenError));

                //citem.travelerseatclass:座位等级:飞机、火车、船舶时必填
                String seatClass = travelObject.getString("travelerseatclass");
                // Seat class is checked only for flight, train or ship codes; any other transport
                // type skips both seat checks.
                if(TransportTypeEnum.FLIGHT.getCode().equals(transportType) || TransportTypeEnum.TRAIN.getCode().equals(transportType) || TransportTypeEnum.SHIP.getCode().equals(transportType)) {
                    //citem.travelerseatclass:等级:非空
                    String seatClassError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“等级”不能为空。", "InvoiceAllESpecialCheckService_58", "imc-sim-common"), seq);
                    InvoiceCheckService.checkNull(seatClass, String.format(templateErrorType, billNo, seatClassError));
                    //citem.travelerseatclass:字符数量应小于等于20
                    String seatClassLenError = String.format(ResManager.loadKDString("旅客运输明细第%s行，“等级”字符数量应小于等于20。", "InvoiceAllESpecialCheckService_59", "imc-sim-common"), seq);
                    InvoiceCheckService.checkLen(seatClass,20, String.format(templateErrorType, billNo, seatClassLenError));
                }
            }
        }
    }


    /**
     * Form-side check that stops at the first bad row with a KDBizException naming its 1-based
     * row; a null or empty collection passes.
     */
    public static void dealCheckTransportTypeMethod(DynamicObjectCollection dynamicObjectCollection) {
        if(dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()){
            for (int rowIndex = 0; rowIndex < dynamicObjectCollection.size(); rowIndex++) {
                DynamicObject travelObject = dynamicObjectCollection.get(rowIndex);
                String transportType = travelObject.getString("travelertransporttype");
                String seatClass = travelObject.getString("travelerseatclass");
                int row = rowIndex + 1;
                if (TransportTypeEnum.FLIGHT.getCode().equals(transportType) || TransportTypeEnum.TRAIN.getCode().equals(transportType) || TransportTypeEnum.SHIP.getCode().equals(transportType)) {
                    // 座位等级不能为空
                    if (StringUtils.isBlank(seatClass)) {
                        String errorMsg = String.format(ResManager.loadKDString("当前第%s行的座位等级为空。", "InvoiceOriginalFormPlugin_49", "imc-sim-formplugin"), row);
                        throw new KDBizException(errorMsg);
                    }
                    // The allowed seat-class names depend on the transport code, so a seat class
                    // that is valid for a train can fail for a flight.
                    List<String> list = SeatClassTypeEnum.getSeatClassNameByCode(transportType);
                    if (!list.contains(seatClass)) {
                        // 座位等级需与交通工具类型匹配
                        String errorMsg = String.format(ResManager.loadKDString("当前第%s行的交通工具类与座位等级两者不匹配。", "InvoiceOriginalFormPlugin_50", "imc-sim-formplugin"), row);
                        throw new KDBizException(errorMsg);
                    }
                }
            }
        }
    }

}
