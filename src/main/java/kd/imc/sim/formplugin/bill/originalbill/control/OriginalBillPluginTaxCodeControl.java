/*
 * Fills the tax-related columns of a bill item row from a selected goods record or from a tax
 * classification code. selectGoodsId runs after a goods lookup on a row: it checks the
 * reduced-taxation rules, fills the row through updateRowGoodsId and repeats this for a discount
 * row that directly follows. updateRowGoodsId resolves the goods record's tax code and writes
 * policy, tax rate, name, codes and, for normal rows only, specification, unit and prices.
 * updateRowTaxCode writes only the code fields and, under conditions, the tax rate. Purchase
 * invoices get the fixed values of OriginalBillPluginRowControl.updatePurchaseInvoiceItem instead
 * of the goods policy and rate.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;

public class OriginalBillPluginTaxCodeControl extends OriginalBillPluginBaseControl {
	
	private static final Log LOGGER = LogFactory.getLog(OriginalBillPluginTaxCodeControl.class);
	
	public static void selectGoodsId(AfterF7SelectEvent event, IFormView view, int selectRow) {
		// Only one goods record may be selected; more than one raises a KDBizException.
		if (event.getListSelectedRowCollection().size() > 1) {
			throw new KDBizException(ResManager.loadKDString("请选择一条内容。", "OriginalBillPluginTaxCodeControl_2", "imc-sim-service"));
		}
		// The goods value is read back from the row where the lookup already stored it.
		DynamicObject goodsInfo = (DynamicObject) view.getModel().getValue("goodsid", selectRow);
		if (goodsInfo == null) {
			return;
		}
		Object privilegeType = goodsInfo.get("privilegetype");
		Object zsfs = view.getModel().getValue("taxationstyle");
		// Under reduced taxation, a goods record whose privilege type is not reduced is cleared
		// from the row, and so is one whose tax rate differs from that of any other row.
		if (ReducedHelper.isReduced(zsfs)) {
			if (ReducedHelper.isPrivilegeTypeNotReduced(privilegeType)) {
				view.getModel().setValue("goodsid", null, selectRow);
				view.showErrorNotification(ResManager.loadKDString("“减按计征”应选择“优惠政策内容”为“简易征收”的“开票项”。", "OriginalBillPluginTaxCodeControl_3", "imc-sim-service"));
				return;
			}
			DynamicObjectCollection itemList = view.getModel().getEntryEntity("sim_original_bill_item");
			if (itemList.size() > 1) {
				String goodsInfoTaxRate = goodsInfo.getString("taxrate");
				int rowIndex = 0;
				for (DynamicObject item : itemList) {
					if (selectRow == rowIndex) {
						++rowIndex;
						continue;
					}
					String taxRate = item.getString("taxrate");
					// Only rows whose tax rate text contains "0." are compared; a null rate
					// becomes the text "null" and is skipped.
					if (String.valueOf(taxRate).contains("0.")) {
						if (!goodsInfoTaxRate.equals(taxRate)) {
							view.getModel().setValue("goodsid", null, selectRow);
							view.showErrorNotification(ResManager.loadKDString("“减按计征”不支持开具多税率发票,请重新选择开票项。", "OriginalBillPluginTaxCodeControl_4", "imc-sim-service"));
							return;
						}
					}
					++rowIndex;
				}
			}
		}

		updateRowGoodsId(view, selectRow, goodsInfo, "2", "0");

		//下一行为“折扣行”时，同步更新该折扣行的开票项
		try {
			// A non-null amount on the next row is used as the test that the row exists; any
			// exception from reading past the last row is caught and logged below.
			if (view.getModel().getValue("amount", selectRow + 1) != null) {
				Object nextRowType = view.getModel().getValue("rowtype", selectRow + 1);
				if ("1".equals(nextRowType)) {
					view.getModel().setValue("goodsid", goodsInfo.get("id"), selectRow + 1);
					updateRowGoodsId(view, selectRow + 1, goodsInfo, "1", "0");
				}
			}
		} catch (Exception e) {
			LOGGER.error("更新税收分类编码失败", e);
		}

	}

	/**
	 * rowType "2" is a normal row and "1" a discount row; addDiscount "addDiscountRow" keeps the
	 * row's current tax rate. Throws a KDBizException when the goods record's tax code cannot be
	 * resolved.
	 */
	public static void updateRowGoodsId(IFormView view, int selectRow, DynamicObject goodsInfo, String rowType, String addDiscount) {
		if (goodsInfo == null) {
			return;
		}
		DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCodeById(DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.getDynamicObject("taxcode")));
		if (null == taxClassCode) {
			throw new KDBizException(ResManager.loadKDString("税收分类编码为汇总项或不存在", "OriginalBillPluginTaxCodeControl_0", "imc-sim-service"));
		}
		// The field writes below are grouped between beginInit and endInit, then the row is
		// refreshed once with updateView.
		view.getModel().beginInit();

		String specialType = (String) view.getModel().getValue("specialtype");
		if (TaxUtils.isPurchaseInvoice(specialType)) {
			OriginalBillPluginRowControl.updatePurchaseInvoiceItem(view, selectRow, rowType);
		} else {
			//优惠政策及税率
			view.getModel().setValue("policylogo", goodsInfo.getString("privilegeflag"), selectRow);
			view.getModel().setValue("policycontants", goodsInfo.getString("privilegetype"), selectRow);
			if (!"addDiscountRow".equals(addDiscount)) {
				view.getModel().setValue("taxrate", goodsInfo.getBigDecimal("taxrate"), selectRow);
			}
		}
		view.getModel().setValue("spbm", goodsInfo.get("number"), selectRow);
		//商品名称
		view.getModel().setValue("goodsname", goodsInfo.getString("name"), selectRow);
		//航信税编
		view.getModel().setValue("taxratecodeid", taxClassCode.get("id"), selectRow);
		//编码
		view.getModel().setValue("goodscode", taxClassCode.getString("mergecode"), selectRow);
		//简称
		view.getModel().setValue("goodssimplename", taxClassCode.getString("simplename"), selectRow);
		view.getModel().setValue("coaltypecode", goodsInfo.getString("coaltypecode"), selectRow);
		view.getModel().endInit();
		view.updateView("sim_original_bill_item", selectRow);

		// Specification, unit and prices are written after endInit, only for normal rows, and only
		// when BigDecimalUtil.compareZero on the price returns false.
		if ("2".equals(rowType)) {
			view.getModel().setValue("specification", goodsInfo.get("specifications"), selectRow);
			view.getModel().setValue("unit", goodsInfo.get("unit"), selectRow);

			String isInclusive = goodsInfo.getString("isinclusive");
			final boolean isZero = BigDecimalUtil.compareZero(goodsInfo.getBigDecimal("price"));
			if (!isZero) {
				if ("1".equals(isInclusive)) {
					// Tax-inclusive price: price 113 with rate 0.13 gives unit price 113 / 1.13 =
					// 100.00000000, at 8 decimals rounded half up, and the tax-inclusive unit
					// price stays 113.
					BigDecimal unitPrice = goodsInfo.getBigDecimal("price").divide(goodsInfo.getBigDecimal("taxrate").add(BigDecimal.ONE), 8, RoundingMode.HALF_UP);
					view.getModel().setValue("unitprice", unitPrice, selectRow);
					view.getModel().setValue("taxunitprice", goodsInfo.get("price"), selectRow);
				} else {
					// Tax-exclusive price: price 100 with rate 0.13 gives 100 × 0.13 + 100 =
					// 113.00, and the unit price stays 100.
					BigDecimal taxunitPrice = goodsInfo.getBigDecimal("price").multiply(goodsInfo.getBigDecimal("taxrate")).add(goodsInfo.getBigDecimal("price"));
					view.getModel().setValue("unitprice", goodsInfo.get("price"), selectRow);
					view.getModel().setValue("taxunitprice", taxunitPrice, selectRow);
				}
			}
		}
	}

	/**
	 * Writes the short name and merge code of the given tax code to the row; a null tax code
	 * clears the short name and throws a KDBizException.
	 */
	public static void updateRowTaxCode(IFormView view, int selectRow, DynamicObject taxClassCode, boolean isAddDiscount) {
		if (taxClassCode != null) {
			view.getModel().setValue("goodssimplename", taxClassCode.get("simplename"), selectRow);
			//编码
			view.getModel().setValue("goodscode", taxClassCode.getString("mergecode"), selectRow);
			String specialType = (String) view.getModel().getValue("specialtype");

			if (TaxUtils.isPurchaseInvoice(specialType)) {
				// Purchase invoices are handled as a discount row, type "1", so the exempt policy
				// text is not set here.
				OriginalBillPluginRowControl.updatePurchaseInvoiceItem(view, selectRow, "1");
			} else {
				//单据来源为“3”或“2”时不更新税率
				boolean isBillPush = "3".equals(view.getModel().getValue("billsource")) ||
						"2".equals(view.getModel().getValue("billsource"));
				if (isBillPush) {
					return;
				}
				//处理相关税率
				if (!isAddDiscount) {
					// The rate text is parsed and trailing zeros dropped, so "0.1300" is stored as
					// 0.13; discount rows keep the rate copied from their goods row.
					view.getModel().setValue("taxrate",
							new BigDecimal(taxClassCode.getString("taxrate")).stripTrailingZeros(), selectRow);
				}
			}
			return;
		}
		view.getModel().setValue("goodssimplename", "", selectRow);
		throw new KDBizException(ResManager.loadKDString("“税收分类编码”不能为空。", "OriginalBillPluginTaxCodeControl_1", "imc-sim-service"));
	}
}
