/*
 * Handles field-change events on the item rows of an original bill form: quantity, unit prices,
 * tax rate, amounts, foreign-currency amounts, preferential-policy fields, the gift flag and unit
 * conversion, plus the special-type and taxation-style dropdowns. Each public static handler
 * receives the plugin or view, the edited row index and the old and new values. It validates the
 * input, recomputes the dependent fields of the same row and, when the next row has rowtype "1",
 * also the fields of that discount row. Handlers share state through the page cache: most handlers
 * return early while a per-row do_not_change_* key for their field is present, and a page-scoped
 * not_property_change marker is held around bulk writes. Header totals are then summed with
 * countHeadAmount or left to the UPDATE_BILL_TOTAL_AMOUNT client callback.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

import org.apache.commons.lang3.StringUtils;

public class OriginalBillPluginControl extends OriginalBillPluginBaseControl{
	/**
	 * Used only in afterF7TaxCode, to log a failure while copying a tax classification code onto a
	 * following discount row.
	 */
	private static Log LOGGER = LogFactory.getLog(OriginalBillPluginControl.class);

	/**
	 * Name of the client callback that changeTaxAdjust schedules, with a delay argument of 100,
	 * after it accepts a fine-tuned tax.
	 */
	public static final String UPDATE_BILL_TOTAL_AMOUNT="updateBillTotalAmount";

	public static final String CLEAR_BILL_ITEM = "CLEAR_BILL_ITEM";
	/**
	 * Page-cache marker that rockBackGift puts only while it resets the gift flag of the edited
	 * row, and removes right after.
	 */
	public static final String DOES_NOT_CHANGE = "DOES_NOT_CHANGE";

	/**
	 * 变化某行的数量（或调用修改了数量后）
	 *
	 * @param view
	 * @param newValue
	 * @param oldValue
	 */
	public static void changeNum(AbstractFormPlugin formPlugin, final IFormView view, final Object newValue, final Object oldValue, final int index) {
		// Validation runs before the guard check, so an out-of-range quantity is rejected even
		// during a programmatic write. On a bill with billproperties "1" the quantity may not be
		// negative, a gift row may not have zero quantity, and on a "-1" bill the quantity may not
		// be positive. Each rejection shows a tip with the 1-based row number (index + 1) and
		// restores oldValue under the do_not_change_num key, which is the key tested further down.
		// Example: entering -2 on a "1" bill puts the old quantity back.
		final BigDecimal num = (BigDecimal) newValue;

		final Object gift = view.getModel().getValue("gift", index);
		String rowTypeStr = (Boolean)gift ? ResManager.loadKDString("赠品行", "OriginalBillPluginControl_0", "imc-sim-service", new Object[0]) : ResManager.loadKDString("商品行", "OriginalBillPluginControl_1", "imc-sim-service", new Object[0]);
		if (num.compareTo(BigDecimal.ZERO) < 0 && "1".equals(view.getModel().getValue("billproperties"))) {
			view.showTipNotification(String.format(ResManager.loadKDString("正数发票第%d行%s数量不能小于0", "OriginalBillPluginControl_2", "imc-sim-service", new Object[0]), new Object[]{Integer.valueOf(index + 1), rowTypeStr}), Integer.valueOf(3000));
			setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_num", "num");
			return;
		}
		if (num.compareTo(BigDecimal.ZERO) == 0 && (Boolean)gift) {
			view.showTipNotification(String.format(ResManager.loadKDString("第%d行赠品行数量不能为0", "OriginalBillPluginControl_3", "imc-sim-service", new Object[0]), new Object[]{Integer.valueOf(index + 1)}), Integer.valueOf(3000));
			setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_num", "num");
			return;
		}
		if (num.compareTo(BigDecimal.ZERO) > 0 && "-1".equals(view.getModel().getValue("billproperties"))) {
			view.showTipNotification(String.format(ResManager.loadKDString("负数发票第%d行商品行数量不能大于0", "OriginalBillPluginControl_4", "imc-sim-service", new Object[0]), new Object[]{Integer.valueOf(index + 1)}), Integer.valueOf(3000));
			setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_num", "num");
			return;
		}

		// Returns while the do_not_change_num key for this row is present; changeAmount,
		// changeTaxAmount and changeUnitPrice hold that key when they write a derived quantity.
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_num" + index))) {
			return;
		}
		// Without a tax rate nothing can be derived. The rate is stored as a string and is parsed
		// into a BigDecimal only after this check.
		if (null == view.getModel().getValue("taxrate",index)) {
			return;
		}
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate",index));
		// remainvalidnum follows the new quantity before any amount is recomputed, on both the
		// foreign-currency and the local path.
		view.getModel().setValue("remainvalidnum", newValue, index);
		BigDecimal taxUnitPrice = (BigDecimal) view.getModel().getValue("taxunitprice", index);
		BigDecimal unitPrice = (BigDecimal) view.getModel().getValue("unitprice", index);
		BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", index);
		BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", index);
		Object taxFlag = view.getModel().getValue("hsbz");
		Object fromCurr = view.getModel().getValue("fromcurr");
		// A foreign currency on the header sends the row through alterInfoByNum, which recomputes
		// both local and foreign amounts. Otherwise the tax flag hsbz decides whether
		// OriginalBillPluginChangeNumControl keeps the tax-inclusive or the tax-exclusive unit
		// price fixed.
		if (CurrencyHelper.isFrom(fromCurr)) {
			alterInfoByNum(view, num, taxRate, taxFlag, index);
			return;
		} else {
			if ("1".equals(taxFlag)) { 
				// 含税金额为基础算出金额
				OriginalBillPluginChangeNumControl.changeNumByHS(formPlugin, view, oldValue, index, num, taxRate, taxUnitPrice, taxAmount, amount);
			} else { 
				// 不含税金额为基础算出
				OriginalBillPluginChangeNumControl.changeNumByBHS(formPlugin, view, oldValue, index, num, taxRate, unitPrice, taxAmount, amount);
			}
		}
	}

	/**
	 * 修改数量后更新数量相关字段
	 *
	 * @param view
	 * @param num
	 * @param taxRate
	 * @param taxFlag
	 * @param editIndex
	 */
	public static void alterInfoAllDiscountRowByNum(final IFormView view, final BigDecimal num, final BigDecimal taxRate, final Object taxFlag, final int editIndex) {
		// Recomputes the edited row from the new quantity, then mirrors its amounts, negated, onto
		// the row directly after editIndex, so that row must exist and is treated as its discount
		// row. Unlike alterInfoByNum it passes true for the combine flag, so combineamount and
		// combinelocalamount end at zero. The not_property_change marker keyed by page id stays in
		// the view page cache only for the duration of these writes.
		final String cacheKey = "not_property_change" + view.getPageId();
		view.getPageCache().put(cacheKey, cacheKey);
		IDataModel model = view.getModel();
		Object fromCurr = model.getValue("fromcurr");
		boolean isFrom = CurrencyHelper.isFrom(fromCurr);
		if (isFrom) {
			countItemFromAmount(num, taxRate, taxFlag, editIndex, model, true);
		} else {
			countItemAmount(num, taxRate, taxFlag, editIndex, model, true);
		}
		copy2DiscountRow(model, editIndex);
		// 更新表头金额
		countHeadAmount(model);
		view.getPageCache().remove(cacheKey);
	}

	/**
	 * Local-currency recomputation from a quantity. With hsbz "1" the tax-inclusive price is
	 * fixed: taxunitprice 11.30 × num 2 gives taxamount 22.60, amount 22.60 × (1/1.13) rounds to
	 * 20.00, and tax is the remainder 2.60. Otherwise the tax-exclusive price is fixed: unitprice
	 * 10 × num 3 gives amount 30.00, tax 30.00 × 0.13 = 3.90 and taxamount 33.90. Both branches
	 * round to 2 places, and deriving the tax as a difference in the first branch keeps amount +
	 * tax equal to taxamount.
	 */
	private static void countItemAmount(BigDecimal num, BigDecimal taxRate, Object taxFlag, int editIndex,
			IDataModel model, boolean isCombineAmtZero) {
		BigDecimal amount;
		BigDecimal tax;
		BigDecimal taxAmount;
		boolean isIncludeTax = false;
		if ("1".equals(taxFlag)) {
			isIncludeTax = true;
			BigDecimal taxUnitPrice = (BigDecimal) model.getValue("taxunitprice", editIndex);
			taxAmount = taxUnitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
			amount = taxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 30, RoundingMode.HALF_UP))
					.setScale(2, RoundingMode.HALF_UP);
			tax = taxAmount.subtract(amount);
		} else {
			BigDecimal price = (BigDecimal) model.getValue("unitprice", editIndex);
			amount = price.multiply(num).setScale(2, RoundingMode.HALF_UP);
			tax = amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
			taxAmount = amount.add(tax);
		}
		model.setValue("tax", tax, editIndex);
		model.setValue("amount", amount, editIndex);
		model.setValue("taxamount", taxAmount, editIndex);
		// The remaining valid amount follows the price basis: it takes the tax-inclusive total
		// when hsbz is "1" and the tax-exclusive amount otherwise.
		BigDecimal remainVliadAmount = isIncludeTax ? taxAmount : amount;
		model.setValue("remainvalidtax", tax, editIndex);
		model.setValue("remainvalidamount", remainVliadAmount, editIndex);
		model.setValue("remainvalidnum", num, editIndex);
		// Both combine amounts are first set to the tax-inclusive total and are overwritten with
		// zero when isCombineAmtZero is true.
		model.setValue("combineamount", taxAmount, editIndex);
		model.setValue("combinelocalamount", taxAmount, editIndex);
		if (isCombineAmtZero) {
			model.setValue("combineamount", BigDecimal.ZERO, editIndex);
			model.setValue("combinelocalamount", BigDecimal.ZERO, editIndex);
		}
		model.setValue("combinenum", num, editIndex);
	}

	/**
	 * Writes the negation of nine amount and tax fields from editIndex into editIndex + 1, and a
	 * null source becomes zero through negateValue. Example: amount 20.00 on the edited row puts
	 * -20.00 on the next row. Quantity, prices and tax rate of the next row are left as they are.
	 */
	private static void copy2DiscountRow(IDataModel model, int editIndex) {
		int discountIndex = editIndex + 1;
		model.setValue("amount", negateValue(model.getValue("amount", editIndex)), discountIndex);
		model.setValue("taxamount", negateValue(model.getValue("taxamount", editIndex)), discountIndex);
		model.setValue("fromamount", negateValue(model.getValue("fromamount", editIndex)), discountIndex);
		model.setValue("fromtaxamount", negateValue(model.getValue("fromtaxamount", editIndex)), discountIndex);
		model.setValue("fromtax", negateValue(model.getValue("fromtax", editIndex)), discountIndex);
		model.setValue("remainvalidtax", negateValue(model.getValue("remainvalidtax", editIndex)), discountIndex);
		model.setValue("remainvalidamount", negateValue(model.getValue("remainvalidamount", editIndex)), discountIndex);
		model.setValue("oritaxamount", negateValue(model.getValue("oritaxamount", editIndex)), discountIndex);
		model.setValue("tax", negateValue(model.getValue("tax", editIndex)), discountIndex);
	}

	/**
	 * Null is treated as zero. Any other value must be a BigDecimal, or the cast throws.
	 */
	private static BigDecimal negateValue(Object value) {
		if (null == value) {
			return BigDecimal.ZERO;
		}
		BigDecimal decimal = (BigDecimal) value;
		return decimal.negate();
	}

	/**
	 * 修改数量后更新数量相关字段
	 *
	 * @param view
	 * @param num
	 * @param taxRate
	 * @param taxFlag
	 * @param editIndex
	 */
	private static void alterInfoByNum(final IFormView view, final BigDecimal num, final BigDecimal taxRate, final Object taxFlag, final int editIndex) {
		// Foreign-currency variant used by changeNum. It recomputes the row while keeping the
		// combine amounts (false flag), then refreshes the header totals, with the
		// not_property_change marker held in the page cache only around these writes.
		final String cacheKey = "not_property_change" + view.getPageId();
		view.getPageCache().put(cacheKey, cacheKey);
		IDataModel model = view.getModel();
		countItemFromAmount(num, taxRate, taxFlag, editIndex, model, false);
		// 更新表头金额
		countHeadAmount(model);
		view.getPageCache().remove(cacheKey);
	}

	/**
	 * Recomputes local and foreign amounts and both unit prices from a quantity. A header without
	 * fromcurr throws KDBizException before any write. Foreign amounts round to the currency's
	 * amtprecision and local ones to 2 places. isAllEle is true for an all-electronic invoice type
	 * or for iselepaper "1", and it is passed to PriceHelper.calcPriceOrNum to select the price
	 * precision.
	 */
	private static void countItemFromAmount(BigDecimal num, BigDecimal taxRate, Object taxFlag, int editIndex,
			IDataModel model, boolean isCombineAmountZero) {
		DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
		String invoiceType = (String) model.getValue("invoicetype");
		String isElePaper = (String) model.getValue("iselepaper");
		boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
		if(null == fromCurr){
			throw new KDBizException(ResManager.loadKDString("“原币汇率”不能为空。","OriginalBillPluginControl_5", "imc-sim-service", new Object[0]));
		}
		boolean isIncludeTax = "1".equals(taxFlag);
		int amtPrecision = fromCurr.getInt("amtprecision");
		Object oriNum = model.getValue("orinum", editIndex);
		BigDecimal taxAmount;
		BigDecimal fromTaxAmount;
		BigDecimal amount;
		BigDecimal tax;
		BigDecimal fromAmount;
		BigDecimal fromTax;
		BigDecimal newPrice;
		BigDecimal newTaxUnitPrice;
		// When the quantity equals the row's original quantity orinum, the stored original totals
		// are reused instead of price × quantity, so a rounded price is never multiplied back.
		// Example: oritaxamount 113.00 at rate 0.13 gives amount 113.00 / 1.13 = 100.00 and tax
		// 13.00. Both prices are then derived from these totals.
		if (isOriginalNum(num, oriNum)) {
			taxAmount = (BigDecimal) model.getValue("oritaxamount", editIndex);
			fromTaxAmount = (BigDecimal) model.getValue("orifromtaxamount", editIndex);
			amount = taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
			tax = taxAmount.subtract(amount);
			fromAmount = fromTaxAmount.divide(BigDecimal.ONE.add(taxRate), amtPrecision, RoundingMode.HALF_UP);
			fromTax = fromTaxAmount.subtract(fromAmount);
			newPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
			newTaxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
		} else {
			// Otherwise the foreign amount comes from the foreign unit price, and the local amount
			// is converted with exrate and quotation through CurrencyHelper.calToAmount. The split
			// into amount and tax is redone in each currency instead of converting the tax, so in
			// each currency amount + tax equals that currency's total.
			BigDecimal exRate = (BigDecimal) model.getValue("exrate");
			String quotation = (String) model.getValue("quotation");
			if ("1".equals(taxFlag)) {
				BigDecimal fromTaxUnitPrice = (BigDecimal) model.getValue("fromtaxprice", editIndex);
				// Tax-inclusive basis. Example: fromtaxprice 5.65 × num 4 gives 22.60, which
				// splits at 0.13 into fromAmount 20.00 and fromTax 2.60.
				fromTaxAmount = fromTaxUnitPrice.multiply(num).setScale(amtPrecision, RoundingMode.HALF_UP);
				fromAmount = fromTaxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP))
						.setScale(amtPrecision, RoundingMode.HALF_UP);
				fromTax = fromTaxAmount.subtract(fromAmount);
				taxAmount = CurrencyHelper.calToAmount(quotation, exRate, fromTaxAmount);
				amount = taxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP))
						.setScale(2, RoundingMode.HALF_UP);
				tax = taxAmount.subtract(amount);
				newTaxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
				newPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
			} else {
				// Tax-exclusive basis. Example: fromprice 10 × num 3 gives 30.00, fromTax 30.00 ×
				// 0.13 = 3.90 and fromTaxAmount 33.90.
				BigDecimal fromPrice = (BigDecimal) model.getValue("fromprice", editIndex);
				fromAmount = fromPrice.multiply(num).setScale(amtPrecision, RoundingMode.HALF_UP);
				fromTax = fromAmount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
				fromTaxAmount = fromAmount.add(fromTax);
				amount = CurrencyHelper.calToAmount(quotation, exRate, fromAmount);
				tax = amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
				taxAmount = amount.add(tax);
				newTaxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
				newPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
			}
		}
		model.setValue("amount", amount, editIndex);
		model.setValue("tax", tax, editIndex);
		model.setValue("taxamount", taxAmount, editIndex);
		model.setValue("unitprice", newPrice, editIndex);
		model.setValue("taxunitprice", newTaxUnitPrice, editIndex);
		model.setValue("fromamount", fromAmount, editIndex);
		model.setValue("fromtaxamount", fromTaxAmount, editIndex);
		model.setValue("fromtax", fromTax, editIndex);
		// remainvalidamount takes the tax-inclusive total when hsbz is "1" and the tax-exclusive
		// amount otherwise.
		BigDecimal remainVliadAmount = isIncludeTax ? taxAmount : amount;
		model.setValue("remainvalidamount", remainVliadAmount, editIndex);
		model.setValue("remainvalidtax", tax, editIndex);
		model.setValue("remainvalidnum", num, editIndex);
		// With the flag set, as alterInfoAllDiscountRowByNum passes it, both combine amounts are
		// zero. Otherwise the local one takes the local total and combineamount takes the foreign
		// total.
		if(isCombineAmountZero){
			model.setValue("combinelocalamount", BigDecimal.ZERO, editIndex);
			model.setValue("combineamount", BigDecimal.ZERO, editIndex);
		}else{
			model.setValue("combinelocalamount", taxAmount, editIndex);
			model.setValue("combineamount", fromTaxAmount, editIndex);
		}
		model.setValue("combinenum", num, editIndex);
	}

	/**
	 * Returns false when the row stores no original quantity. The comparison uses compareTo, so 2
	 * and 2.00 count as equal.
	 */
	private static boolean isOriginalNum(BigDecimal num, Object oriNum) {
		return null != oriNum && num.compareTo((BigDecimal) oriNum) == 0;
	}

	/**
	 * 变化某行的单价（或调用修改了单价后）
	 *
	 * @param view
	 * @param newValue
	 * @param oldValue
	 */
	public static void changeUnitPrice(AbstractFormPlugin formPlugin, final IFormView view, final Object newValue, final Object oldValue, final int index) {
		BigDecimal unitPrice = (BigDecimal) newValue;
		// checkUnitPriceGreaterZero runs first, and when it returns false the handler stops. The
		// do_not_change_unit_price guard is tested only after that check.
		if (!checkUnitPriceGreaterZero(formPlugin, view, oldValue, index, unitPrice, "do_not_change_unit_price", "unitprice")) {
			return;
		}
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_unit_price" + index))) {
			return;
		}
		BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
		BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", index);
		// Returns when the row has no tax rate. The rate string is parsed only after this check.
		if (null == view.getModel().getValue("taxrate", index)) {
			return;
		}
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));
		// 数量为0但金额与单价不为0
		if (MathUtils.isZero(num) && !MathUtils.isZero(amount) && !MathUtils.isZero(unitPrice)) {
			// The quantity is derived from the current amount, for example 100 at price 25 gives
			// 4. It is written under the do_not_change_num key, so changeNum stops at its guard if
			// it is triggered; its sign checks still run.
			num = UnitPriceHelper.calcNum(amount, unitPrice);
			setRowValueWithCache(formPlugin, view, num, index, "do_not_change_num", "num");
		} else {
			// Otherwise the amount follows price × quantity rounded to 2 places, for example
			// 10.005 × 2 = 20.01. The row's stored amount is not written at this step.
			amount = num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
		}
		DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
		// When the next row is a discount row (rowtype "1"), its amount is negative, and the new
		// amount must stay strictly above its magnitude. Example: amount 50.00 with a discount of
		// -50.00 sums to 0, so the change is rejected and the old price is restored with a plain
		// setValue.
		if (index + 1 < items.getRowCount()) {
			Object nextRowType = view.getModel().getValue("rowtype", index + 1);
			if ("1".equals(nextRowType)) {
				BigDecimal nextItemAmount = (BigDecimal) view.getModel().getValue("amount", index + 1);
				int showIndex = index + 1;
				if (amount.add(nextItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
					view.showTipNotification(String.format(ResManager.loadKDString("第%s行商品行“金额”应大于等于“折扣金额”。", "OriginalBillPluginControl_6", "imc-sim-service", new Object[0]), new Object[]{Integer.valueOf(showIndex)}), Integer.valueOf(3000));
					view.getModel().setValue("unitprice", oldValue, index);
					return;
				}
			}
		}
		// updateRowValueByBHS receives the quantity and amount derived above, together with the
		// name of the edited field.
		updateRowValueByBHS(formPlugin, view, index, num, taxRate, amount, oldValue, "unitprice");
	}

	/**
	 * 变化某行的含税单价（或调用修改了含税单价后）
	 *
	 * @param view
	 * @param newValue
	 * @param oldValue
	 */
	public static void changeTaxUnitPrice(AbstractFormPlugin formPlugin, final IFormView view, final Object newValue, final Object oldValue, final int index) {
		BigDecimal taxUnitPrice = (BigDecimal) newValue;
		// Mirrors changeUnitPrice on the tax-inclusive side: the same guard order, the quantity
		// derived from taxamount when it is zero, and the discount test made on tax-inclusive
		// amounts.
		if (!checkUnitPriceGreaterZero(formPlugin, view, oldValue, index, taxUnitPrice, "do_not_change_tax_unit_price", "taxunitprice")) {
			return;
		}
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_tax_unit_price" + index))) {
			return;
		}
		BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
		BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", index);
		if (null == view.getModel().getValue("taxrate", index)) {
			return;
		}
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));
		// 数量为0但金额与单价不为0
		if (MathUtils.isZero(num) && !MathUtils.isZero(taxAmount) && !MathUtils.isZero(taxUnitPrice)) {
			num = UnitPriceHelper.calcNum(taxAmount, taxUnitPrice);
			setRowValueWithCache(formPlugin, view, num, index, "do_not_change_num", "num");
		} else {
			taxAmount = num.multiply(taxUnitPrice).setScale(2, RoundingMode.HALF_UP);
		}

		DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
		if (index + 1 < items.getRowCount()) {
			Object nextRowType = view.getModel().getValue("rowtype", index + 1);
			if ("1".equals(nextRowType)) {
				BigDecimal nextItemTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", index + 1);
				int showIndex = index + 1;
				if (taxAmount.add(nextItemTaxAmount).compareTo(BigDecimal.ZERO) <= 0) {
					view.showTipNotification(String.format(ResManager.loadKDString("第%s行商品行含税金额不能小于折扣含税金额", "OriginalBillPluginControl_7", "imc-sim-service", new Object[0]), new Object[]{Integer.valueOf(showIndex)}), Integer.valueOf(3000));
					view.getModel().setValue("taxunitprice", oldValue, index);
					return;
				}
			}
		}
		// OriginalBillPluginZSFSControl.checkDeduction can also reject the new tax-inclusive
		// amount. A rejection restores oldValue without a guard key.
		if(!OriginalBillPluginZSFSControl.checkDeduction(view, taxAmount)){
			view.getModel().setValue("taxunitprice", oldValue, index);
			return;
		}
		// updateRowValueByHS then receives the rate, the quantity and the tax-inclusive amount.
		// Unlike the tax-exclusive path, it receives no old value.
		updateRowValueByHS(formPlugin, view, index, taxRate, num, taxAmount);
	}

	/**
	 * 变化某行的税率（或调用修改了税率后）
	 *
	 * @param view
	 * @param newValue
	 * @param oldValue
	 */
	public static void changeTaxRate(AbstractFormPlugin formPlugin, final IFormView view, final Object newValue, final Object oldValue, final int index) {
		// 税率正在被程序回写时不再联动计算
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_tax_rate" + index))) {
			return;
		}
		// The literal "change" is a placeholder that changeYHZCNR writes just before the real 1.5%
		// rate. Returning here skips computing with it, and the real value that follows then
		// differs from the cell's current value.
		if ("change".equals(newValue)) {
			return;
		}
		// An empty rate is refused. The old rate is put back under the do_not_change_tax_rate key
		// that is checked at the top of this handler.
		if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
			setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_tax_rate", "taxrate");
			return;
		}
		// 获取行上的优惠政策内容的值
		String policyContants = (String) view.getModel().getValue("policycontants");
		// Exempt (免税) and not-taxed (不征税) policy contents allow only rate "0". Any other value is
		// replaced by "0", and that new write carries the recalculation.
		if (("免税".equals(policyContants) || "不征税".equals(policyContants)) && !"0".equals(newValue)) {
			view.showTipNotification(String.format(ResManager.loadKDString("第%s行“优惠政策”是“免税”，税率只能为0。", "OriginalBillPluginControl_8", "imc-sim-service", new Object[0]), new Object[]{Integer.valueOf(index + 1)}), Integer.valueOf(3000));
			view.getModel().setValue("taxrate", "0", index);
			return;
		}
		// Order of the policy-field updates: a zero rate with empty contents and policylogo "0"
		// fills in 普通零税率. A non-zero rate with blank contents sets policylogo "0". A non-zero rate
		// under logo "0" then clears the contents. Example: moving from "0" to "0.13" with logo
		// "0" removes 普通零税率.
		if ("0".equals(newValue) && StringUtils.isEmpty(policyContants) && "0".equals(view.getModel().getValue("policylogo"))) {
			view.getModel().setValue("policycontants", "普通零税率", index);
		}
		if (!"0".equals(newValue) && StringUtils.isBlank(policyContants)) {
			view.getModel().setValue("policylogo", "0", index);
		}
		String policylogo = (String) view.getModel().getValue("policylogo",index);
		if (!"0".equals(newValue) && "0".equals(policylogo)) {
			view.getModel().setValue("policycontants", "", index);
		}
		if(StringUtils.isEmpty(newValue.toString())) {
			view.showTipNotification(String.format(ResManager.loadKDString("第%s行“税率”不能为空。", "OriginalBillPluginControl_9", "imc-sim-service", new Object[0]), new Object[]{Integer.valueOf(index + 1)}), Integer.valueOf(3000));
			view.getModel().setValue("tax",BigDecimal.ZERO,index);
			return;
		}
		// The row is recomputed from the side that hsbz keeps fixed. With "1" the tax-inclusive
		// total is kept and split into amount and tax; otherwise the amount is kept and the tax is
		// added. dealChangeDiscountTaxMethod then carries the same rate to a following discount
		// row.
		BigDecimal taxRate = new BigDecimal((String) newValue);
		BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", index);
		BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", index);
		BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
		if ("1".equals(view.getModel().getValue("hsbz"))) {
			changeTaxRateHS(formPlugin, view, index, taxRate, taxAmount, num);
		} else {
			changeTaxRateBHS(formPlugin, view, index, taxRate, amount, num);
		}
		// 修改折扣行
		dealChangeDiscountTaxMethod(view, index, newValue);
	}

	/**
	 * Acts only when row index + 1 exists and has rowtype "1". The discount row gets the same rate
	 * string, and its amounts are redone according to hsbz: "0" means tax-exclusive, "1" means
	 * tax-inclusive, and any other value skips this step. Its policy contents then follow the same
	 * zero-rate rule as the edited row, but only while its own policylogo is "0".
	 */
	private static void dealChangeDiscountTaxMethod(IFormView view, int index, Object newValue) {
		String hsbz = (String) view.getModel().getValue("hsbz");
		DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
		if (index + 1 < items.getRowCount()) {
			Object nextRowType = view.getModel().getValue("rowtype", index + 1);
			if ("1".equals(nextRowType)) {
				int nextIndex = index + 1;
				view.getModel().setValue("taxrate", newValue, nextIndex);
				if ("0".equals(hsbz)) { 
					// 不含税
					dealChangeAmountByNoHsbz(view, nextIndex, newValue, index);
				} else if ("1".equals(hsbz)) {
					dealChangeAmountByHsbz(view, nextIndex, newValue, index);
				}
				/*
				 * 设置行优惠政策为普通零税率，其他删除操作
				 */
				String policyContants = (String) view.getModel().getValue("policycontants", nextIndex);
				String policyLogo = (String) view.getModel().getValue("policylogo", nextIndex);
				if ("0".equals(newValue) && StringUtils.isEmpty(policyContants) && "0".equals(policyLogo)) {
					view.getModel().setValue("policycontants", "普通零税率", nextIndex);
				} else if (!"0".equals(newValue) && StringUtils.isNotBlank(policyContants) && "0".equals(policyLogo)) {
					view.getModel().setValue("policycontants", "", nextIndex);
				}
			}
		}
	}

	/**
	 * 变化税率后的折扣含税金额
	 * @param view
	 * @param nextIndex
	 * @param newValue
	 * @param index
	 */
	private static void dealChangeAmountByHsbz(IFormView view, int nextIndex, Object newValue, int index) {
		// Tax-inclusive split applied to both the edited row and the discount row: tax = total ×
		// rate / (1 + rate) at 2 places, and the amount is the rest. Example: 113.00 at 0.13 gives
		// tax 13.00 and amount 100.00, and a discount total of -11.30 gives tax -1.30 and amount
		// -10.00. A null rate is taken as "0", which gives zero tax and an amount equal to the
		// total.
		if (newValue == null) {
			newValue = "0";
		}
		BigDecimal taxRate = new BigDecimal(newValue.toString());
		if ("0".equals(newValue)){
			taxRate = BigDecimal.ZERO;
		}
		BigDecimal taxAmount_hsbz = (BigDecimal) view.getModel().getValue("taxamount", index);
		BigDecimal tax_hshz = taxAmount_hsbz.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2,
				BigDecimal.ROUND_HALF_UP);
		view.getModel().setValue("tax", tax_hshz, index);
		BigDecimal amount_hsbz = taxAmount_hsbz.subtract(tax_hshz);
		view.getModel().setValue("amount", amount_hsbz, index);
		BigDecimal taxamount = (BigDecimal) view.getModel().getValue("taxamount", nextIndex);
		BigDecimal tax = taxamount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, BigDecimal.ROUND_HALF_UP);
		view.getModel().setValue("tax", tax, nextIndex);
		view.getModel().setValue("remainvalidtax", tax, nextIndex);
		BigDecimal amount = taxamount.subtract(tax);
		view.getModel().setValue("amount", amount, nextIndex);
	}

	/**
	 * 变化税率后的折扣不含税金额
	 */
	private static void dealChangeAmountByNoHsbz(IFormView view, int nextIndex, Object newValue, int index) {
		// Tax-exclusive variant. The discount row's tax is its remainvalidamount × rate with no
		// rounding step, and its taxamount becomes amount + tax. The edited row's taxamount is
		// also re-summed from its current amount and tax, for example 100.00 + 13.00 = 113.00.
		BigDecimal remainvalidamount = (BigDecimal) view.getModel().getValue("remainvalidamount", nextIndex);
		BigDecimal tax = remainvalidamount.multiply(new BigDecimal(newValue.toString()));
		view.getModel().setValue("tax", tax, nextIndex);
		view.getModel().setValue("remainvalidtax", tax, nextIndex);
		BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", nextIndex);
		BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("tax", nextIndex);
		view.getModel().setValue("taxamount", amount.add(taxAmount), nextIndex);
		
		BigDecimal commonLineAmount = (BigDecimal) view.getModel().getValue("amount", index);
		BigDecimal commonLineTaxAmount = (BigDecimal) view.getModel().getValue("tax", index);
		view.getModel().setValue("taxamount", commonLineAmount.add(commonLineTaxAmount), index);
	}

	/**
	 * 不含税单据税率变化后金额计算
	 *
	 * @param view
	 * @param index
	 * @param taxRate
	 * @param num
	 */
	private static void changeTaxRateBHS(AbstractFormPlugin formPlugin, final IFormView view, final int index, final BigDecimal taxRate, BigDecimal amount, final BigDecimal num) {
		// Keeps the tax-exclusive amount and derives the tax, the total and the tax-inclusive
		// price. isAllEle is used only to select PriceHelper's price precision.
		BigDecimal tax;
		String invoiceType = (String) view.getModel().getValue("invoicetype");
		String isElePaper = (String) view.getModel().getValue("iselepaper");
		boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
		/*
		 * 从折扣行过来的数据不应该走差额征税逻辑 不应该将差额征税中的“不含税金额”作为总金额来计税
		 */
		if (isCETaxStyle(view) && BigDecimal.ZERO.compareTo(amount) != 0) {
			if (!"1".equals(view.getModel().getValue("rowtype", index))) {
				BigDecimal subtract = amount.subtract((BigDecimal)view.getModel().getValue("deduction"));
				tax = subtract.multiply(taxRate);
				// 修改对应的折扣项的含税金额
				OriginalBillPluginZSFSControl.changeZKTaxBHS(formPlugin, view, index, taxRate, tax);
			}else{
				BigDecimal bzkTax = (BigDecimal) view.getModel().getValue("tax", index-1);//本总的税额
				tax = amount.multiply(taxRate);
				//折扣税额+本总税额<0,则取-bzkTax
				if(bzkTax.add(tax).compareTo(BigDecimal.ZERO)<0){
					tax = bzkTax.negate();
				}
			}
		} else {
			tax = amount.multiply(taxRate);
		}
		IDataModel model = view.getModel();
		Object policyConstant = model.getValue("policycontants", index);
		/*
		 * 全电发票税率为1.5%且享受减按1.5%计征时，按专门规则计算税额
		 */
		if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype")) && new BigDecimal("0.015").compareTo(taxRate) == 0
				&& ZzstsglEnum.TEN.getDescription().equals(policyConstant)) {
			tax = ReduceOnePoint5Helper.getTaxAmountBHS(amount, taxRate, (String)model.getValue("goodscode", index));
		}//3个点
		else if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype")) && new BigDecimal("0.015").compareTo(taxRate) == 0
				&& ZzstsglEnum.TWENTY.getDescription().equals(policyConstant)) {
			// When the policy contents equal ZzstsglEnum.TWENTY's description, the reduced 1.5%
			// tax uses the variant helper that takes no goods code.
			tax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(amount, taxRate);
		}
		// taxamount is amount + the final tax, so the row stays consistent whichever rule chose
		// the tax. The tax and total are written under the keys that changeTaxAdjust and
		// changeTaxAmount check. The tax-inclusive price is then recomputed from the new total.
		BigDecimal taxAmount = amount.add(tax);
		updateRowSurplusAndCanCommitAmountNumTax(view,num,amount,tax,index);
		setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");
		setRowValueWithCache(formPlugin, view, taxAmount, index, "do_not_change_tax_amount", "taxamount");
		BigDecimal unitPrice = (BigDecimal) view.getModel().getValue("unitprice", index);
		BigDecimal taxUnitPrice =PriceHelper.getTaxUnitPriceByBHS(taxRate,num,taxAmount,unitPrice,isAllEle);
		setRowValueWithCache(formPlugin, view, taxUnitPrice, index, "do_not_change_tax_unit_price", "taxunitprice");
	}

	/**
	 * 含税单据 税率变化后金额计算
	 *
	 * @param view
	 * @param index
	 * @param taxRate
	 * @param num
	 */
	private static void changeTaxRateHS(AbstractFormPlugin formPlugin, final IFormView view, final int index, final BigDecimal taxRate, final BigDecimal taxAmount, final BigDecimal num) {
		// Tax-inclusive counterpart, in which the total stays fixed. Without differential
		// taxation, 106.00 at 0.06 gives amount 106.00 / 1.06 = 100.00 and tax 6.00. With it,
		// updateDeductionTaxHS supplies the tax and changeZKTaxHS updates the deduction item. The
		// all-electronic 1.5% rules can then override the tax, and the amount is again the
		// remainder.
		BigDecimal tax;
		BigDecimal amount;
		if (isCETaxStyle(view) && BigDecimal.ZERO.compareTo(taxAmount) != 0) {
			tax = updateDeductionTaxHS(view, index, taxAmount, taxRate);
			amount = taxAmount.subtract(tax);
			// 修改对应的折扣项的含税金额 如果折扣项不存在，则新增折扣项
			OriginalBillPluginZSFSControl.changeZKTaxHS(formPlugin, view, index, taxRate, tax);
		} else {
			amount = taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
			tax = taxAmount.subtract(amount);

		}
		/*
		 * 全电发票税率为1.5%且享受减按1.5%计征时，按专门规则计算税额
		 */
		if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype")) && new BigDecimal("0.015").compareTo(taxRate) == 0
				&& ZzstsglEnum.TEN.getDescription().equals(view.getModel().getValue("policycontants", index))) {
			tax = ReduceOnePoint5Helper.getTaxAmountHS(taxAmount, taxRate, (String)view.getModel().getValue("goodscode", index));
			amount = taxAmount.subtract(tax);
		}//3个点
		else if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype")) && new BigDecimal("0.015").compareTo(taxRate) == 0
				&& ZzstsglEnum.TWENTY.getDescription().equals(view.getModel().getValue("policycontants", index))) {
			tax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(taxAmount, taxRate);
			amount = taxAmount.subtract(tax);
		}
		// Amount and tax are written under their guard keys; do_not_change_amount is the key
		// changeAmount checks. The tax-exclusive price is then derived from the new amount through
		// PriceHelper.getUnitPriceByHS.
		setRowValueWithCache(formPlugin, view, amount, index, "do_not_change_amount", "amount");
		setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");
		updateRowSurplusAndCanCommitAmountNumTax(view,num,amount,tax,index);
		String invoiceType = (String) view.getModel().getValue("invoicetype");
		String isElePaper = (String) view.getModel().getValue("iselepaper");
		boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
		BigDecimal taxUnitPrice = (BigDecimal) view.getModel().getValue("taxunitprice", index);
		BigDecimal unitPrice = PriceHelper.getUnitPriceByHS(taxRate,num,amount,taxUnitPrice,isAllEle);
		setRowValueWithCache(formPlugin, view, unitPrice, index, "do_not_change_unit_price", "unitprice");
	}

	/**
	 * 变化物料行 不含税金额(或调用修改了不含税金额后)
	 *
	 * @param view
	 * @param newValue
	 * @param oldValue
	 */
	public static void changeAmount(AbstractFormPlugin formPlugin, final IFormView view, final Object newValue, final Object oldValue, final int index) {
		// Entry point for an edited tax-exclusive amount. The guard check comes first, and
		// OriginalBillPluginZKItemControl.handleZKItemByChangeAmount may then stop the change. The
		// default tax is amount × rate without rounding. The differential, reduced-rate or
		// all-electronic 1.5% rules below can replace it.
		if(!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_amount" + index))){
			return;
		}
		BigDecimal amount = (BigDecimal) newValue;
		if (!OriginalBillPluginZKItemControl.handleZKItemByChangeAmount(formPlugin, view, oldValue, index, amount)) {
			return;
		}
		IDataModel model = view.getModel();
		Object invoiceType = model.getValue("invoicetype");
		Object isElePaper = model.getValue("iselepaper");
		boolean isAllEle = InvoiceUtils.isAllEInvoice((String)invoiceType) || "1".equals(isElePaper);
		// Expects a tax rate on the row, because the string is parsed here without a null check.
		BigDecimal taxRate = new BigDecimal((String) model.getValue("taxrate", index));
		BigDecimal tax = amount.multiply(taxRate);
		// Differential taxation rejects a goods-row amount that crosses the header deduction in
		// the bill's direction. On a "1" bill the amount must be at least the deduction, and on a
		// "-1" bill at most the deduction. Example: deduction 400 and amount 300 on a "1" bill
		// restore the old amount under do_not_change_amount.
		if (isCETaxStyle(view) && !"1".equals(model.getValue("rowtype", index))) {
			String billProperties = (String) model.getValue("billproperties");
			if(("1".equals(billProperties) && amount.compareTo((BigDecimal)model.getValue("deduction")) < 0) || 
				("-1".equals(billProperties) && amount.compareTo((BigDecimal)model.getValue("deduction")) > 0)){
				view.showTipNotification(ResManager.loadKDString("差额征税“不含税金额”应大于等于“扣除额”。", "OriginalBillPluginControl_10", "imc-sim-service", new Object[0]), Integer.valueOf(3000));
				setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_amount", "amount");
				return;
			}
		}
		// With differential taxation every row, discount rows included, gets its tax from
		// updateDeductionTaxBHS, and changeZKTaxBHS updates the matching item.
		if (isCETaxStyle(view)) {
			tax = updateDeductionTaxBHS(view, index, taxRate, amount);
			// 修改对应的扣除项的含税金额
			OriginalBillPluginZSFSControl.changeZKTaxBHS(formPlugin, view, index, taxRate, tax);
		}
		// Reduced taxation with a special-calculation policy takes priority over the
		// all-electronic 1.5% rules, and at most one of these three overrides applies.
		Object policyConstant = model.getValue("policycontants", index);
		if (ReducedHelper.isReduced(model.getValue("taxationstyle"))
				&& ReducedHelper.isSpecialCalc(policyConstant)) {
			tax = ReducedHelper.calcTaxWithoutTax(policyConstant, amount);
		}else if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype")) && new BigDecimal("0.015").compareTo(taxRate) == 0
				&& ZzstsglEnum.TEN.getDescription().equals(policyConstant)) {
			tax = ReduceOnePoint5Helper.getTaxAmountBHS(amount, taxRate, (String)model.getValue("goodscode", index));
		}//3个点
		else if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype")) && new BigDecimal("0.015").compareTo(taxRate) == 0
				&& ZzstsglEnum.TWENTY.getDescription().equals(policyConstant)) {
			tax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(amount , taxRate);
		}
		BigDecimal taxAmount = amount.add(tax);
		setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");
		setRowValueWithCache(formPlugin, view, taxAmount, index, "do_not_change_tax_amount", "taxamount");
		BigDecimal unitPrice = (BigDecimal) view.getModel().getValue("unitprice", index);
		BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
		// With both quantity and price at zero there is nothing to derive, so only the
		// remaining-value fields are refreshed.
		if(MathUtils.isZero(num) && MathUtils.isZero(unitPrice)){
			updateRowSurplusAndCanCommitAmountNumTax(view,num,amount,tax,index);
			return;
		}
		Object benchMark = view.getModel().getValue("benchmark");
		boolean isAmountMark = "1".equals(benchMark);
		// Operator precedence groups this as ((price and quantity non-zero) and not from AR) or
		// benchmark "1". So benchmark "1" alone is enough to recompute both prices from the
		// amounts. Rows from AR that have both values set keep their prices instead and get a new
		// quantity in numAndUnitPriceNotNull2.
		if ((!MathUtils.isZero(unitPrice) && !MathUtils.isZero(num))&&!BotpHelper.isFromAr(model.getValue("systemsource"))||isAmountMark) {
			numAndUnitPriceNotNull(formPlugin, view, index, taxAmount, amount, tax, num);
		}else if (!MathUtils.isZero(unitPrice) && !MathUtils.isZero(num) && BotpHelper.isFromAr(model.getValue("systemsource"))) {
			numAndUnitPriceNotNull2(formPlugin, view, index, taxAmount, amount, tax, false);
		}else{
			// 如果单价为0但数量不为0
			if (MathUtils.isZero(unitPrice) && !MathUtils.isZero(num)) {
				// The price writes are bracketed by the keys that changeUnitPrice and
				// changeTaxUnitPrice check, so those handlers return early if they are triggered.
				// The keys are removed right after the writes. Example: amount 100 and quantity 4
				// give unitprice 25.
				formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
				formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
				unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
				view.getModel().setValue("unitprice", unitPrice, index);
				BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
				view.getModel().setValue("taxunitprice", taxUnitPrice, index);
				formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
				formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
			}
			// 如果单价不为0但数量为0
			if (!MathUtils.isZero(unitPrice) && MathUtils.isZero(num)) {
				// The same bracket is used for a missing quantity: num = amount / price, for
				// example 100 / 25 = 4, written while changeNum's key is held. The tax-inclusive
				// price is then recalculated from the new quantity, and the tax-exclusive price is
				// left as entered.
				formPlugin.getPageCache().put("do_not_change_num" + index, "1");
				formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
				num = UnitPriceHelper.calcNum(amount, unitPrice);
				view.getModel().setValue("num", num, index);
				BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
				view.getModel().setValue("taxunitprice", taxUnitPrice, index);
				formPlugin.getPageCache().remove("do_not_change_num" + index);
				formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
			}
			// Runs after either fill-in case, or when neither applies, with num possibly updated
			// above.
			updateRowSurplusAndCanCommitAmountNumTax(view,num,amount,tax,index);
		}
	}

	/**
	 * 变化物料行 含税金额(或调用修改了含税金额后)
	 *
	 * @param view
	 * @param newValue
	 * @param oldValue
	 */
	public static void changeTaxAmount(AbstractFormPlugin formPlugin, final IFormView view, final Object newValue, final Object oldValue, final int index) {
		// Tax-inclusive twin of changeAmount. Its differential-taxation check only requires the
		// total to be at least the deduction, with no test of the bill direction, and it runs
		// before the rate is parsed.
		if(!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_tax_amount" + index))){
			return;
		}
		BigDecimal taxAmount = (BigDecimal) newValue;
		if (!OriginalBillPluginZKItemControl.handleZKItemByChangeTaxAmount(formPlugin, view, oldValue, index, taxAmount)) {
			return;
		}
		if(isCETaxStyle(view) && !"1".equals(view.getModel().getValue("rowtype", index)) && 
				taxAmount.compareTo((BigDecimal)view.getModel().getValue("deduction"))<0){
			view.showTipNotification(ResManager.loadKDString("差额征税“含税金额”应大于等于“扣除额”。","OriginalBillPluginControl_11", "imc-sim-service", new Object[0]), Integer.valueOf(3000));
			setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_tax_amount", "taxamount");
			return;
		}
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", index));
		Object policyConstants = view.getModel().getValue("policycontants", index);
		BigDecimal tax;
		BigDecimal amount;
		// Override order: differential taxation, then reduced taxation, then the two
		// all-electronic 1.5% rules, and only then the plain split. Example of the plain split:
		// 113.00 at 0.13 gives amount 100.00 and tax 13.00. In every branch the amount is the
		// total minus the tax.
		if (isCETaxStyle(view)) {
			tax = updateDeductionTaxHS(view, index, taxAmount, taxRate);
			amount = taxAmount.subtract(tax);
			// 修改对应的折扣项的含税金额 如果折扣项不存在，则新增折扣项
			OriginalBillPluginZSFSControl.changeZKTaxHS(formPlugin, view, index, taxRate, tax);
		} else if(ReducedHelper.isReduced(view.getModel().getValue("taxationstyle"))
				&& ReducedHelper.isSpecialCalc(policyConstants)){
			tax = ReducedHelper.calcTaxWithTax(policyConstants,taxAmount);
			amount = taxAmount.subtract(tax);
		}/*
		 * 全电发票税率为1.5%且享受减按1.5%计征时，按专门规则计算税额
		 */
		else if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype")) && new BigDecimal("0.015").compareTo(taxRate) == 0
				&& ZzstsglEnum.TEN.getDescription().equals(view.getModel().getValue("policycontants", index))) {
			tax = ReduceOnePoint5Helper.getTaxAmountHS(taxAmount, taxRate, (String)view.getModel().getValue("goodscode", index));
			amount = taxAmount.subtract(tax);
		}//3个点
		else if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype")) && new BigDecimal("0.015").compareTo(taxRate) == 0
				&& ZzstsglEnum.TWENTY.getDescription().equals(view.getModel().getValue("policycontants", index))) {
			tax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(taxAmount, taxRate);
			amount = taxAmount.subtract(tax);
		} 
		else {
			amount = taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
			tax = taxAmount.subtract(amount);
		}
		setRowValueWithCache(formPlugin, view, amount, index, "do_not_change_amount", "amount");
		setRowValueWithCache(formPlugin, view, tax, index, "do_not_change_tax", "tax");
		BigDecimal taxUnitPrice = (BigDecimal) view.getModel().getValue("taxunitprice", index);
		BigDecimal num = (BigDecimal) view.getModel().getValue("num", index);
		Object invoiceType = view.getModel().getValue("invoicetype");
		Object isElePaper = view.getModel().getValue("iselepaper");
		boolean isAllEle = InvoiceUtils.isAllEInvoice((String)invoiceType) || "1".equals(isElePaper);
		if(MathUtils.isZero(num)&& MathUtils.isZero(taxUnitPrice)){
			updateRowSurplusAndCanCommitAmountNumTax(view,num,amount,tax,index);
			return;
		}
		Object benchMark=view.getModel().getValue("benchmark");
		boolean isAmountMark="1".equals(benchMark);
		// Uses the same precedence as changeAmount, so benchmark "1" alone sends the row to
		// numAndUnitPriceNotNull. Rows from AR that have a price and a quantity get their quantity
		// from taxamount / taxunitprice through numAndUnitPriceNotNull2 with isContainTax true.
		if((!MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(num))  && !BotpHelper.isFromAr(view.getModel().getValue("systemsource"))||isAmountMark) {
			numAndUnitPriceNotNull(formPlugin, view, index, taxAmount, amount, tax, num);
		}else if (!MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(num) && BotpHelper.isFromAr(view.getModel().getValue("systemsource"))) {
			numAndUnitPriceNotNull2(formPlugin, view, index, taxAmount, amount, tax, true);
		}else{
			// 如果含税单价为0但数量不为0
			if (MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(num)) {
				// Fills in a missing tax-inclusive price as total / quantity, then the
				// tax-exclusive price through getUnitPriceByHS, while both price keys are held.
				formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
				formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
				taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
				view.getModel().setValue("taxunitprice", taxUnitPrice, index);
				BigDecimal unitPrice = PriceHelper.getUnitPriceByHS(taxRate,num,amount,taxUnitPrice,isAllEle);
				view.getModel().setValue("unitprice", unitPrice, index);
				formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
				formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
			}
			// 如果含税单价不为0但数量为0
			if (!MathUtils.isZero(taxUnitPrice) && MathUtils.isZero(num)) {
				// Fills in a missing quantity as total / tax-inclusive price, for example 113.00 /
				// 28.25 = 4, then the tax-exclusive price as amount / quantity. The keys held here
				// are the quantity key and the tax-exclusive price key.
				formPlugin.getPageCache().put("do_not_change_num" + index, "1");
				formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
				num = UnitPriceHelper.calcNum(taxAmount, taxUnitPrice);
				view.getModel().setValue("num", num, index);
				BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
				view.getModel().setValue("unitprice", unitPrice, index);
				formPlugin.getPageCache().remove("do_not_change_num" + index);
				formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
			}
			updateRowSurplusAndCanCommitAmountNumTax(view,num,amount,tax,index);
		}
	}

	/**
	 * Unit prices are read from the edited row. isContainTax chooses which amount/price pair gives
	 * the quantity. The edited amount is written back under its own guard.
	 */
	private static void numAndUnitPriceNotNull2(AbstractFormPlugin formPlugin, final IFormView view, final int index, final BigDecimal taxAmount, final BigDecimal amount, final BigDecimal tax, boolean isContainTax) {
		// Reads the model through formPlugin.getView() rather than through the view parameter.
		// Example: amount 100.00 at unitprice 20 gives quantity 5. combineamount takes the
		// tax-inclusive total in both cases, and the quantity is written under changeNum's key.
		IDataModel model = formPlugin.getView().getModel();
		BigDecimal unitPrice = (BigDecimal) model.getValue("unitprice", index);
		BigDecimal taxUnitPrice = (BigDecimal) model.getValue("taxunitprice", index);
		// update num
		BigDecimal num = UnitPriceHelper.calcNum(amount, unitPrice);
		if(isContainTax){
			num = UnitPriceHelper.calcNum(taxAmount, taxUnitPrice);
			setRowValueWithCache(formPlugin, view, taxAmount, index, "do_not_change_tax_amount", "taxamount");
		}
		else{
			setRowValueWithCache(formPlugin, view, amount, index, "do_not_change_amount", "amount");
		}
		view.getModel().setValue("combineamount", taxAmount, index);
		setRowValueWithCache(formPlugin, view, num, index, "do_not_change_num", "num");
		updateRowSurplusAndCanCommitAmountNumTax(view,num,amount,tax,index);
	}

	/***
	 * 数量与单价都不为0时按金额重算单价和含税单价
	 * @param formPlugin
	 * @param view
	 * @param index
	 * @param taxAmount
	 * @param amount
	 * @param tax
	 * @param num
	 */
	private static void numAndUnitPriceNotNull(AbstractFormPlugin formPlugin, final IFormView view, final int index,final BigDecimal taxAmount, final BigDecimal amount, final BigDecimal tax ,final BigDecimal num) {
		Object invoiceType = view.getModel().getValue("invoicetype");
		Object isElePaper = view.getModel().getValue("iselepaper");
		boolean isAllEle = InvoiceUtils.isAllEInvoice((String)invoiceType) || "1".equals(isElePaper);
		// update unitprice
		BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount,num,isAllEle);
		BigDecimal taxUnitPriceNew = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
		setRowValueWithCache(formPlugin, view, unitPrice, index, "do_not_change_unit_price", "unitprice");
		setRowValueWithCache(formPlugin, view, taxUnitPriceNew, index, "do_not_change_tax_unit_price", "taxunitprice");
		updateRowSurplusAndCanCommitAmountNumTax(view,num,amount,tax,index);
	}

	/**
	 * 变化物料行的优惠政策
	 *
	 * @param view
	 * @param newValue
	 * @param oldValue
	 */
	public static void changeYHZC(AbstractFormPlugin formPlugin, IFormView view, final Object newValue, final Object oldValue, final int index) {
		// An empty policylogo is refused by restoring the old value. Logo "1" clears the policy
		// contents. Any other logo sets 普通零税率 on a zero-rate row and clears the contents
		// otherwise. The same logo is then passed on to a following discount row.
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_yhzc" + index))) {
			return;
		}
		if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
			view.getModel().setValue("policylogo", oldValue, index);
			return;
		}
		if ("1".equals(newValue)) {
			view.getModel().setValue("policycontants", "", index);
		} else { // 税率为0时优惠政策内容为普通零税率
			// The zero-rate check reads the edited row's taxrate.
			if ("0".equals(view.getModel().getValue("taxrate", index))) {
				view.getModel().setValue("policycontants", "普通零税率", index);
			} else {
				view.getModel().setValue("policycontants", "", index);
			}
		}
		setNextRowPolicylogo(view, newValue, index);
	}

	//设置后续折扣行的优惠政策标识
	public static void setNextRowPolicylogo(final IFormView view, final Object newValue, final int index) {
		// Returns when index is the last row. A following discount row copies the logo and has
		// both policy fields disabled in the view. Its contents then follow the edited row's rate:
		// rate "0" with a logo other than "1" gives 普通零税率, and every other case gives an empty
		// string.
		DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
		if(index+1 == items.getRowCount()){
			return;
		}
		// 编辑行的下一行是否为折扣行
		Object nextRowType = view.getModel().getValue("rowtype", index + 1);
		if ("1".equals(nextRowType)) {
			// 将折扣行的优惠政策标识填写为编辑行的标识并锁定优惠政策标识 优惠政策内容不可录入 也不可修改
			view.getModel().setValue("policylogo", newValue, index + 1);
			ViewUtil.setEntryRowEnable(view, "policycontants", false, index + 1);
			ViewUtil.setEntryRowEnable(view, "policylogo", false, index + 1);
			if (!"1".equals(newValue)) {
				if ("0".equals(view.getModel().getValue("taxrate", index))) {
					view.getModel().setValue("policycontants", "普通零税率", index + 1);
				} else {
					view.getModel().setValue("policycontants", "", index + 1);
				}
			} else {
				view.getModel().setValue("policycontants", "", index + 1);
			}
		}
	}

	private static List<Object> getOtherPolicyContents(){
		// Policy contents that changeYHZCNR recognises besides exempt and not-taxed. The list has
		// 17 entries and is rebuilt on each call. Contents outside it end changeYHZCNR without
		// touching the discount row.
		List<Object> list = new ArrayList<>(10);
		list.add("简易征收");
		list.add("按3%简易征收");
		list.add("按5%简易征收");
		list.add("按5%简易征收减按1.5%计征");
		list.add("稀土产品");
		list.add("先征后退");
		list.add("50%先征后退");
		list.add("100%先征后退");
		list.add("即征即退30%");
		list.add("即征即退50%");
		list.add("即征即退70%");
		list.add("即征即退100%");
		list.add("超税负3%即征即退");
		list.add("超税负6%即征即退");
		list.add("超税负8%即征即退");
		list.add("超税负12%即征即退");
		list.add("按3%简易征收减按1.5%计征");
		return list;
	}

	/**
	 * 变化物料行的优惠政策内容返填
	 *
	 * @param view
	 * @param newValue
	 * @param oldValue
	 */
	public static void changeYHZCNR(AbstractFormPlugin formPlugin, IFormView view, final Object newValue, final Object oldValue, final int index) {
		if (!StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_yhzcnr" + index))) {
			return;
		}
		// When the bill comes from BOTP or a business system, the rate may not be changed to fit a
		// policy, so a mismatch restores the old contents and shows a tip. Otherwise the policy
		// sets the rate. The tip shows nextIndex, which equals the 1-based number of the edited
		// row.
		boolean notAllowChangeTaxRate = isBotpOrBusinessSystem(view);
		// 普通零税率 is refused while policylogo is "1".
		if ("1".equals(view.getModel().getValue("policylogo", index)) && "普通零税率".equals(newValue)) {
			view.getModel().setValue("policycontants",oldValue, index);
			return;
		}
		DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
		int nextIndex = index+ 1;
		// hasDiscount is true only when a next row exists and its rowtype is "1". The size is
		// checked first, so items.get never reads past the end.
		Boolean hasDiscount = (nextIndex<items.size()) && "1".equals(items.get(index + 1).getString("rowtype"));
		String taxRate = (String)view.getModel().getValue("taxrate",index);
		/*优惠政策联动税率*/
		if ("免税".equals(newValue) || "不征税".equals(newValue)) {
			if(notAllowChangeTaxRate && !TaxRate.ZERO_PERCENT.getRateValue().equals(taxRate)){
				formPlugin.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("第{0}行明细，享受免税优惠政策时，税率应为0%，请重新选择优惠政策内容。", "OriginalBillPluginControl_36", "imc-sim-service", new Object[0]), nextIndex));
				view.getModel().setValue("policycontants", oldValue, index);
				return;
			}else{
				view.getModel().setValue("taxrate", "0", index);
				if(hasDiscount){
					view.getModel().setValue("policycontants", newValue, nextIndex);
					view.getModel().setValue("taxrate", "0" , nextIndex);
					//折扣行税额置0
					view.getModel().setValue("tax", "0" , nextIndex);
					view.getModel().setValue("remainvalidtax", "0" , nextIndex);
					formPlugin.getPageCache().put("do_not_change_tax_amount" + nextIndex, "1");
					view.getModel().setValue("taxamount", view.getModel().getValue("amount",nextIndex) , nextIndex);
					formPlugin.getPageCache().remove("do_not_change_tax_amount" + nextIndex);
				}
				return;
			}
		}
		if (!getOtherPolicyContents().contains(newValue)) {
			return;
		}
		// Fixed-rate policies: 按3%简易征收 requires TaxRate.THREE_PERCENT and 按5%简易征收 requires
		// FIVE_PERCENT. When the rate may change, it is set on the edited row and on a discount
		// row.
		if("按3%简易征收".equals(newValue)){
			if(notAllowChangeTaxRate){
				if(!TaxRate.THREE_PERCENT.getRateValue().equals(taxRate)){
					formPlugin.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("第{0}行明细，享受按3%简易征收优惠政策时，税率应为3%，请重新选择优惠政策内容。", "OriginalBillPluginControl_37", "imc-sim-service", new Object[0]), nextIndex));
					view.getModel().setValue("policycontants", oldValue, index);
					return;
				}
			}else{
				view.getModel().setValue("taxrate", TaxRate.THREE_PERCENT.getRateValue(), index);
				if(hasDiscount){
					view.getModel().setValue("taxrate", TaxRate.THREE_PERCENT.getRateValue(), nextIndex);
				}
			}

		}else if("按5%简易征收".equals(newValue)){
			if(notAllowChangeTaxRate){
				if(!TaxRate.FIVE_PERCENT.getRateValue().equals(taxRate)){
					formPlugin.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("第{0}行明细，享受按5%简易征收优惠政策时，税率应为5%，请重新选择优惠政策内容。", "OriginalBillPluginControl_38", "imc-sim-service", new Object[0]), nextIndex));
					view.getModel().setValue("policycontants", oldValue, index);
					return;
				}
			}else{
				view.getModel().setValue("taxrate", TaxRate.FIVE_PERCENT.getRateValue(), index);
				if(hasDiscount){
					view.getModel().setValue("taxrate", TaxRate.FIVE_PERCENT.getRateValue(), nextIndex);
				}
			}

		}else if("按5%简易征收减按1.5%计征".equals(newValue) || "按3%简易征收减按1.5%计征".equals(newValue)){
			// Both reduced-to-1.5% policies require TaxRate.ONE_POINT_FIVE_PERCENT. When the rate
			// may change, "change" is written first, so the 1.5% value always differs from the
			// cell's current value, and changeTaxRate returns on the placeholder. The discount
			// row's rate is not set in this branch.
			if(notAllowChangeTaxRate){
				if(!TaxRate.ONE_POINT_FIVE_PERCENT.getRateValue().equals(taxRate)){
					formPlugin.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("第{0}行明细，享受简易征收减按1.5%计征优惠政策时，税率应为1.5%，请重新选择优惠政策内容。", "OriginalBillPluginControl_39", "imc-sim-service", new Object[0]), nextIndex));
					view.getModel().setValue("policycontants", oldValue, index);
					return;
				}
			}else{
				view.getModel().setValue("taxrate", "change", index);
				view.getModel().setValue("taxrate", TaxRate.ONE_POINT_FIVE_PERCENT.getRateValue(), index);
			}

		}
		// For each listed policy that reaches this point, a following discount row takes the same
		// contents.
		if(hasDiscount){
			view.getModel().setValue("policycontants", newValue, nextIndex);
		}
	}
	
	/**
	 * 特殊票种变化
	 */
	public static void changeSpecialType(AbstractFormPlugin formPlugin) {
		// First makes the split and merge rules and the unit, specification, price and quantity
		// columns visible again. Purchase special types then lock the taxation style at "0" and
		// switch to the purchase captions. Other special types enable the style and hide cardtype.
		IFormView view = formPlugin.getView();
		formPlugin.getView().setVisible(Boolean.TRUE, "splitrule","mergerule");
		formPlugin.getView().setVisible(Boolean.TRUE, "unit",
				"specification",
				"unitprice",
				"taxunitprice",
				"num");
		Object specialType = view.getModel().getValue("specialtype");
		if(InvoiceSpecialType.isPurchaseType((String)specialType)){
			view.setEnable(Boolean.FALSE, "taxationstyle");
			view.getModel().setValue("taxationstyle", "0");
			// 修改表头的发票金额和税额字段描述
			OriginalBillPluginAddControl.setPurchaseInvoiceCaption(formPlugin, formPlugin.getView());
			AllESpecialTypeControl.dealShowOrHideSpecailAreaMethod(formPlugin);
		}else{
			view.setEnable(Boolean.TRUE, "taxationstyle");
			view.setVisible(Boolean.FALSE, "cardtype");
			OriginalBillPluginAddControl.setNormalInvoiceCaption(formPlugin, formPlugin.getView());
			AllESpecialTypeControl.showOrHideFields(formPlugin, false);
			AllESpecialTypeControl.dealShowOrHideSpecailAreaMethod(formPlugin);
		}
		/** 减按征税只支持非特殊票种和不动产经营租赁，其他票种重置征税方式 **/
		if ("3".equals(view.getModel().getValue("taxationstyle"))) {
			// Only "00" and "E06" may keep style "3". For any other special type the reduction tax
			// type is hidden, the style is reset to "0" and a tip is shown.
			ImmutableSet<String> immutableSet = ImmutableSet.of("00", "E06");
			if (!immutableSet.contains(view.getModel().getValue("specialtype"))) {
				view.setVisible(Boolean.FALSE, "reductiontaxtype");
				view.getModel().setValue("taxationstyle", "0");
				view.showTipNotification(ResManager.loadKDString("“特殊票种”只有“06不动产经营租赁服务”支持“减按征税”。", "OriginalBillPluginControl_34", "imc-sim-service", new Object[0]));
			}
		}
		/** 金银类或收购票种且购方性质为1时显示证件类型和国籍 */
		if ((InvoiceSpecialType.isGoldSpecialType((String)specialType) ||
				"02".equals(specialType)) &&
				"1".equals(view.getModel().getValue("buyerproperty"))) {
			view.setVisible(Boolean.TRUE, "cardtype", "nation");
		}
		else {
			view.setVisible(Boolean.FALSE, "cardtype", "nation");
		}

	}
	
	/**
	 * 税额微调
	 *
	 * @param newValue
	 * @param oldValue
	 */
	public static void changeTaxAdjust(AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue,
			int index) {
		// The fine-tune checks run only when taxadjust is on and this row's do_not_change_tax key
		// is absent, so tax values written under that key skip validation. In the other case,
		// oldAmountCache and oldTaxCache are cleared once a request other than the one recorded in
		// taxRequestId arrives.
		if (StringUtils.isEmpty(formPlugin.getPageCache().get("do_not_change_tax" + index))
				&& (Boolean) view.getModel().getValue("taxadjust")) {
			// 记录本次请求，用于清理税额缓存
			String requestId = RequestContext.get().getRequestId();
			// Records the current request id, which the else branch compares against.
			formPlugin.getPageCache().put("taxRequestId", requestId);
			BigDecimal taxNewValue = (BigDecimal) newValue;
			BigDecimal taxOldValue = (BigDecimal) oldValue;
			BigDecimal taxaTount = (BigDecimal) view.getModel().getValue("taxamount", index);			
			String taxRate = view.getModel().getValue("taxrate", index).toString();
			// 按含税金额与税率计算标准税额
			BigDecimal standardTax = TaxCalcUtil.calTax(taxaTount, BigDecimal.ZERO, taxRate, true, 6);
			// 各行最大允许误差
			BigDecimal diff = getItemMaxTaxDiff(formPlugin);
			// 判断修改后的值是否超过允许误差,如果超出允许误差则导回原值
			BigDecimal subtractABS = taxNewValue.subtract(standardTax).abs().setScale(6, 4);
			if(subtractABS.compareTo(diff) > 0) {
				setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_tax", "tax");
				view.showErrorNotification(String.format(
						ResManager.loadKDString("开启税额微调时，税额调整后尾差应小于等于±%1$s，原税额为%2$s，请重新修改。",
								"OriginalBillPluginControl_12", "imc-sim-service",
								new Object[0]),
						diff.abs(), taxOldValue.setScale(2, 4)));
				return;
			}

			//允许改价
			boolean allowPriceChange = false;
			// A merge rule whose deviationrewriterule is "1" lets the unit price move. Without a
			// merge rule, price changes are not allowed.
			DynamicObject mergeRuleObj = (DynamicObject) view.getModel().getValue("mergerule");
            if (mergeRuleObj != null) {
            	String deviationRewriteRule = mergeRuleObj.getString("deviationrewriterule"); //偏差改写规则
            	allowPriceChange = "1".equals(deviationRewriteRule);
        	}
			BigDecimal num = (BigDecimal)formPlugin.getView().getModel().getValue("num", index);
			//不允许改价时校验数量乘单价所得的不含税金额
			if(!allowPriceChange) {
    			BigDecimal unitprice = (BigDecimal)formPlugin.getView().getModel().getValue("unitprice", index);
				if(num.compareTo(BigDecimal.ZERO) != 0 && unitprice.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal unitAmount = num.multiply(unitprice).setScale(2, 4);
					if (taxaTount.subtract(taxNewValue).subtract(unitAmount).abs().compareTo(new BigDecimal("0.01")) > 0) {
						BigDecimal oriTax = unitAmount.multiply(new BigDecimal(view.getModel().getValue("taxrate",index).toString())).setScale(2,4);
		            	setRowValueWithCache(formPlugin, view, oldValue, index, "do_not_change_tax", "tax");
		            	view.showErrorNotification(String.format(
		            			ResManager.loadKDString("开启税额微调时，明细“不含税金额误差”超过±0.01，“数量”和“不含税单价”"
		            					+ "所得的不含税金额为%1s，税额为%2$s，请重新修改。",
						                "OriginalBillPluginControl_13", "imc-sim-service",
						                new Object[0]),
		            		unitAmount, oriTax));
		            	return;
					} 
				} 
			}
			// On success the remaining tax follows the new tax, and the amount becomes the total
			// minus the tax under changeAmount's key, so the total is unchanged: 113.00 − 13.02 =
			// 99.98.
			view.getModel().setValue("remainvalidtax", newValue, index);
			// 不含税金额=含税金额-修改后的税额
			BigDecimal newAmount = taxaTount.subtract(taxNewValue);
			setRowValueWithCache(formPlugin, view, newAmount, index, "do_not_change_amount", "amount");
			//税额微调影响剩余可红冲不含税金额
			if(view.getModel().getValue("hsbz").equals("0")) {
				view.getModel().setValue("remainvalidamount",newAmount,index);
			}
			// When price changes are allowed and the quantity is non-zero, the tax-exclusive price
			// is recomputed from the new amount with the precision flag passed as true.
			if(allowPriceChange && !MathUtils.isZero(num)) {
				BigDecimal value = PriceHelper.calcPriceOrNum(newAmount, num, true);
				setRowValueWithCache(formPlugin, view, value, index, "do_not_change_unit_price", "unitprice");
			}
			// Stores "0" under DIFF plus the bill number and schedules the
			// UPDATE_BILL_TOTAL_AMOUNT callback. The header totals are not recomputed in this
			// method.
			formPlugin.getPageCache().put("DIFF"+view.getModel().getValue("billno"),"0");
			formPlugin.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT,100);
		}else {
			if(RequestContext.get().getRequestId() != null &&
					!RequestContext.get().getRequestId().equals(formPlugin.getPageCache().get("taxRequestId"))) {
				formPlugin.getPageCache().remove("oldAmountCache");
				formPlugin.getPageCache().remove("oldTaxCache");
			}
		}

	}

	/**
	 * 获取单行允许的最大税额误差
	 * 
	 * @param formPlugin
	 * @return
	 */
	private static BigDecimal getItemMaxTaxDiff(AbstractFormPlugin formPlugin) {
		// A value cached under itemsMaxTaxDiff takes precedence. All-electronic invoices and a
		// blank machine number jqbh fall back to InvoiceConstant.DIFFF_06. Otherwise
		// BillMergeHelper looks up the limit for the machine number.
		String itemsMaxTaxDiff = formPlugin.getPageCache().get("itemsMaxTaxDiff");
		if (StringUtils.isNotBlank(itemsMaxTaxDiff)) {
			return new BigDecimal(itemsMaxTaxDiff);
		}
		String invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
		if (InvoiceUtils.isAllEInvoice(invoiceType)) {
			return InvoiceConstant.DIFFF_06; 
		}
		
		String jqbh = (String) formPlugin.getView().getModel().getValue("jqbh");
		if (StringUtils.isBlank(jqbh)) { // 机器编号为空直接取默认值
			return InvoiceConstant.DIFFF_06;
		}
		
		return new BillMergeHelper().getItemsMaxTaxDiff(jqbh);
	}

	public static void afterF7TaxCode(int selectRow, IFormView view) {
		// Applies a tax classification code picked for a row. Under reduced taxation only codes
		// that ReducedHelper accepts as reduced are allowed; any other code is cleared with an
		// error. The code is applied to the row and then copied by id to a following discount row.
		// A failure in that copy is logged and not rethrown, and the edited row keeps its update.
		DynamicObject taxRateCode = (DynamicObject) view.getModel().getValue("taxratecodeid", selectRow);
		if (taxRateCode != null) {
			Object zsfs = view.getModel().getValue("taxationstyle");
			if (ReducedHelper.isReduced(zsfs) && (!(ReducedHelper.isTaxRateCodeisReduced(taxRateCode)))) {
				view.getModel().setValue("taxratecodeid", null, selectRow);
				view.showErrorNotification(ResManager.loadKDString("“减按计征”只能选择“优惠政策内容”为“简易征收”的“税收分类编码”。", "OriginalBillPluginControl_28", "imc-sim-service", new Object[0]));
				return;
			}
			OriginalBillPluginTaxCodeControl.updateRowTaxCode(view, selectRow, taxRateCode,false);
			//下一行为折扣行时，同步为相同的税收分类编码
			try {
				// A non-null amount on the next row is used as the test that the row exists,
				// before its rowtype is read.
				if (view.getModel().getValue("amount", selectRow +1) != null) {
	                Object nextRowType = view.getModel().getValue("rowtype", selectRow + 1);
	                if ("1".equals(nextRowType)) {
	                	view.getModel().setValue("taxratecodeid", taxRateCode.get("id"), selectRow + 1);
                		OriginalBillPluginTaxCodeControl.updateRowTaxCode(view, selectRow + 1, taxRateCode,false);
	                }
	            }
			} catch (Exception e) {
				LOGGER.error("更新税收分类编码失败", e);
			}
		} 
	}

	public static void afterF7Materiel(int selectRow, IFormView view) {
		// Copies the picked material's name into goodsname. The write passes no row index.
		DynamicObject material = (DynamicObject) view.getModel().getValue("materielfield", selectRow);
		if (material != null) {
			view.getModel().setValue("goodsname", material.getString("name"));
		}
	}
	
	public static void afterF7ExpenseItem(int selectRow, IFormView view) {
		// Same as afterF7Materiel, but for an expense item: its name goes to goodsname, again with
		// no row index.
		DynamicObject expenseItem = (DynamicObject) view.getModel().getValue("expenseitem", selectRow);
		if (expenseItem != null) {
			view.getModel().setValue("goodsname", expenseItem.getString("name"));
		}
	}
	/**
	 * 修改原币金额后其他相关字段变化
	 *
	 * @param view
	 * @param newValue
	 * @param oldValue
	 * @param editIndex
	 */
	public static void changeFromAmount(final IFormView view, final Object newValue, final Object oldValue, final int editIndex) {
		// Recomputes a row from an edited foreign tax-exclusive amount. The foreign tax is amount
		// × rate at the currency's amtprecision; for example 100 at 0.13 with precision 2 gives
		// 13.00 and a total of 113.00. The local amount is converted by CurrencyHelper.calToAmount
		// and its tax is redone at 2 places. All of this happens before checkBillProperty, which
		// can still reject the edit before anything is written.
		Object invoiceType = view.getModel().getValue("invoicetype");
		Object isElePaper = view.getModel().getValue("iselepaper");
		boolean isAllEle = InvoiceUtils.isAllEInvoice((String)invoiceType) || "1".equals(isElePaper);
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", editIndex));
		BigDecimal fromAmount = (BigDecimal) newValue;

		IDataModel model = view.getModel();
		DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
		// A missing foreign currency throws KDBizException before the bill-direction check.
		if(null == fromCurr){
			throw new KDBizException(ResManager.loadKDString("“原币汇率”不能为空。","OriginalBillPluginControl_5", "imc-sim-service", new Object[0]));
		}
		int amtPrecision = fromCurr.getInt("amtprecision");
		BigDecimal fromTax = fromAmount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
		BigDecimal fromTaxAmount = fromAmount.add(fromTax);

		BigDecimal newAmount;
		BigDecimal newTax;
		BigDecimal newTaxAmount;
		BigDecimal exRate = (BigDecimal) model.getValue("exrate");
		String quotation = (String) model.getValue("quotation");
		newAmount = CurrencyHelper.calToAmount(quotation, exRate, fromAmount);
		newTax = newAmount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
		newTaxAmount = newAmount.add(newTax);
		BigDecimal num = (BigDecimal) model.getValue("num", editIndex);
		BigDecimal newTaxUnitPrice = BigDecimal.ZERO;
		BigDecimal newPrice = BigDecimal.ZERO;
		BigDecimal fromPrice = (BigDecimal) model.getValue("fromprice", editIndex);
		if (!checkBillProperty(fromAmount, view, oldValue, "fromamount", editIndex)) {
			view.showTipNotification(ResManager.loadKDString("修改值与单据性质不符。", "OriginalBillPluginControl_14", "imc-sim-service", new Object[0]));
			return;
		}
		Object benchMark=model.getValue("benchmark");
		String CACHEKEY = "not_property_change" + view.getPageId();
		view.getPageCache().put(CACHEKEY, CACHEKEY);
		// 有原币单价时按金额重算数量
		if (MathUtils.isNotZero(fromPrice) && !"1".equals(benchMark)) {
			num = UnitPriceHelper.calcNum(fromAmount, fromPrice);
			model.setValue("num", num, editIndex);
			model.setValue("combinenum", num, editIndex);
			model.setValue("remainvalidnum", num, editIndex);
		}
		// 有数量算出单价
		if (MathUtils.isNotZero(num)) {
			newTaxUnitPrice = PriceHelper.calcPriceOrNum(newTaxAmount, num, isAllEle);
			newPrice = PriceHelper.calcPriceOrNum(newAmount, num, isAllEle);
		}

		model.setValue("amount", newAmount, editIndex);
		model.setValue("taxamount", newTaxAmount, editIndex);
		model.setValue("unitprice", newPrice, editIndex);
		model.setValue("taxunitprice", newTaxUnitPrice, editIndex);
		model.setValue("fromtaxamount", fromTaxAmount, editIndex);
		model.setValue("fromtax", fromTax, editIndex);
		model.setValue("tax", newTax, editIndex);
		model.setValue("remainvalidtax", newTax, editIndex);
		model.setValue("remainvalidamount", newAmount, editIndex);
		model.setValue("combinelocalamount", newTaxAmount, editIndex);
		model.setValue("combineamount", fromTaxAmount, editIndex);
		// With benchmark "1" the foreign prices are set equal to the foreign amounts, so price ×
		// quantity matches the amount only when the quantity is 1. These writes go to the
		// edited row.
		if ("1".equals(benchMark)) {
			model.setValue("fromprice", fromAmount, editIndex);
			model.setValue("fromtaxprice", fromTaxAmount, editIndex);
		}
		countHeadAmount(model);
		view.getPageCache().remove(CACHEKEY);
	}

	private static boolean checkBillProperty(BigDecimal fromAmount, IFormView view, Object oldValue, String key,
			int editIndex) {
		// Rejects a zero amount, a negative amount on a "1" bill and a positive amount on a "-1"
		// bill. Each rejection is thrown and caught locally, so the caller only sees false. The
		// field named by key is reset to oldValue between OriginalBillHelper.noReact and react.
		Object billPropertie = view.getModel().getValue("billproperties");
		try {
			if (MathUtils.isZero(fromAmount)) {
				throw new KDBizException(ResManager.loadKDString("修改值与单据性质不符。", "OriginalBillPluginControl_14", "imc-sim-service", new Object[0]));
			}
			if (BigDecimalUtil.lessZero(fromAmount) && "1".equals(billPropertie)) {
				throw new KDBizException(ResManager.loadKDString("修改值与单据性质不符。", "OriginalBillPluginControl_14", "imc-sim-service", new Object[0]));
			}
			if (BigDecimalUtil.greaterZero(fromAmount) && "-1".equals(billPropertie)) {
				throw new KDBizException(ResManager.loadKDString("修改值与单据性质不符。", "OriginalBillPluginControl_14", "imc-sim-service", new Object[0]));
			}
			return true;
		} catch (KDBizException e) {
			OriginalBillHelper.noReact(view);
			view.getModel().setValue(key, oldValue, editIndex);
			OriginalBillHelper.react(view);
			return false;
		}
	}

	/**
	 * 修改原币含税金额后其他相关字段变化
	 *
	 * @param view
	 * @param newValue
	 * @param oldValue
	 * @param editIndex
	 */
	public static void changeFromTaxAmount(final IFormView view, final Object newValue, final Object oldValue, final int editIndex) {
		// Tax-inclusive twin of changeFromAmount. The foreign total is multiplied by 1 / (1 +
		// rate), computed to 20 places, and then rounded to amtprecision; for example 113.00 at
		// 0.13 gives 100.00 and 13.00. The local total is converted first and then split at 2
		// places. The direction check uses the derived tax-exclusive amount, while a rejection
		// resets fromtaxamount.
		BigDecimal taxRate = new BigDecimal((String) view.getModel().getValue("taxrate", editIndex));
		BigDecimal fromTaxAmount = (BigDecimal) newValue;

		IDataModel model = view.getModel();
		Object invoiceType = model.getValue("invoicetype");
		Object isElePaper = model.getValue("iselepaper");
		boolean isAllEle = InvoiceUtils.isAllEInvoice((String)invoiceType) || "1".equals(isElePaper);
		DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
		if(null == fromCurr){
			throw new KDBizException(ResManager.loadKDString("“原币汇率”不能为空。","OriginalBillPluginControl_5", "imc-sim-service", new Object[0]));
		}
		int amtPrecision = fromCurr.getInt("amtprecision");
		BigDecimal fromAmount = fromTaxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP))
				.setScale(amtPrecision, RoundingMode.HALF_UP);
		BigDecimal fromTax = fromTaxAmount.subtract(fromAmount);

		BigDecimal newAmount;
		BigDecimal newTax;
		BigDecimal newTaxAmount;
		BigDecimal exRate = (BigDecimal) model.getValue("exrate");
		String quotation = (String) model.getValue("quotation");
		newTaxAmount = CurrencyHelper.calToAmount(quotation, exRate, fromTaxAmount);
		newAmount = newTaxAmount.multiply(BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP))
				.setScale(2, RoundingMode.HALF_UP);
		newTax = newTaxAmount.subtract(newAmount);
		BigDecimal num = (BigDecimal) model.getValue("num", editIndex);
		BigDecimal fromTaxPrice = (BigDecimal) model.getValue("fromtaxprice", editIndex);
		BigDecimal newTaxUnitPrice = BigDecimal.ZERO;
		if (!checkBillProperty(fromAmount, view, oldValue, "fromtaxamount", editIndex)) {
			view.showTipNotification(ResManager.loadKDString("修改值与单据性质不符。", "OriginalBillPluginControl_14", "imc-sim-service", new Object[0]));
			return;
		}
		Object benchMark=model.getValue("benchmark");
		String CACHEKEY = "not_property_change" + view.getPageId();
		view.getPageCache().put(CACHEKEY, CACHEKEY);
		// 有原币含税单价时按金额重算数量
		if (MathUtils.isNotZero(fromTaxPrice) && !"1".equals(benchMark)) {
			num = UnitPriceHelper.calcNum(fromTaxAmount, fromTaxPrice);
			model.setValue("num", num, editIndex);
			model.setValue("combinenum", num, editIndex);
			model.setValue("remainvalidnum", num, editIndex);
		}
		BigDecimal newPrice = BigDecimal.ZERO;
		// 有数量算出单价
		if (MathUtils.isNotZero(num)) {
			newTaxUnitPrice = PriceHelper.calcPriceOrNum(newTaxAmount, num, isAllEle);
			newPrice = PriceHelper.calcPriceOrNum(newAmount, num, isAllEle);
		}

		view.getPageCache().put(CACHEKEY, CACHEKEY);
		model.setValue("amount", newAmount, editIndex);
		model.setValue("taxamount", newTaxAmount, editIndex);
		model.setValue("unitprice", newPrice, editIndex);
		model.setValue("taxunitprice", newTaxUnitPrice, editIndex);
		model.setValue("fromamount", fromAmount, editIndex);
		model.setValue("fromtax", fromTax, editIndex);
		model.setValue("remainvalidtax", newTax, editIndex);
		model.setValue("tax", newTax, editIndex);
		// Here remainvalidamount takes the local tax-inclusive total, whatever hsbz holds.
		model.setValue("remainvalidamount", newTaxAmount, editIndex);
		model.setValue("combinelocalamount", newTaxAmount, editIndex);
		model.setValue("combineamount", fromTaxAmount, editIndex);
		if ("1".equals(benchMark)) {
			model.setValue("fromprice", fromAmount, editIndex);
			model.setValue("fromtaxprice", fromTaxAmount, editIndex);
		}
		countHeadAmount(model);
		view.getPageCache().remove(CACHEKEY);
	}

	/**
	 * 更新表头金额
	 *
	 * @param model
	 */
	public static void countHeadAmount(IDataModel model) {
		// Sums amount, tax, fromamount and fromtax over all item rows, discount rows included with
		// their negative values, and writes the header totals; totalamount is amount + tax.
		// Example: rows of 100.00/13.00 and -10.00/-1.30 give invoiceamount 90.00, totaltax 11.70
		// and totalamount 101.70. The same values also set oldtotalamount, surplusamount and
		// surplustax.
		DynamicObjectCollection itemList = model.getEntryEntity("sim_original_bill_item");
		BigDecimal totalFromAmount = BigDecimal.ZERO;
		BigDecimal totalFromTax = BigDecimal.ZERO;
		BigDecimal invoiceAmount = BigDecimal.ZERO;
		BigDecimal totalTax = BigDecimal.ZERO;
		for (DynamicObject item : itemList) {
			BigDecimal amount = item.getBigDecimal("amount");
			BigDecimal tax = item.getBigDecimal("tax");
			BigDecimal fromAmount = item.getBigDecimal("fromamount");
			BigDecimal fromTax = item.getBigDecimal("fromtax");
			totalTax = totalTax.add(tax);
			invoiceAmount = invoiceAmount.add(amount);
			totalFromAmount = totalFromAmount.add(fromAmount);
			totalFromTax = totalFromTax.add(fromTax);
		}
		BigDecimal totalAmount = totalTax.add(invoiceAmount);
		BigDecimal totalFromTaxAmount = totalFromAmount.add(totalFromTax);
		model.setValue("foreigninvoiceamount", totalFromAmount);
		model.setValue("foreigntax", totalFromTax);
		model.setValue("foreigntotalamount", totalFromTaxAmount);
		model.setValue("totalamount", totalAmount);
		model.setValue("oldtotalamount", totalAmount);
		model.setValue("totaltax", totalTax);
		model.setValue("invoiceamount", invoiceAmount);
		model.setValue("surplustax", totalTax);
		model.setValue("surplusamount", invoiceAmount);
	}
	/**
	 * 勾选或者取消勾选“赠品行”
	 * @param view
	 * @param newValue
	 * @param oldValue
	 * @param editIndex
	 * @return boolean
	 */
	public static boolean changeFromGift(final IFormView view, final Object newValue, final Object oldValue, final int editIndex) {
		// Returns true to accept the gift-flag change, or false after showing a tip. Clearing the
		// flag is always accepted. Setting it is refused on a discount row and on the row directly
		// above a discount row. In both cases rockBackGift restores the old flag before the
		// exception is thrown and caught here.
		try {
			DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
			DynamicObject editItem = items.get(editIndex);
			if (!((Boolean) newValue)) {
				return true;
			}
			// 判断“赠品行”的“是否折扣行”不能为“是”，否则不给选中
			if ("1".equals(editItem.getString("rowtype"))) {
				rockBackGift(view, oldValue, editIndex);
				throw new KDBizException(ResManager.loadKDString("“折扣行”不能是“赠品行”。", "OriginalBillPluginControl_15", "imc-sim-service", new Object[0]));
			}
			int nextIndex = editIndex + 1;
			// The last row has no following row to test, so setting the flag there is accepted.
			if (items.getRowCount() == nextIndex) {
				return true;
			}
			//并且要判断一下下一行的是否是折扣行，如果是折扣行，则同样不给选中赠品行
			DynamicObject nextItem = items.get(nextIndex);
			if ("1".equals(nextItem.getString("rowtype"))) {
				rockBackGift(view, oldValue, editIndex);
				throw new KDBizException(ResManager.loadKDString("“折扣行”上面一行不能是“赠品行”。", "OriginalBillPluginControl_16", "imc-sim-service", new Object[0]));
			}
		} catch (KDBizException e) {
			view.showTipNotification(e.getMessage(), 2000);
			return false;
		}
		return true;
	}

	/**
	 * The DOES_NOT_CHANGE marker is held only while the gift flag of the edited row is reset.
	 */
	private static void rockBackGift(final IFormView view, final Object oldValue, final int index) {
		view.getPageCache().put(DOES_NOT_CHANGE , DOES_NOT_CHANGE);
		view.getModel().setValue("gift", oldValue, index);
		view.getPageCache().remove(DOES_NOT_CHANGE);
	}

	public static void changeModelNumRate(IFormView view, Object newValue, Object oldValue, int editIndex) {
		// Recomputes the quantity for a new unit conversion rate, starting from the original
		// quantity orinum. A zero or negative rate restores the old rate. When unitchangeinfo
		// holds a conversion JSON, the quantity is orinum × sourceNumerator × targetDenominator /
		// (sourceDenominator × targetNumerator), for example 12 × 1 × 1 / (1 × 12) = 1. Otherwise
		// it is orinum × the new rate, for example 12 × 0.5 = 6. UnitPriceHelper.getNumValue then
		// applies the quantity precision.
		IDataModel model = view.getModel();
		BigDecimal newNumRate = (BigDecimal) newValue;

		if (BigDecimalUtil.compareZero(newNumRate) || BigDecimalUtil.lessZero(newNumRate)) {
			model.setValue("modelnumrate", oldValue, editIndex);
			return;
		}

		Object invoiceType = model.getValue("invoicetype");
		Object isElePaper = model.getValue("iselepaper");
		boolean isAllEle = InvoiceUtils.isAllEInvoice((String)invoiceType) || "1".equals(isElePaper);

		BigDecimal oriNum = (BigDecimal) view.getModel().getValue("orinum", editIndex);
		String changeInfo = (String) model.getValue("unitchangeinfo", editIndex);

		BigDecimal newNum;
		if (StringUtils.isNotBlank(changeInfo)) {
			JSONObject changeJson = JSONObject.parseObject(changeInfo);
			BigDecimal sourceNumerator = changeJson.getBigDecimal("sourceNumerator");
			BigDecimal sourceDenominator = changeJson.getBigDecimal("sourceDenominator");
			BigDecimal targetNumerator = changeJson.getBigDecimal("targetNumerator");
			BigDecimal targetDenominator = changeJson.getBigDecimal("targetDenominator");
			BigDecimal longNum = oriNum.multiply(sourceNumerator).multiply(targetDenominator).divide(sourceDenominator.multiply(targetNumerator), 20, RoundingMode.HALF_UP);
			newNum = UnitPriceHelper.getNumValue(longNum);
		} else {
			newNum = UnitPriceHelper.getNumValue(oriNum.multiply(newNumRate));
		}

		// The writes are made between beginInit and endInit, and the changed fields are then
		// refreshed one by one with updateView. The amounts stay as they are and only the prices
		// are re-derived from them; for example amount 100.00 over quantity 4 gives unitprice 25.
		model.beginInit();
		view.getModel().setValue("num", newNum, editIndex);
		view.getModel().setValue("remainvalidnum", newNum, editIndex);
		BigDecimal amount = (BigDecimal) model.getValue("amount", editIndex);
		BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", editIndex);
		BigDecimal fromAmount = (BigDecimal) model.getValue("fromamount", editIndex);
		BigDecimal fromTaxAmount = (BigDecimal) model.getValue("fromtaxamount", editIndex);
		// BigDecimal division by a zero newNum throws ArithmeticException, so these divisions need
		// a non-zero quantity.
		model.setValue("unitprice", PriceHelper.getValue(amount.divide(newNum, 20, RoundingMode.HALF_UP), isAllEle), editIndex);
		model.setValue("taxunitprice", PriceHelper.getValue(taxAmount.divide(newNum, 20, RoundingMode.HALF_UP), isAllEle), editIndex);

		DynamicObject fromCurr = (DynamicObject) model.getValue("fromcurr");
		if (CurrencyHelper.isFrom(fromCurr)) {
			int precision = fromCurr.getInt("amtprecision");
			// Foreign prices round to the currency's amount precision. Without a foreign currency
			// they copy the local prices just written.
			model.setValue("fromprice", fromAmount.divide(newNum, precision, RoundingMode.HALF_UP), editIndex);
			model.setValue("fromtaxprice", fromTaxAmount.divide(newNum, precision, RoundingMode.HALF_UP), editIndex);
		} else {
			model.setValue("fromprice", model.getValue("unitprice", editIndex), editIndex);
			model.setValue("fromtaxprice", model.getValue("taxunitprice", editIndex), editIndex);
		}
		// 更新“本次转换系数”字段
		BigDecimal oriModelExchangeRate = (BigDecimal) model.getValue("orimodelnumrate", editIndex);
		// CURRENTMODELNUMRATE is orimodelnumrate / the new rate at 4 places; an original of 1 and
		// a new rate of 0.5 give 2.0000.
		BigDecimal currentExchangeRate = oriModelExchangeRate.divide(newNumRate, 4, RoundingMode.HALF_UP);
		model.setValue("CURRENTMODELNUMRATE",currentExchangeRate, editIndex);

		model.endInit();
		view.updateView("unitprice", editIndex);
		view.updateView("taxunitprice", editIndex);
		view.updateView("fromprice", editIndex);
		view.updateView("fromtaxprice", editIndex);
		view.updateView("num", editIndex);
		view.updateView("remainvalidnum", editIndex);
		view.updateView("CURRENTMODELNUMRATE", editIndex);
	}



	/**
	 * 根据票种判断显示特殊票种
	 *
	 * @param plugin
	 * @param invoiceType
	 */
	public static void initInvoiceSpecialType(AbstractFormPlugin plugin, String invoiceType) {
		// Builds the special-type dropdown as a label → code map. All-electronic invoices and
		// iselepaper bills get the E-coded list. ALL_E_SPECIAL types add E14, ALL_E_NORMAL adds
		// E07 and 02, and the five gold codes appear only when salername equals one of the two
		// exchange names. Other invoice types get the short 02/06/07/08/11 list, and paper special
		// invoices also get 18.
		Map<String, String> specialTypeMap = new HashMap<>(16);
		specialTypeMap.put(ResManager.loadKDString("非特殊票种", "OriginalBillPluginControl_17", "imc-sim-service", new Object[0]), "00");

		Object isElePaper = plugin.getView().getModel().getValue("iselepaper");
		if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
			specialTypeMap.put(ResManager.loadKDString("不动产经营租赁", "OriginalBillPluginControl_18", "imc-sim-service", new Object[0]), "E06");
			specialTypeMap.put(ResManager.loadKDString("不动产销售", "OriginalBillPluginControl_19", "imc-sim-service", new Object[0]), "E05");
			specialTypeMap.put(ResManager.loadKDString("建筑服务", "OriginalBillPluginControl_20", "imc-sim-service", new Object[0]), "E03");
			specialTypeMap.put(ResManager.loadKDString("货物运输", "OriginalBillPluginControl_21", "imc-sim-service", new Object[0]), "E04");
			specialTypeMap.put(ResManager.loadKDString("成品油", "OriginalBillPluginControl_22", "imc-sim-service", new Object[0]), "E01");
			specialTypeMap.put(ResManager.loadKDString("卷烟", "OriginalBillPluginControl_23", "imc-sim-service", new Object[0]), "E18");
			specialTypeMap.put(ResManager.loadKDString("自产农产品销售", "CreateInvoiceEInvoiceControl_9", "imc-sim-service", new Object[0]), "E12");
			specialTypeMap.put(ResManager.loadKDString("旅客运输", "OriginalBillPluginControl_29", "imc-sim-service", new Object[0]), "E09");
			if (InvoiceUtils.isAllESpecialInvoice(invoiceType)) {
                specialTypeMap.put(ResManager.loadKDString("机动车（数电发票）", "CreateInvoiceEInvoiceControl_8", "imc-sim-service", new Object[0]), "E14");
            }
            if(InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            	specialTypeMap.put(ResManager.loadKDString("代收车船税", "OriginalBillPluginControl_33", "imc-sim-service", new Object[0]), "E07");
            	specialTypeMap.put(ResManager.loadKDString("农产品收购", "OriginalBillPluginControl_46", "imc-sim-service", new Object[0]), "02");
            }

            specialTypeMap.put(ResManager.loadKDString("通行费","OriginalBillPluginControl_40", "imc-sim-service", new Object[0]), "E08");

			// 销方为上海黄金交易所或上海期货交易所时增加黄金相关票种
			if( ResManager.loadKDString("上海黄金交易所", "OriginalBillPluginControl_41", "imc-sim-service",new Object[0])
					.equals(plugin.getView().getModel().getValue("salername")) ||
					ResManager.loadKDString("上海期货交易所", "OriginalBillPluginControl_42", "imc-sim-service", new Object[0]).equals(plugin.getView().getModel().getValue("salername"))){
				specialTypeMap.put("黄金交易结算（交易所购入）" , "E33");
				specialTypeMap.put("黄金交易结算（交易所销售）" , "E34");
				specialTypeMap.put("会员单位投资性黄金" , "E35");
				specialTypeMap.put("会员单位非投资性黄金" , "E36");
				specialTypeMap.put("客户标准黄金" , "E37");
			}

			specialTypeMap.put(ResManager.loadKDString("金银首饰批发", "OriginalBillPluginControl_43", "imc-sim-service", new Object[0]), "E26");
			specialTypeMap.put(ResManager.loadKDString("金银首饰零售", "OriginalBillPluginControl_44", "imc-sim-service", new Object[0]), "E27");
			specialTypeMap.put(ResManager.loadKDString("报废产品收购", "OriginalBillPluginControl_45", "imc-sim-service", new Object[0]), "E24");
			specialTypeMap.put(ResManager.loadKDString("拖拉机和联合收割机", "OriginalBillPluginControl_47", "imc-sim-service", new Object[0]), "E13");

			specialTypeMap.put(ResManager.loadKDString("医疗服务（住院）", "OriginalBillPluginControl_48", "imc-sim-service", new Object[0]), "E10");
			specialTypeMap.put(ResManager.loadKDString("医疗服务（门诊）", "OriginalBillPluginControl_49", "imc-sim-service", new Object[0]), "E11");
		} else {
			specialTypeMap.put(ResManager.loadKDString("收购", "OriginalBillPluginControl_24", "imc-sim-service", new Object[0]), "02");
			specialTypeMap.put(ResManager.loadKDString("抵扣通行费", "OriginalBillPluginControl_25", "imc-sim-service", new Object[0]), "06");
			specialTypeMap.put(ResManager.loadKDString("不抵扣通行费", "OriginalBillPluginControl_26", "imc-sim-service", new Object[0]), "07");
			specialTypeMap.put(ResManager.loadKDString("成品油", "OriginalBillPluginControl_22", "imc-sim-service", new Object[0]), "08");
			specialTypeMap.put(ResManager.loadKDString("卷烟", "OriginalBillPluginControl_23", "imc-sim-service", new Object[0]), "11");
		}
		if (InvoiceUtils.isSpecialInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
			specialTypeMap.put(ResManager.loadKDString("机动车", "OriginalBillPluginControl_27", "imc-sim-service", new Object[0]), "18");
		}

		// String.valueOf turns a null special type into "null", which is never a map value, so the
		// field is reset to "00".
		String specialType = String.valueOf(plugin.getView().getModel().getValue("specialtype"));

		/** 如果当前选择的不在下拉列表中，则将其设置为非特殊票种 */
		if (!specialTypeMap.values().contains(specialType)) {
			plugin.getView().getModel().setValue("specialtype", "00");
		}
		ViewUtil.setDropDownViewData(plugin, "specialtype", specialTypeMap);
		// For an iselepaper bill, the taxation-style list is built as for an ALL_E_NORMAL invoice.
		if(AllEleAuthHelper.isElePaper(isElePaper)) {
			invoiceType = InvoiceType.ALL_E_NORMAL.getTypeCode();
		}
		initInvoiceTaxationStyle(plugin, invoiceType);
	}

	private static void initInvoiceTaxationStyle(AbstractFormPlugin plugin, String invoiceType) {
		// Filters the taxationstyle combo items by invoice kind. Value "0" is always kept.
		// All-electronic invoices keep every value except "1" and "2", and other invoices keep
		// only "1" and "2" besides "0". Example: items 0, 1, 2 and 3 give 0 and 3 for an
		// all-electronic invoice and 0, 1 and 2 otherwise. A current style outside the filtered
		// list is reset to "0".
		ComboEdit taxationStyleComboEdit = (ComboEdit) plugin.getControl("taxationstyle");
		ComboProp pros = (ComboProp) taxationStyleComboEdit.getProperty();
		List<ValueMapItem> comboItems = pros.getComboItems();
		Map<String, String> taxationStyleMap = new HashMap<>();
		boolean allEInvoice = InvoiceUtils.isAllEInvoice(invoiceType);
		for (ValueMapItem comboItem : comboItems) {
			String value = comboItem.getValue();
			if("0".equals(value)){
				taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
			}
			if (allEInvoice) {
				if (!"1".equals(value) && !"2".equals(value)) {
					taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
				}
			} else {
				if ("1".equals(value) || "2".equals(value)) {
					taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
				}
			}
		}

		// 当票种是全电并且选的是收购时，显示卡种类型字段
		if (allEInvoice && InvoiceSpecialType.isPurchaseType((String)plugin.getView().getModel().getValue("specialtype"))) {
			plugin.getView().setVisible(Boolean.TRUE, "cardtype");
		} else {
			plugin.getView().setVisible(Boolean.FALSE, "cardtype");
		}

		String taxationStyle = String.valueOf(plugin.getView().getModel().getValue("taxationstyle"));
		/** 如果当前选择的不在下拉列表中，则将其设置为0 */
		if (!taxationStyleMap.values().contains(taxationStyle)) {
			plugin.getView().getModel().setValue("taxationstyle", "0");
		}
		ViewUtil.setDropDownViewData(plugin, "taxationstyle", taxationStyleMap);
	}

	public static void afterF7UnitSelect(final int editIndex, final IFormView view) {
		// Expects both a material and a unit on the row. It looks up the material's conversion for
		// the picked unit; when none is found, modelnumrate is set to 1 and the method stops.
		// Otherwise the unit name is copied, the new rate is numerator / denominator at 8 places,
		// and unitchangeinfo gets the target fraction. A new JSON with source 1/1 is created only
		// when orimodelnumrate is 1 and no info exists yet.
		IDataModel model = view.getModel();
		DynamicObject material = (DynamicObject) model.getValue("materielfield", editIndex);
		DynamicObject unitObj = (DynamicObject) model.getValue("unitfield", editIndex);
		Object unitPk = unitObj.getPkValue();
		QFilter qFilter = new QFilter("measureunitid", "=", unitPk);
		DynamicObject[] units = MaterialInfoUtil.querySourceUnitByMater(material.getPkValue(), Lists.newArrayList(qFilter));
		if (units.length == 0) {
			model.setValue("modelnumrate",BigDecimal.ONE,editIndex);
			return;
		}
		DynamicObject unit = units[0];
		String unitName = ((OrmLocaleValue) unit.getDynamicObject("measureunitid").get("name")).getLocaleValue();
		model.setValue("unit", unitName, editIndex);
		BigDecimal newModelNumRate = unit.getBigDecimal("numerator").divide(unit.getBigDecimal("denominator"), 8, RoundingMode.HALF_UP).stripTrailingZeros();
		BigDecimal oriModelRate = (BigDecimal) model.getValue("orimodelnumrate", editIndex);
		String changeInfo = (String) model.getValue("unitchangeinfo", editIndex);
		JSONObject unitChangeInfo = null;
		if (StringUtils.isNotBlank(changeInfo)) {
			unitChangeInfo = JSONObject.parseObject(changeInfo);
			unitChangeInfo.put("targetNumerator", unit.getBigDecimal("numerator").stripTrailingZeros().toPlainString());
			unitChangeInfo.put("targetDenominator", unit.getBigDecimal("denominator").stripTrailingZeros().toPlainString());
		} else if (BigDecimal.ONE.compareTo(oriModelRate) == 0) {
			unitChangeInfo = new JSONObject();
			unitChangeInfo.put("targetNumerator", unit.getBigDecimal("numerator").stripTrailingZeros().toPlainString());
			unitChangeInfo.put("targetDenominator", unit.getBigDecimal("denominator").stripTrailingZeros().toPlainString());
			unitChangeInfo.put("sourceNumerator", "1");
			unitChangeInfo.put("sourceDenominator", "1");
		}
		if (null!=unitChangeInfo){
			model.setValue("unitchangeinfo", unitChangeInfo.toString(),editIndex);
		}
		//更新本次转换系数和换算比例
		model.setValue("CURRENTMODELNUMRATE", newModelNumRate, editIndex);
		// Example: numerator 12 over denominator 1 gives CURRENTMODELNUMRATE 12, and with
		// orimodelnumrate 1, modelnumrate becomes 1 / 12 = 0.083333 at 6 places.
		model.setValue("modelnumrate",oriModelRate.divide(newModelNumRate,6, RoundingMode.HALF_UP), editIndex);
	}

	/**
	 * 当票种是全电时且特殊票种为"收购"时，按卡种类型和购方税号自动更新"国籍/地区"
	 *
	 * @param plugin
	 */
	public static void updateNation(AbstractFormPlugin plugin) {
		// Acts only on all-electronic or iselepaper bills with a purchase special type. It looks
		// up the nation from cardtype and buyertaxno and, when one is found, writes it and
		// refreshes the field. A null result leaves nation unchanged.
		IFormView view = plugin.getView();
		IDataModel model = plugin.getView().getModel();
		Object specialType = model.getValue("specialtype");
		boolean isAllEle = InvoiceUtils.isAllEInvoice(model.getValue("invoicetype")) || AllEleAuthHelper.isElePaper(model.getValue("iselepaper"));
		if (isAllEle && InvoiceSpecialType.isPurchaseType((String)specialType)) {
			String cardType = (String) model.getValue("cardtype");
			String buyerTaxNo = (String) model.getValue("buyertaxno");
			DynamicObject queryNation = InvoiceUtils.getNation(cardType, buyerTaxNo);
			if (null != queryNation) {
				model.setValue("nation", queryNation);
				view.updateView("nation");
			}
		}
	}

	static boolean isBotpOrBusinessSystem(IFormView view) {
		// True when billsource is "2" or "3", or when BotpHelper reports a complete AR BOTP bill.
		// changeYHZCNR then refuses to change the tax rate to fit a policy.
		return "2".equals(view.getModel().getValue("billsource"))
				|| BotpHelper.isArBotpCompleteBill(view.getModel().getValue("systemsource"), view.getModel().getValue("billcomplete"))
				|| "3".equals(view.getModel().getValue("billsource"));
	}
}
