/*
 * Handles the return from a goods picker on an invoice-entry form: it loads the chosen goods
 * record, checks it against the form's reduced-levy taxation type, and copies it onto the selected
 * items row and onto a discount row directly after it. Copying goes through updateRowGoodsId. That
 * method first captures the row's unit prices, rate, policy code and goods code. It then writes
 * names, codes, unit and prices, clears fields for some special invoice types, and passes the
 * captured values to calculateAmount. calculateAmount compares the new row values with those
 * captured values and, depending on whether the form is tax-inclusive, recomputes amount, tax,
 * inclusive total, quantity or unit price. Tax starts from the rate and can then be replaced by
 * deduction-style tax, reduced-levy special calculation or the 1.5% reduced rules for
 * all-electronic invoices.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;

public class CreateInvoiceNewCloseCallBackControl {

	/**
	 * Used only to log a failed discount-row update before it is rethrown as a business exception.
	 */
	private static final Log LOGGER = LogFactory.getLog(CreateInvoiceNewCloseCallBackControl.class);

	/**
	 * 选择商品信息回调事件
	 *
	 */
	public static void selectGoodsId(ListSelectedRowCollection selectedRows, AbstractFormPlugin plugin) {
		// A null selection means the picker closed without a choice, so nothing on the form
		// changes.
		if (null == selectedRows) {
			return;
		}
		IFormView view = plugin.getView();
		EntryGrid grid = view.getControl("items");
		// The goods go to the grid's first selected row; with no selected row the callback does
		// nothing.
		int[] rows = grid.getSelectRows();
		if (rows.length < 1) {//本来是判断行是否为空的方法，但是实际使用过程中整理为0
			return;
		}
		int selectRow = grid.getSelectRows()[0];

		// 被选中的商品Id的集合
		if (selectedRows.size() > 1) {
			// Only one goods record can be applied per callback, so a multi-row pick is rejected
			// before any goods record is loaded.
			throw new KDBizException(
					ResManager.loadKDString("请选择一条内容。", "OriginalBillPluginTaxCodeControl_2", "imc-sim-service"));
		}
		long pk = (long) selectedRows.get(0).getPrimaryKeyValue();
		QFilter filter = new QFilter("id", "=", pk);
		// Loads all bdm_goods_info properties for the picked primary key; if the record is not
		// found, the row is left untouched.
		DynamicObject[] goodsInfos = BusinessDataServiceHelper.load("bdm_goods_info",
				PropertieUtil.getAllPropertiesSplitByComma("bdm_goods_info"),
				filter.toArray());
        if (goodsInfos.length == 0){
            return;
        }
		DynamicObject goodsInfo = goodsInfos[0];
		Object privilegeType = goodsInfo.get("privilegetype");
		Object zsfs = view.getModel().getValue("taxedtype");
		//减按计征且优惠政策内容不是简易征收，直接报错不进行赋值
		if (ReducedHelper.isReduced(zsfs)) {
			// A refusal here is a notification rather than an exception, so the form stays open
			// and the row keeps its previous values.
			if(ReducedHelper.isPrivilegeTypeNotReduced(privilegeType)) {
				view.showErrorNotification(ResManager.loadKDString("“减按计征”应选择“优惠政策内容”为“简易征收”的“开票项”。", "OriginalBillPluginTaxCodeControl_3", "imc-sim-service"));
				return;
			}
			DynamicObjectCollection itemList = view.getModel().getEntryEntity("items");
			// Multi-rate check: each other row whose rate text contains "0." must equal the goods'
			// rate text. A row with no rate is skipped because a null becomes "null". For example,
			// goods "0.03" and another row "0.13" stop the callback.
			if (itemList.size() > 1){
				String goodsInfoTaxRate = goodsInfo.getString("taxrate");
				int rowIndex = 0;
				for (DynamicObject item : itemList){
					// The target row is skipped so that its own old rate cannot block the change.
					if (selectRow == rowIndex){
						rowIndex++;
						continue;
					}
					String taxRate = item.getString("taxrate");
					if (String.valueOf(taxRate).contains("0.") && !goodsInfoTaxRate.equals(taxRate)){
						view.showErrorNotification(ResManager.loadKDString("“减按计征”不支持开具多税率发票,请重新选择开票项。",
								"OriginalBillPluginTaxCodeControl_4", "imc-sim-service"));
						return;
					}
					rowIndex++;
				}
			}
		}
		// The target row's type decides what is copied: only types "0" and "2" receive
		// specification, unit and prices.
		String rowtype = (String) view.getModel().getValue("rowtype", selectRow);
		updateRowGoodsId(plugin, selectRow, goodsInfo, rowtype,"0");

		//存在且类型为折扣行时更新折扣行
		try {
			// A non-null amount on the next row is the test that such a row exists. If it is a
			// discount row (type "1"), it gets the same goods names and classification code as the
			// row above.
			if (view.getModel().getValue("amount",selectRow+1) != null){
				Object rowTypeAfter = view.getModel().getValue("rowtype",selectRow+1);
				if ("1".equals(rowTypeAfter)){
					updateRowGoodsId(plugin, selectRow + 1, goodsInfo, "1","0");
				}
			}
		}catch (Exception e){
			LOGGER.error("更新税收分类编码失败",e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Applies one goods record to one items row and then recalculates the row. The original
	 * prices, rate, policy code and goods code are read before any write, because calculateAmount
	 * decides what to recompute by comparing against them.
	 */
	public static void updateRowGoodsId(AbstractFormPlugin plugin, int selectRow, DynamicObject goodsInfo, String rowtype,String addDiscount) {
		if (goodsInfo == null) {
			return;
		}
		IFormView view = plugin.getView();
		// If the helper finds no classification code for the goods, the message reports it as a
		// summary item or missing, and the row is not modified.
		Long taxcode = DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.getDynamicObject("taxcode"));
		DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCodeById(taxcode);
		if (null == taxClassCode) {
			throw new KDBizException(
					ResManager.loadKDString("税收分类编码为汇总项或不存在", "OriginalBillPluginTaxCodeControl_0", "imc-sim-service"));
		}
		BigDecimal oriUnitPrice = (BigDecimal) view.getModel().getValue("unitprice", selectRow);
		BigDecimal oriTaxUnitPrice = (BigDecimal) view.getModel().getValue("taxunitprice", selectRow);
		String oriTaxRate = (String) view.getModel().getValue("taxrate", selectRow);
		String oriZzstsgl = (String) view.getModel().getValue("zzstsgl", selectRow);
		String oriGoodsCode = (String) view.getModel().getValue("goodscode", selectRow);
		// A non-blank edit flag in the page cache skips copying the goods' policy fields and rate,
		// so the row's existing rate stays in force.
		String clickEdit = view.getPageCache().get("CreateInvoiceNewEditControl_CLICK_EDIT");
		String specialType = (String) view.getModel().getValue("specialtype");

		// Purchase invoices hand row setup to updatePurchaseInvoiceItem instead, also without
		// taking the goods' rate.
		if (TaxUtils.isPurchaseInvoice(specialType)) {
			CreateInvoicePluginNewControl.updatePurchaseInvoiceItem(view, selectRow, rowtype);
		} else if (StringUtils.isBlank(clickEdit)) {
			CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "taxpremark", goodsInfo.getString("privilegeflag"), selectRow);
			CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "zzstsgl", goodsInfo.getString("privilegetype"), selectRow);
			CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "zzstsglshow", goodsInfo.getString("privilegetype"), selectRow);
			view.getModel().setValue("taxpremarkshow",goodsInfo.getString("privilegeflag"), selectRow);
			// The goods' decimal rate is stored on the row as a rate string, which calculateAmount
			// later parses with new BigDecimal.
			CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "taxrate", TaxRate.getRateStr(goodsInfo.getBigDecimal("taxrate")), selectRow);
		}

		String simpleName = taxClassCode.getString("simplename");
		String name = goodsInfo.getString("name");
			// The name is prefixed with the classification short name between asterisks: short
			// name "X" and name "Y" give "*X*Y", and simplegoodsname keeps only "*X*".
			name = "*" + simpleName + "*" + name;
		CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "goodsname", name, selectRow);
		CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "goodscode", taxClassCode.getString("mergecode"), selectRow);
		CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "simplegoodsname", "*" + simpleName + "*", selectRow);
		CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "coaltypecode", goodsInfo.getString("coaltypecode"), selectRow);

		if ("0".equals(rowtype) || "2".equals(rowtype)) {
			CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "specification", goodsInfo.get("specifications"), selectRow);
			CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "unit", goodsInfo.get("unit"), selectRow);
			// 单价
            String isInclusive = goodsInfo.getString("isinclusive");
            // Prices are copied only when BigDecimalUtil.compareZero does not treat the goods
            // price as zero; otherwise the row's prices stay as they were.
            boolean isZero = BigDecimalUtil.compareZero(goodsInfo.getBigDecimal("price"));
            if (!isZero) {
				// isinclusive "1" means the stored price includes tax. The unit price is then
				// price / (1 + rate) at 8 decimals, half-up: 113 at 0.13 gives 100.00000000, with
				// 113 as the tax unit price.
				if ("1".equals(isInclusive)) {
					// 不含税单价
					BigDecimal unitPrice = goodsInfo.getBigDecimal("price")
							.divide(goodsInfo.getBigDecimal("taxrate").add(BigDecimal.ONE), 8, RoundingMode.HALF_UP);
					CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "unitprice", unitPrice, selectRow);
					CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "taxunitprice", goodsInfo.get("price"), selectRow);
				} else {
					// 含税单价
					BigDecimal taxUnitPrice = goodsInfo.getBigDecimal("price").multiply(goodsInfo.getBigDecimal("taxrate"))
							.add(goodsInfo.getBigDecimal("price"));
					// Otherwise the stored price excludes tax, and the tax unit price is price ×
					// rate + price with no rounding: 100 at 0.13 gives 113.00.
					CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "unitprice", goodsInfo.get("price"), selectRow);
					CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "taxunitprice", taxUnitPrice, selectRow);
				}

            }
		}
		// Clearing runs after the goods values are written so that it overrides them. It runs
		// before calculateAmount so that the cleared prices drive the recalculation.
		clearSpecialTypeItemValue(view, specialType, selectRow);
		calculateAmount(plugin, goodsInfo, selectRow, oriUnitPrice, oriTaxUnitPrice, oriTaxRate, oriZzstsgl, oriGoodsCode);

	}

	/**
	 * Types E03, E05 and E06 clear the unit, and those plus E07 clear the specification. E03 also
	 * zeroes both unit prices and the quantity. Other types leave the row as written.
	 */
	private static void clearSpecialTypeItemValue(IFormView view, String specialType, int selectRow) {
		if ("E03".equals(specialType) || "E05".equals(specialType) || "E06".equals(specialType)) {
			CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "unit", null, selectRow);
		}
		if ("E03".equals(specialType) || "E05".equals(specialType) || "E06".equals(specialType) || "E07".equals(specialType)) {
			CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "specification", null, selectRow);
		}
		if ("E03".equals(specialType)) {
			CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "taxunitprice", BigDecimal.ZERO, selectRow);
			CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "unitprice", BigDecimal.ZERO, selectRow);
			CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "num", BigDecimal.ZERO, selectRow);
		}
	}

	/**
	 * Picks a path by the form's hsbz flag ("1" works from tax-inclusive prices) and by whether
	 * the relevant unit price differs from the value captured before the goods were applied.
	 */
	private static void calculateAmount(AbstractFormPlugin plugin, DynamicObject goodsInfo, int selectRow, BigDecimal oriUnitPrice, BigDecimal oriTaxUnitPrice, String oriTaxRate, String oriZzstsgl, String oriGoodsCode) {
		IFormView view = plugin.getView();
		String hsbz = (String) plugin.getView().getModel().getValue("hsbz");
		BigDecimal unitPrice = (BigDecimal) plugin.getView().getModel().getValue("unitprice", selectRow);
		BigDecimal taxUnitPrice = (BigDecimal) plugin.getView().getModel().getValue("taxunitprice", selectRow);
		String taxRate = (String) plugin.getView().getModel().getValue("taxrate", selectRow);
		String zzstsgl = (String) plugin.getView().getModel().getValue("zzstsgl", selectRow);
		String goodsCode = (String) plugin.getView().getModel().getValue("goodscode", selectRow);
		BigDecimal num = (BigDecimal) plugin.getView().getModel().getValue("num", selectRow);

		//税率赋值成功后转为BigDecimal类型，之后就不为空
		BigDecimal taxRateValue = new BigDecimal(taxRate);
		// 是否含税
		if ("1".equals(hsbz)) {
			// A zero inclusive unit price clears the quantity and only re-splits the kept
			// inclusive total.
			if (BigDecimalUtil.compareZero(taxUnitPrice)) {
				CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "num", BigDecimal.ZERO, selectRow);
				onlyTaxRateAlterCalculateFromTaxAmount(selectRow, oriTaxRate, view, taxRate, oriZzstsgl, zzstsgl, oriGoodsCode, goodsCode);
				return;
			}
			// A changed inclusive unit price with a quantity sets the total to price × quantity at
			// 2 decimals, half-up; for example, 11.30 × 3 = 33.90.
			if (taxUnitPrice.compareTo(oriTaxUnitPrice) != 0) {

				if (!BigDecimalUtil.compareZero(num)) {
					// 含税金额变更
					BigDecimal taxAmount = taxUnitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);

					// Tax starts as the rate split of the total and may become deduction-style
					// tax. The chain below then overrides both. Reduced-levy special calculation
					// comes first; the two 1.5% rules need an all-electronic invoice, a rate
					// numerically equal to 0.015 and the matching policy code.
					BigDecimal tax = CreateInvoicePropertyChangeNewControl.calculateTaxFromTaxAmount(taxRate,taxAmount);
					if (CreateInvoicePropertyChangeNewControl.isCETaxStyle(view)) {
						tax = CreateInvoicePropertyChangeNewControl.updateDeductionTaxHS(view, selectRow, taxAmount, taxRateValue);
					}
					//优惠政策内容利润征收 和 差额征收 的 优惠政策0%计算
					//减按计征不是简易征收时，按照特殊征收方式所对应商品编码税率计算
					Object policyConstant = view.getModel().getValue("zzstsgl", selectRow);
					if (ReducedHelper.isReduced(view.getModel().getValue("taxedtype")) && ReducedHelper.isSpecialCalc(policyConstant)) {
						tax = ReducedHelper.calcTaxWithTax(policyConstant, taxAmount);
					} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
							new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
							ZzstsglEnum.TEN.getDescription().equals(policyConstant)) {
						//增值税减按1.5%征收计算规则
						tax = ReduceOnePoint5Helper.getTaxAmountHS(taxAmount, taxRateValue, (String) view.getModel().getValue("goodscode", selectRow));
					} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
							new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
							ZzstsglEnum.TWENTY.getDescription().equals(policyConstant)) {
						//数电发票 减按3%征收 计算不含税金额
						tax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(taxAmount, taxRateValue);
					}
					// Amount is total minus tax, so the three stored figures add up: 33.90 with
					// tax 3.90 gives 30.00.
					BigDecimal amount = taxAmount.subtract(tax);
					CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "taxamount", taxAmount, selectRow);
					CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "tax", tax, selectRow);
					CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "amount", amount, selectRow);
				} else {
					// 数量变更
					BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", selectRow);
					if (!BigDecimalUtil.compareZero(taxAmount)) {
						BigDecimal standardNum = UnitPriceHelper.getNumValue(taxAmount.divide(taxUnitPrice, 20, RoundingMode.HALF_UP), null);
						CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "num", standardNum, selectRow);
						// Tax and amount are re-split only when the rate string changed; otherwise
						// only the quantity moves.
						if (!Objects.equals(taxRate, oriTaxRate)) {
							BigDecimal tax = CreateInvoicePropertyChangeNewControl.calculateTaxFromTaxAmount(taxRate,taxAmount);
							//优惠政策内容利润征收 和 差额征收 的 优惠政策0%计算
							//减按计征不是简易征收时，按照特殊征收方式所对应商品编码税率计算
							Object policyConstant = view.getModel().getValue("zzstsgl", selectRow);
							if (ReducedHelper.isReduced(view.getModel().getValue("taxedtype")) && ReducedHelper.isSpecialCalc(policyConstant)) {
								tax = ReducedHelper.calcTaxWithTax(policyConstant, taxAmount);
							} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
									new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
									ZzstsglEnum.TEN.getDescription().equals(policyConstant)) {
								//增值税减按1.5%征收计算规则
								tax = ReduceOnePoint5Helper.getTaxAmountHS(taxAmount, taxRateValue, (String) view.getModel().getValue("goodscode", selectRow));
							} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
									new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
									ZzstsglEnum.TWENTY.getDescription().equals(policyConstant)) {
								//数电发票 减按3%征收 计算不含税金额
								tax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(taxAmount, taxRateValue);
							}
							BigDecimal amount = taxAmount.subtract(tax);
							CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "amount", amount, selectRow);
							CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "tax", tax, selectRow);
						}
					}
				}
			} else {
				// With an unchanged inclusive unit price the total is kept and only re-split when
				// the rate or the TEN policy is involved.
				onlyTaxRateAlterCalculateFromTaxAmount(selectRow, oriTaxRate, view, taxRate, oriZzstsgl, zzstsgl, oriGoodsCode, goodsCode);
			}
		} else {// 金额变更的时候
			// The tax-exclusive branch mirrors the inclusive one but starts from unitprice and the
			// exclusive amount.
			if (unitPrice.compareTo(oriUnitPrice) != 0) {
				if (!BigDecimalUtil.compareZero(unitPrice)) {
					if (!BigDecimalUtil.compareZero(num)) {
						// 不含税金额变更
						BigDecimal amount = unitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
						BigDecimal tax = amount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);
						if (CreateInvoicePropertyChangeNewControl.isCETaxStyle(view)) {
							tax = CreateInvoicePropertyChangeNewControl.updateDeductionTaxBHS(view, selectRow, taxRateValue, amount);
						}
						//优惠政策内容利润征收 和 差额征收 的 优惠政策0%计算
						//减按计征不是简易征收时，按照特殊征收方式所对应商品编码税率计算
						Object policyConstant = view.getModel().getValue("zzstsgl", selectRow);
						if (ReducedHelper.isReduced(view.getModel().getValue("taxedtype")) && ReducedHelper.isSpecialCalc(policyConstant)) {
							tax = ReducedHelper.calcTaxWithoutTax(policyConstant, amount);
						} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
								new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
								ZzstsglEnum.TEN.getDescription().equals(policyConstant)) {
							//增值税减按1.5%征收计算规则
							tax = ReduceOnePoint5Helper.getTaxAmountBHS(amount, taxRateValue, (String) view.getModel().getValue("goodscode", selectRow));
						} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
								new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
								ZzstsglEnum.TWENTY.getDescription().equals(policyConstant)) {
							//数电发票 减按3%征收 计算不含税金额
							tax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(amount, taxRateValue);
						}
						// The inclusive total is amount plus the final tax, the reverse of the
						// inclusive branch.
						BigDecimal taxAmount = amount.add(tax);
						CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "taxamount", taxAmount, selectRow);
						CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "tax", tax, selectRow);
						CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "amount", amount, selectRow);
					} else {
						// 数量变更
						BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", selectRow);
						if (!BigDecimalUtil.compareZero(amount)) {
							BigDecimal standardNum = UnitPriceHelper.getNumValue(amount.divide(unitPrice, 20, RoundingMode.HALF_UP), null);
							CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "num", standardNum, selectRow);
							// Amount stays fixed here, so only tax and the inclusive total are
							// rewritten, and only when the rate string changed.
							if (!Objects.equals(taxRate, oriTaxRate)) {
								BigDecimal tax = amount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);
								if (CreateInvoicePropertyChangeNewControl.isCETaxStyle(view)) {
									tax = CreateInvoicePropertyChangeNewControl.updateDeductionTaxBHS(view, selectRow, taxRateValue, amount);
								}
								//优惠政策内容利润征收 和 差额征收 的 优惠政策0%计算
								//减按计征不是简易征收时，按照特殊征收方式所对应商品编码税率计算
								Object policyConstant = view.getModel().getValue("zzstsgl", selectRow);
								if (ReducedHelper.isReduced(view.getModel().getValue("taxedtype")) && ReducedHelper.isSpecialCalc(policyConstant)) {
									tax = ReducedHelper.calcTaxWithoutTax(policyConstant, amount);
								} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
										new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
										ZzstsglEnum.TEN.getDescription().equals(policyConstant)) {
									//增值税减按1.5%征收计算规则
									tax = ReduceOnePoint5Helper.getTaxAmountBHS(amount, taxRateValue, (String) view.getModel().getValue("goodscode", selectRow));
								} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
										new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
										ZzstsglEnum.TWENTY.getDescription().equals(policyConstant)) {
									//数电发票 减按3%征收 计算不含税金额
									tax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(amount, taxRateValue);
								}
								BigDecimal taxAmount = tax.add(amount);
								CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "taxamount", taxAmount, selectRow);
								CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "tax", tax, selectRow);
							}
						}
					}
				} else {
					// A zero exclusive unit price clears the quantity and only re-splits the kept
					// amount.
					CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "num", BigDecimal.ZERO, selectRow);
					onlyTaxRateAlterCalculateFromAmount(selectRow, oriTaxRate, view, taxRate, oriZzstsgl, zzstsgl, oriGoodsCode, goodsCode);
				}
			} else {
				onlyTaxRateAlterCalculateFromAmount(selectRow, oriTaxRate, view, taxRate, oriZzstsgl, zzstsgl, oriGoodsCode, goodsCode);
			}
		}
	}


	/**
	 * 税率或优惠政策变更时，含税金额不变，重新计算金额、税额和单价
	 */
	private static void onlyTaxRateAlterCalculateFromTaxAmount(int selectRow, String oriTaxRate, IFormView view, String taxRate, String oldZzstsgl, String newZzstsgl, String oriGoodsCode, String goodsCode) {
		// Keeps the inclusive total fixed. Nothing happens when that total is zero, or when the
		// rate string is unchanged and neither the old nor the new policy code is the TEN
		// description.
		BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", selectRow);
		// The TEN policy forces a recalculation even with an unchanged rate, so a row entering or
		// leaving it gets new tax.
		boolean isZzstsglSpecial = ZzstsglEnum.TEN.getDescription().equals(oldZzstsgl) || ZzstsglEnum.TEN.getDescription().equals(newZzstsgl);

		// 含税金额变更
		if (!BigDecimalUtil.compareZero(taxAmount)) {
			if (!Objects.equals(taxRate, oriTaxRate) || isZzstsglSpecial) {
				BigDecimal taxRateValue = new BigDecimal(taxRate);
				BigDecimal tax = CreateInvoicePropertyChangeNewControl.calculateTaxFromTaxAmount(taxRate,taxAmount);
				if (CreateInvoicePropertyChangeNewControl.isCETaxStyle(view)) {
					tax = CreateInvoicePropertyChangeNewControl.updateDeductionTaxHS(view, selectRow, taxAmount, taxRateValue);
				}
				//优惠政策内容利润征收 和 差额征收 的 优惠政策0%计算
				//减按计征不是简易征收时，按照特殊征收方式所对应商品编码税率计算
				Object policyConstant = view.getModel().getValue("zzstsgl", selectRow);
				if (ReducedHelper.isReduced(view.getModel().getValue("taxedtype")) && ReducedHelper.isSpecialCalc(policyConstant)) {
					tax = ReducedHelper.calcTaxWithTax(policyConstant, taxAmount);
				} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
						new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
						ZzstsglEnum.TEN.getDescription().equals(policyConstant)) {
					//增值税减按1.5%征收计算规则
					tax = ReduceOnePoint5Helper.getTaxAmountHS(taxAmount, taxRateValue, (String) view.getModel().getValue("goodscode", selectRow));
				} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
						new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
						ZzstsglEnum.TWENTY.getDescription().equals(policyConstant)) {
					//数电发票 减按3%征收 计算不含税金额
					tax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(taxAmount, taxRateValue);
				}
				BigDecimal amount = taxAmount.subtract(tax);
				CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "amount", amount, selectRow);
				CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "tax", tax, selectRow);
				// The unit price is rederived through PriceHelper from the new amount and
				// quantity, with precision chosen by the all-electronic or electronic-paper flag;
				// without a quantity it is left as is.
				BigDecimal num = (BigDecimal) view.getModel().getValue("num", selectRow);
				if (!BigDecimalUtil.compareZero(num)) {
					boolean isAllEle = InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper(view.getModel().getValue("iselepaper"));
					BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
					CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "unitprice", unitPrice, selectRow);
				}
			}
		}
	}

	/**
	 * 税率或优惠政策变更时，不含税金额不变，重新计算含税金额、税额和含税单价
	 */
	private static void onlyTaxRateAlterCalculateFromAmount(int selectRow, String oriTaxRate, IFormView view, String taxRate, String oldZzstsgl, String newZzstsgl, String oriGoodsCode, String goodsCode) {
		// Keeps the exclusive amount fixed and uses the same trigger as the inclusive variant.
		BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", selectRow);
		boolean isZzstsglSpecial = ZzstsglEnum.TEN.getDescription().equals(oldZzstsgl) || ZzstsglEnum.TEN.getDescription().equals(newZzstsgl);
		// 不含税金额变更
		if (!BigDecimalUtil.compareZero(amount)) {
			if (!Objects.equals(taxRate, oriTaxRate) || isZzstsglSpecial) {
				BigDecimal taxRateValue = new BigDecimal(taxRate);
				// Base tax is amount × rate at 2 decimals; for example, 200.00 × 0.06 = 12.00,
				// giving a total of 212.00.
				BigDecimal tax = amount.multiply(taxRateValue).setScale(2, RoundingMode.HALF_UP);

				if (CreateInvoicePropertyChangeNewControl.isCETaxStyle(view)) {
					tax = CreateInvoicePropertyChangeNewControl.updateDeductionTaxBHS(view, selectRow, taxRateValue, amount);
				}
				//优惠政策内容利润征收 和 差额征收 的 优惠政策0%计算
				//减按计征不是简易征收时，按照特殊征收方式所对应商品编码税率计算
				Object policyConstant = view.getModel().getValue("zzstsgl", selectRow);
				if (ReducedHelper.isReduced(view.getModel().getValue("taxedtype")) && ReducedHelper.isSpecialCalc(policyConstant)) {
					tax = ReducedHelper.calcTaxWithoutTax(policyConstant, amount);
				} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
						new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
						ZzstsglEnum.TEN.getDescription().equals(policyConstant)) {
					//增值税减按1.5%征收计算规则
					tax = ReduceOnePoint5Helper.getTaxAmountBHS(amount, taxRateValue, (String) view.getModel().getValue("goodscode", selectRow));
				} else if (CreateInvoicePropertyChangeNewControl.isAllEle(view.getModel()) &&
						new BigDecimal("0.015").compareTo(taxRateValue) == 0 &&
						ZzstsglEnum.TWENTY.getDescription().equals(policyConstant)) {
					//数电发票 减按3%征收 计算不含税金额
					tax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(amount, taxRateValue);
				}

				BigDecimal taxAmount = tax.add(amount);
				CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "taxamount", taxAmount, selectRow);
				BigDecimal num = (BigDecimal) view.getModel().getValue("num", selectRow);
				if (!BigDecimalUtil.compareZero(num)) {
					boolean isAllEle = InvoiceUtils.isAllEInvoice(view.getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper(view.getModel().getValue("iselepaper"));
					// The inclusive unit price is rederived through PriceHelper from the new total
					// and the quantity; without a quantity it is left unchanged.
					BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
					CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "taxunitprice", taxUnitPrice, selectRow);
				}
				// Tax is written last here, after the inclusive total and the unit price.
				CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "tax", tax, selectRow);
			}
		}
	}

}
