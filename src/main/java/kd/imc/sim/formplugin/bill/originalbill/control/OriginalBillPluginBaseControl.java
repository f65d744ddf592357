/*
 * Static helpers shared by form plugins that edit the rows of the sim_original_bill_item entry
 * grid. When one row field changes, updateRowValueByBHS or updateRowValueByHS derives the other
 * fields and writes them back. The remaining-value fields, the deduction row and the header totals
 * are kept in step as part of that. Every write back goes through setRowValueWithCache. That call
 * puts a per-row page-cache key of the form prefix plus row index just before the write and
 * removes it just after, so event handling that runs inside the write can tell the value came from
 * code rather than from the user.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 原票据基础的通用方法统一管理控制
 */
public class OriginalBillPluginBaseControl {

	/**
	 * 防止触发行编辑事件时,将不应该设置值的地方也赋了值,用于数量的缓存
	 */
	public static final String DO_NOT_CHANGE_NUM = "do_not_change_num";
	
	/**
	 * 缓存key,防止触发行编辑事件时,将不应该设置值的地方也赋了值,用于金额的缓存
	 */
	public static final String DO_NOT_CHANGE_AMOUNT = "do_not_change_amount";

	/**
	 * 缓存key,防止触发行编辑事件时,将不应该设置值的地方也赋了值
	 */
	public static final String DO_NOT_CHANGE_TAX_AMOUNT = "do_not_change_tax_amount";
	/**
	 * 缓存key,防止触发行编辑事件时,将不应该设置值的地方也赋了值
	 */
	public static final String DO_NOT_CHANGE_UNIT_PRICE = "do_not_change_unit_price";

	/**
	 * 缓存key,防止触发行编辑事件时,将不应该设置值的地方也赋了值
	 */
	public static final String DO_NOT_CHANGE_TAX_RATE = "do_not_change_tax_rate";

	/**
	 * 缓存key,防止触发行编辑事件时,将不应该设置值的地方也赋了值
	 */
	public static final String DO_NOT_CHANGE_TAX_UNIT_PRICE = "do_not_change_tax_unit_price";
	
	/**
	 * 缓存key,防止触发行编辑事件时,将不应该设置值的地方也赋了值
	 */
	public static final String DO_NOT_CHANGE_TAX = "do_not_change_tax";
	
	/**
	 * 缓存key,防止触发行编辑事件时,将不应该设置值的地方也赋了值
	 */
	public static final String DO_NOT_CHANGE_YHZC = "do_not_change_yhzc";
	/**
	 * 缓存key,防止触发行编辑事件时,将不应该设置值的地方也赋了值
	 */
	public static final String DO_NOT_CHANGE_YHZCNR = "do_not_change_yhzcnr";
	/**
	 * 缓存key,防止触发行编辑事件时,将不应该设置值的地方也赋了值
	 */
	public static final String DO_NOT_CHANGE_ZSFS = "do_not_change_zsfs";
	/**
	 * Field keys read and written through the data model; KEY_ENTRY_ENTITY is also the control key
	 * used to fetch the entry grid.
	 */
	public static final String ROW_ROW_TYPE = "rowtype";
	public static final String ROW_TAX = "tax";
	public static final String ROW_NUM = "num";
	public static final String SWITCH_TAX_FLAG = "hsbz";
	public static final String ROW_UNIT_PRICE = "unitprice";
	public static final String ROW_TAX_UNIT_PRICE = "taxunitprice";
	public static final String ROW_AMOUNT = "amount";
	public static final String ROW_TAX_AMOUNT = "taxamount";
	public static final String ROW_TAX_RATE = "taxrate";
	public static final String ROW_REMAIN_NUM = "remainvalidnum";
	public static final String ROW_REMAIN_AMOUNT = "remainvalidamount";
	public static final String ROW_REMAIN_TAX = "remainvalidtax";
	public static final String KEY_ENTRY_ENTITY = "sim_original_bill_item";
	public static final String DEDUCTION = "deduction";
	public static final String TAXATIONSTYLE = "taxationstyle";

	/**
	 * Zero passes; only a negative price fails. On failure the field is restored to preValue under
	 * the cacheKey flag, and a tip showing the 1-based row number stays for 3000 ms.
	 */
	protected static boolean checkUnitPriceGreaterZero(AbstractFormPlugin formPlugin, IFormView view, Object preValue, int rowIndex,
			BigDecimal unitPrice, String cacheKey, String fieldKey) {
		if (unitPrice.compareTo(BigDecimal.ZERO) < 0) {
			view.showTipNotification(String.format(
					ResManager.loadKDString("\u7b2c%d\u884c\u660e\u7ec6\u5355\u4ef7\u4e0d\u80fd\u5c0f\u4e8e0", "OriginalBillPluginBaseControl_0", "imc-sim-service"),
					rowIndex + 1), 3000);
			setRowValueWithCache(formPlugin, view, preValue, rowIndex, cacheKey, fieldKey);
			return false;
		}
		return true;
	}

	/**
	 * 防止触发行编辑事件时,将不应该设置值的地方也赋了值
	 */
	public static void setRowValueWithCache(AbstractFormPlugin formPlugin, IFormView view, Object preValue, int rowIndex,
			String cacheKey, String fieldKey) {
		// The flag exists only for the duration of the setValue call, so any change handling
		// triggered by that call can see it. It is keyed by row index, so rows do not interfere
		// with each other.
		formPlugin.getPageCache().put(cacheKey + rowIndex, "1");
		view.getModel().setValue(fieldKey, preValue, rowIndex);
		formPlugin.getPageCache().remove(cacheKey + rowIndex);
	}

	/**
	 * 是否差额征税
	 **/
	public static boolean isCETaxStyle(IFormView view) {
		String taxationstyle = (String) view.getModel().getValue(TAXATIONSTYLE);
		// True for the plain deduction style and for any style
		// TaxedTypeEnum.alleTaxedTypeDeduction accepts; other helpers use this to pick the
		// deduction-based tax formula.
		return TaxedTypeEnum.deduction.getValue().equals(taxationstyle) || TaxedTypeEnum.alleTaxedTypeDeduction(taxationstyle);
	}

	/**
	 * 通过金额和税率获取已计算的对应的税额(不含税金额来计算)
	 */
	public static BigDecimal updateDeductionTaxBHS(IFormView view, int rowIndex, BigDecimal taxrate, BigDecimal amount) {
		BigDecimal calTax = BigDecimal.ZERO;

		// A row whose rowtype is not "1" is taxed on its amount less the header deduction,
		// unrounded; e.g. amount 100, deduction 40 and rate 0.13 give 7.80. For a rowtype "1" row,
		// the tax is taken from rows 0 and 1 whatever rowIndex is.
		if (!"1".equals(view.getModel().getValue(ROW_ROW_TYPE, rowIndex))) {
			BigDecimal calAmount = amount.subtract((BigDecimal) view.getModel().getValue(DEDUCTION));
			calTax = calAmount.multiply(taxrate);
		} else {
			BigDecimal preTax = (BigDecimal) view.getModel().getValue(ROW_TAX, 0);
			calTax = getZKItemTaxAmountByDeductionBHS(view, taxrate, preTax);
		}
		return calTax;
	}

	/**
	 * 通过金额和税率获取已计算的对应的税额(含税金额来计算)
	 */
	public static BigDecimal updateDeductionTaxHS(IFormView view, int rowIndex, BigDecimal taxAmount,
			BigDecimal taxrate) {
		BigDecimal calTax = BigDecimal.ZERO;
		if (!"1".equals(view.getModel().getValue(ROW_ROW_TYPE, rowIndex))) {
			//折扣行的数据不算这个
			BigDecimal sumCalTaxAmount = taxAmount.subtract((BigDecimal) view.getModel().getValue(DEDUCTION));
			// The rate share is 1/(1+rate) at 15 places times rate, applied to the included-tax
			// total less the deduction, then rounded half-up to 2 places. For example, 113 less 13
			// at 0.13 gives 11.50.
			calTax = BigDecimal.ONE.divide(BigDecimal.ONE.add(taxrate), 15, RoundingMode.HALF_UP).multiply(taxrate).multiply(sumCalTaxAmount).setScale(2, 4);
		} else {
			BigDecimal preTax = (BigDecimal) view.getModel().getValue(ROW_TAX, 0);
			calTax = getZKItemTaxAmountByDeductionHS(view, taxrate, preTax);
		}
		return calTax;
	}

	/**
	 * 获取折扣行的税额(按不含税金额计算)
	 */
	protected static BigDecimal getZKItemTaxAmountByDeductionBHS(IFormView view, BigDecimal taxrate, BigDecimal beforeTaxAmount) {
		// Reads the amount of row 1 and taxes it at the given rate. The result is limited so the
		// row-0 tax plus it never goes below zero. Example: row-0 tax 10 and row-1 amount -100 at
		// 0.13 give -13, which is clamped to -10.
		BigDecimal finalZkAmount = (BigDecimal) view.getModel().getValue(ROW_AMOUNT, 1);
		BigDecimal finalZkTax = finalZkAmount.multiply(taxrate);
		if (beforeTaxAmount.add(finalZkTax).compareTo(BigDecimal.ZERO) < 0) {
			finalZkTax = beforeTaxAmount.negate();
		}
		return finalZkTax;
	}

	/**
	 * 获取折扣行的税额(按含税金额计算)
	 */
	protected static BigDecimal getZKItemTaxAmountByDeductionHS(IFormView view, BigDecimal taxrate, BigDecimal beforeTaxAmount) {
		BigDecimal beforeZKTaxAmount = (BigDecimal) view.getModel().getValue(ROW_TAX_AMOUNT, 1);
		// Splits the row-1 included-tax total into amount (2 places, half-up) and the rest as tax.
		// For -113 at 0.13 that is -100.00 and -13.00, and the same clamp against the row-0 tax
		// applies.
		BigDecimal finalZkAmount = beforeZKTaxAmount.divide(BigDecimal.ONE.add(taxrate),2, RoundingMode.HALF_UP);
		BigDecimal finalZKTaxAmount = beforeZKTaxAmount.subtract(finalZkAmount);
		if (beforeTaxAmount.add(finalZKTaxAmount).compareTo(BigDecimal.ZERO) < 0) {
			finalZKTaxAmount = beforeTaxAmount.negate();
		}
		return finalZKTaxAmount;
	}

	public static void updateRowSurplusAndCanCommitAmountNumTax(IFormView view, BigDecimal num, BigDecimal amount, BigDecimal tax, int index){
		// A null num leaves remainvalidnum unchanged. amount and tax are not null-checked.
		if (num != null){
			view.getModel().setValue(ROW_REMAIN_NUM, num, index);
		}
		// When the header hsbz field is "1", the remaining amount stores amount plus tax;
		// otherwise it stores amount alone. The remaining tax is written in both cases.
		if("1".equals(view.getModel().getValue(SWITCH_TAX_FLAG))) {
			view.getModel().setValue(ROW_REMAIN_AMOUNT, amount.add(tax), index);
		}else{
			view.getModel().setValue(ROW_REMAIN_AMOUNT, amount, index);
		}
		view.getModel().setValue(ROW_REMAIN_TAX, tax, index);
	}

	public static boolean beforeAddRowCheck(IFormView view, int rowIndex, int orignDeductionCount) {
		IDataModel model = view.getModel();
		// rowIndex is the row about to be added, so each check looks at the previous row, and the
		// tip shows rowIndex as that row's 1-based number. Any failed check shows a tip and
		// returns false before later checks run.
		if (StringUtils.isEmpty(String.valueOf(model.getValue("goodscode", rowIndex - 1)))) {
			view.showTipNotification(
					String.format(
							ResManager.loadKDString("\u8bf7\u586b\u5199\u7b2c%1$s\u884c\u201c\u7a0e\u6536\u5206\u7c7b\u7f16\u7801\u201d\u3002", "OriginalBillPluginBaseControl_1",
									"imc-sim-service"),
							rowIndex), 3000);
			return false;
		}
		String taxrate = (String) model.getValue(ROW_TAX_RATE, rowIndex - 1);
		if (StringUtils.isEmpty(taxrate) && rowIndex > 0) {
			view.showTipNotification(
					String.format(
							ResManager.loadKDString("\u7b2c%1$s\u884c\u201c\u7a0e\u7387\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "OriginalBillPluginBaseControl_2",
									"imc-sim-service"),
							rowIndex), 3000);
			return false;
		}
		//差额征税的金额、扣除额及行数校验
		String taxationstyle = (String) model.getValue(TAXATIONSTYLE);
		if (TaxedTypeEnum.deduction.getValue().equals(taxationstyle) || TaxedTypeEnum.alleTaxedTypeDeduction(taxationstyle)) {
			BigDecimal amount = (BigDecimal) view.getModel().getValue(ROW_AMOUNT, rowIndex - 1);
			// A null amount passes here; only an explicit zero is refused.
			if (amount != null && MathUtils.isZero(amount)) {
				view.showTipNotification(String.format(
						ResManager.loadKDString("\u201c\u5dee\u989d\u5f81\u7a0e\u201d\uff0c\u7b2c%1$s\u884c\u201c\u660e\u7ec6\u91d1\u989d\u201d\u4e0d\u80fd\u4e3a0\u3002", "OriginalBillPluginBaseControl_3",
								"imc-sim-service"),
						rowIndex), 3000);
				return false;
			}
			// A zero header deduction is refused for every deduction style except
			// all_e_deduction_full. all_e_deduction gets its own message.
			if (MathUtils.isZero((BigDecimal) model.getValue(DEDUCTION)) && !TaxedTypeEnum.all_e_deduction_full.getValue().equals(taxationstyle)) {
				if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxationstyle)) {
					view.showTipNotification(ResManager.loadKDString("\u5dee\u989d\u5f81\u7a0e-\u5dee\u989d\u5f00\u7968\u65f6\uff0c\u8bf7\u5148\u5f55\u5165\u5dee\u989d\u660e\u7ec6\uff0c\u5e76\u8f93\u5165\u672c\u6b21\u6263\u9664\u91d1\u989d\u3002", "OriginalBillPluginBaseControl_4",
							"imc-sim-service"));
				} else {
					view.showTipNotification(ResManager.loadKDString("\u201c\u5dee\u989d\u5f81\u7a0e\u201d\uff0c\u6263\u9664\u989d\u4e0d\u80fd\u4e3a0\u3002", "OriginalBillPluginBaseControl_5",
							"imc-sim-service"));
				}
				return false;
			}
			//差额不允许多行
			if ((orignDeductionCount == 0 && rowIndex > 0) || (orignDeductionCount == 1 && rowIndex > 1)) {
				view.showTipNotification(
						ResManager.loadKDString("\u5dee\u989d\u5f81\u7a0e\u53ea\u652f\u6301\u7ef4\u62a4\u4e00\u884c\u5546\u54c1\u660e\u7ec6\u3002", "OriginalBillPluginBaseControl_6",
								"imc-sim-service"));
				return false;
			}
		}
		return true;
	}

	public static void updateBillTotalAmount(AbstractFormPlugin formPlugin) {
		IDataModel model = formPlugin.getView().getModel();
		IPageCache pageCache = formPlugin.getPageCache();
		// Selects which row fields feed the totals. When hsbz is "1", taxamount is summed and tax
		// is taxamount minus amount. Otherwise amount plus tax is summed and tax is the tax field.
		boolean zkFlag = "1".equals(formPlugin.getView().getModel().getValue(SWITCH_TAX_FLAG));
		BigDecimal totalAmount = BigDecimal.ZERO;
		// 页面显示初始价税合计总额
		BigDecimal viewTotalAmount = BigDecimal.ZERO;
		BigDecimal invoiceAmount = BigDecimal.ZERO;
		BigDecimal totalTax = BigDecimal.ZERO;
		BigDecimal surplusAmount = BigDecimal.ZERO;
		BigDecimal surplusTax = BigDecimal.ZERO;
		EntryGrid entryGrid = formPlugin.getControl(OriginalBillPluginBaseControl.KEY_ENTRY_ENTITY);
		DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
		for (DynamicObject dataEntity : dynamicObjects) {
			// Rows flagged gift are left out of every total.
			if (!dataEntity.getBoolean("gift")) {
				if (zkFlag) {
					viewTotalAmount = viewTotalAmount.add(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_TAX_AMOUNT));
					totalAmount = totalAmount.add(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_TAX_AMOUNT));
					totalTax = totalTax.add(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_TAX_AMOUNT).subtract(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_AMOUNT)));
				} else {
					viewTotalAmount = viewTotalAmount.add(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_AMOUNT)
							.add(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_TAX)));
					totalAmount = totalAmount.add(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_AMOUNT));
					totalAmount = totalAmount.add(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_TAX));
					totalTax = totalTax.add(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_TAX));
				}
				// These three sums ignore hsbz: invoiceamount and surplusamount always add the
				// amount field, and surplustax always adds the tax field.
				invoiceAmount = invoiceAmount.add(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_AMOUNT));
				surplusAmount = surplusAmount.add(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_AMOUNT));
				surplusTax = surplusTax.add(dataEntity.getBigDecimal(OriginalBillPluginBaseControl.ROW_TAX));
			}
		}
		model.setValue("invoiceamount", invoiceAmount);
		model.setValue("totaltax", totalTax);
		model.setValue("surplusamount", surplusAmount);
		model.setValue("surplustax", surplusTax);
		// oldtotalamount and totalamount are built from the same values in both branches, so they
		// are written with equal sums.
		model.setValue("oldtotalamount", viewTotalAmount);
		model.setValue("totalamount", totalAmount);
		// Drops the page-cache entry named DIFF followed by the bill number once the totals are
		// rewritten.
		pageCache.remove("DIFF" + model.getValue("billno"));
	}

	/**
	 * 按不含税金额计算并回写行的税额、价税合计和含税单价
	 */
	protected static void updateRowValueByBHS(AbstractFormPlugin formPlugin, IFormView view, int rowIndex, BigDecimal num, BigDecimal taxrate, BigDecimal amount,
			Object preValue, String fieldKey) {
		// These three flags are held for the whole computation. They therefore also cover the
		// restore on a failed deduction check and the writes made by changeZKTaxBHS. Each is
		// cleared by its own setRowValueWithCache call and again at the end.
		formPlugin.getPageCache().put(DO_NOT_CHANGE_AMOUNT + rowIndex, "1");
		formPlugin.getPageCache().put(DO_NOT_CHANGE_TAX_AMOUNT + rowIndex, "1");
		formPlugin.getPageCache().put(DO_NOT_CHANGE_TAX_UNIT_PRICE + rowIndex, "1");
		BigDecimal taxAmount;
		// Default case: tax is amount times rate and the total is amount plus tax, both rounded
		// half-up to 2 places. For example, 100 at 0.13 gives 13.00 and 113.00.
		BigDecimal tax = amount.multiply(taxrate).setScale(2, 4);
		taxAmount = amount.add(tax).setScale(2, 4);
		// 是否是全电
		Object invoiceType = view.getModel().getValue("invoicetype");
		Object isElepaper = view.getModel().getValue("iselepaper");
		// An invoice counts as all-e either by its type or by iselepaper being "1"; the flag only
		// affects how PriceHelper derives the price.
		boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(isElepaper);
		//校验金额与扣除额,不通过则还原原值
		if (!OriginalBillPluginZSFSControl.checkDeduction(view, amount)) {
			view.getModel().setValue(fieldKey, preValue, rowIndex);
			formPlugin.getPageCache().remove(DO_NOT_CHANGE_AMOUNT + rowIndex);
			formPlugin.getPageCache().remove(DO_NOT_CHANGE_TAX_AMOUNT + rowIndex);
			formPlugin.getPageCache().remove(DO_NOT_CHANGE_TAX_UNIT_PRICE + rowIndex);
			return;
		}
		Object yhzc = view.getModel().getValue("policycontants", rowIndex);
		// The deduction branch is skipped for a zero amount. In that branch the tax uses amount
		// minus deduction, but the total still adds tax to the full amount. With amount 100,
		// deduction 40 and rate 0.13 the total is 107.80.
		if (isCETaxStyle(view) && !MathUtils.isZero(amount)) {
			//使用扣除额来算税额再把税额合计计算进去
			BigDecimal calAmount = amount.subtract((BigDecimal) view.getModel().getValue(DEDUCTION));
			tax = calAmount.multiply(taxrate);
			taxAmount = amount.add(tax).setScale(2, 4);
			//更新折扣行
			OriginalBillPluginZSFSControl.changeZKTaxBHS(formPlugin, view, rowIndex, taxrate, tax);
		} else if (ReducedHelper.isReduced(view.getModel().getValue(OriginalBillPluginBaseControl.TAXATIONSTYLE)) && ReducedHelper.isSpecialCalc(yhzc)) {
			DynamicObject taxrateDy = (DynamicObject) view.getModel().getValue("taxratecodeid");
			// Without a taxratecodeid value the default tax and total computed above are kept.
			if (null != taxrateDy) {
				tax = ReducedHelper.calcTaxWithoutTax(yhzc, amount);
				taxAmount = tax.add(amount);
			}
		} else if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype"))
				&& new BigDecimal("0.015").compareTo(taxrate) == 0 && ZzstsglEnum.TEN.getDescription().equals(yhzc)) {
			tax = ReduceOnePoint5Helper.getTaxAmountBHS(amount, taxrate,
					(String) view.getModel().getValue("goodscode", rowIndex));
			taxAmount = tax.add(amount);
		} else if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype"))
				&& new BigDecimal("0.015").compareTo(taxrate) == 0
				&& ZzstsglEnum.TWENTY.getDescription().equals(yhzc)) {
			tax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(amount, taxrate);
			taxAmount = tax.add(amount);
		}
		// combineamount is only filled for bills that BotpHelper reports as created through botp.
		if (BotpHelper.isBotpCreateBill(formPlugin)) {
			view.getModel().setValue("combineamount", taxAmount, rowIndex);
		}
		setRowValueWithCache(formPlugin, view, amount, rowIndex, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT);
		setRowValueWithCache(formPlugin, view, taxAmount, rowIndex, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT);
		// Tax is rounded again here because the deduction branch leaves it at full precision. The
		// remaining-value fields below get the unrounded value.
		setRowValueWithCache(formPlugin, view, tax.setScale(2, 4), rowIndex, DO_NOT_CHANGE_TAX, ROW_TAX);
		OriginalBillPluginBaseControl.updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, rowIndex);
		BigDecimal price = (BigDecimal) view.getModel().getValue(ROW_UNIT_PRICE, rowIndex);
		//含税单价
		BigDecimal taxPrice = PriceHelper.getTaxUnitPriceByBHS(taxrate, num, taxAmount, price, isAllEle);
		setRowValueWithCache(formPlugin, view, taxPrice, rowIndex, DO_NOT_CHANGE_TAX_UNIT_PRICE, ROW_TAX_UNIT_PRICE);
		formPlugin.getPageCache().remove(DO_NOT_CHANGE_AMOUNT + rowIndex);
		formPlugin.getPageCache().remove(DO_NOT_CHANGE_TAX_AMOUNT + rowIndex);
		formPlugin.getPageCache().remove(DO_NOT_CHANGE_TAX_UNIT_PRICE + rowIndex);
	}

	protected static void updateRowValueByHS(AbstractFormPlugin formPlugin, IFormView view, int rowIndex, BigDecimal taxrate, BigDecimal num,
			BigDecimal taxAmount) {
		// Like the BHS variant, the flags are held across the whole computation and cleared once
		// more at the end.
		formPlugin.getPageCache().put(DO_NOT_CHANGE_AMOUNT + rowIndex, "1");
		formPlugin.getPageCache().put(DO_NOT_CHANGE_TAX_AMOUNT + rowIndex, "1");
		formPlugin.getPageCache().put(DO_NOT_CHANGE_UNIT_PRICE + rowIndex, "1");
		Object yhzc = view.getModel().getValue("policycontants", rowIndex);
		BigDecimal amount;
		// hsdj is set only by the special-rate branches. When set, it replaces the PriceHelper
		// result as the unit price.
		BigDecimal hsdj = null;
		BigDecimal tax;
		// 是否是全电
		Object invoiceType = view.getModel().getValue("invoicetype");
		Object isElepaper = view.getModel().getValue("iselepaper");
		boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(isElepaper);
		if (isCETaxStyle(view)) {
			BigDecimal calTaxAmount = taxAmount.subtract((BigDecimal) view.getModel().getValue(DEDUCTION));
			// The deduction is taken from the included-tax total before the rate share is applied,
			// and amount is the full total minus that tax. For example, 113 less 13 at 0.13 gives
			// tax 11.50 and amount 101.50.
			tax = BigDecimal.ONE.divide(BigDecimal.ONE.add(taxrate), 15, RoundingMode.HALF_UP).multiply(taxrate).multiply(calTaxAmount).setScale(2, 4);
			amount = taxAmount.subtract(tax);
			OriginalBillPluginZSFSControl.changeZKTaxHS(formPlugin, view, rowIndex, taxrate, tax);
		} else if (ReducedHelper.isReduced(view.getModel().getValue(OriginalBillPluginBaseControl.TAXATIONSTYLE)) && ReducedHelper.isSpecialCalc(yhzc)) {
			DynamicObject taxrateDy = (DynamicObject) view.getModel().getValue("taxratecodeid");
			// If taxratecodeid is empty, amount and tax are both written as zero.
			tax = BigDecimal.ZERO;
			amount = BigDecimal.ZERO;
			if (null != taxrateDy) {
				tax = ReducedHelper.calcTaxWithTax(yhzc, taxAmount);
				amount = taxAmount.subtract(tax);
				hsdj = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
			}
		} else if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype"))
				&& new BigDecimal("0.015").compareTo(taxrate) == 0 && ZzstsglEnum.TEN.getDescription().equals(yhzc)) {
			tax = ReduceOnePoint5Helper.getTaxAmountHS(taxAmount, taxrate,
					(String) view.getModel().getValue("goodscode", rowIndex));
			amount = taxAmount.subtract(tax);
			hsdj = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
		} else if (InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype"))
				&& new BigDecimal("0.015").compareTo(taxrate) == 0
				&& ZzstsglEnum.TWENTY.getDescription().equals(yhzc)) {
			tax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(taxAmount, taxrate);
			amount = taxAmount.subtract(tax);
			hsdj = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
		} else {
			// Default case: amount is total/(1+rate) at 2 places, and tax is the remainder, so the
			// two always add back to the total exactly; 113 at 0.13 gives 100.00 and 13.00.
			amount = taxAmount.divide(BigDecimal.ONE.add(taxrate), 2, RoundingMode.HALF_UP);
			tax = taxAmount.subtract(amount);
		}
		setRowValueWithCache(formPlugin, view, tax, rowIndex, DO_NOT_CHANGE_TAX, ROW_TAX);
		OriginalBillPluginBaseControl.updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, rowIndex);
		// The unit price is derived from the included-tax price already on the row, together with
		// amount and num.
		BigDecimal taxPrice = (BigDecimal) view.getModel().getValue(ROW_TAX_UNIT_PRICE, rowIndex);
		//无税单价
		BigDecimal price = PriceHelper.getUnitPriceByHS(taxrate, num, amount, taxPrice, isAllEle);
		if (null != hsdj) {
			setRowValueWithCache(formPlugin, view, hsdj, rowIndex, DO_NOT_CHANGE_UNIT_PRICE, ROW_UNIT_PRICE);
		} else {
			setRowValueWithCache(formPlugin, view, price, rowIndex, DO_NOT_CHANGE_UNIT_PRICE, ROW_UNIT_PRICE);
		}
		setRowValueWithCache(formPlugin, view, amount, rowIndex, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT);
		// The total itself is written back unchanged, under its flag, after amount so the row ends
		// with all values consistent.
		setRowValueWithCache(formPlugin, view, taxAmount, rowIndex, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT);
		formPlugin.getPageCache().remove(DO_NOT_CHANGE_TAX_AMOUNT + rowIndex);
		formPlugin.getPageCache().remove(DO_NOT_CHANGE_AMOUNT + rowIndex);
		formPlugin.getPageCache().remove(DO_NOT_CHANGE_UNIT_PRICE + rowIndex);
	}

}
