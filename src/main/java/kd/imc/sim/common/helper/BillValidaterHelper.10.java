package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

public class BillValidaterHelper {
	
	private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);
	
	/**
	 * Fills in whichever of amount, price or quantity is missing, or reconciles all three when
	 * they are all given. If the amount is zero and price or quantity is blank, the row is left
	 * unchanged. Non-numeric strings throw NumberFormatException, which is not caught here.
	 */
	private static void checkAmountPriceQuanlity(BillVo bill, BillDetailVo detail, int index) {
		boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
		// 校验单价*数量=金额
		String quantityStr = detail.getQuantity();
		String priceStr = detail.getPrice();
		if (MathUtils.isNullOrZero(detail.getAmount())
				&& StringUtils.isNotBlank(quantityStr) && StringUtils.isNotBlank(priceStr)) {
			// With price 3.333 and quantity 3, the product 9.999 rounds half-up to 10.00.
			detail.setAmount(new BigDecimal(priceStr).multiply(new BigDecimal(quantityStr)).setScale(2, BigDecimal.ROUND_HALF_UP));
		} else if (!MathUtils.isNullOrZero(detail.getAmount()) && StringUtils.isNotBlank(quantityStr)
				&& StringUtils.isNotBlank(priceStr)) {
			// The quantity sign is forced to follow the amount before recomputing. With amount
			// -10.00, quantity "2" and price "5", the quantity becomes "-2", so -2 * 5 = -10.00
			// and the difference is 0.
			detail.setQuantity(getQuantityByAmount(detail.getAmount(), quantityStr));
			BigDecimal amount = new BigDecimal(detail.getQuantity()).multiply(new BigDecimal(priceStr)).setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal abs = amount.subtract(detail.getAmount()).abs();
			// The tolerance is checked only when the bill asks for it, but the quantity sign
			// change above is applied either way.
			if (bill.isCheckAmountDiff()) {
				if (abs.compareTo(InvoiceConstant.DIFF_01) > 0) {
					throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString(
							"单据编号%1$s第%2$s行明细商品单价*数量（%3$s）与金额（%4$s）误差大于±0.01。",
							"BillValidaterHelper_96", "imc-sim-service", new Object[0]),
							bill.getBillNo(), index, amount, detail.getAmount()));
				}
			}
		} else if (!MathUtils.isNullOrZero(detail.getAmount()) && StringUtils.isNotBlank(quantityStr)
				&& StringUtils.isBlank(priceStr)) {
			//算单价
			try {
				detail.setQuantity(getQuantityByAmount(detail.getAmount(), quantityStr));
				BigDecimal price = PriceHelper.calcPriceOrNum(detail.getAmount(), new BigDecimal(detail.getQuantity()), isAllEle);
				detail.setPrice(price.toPlainString());
			} catch (KDBizException e) {
				throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
						String.format(ResManager.loadKDString("单据编号%1$s第%2$s行%3$s", "BillValidaterHelper_97", "imc-sim-service", new Object[0]),
								bill.getBillNo(), index,e.getMessage()));
			}
		} else if (!MathUtils.isNullOrZero(detail.getAmount()) && StringUtils.isBlank(quantityStr)
				&& StringUtils.isNotBlank(priceStr)) {
			try {
				BigDecimal quantity = UnitPriceHelper.calcNum(detail.getAmount(), new BigDecimal(priceStr));
				detail.setQuantity(quantity.toPlainString());
			} catch (KDBizException e) {
				throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
						String.format(ResManager.loadKDString("单据编号%1$s第%2$s行%3$s", "BillValidaterHelper_97", "imc-sim-service", new Object[0]),
								bill.getBillNo(), index,e.getMessage()));
			}
		}
	}
	
	/**
	 * A positive amount strips a leading "-" and any other amount adds one, so "-3" with 6 gives
	 * "3" and "3" with -6 gives "-3". Callers pass only non-zero amounts.
	 */
	private static String getQuantityByAmount(BigDecimal amount, String quantityStr) {
		if (amount.compareTo(BigDecimal.ZERO) > 0) {
			if (quantityStr.startsWith("-")) {
				return quantityStr.replaceFirst("-", "");
			} else {
				return quantityStr;
			}
		} else {
			if (!quantityStr.startsWith("-")) {
				return "-" + quantityStr;
			} else {
				return quantityStr;
			}
		}
	}
	
	/**
	 * i is the zero-based position in getBillDetail, used to read the previous row. index is only
	 * the row number shown in messages. Without isNormalRowCheck, preDetail stays null and only
	 * the checks on this row's own amount run.
	 */
	private static void checkDiscountRow(BillVo bill, BillDetailVo detail, int i, int index, ValidTypeEnum validType) {
		boolean normalCheck = bill.isNormalRowCheck();
		// This guard keeps get(i - 1) from running on the first row.
		if (normalCheck && i == 0) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"单据编号%s第一行不能为“折扣行”。", "BillValidaterHelper_98", "imc-sim-service", new Object[0]),
					bill.getBillNo()));
		}
		BillDetailVo preDetail = null;
		if (normalCheck) {
			preDetail = bill.getBillDetail().get(i - 1);
		}
		if (normalCheck && preDetail != null && preDetail.getLineProperty() == 1) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“折扣行”上一行不能为“折扣行”。",
							"BillValidaterHelper_99", "imc-sim-service", new Object[0]),
							bill.getBillNo(), index));
		}
		// The previous row's discount amount is checked only for ValidTypeEnum.BILL.
		if (normalCheck && preDetail != null && validType == ValidTypeEnum.BILL) {
			if (!MathUtils.isNullOrZero(preDetail.getDiscountAmount())) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“折扣行”上一行的“折扣金额”不能有值。",
								"BillValidaterHelper_100", "imc-sim-service", new Object[0]),
								bill.getBillNo(), index));
			}
		}
		// Together with the next check, a discount amount must be strictly below zero, so both 0
		// and positive values are rejected.
		if (MathUtils.isNullOrZero(detail.getAmount())) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额不能为0。",
							"BillValidaterHelper_101", "imc-sim-service", new Object[0]),
							bill.getBillNo(), index));
		}
		if (detail.getAmount().compareTo(BigDecimal.ZERO) > 0) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额应小于等于0。",
							"BillValidaterHelper_102", "imc-sim-service", new Object[0]),
							bill.getBillNo(), index));
		}
		if (normalCheck && preDetail != null) {
			if (MathUtils.isNullOrZero(preDetail.getAmount())) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“折扣行”上一行的“金额”不能为0。",
								"BillValidaterHelper_103", "imc-sim-service", new Object[0]),
								bill.getBillNo(), index));
			}
		}
		// Magnitudes are compared against the previous row's tax-inclusive amount when
		// includeTaxFlag is 1 and against its amount otherwise. Against 100.00, a discount of
		// -100.00 passes and -100.01 fails.
		if (bill.getIncludeTaxFlag() == 1 && preDetail != null) {
			if (normalCheck) {
				if (detail.getAmount().abs().compareTo(preDetail.getIncludeTaxAmount().abs()) > 0) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额不能大于上一行。",
									"BillValidaterHelper_104", "imc-sim-service", new Object[0]),
									bill.getBillNo(), index));
				}
			}
		} else {
			if (preDetail != null && normalCheck) {
				if (detail.getAmount().abs().compareTo(preDetail.getAmount().abs()) > 0) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额不能大于上一行。",
									"BillValidaterHelper_104", "imc-sim-service", new Object[0]),
									bill.getBillNo(), index));
				}
			}
		}
	}
	
	private static void checkPrivilegeFlag(BillVo bill, BillDetailVo detail, int index) {
		// With flag 0, the content may be blank or "普通零税率". With flag 1, it must not be blank.
		if (detail.getPrivilegeFlag() == 0 && StringUtils.isNotBlank(detail.getPrivilegeContent()) && !"普通零税率".equals(detail.getPrivilegeContent())) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号“%1s”%2$s行“明细”不享受优惠，“享受优惠内容”应为空。",
					"BillValidaterHelper_105", "imc-sim-service", new Object[0]),
					bill.getBillNo(),index));
		}
		if (detail.getPrivilegeFlag() == 1 && StringUtils.isBlank(detail.getPrivilegeContent())) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细享受优惠时，优惠政策内容不能为空。",
					"BillValidaterHelper_106", "imc-sim-service", new Object[0]),bill.getBillNo(),index));
		}
		
		
		if(TaxUtils.isPurchaseInvoice(bill.getSpecialType())){
			// This is a plain string match, so a rate of "0.00" is rejected here.
			if(!StringUtils.equals(detail.getTaxRate(), "0")){
				throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行农产品收购发票的税率应为0。",
						"BillValidaterHelper_107", "imc-sim-service", new Object[0]),bill.getBillNo(),index));
			}
			if(!StringUtils.equals(detail.getPrivilegeContent(), "免税") || detail.getPrivilegeFlag() != 1){
				throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行收购票商品应享受优惠政策，优惠政策内容为“免税”。",
						"BillValidaterHelper_108", "imc-sim-service", new Object[0]),bill.getBillNo(),index));
			}
		}

		// The first check reports the 1.5% policy used with a rate other than "0.015". The second
		// rejects any other policy under this taxation style.
		if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())) {//减按征税
			if ("按5%简易征收减按1.5%计征".equals(detail.getPrivilegeContent())
					&& !"0.015".equals(detail.getTaxRate())) {
				throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("明细优惠政策“按5%简易征收减按1.5%计征”时，需要传“减按征税类型”。", "BillValidaterHelper_146", "imc-sim-service", new Object[0]));
			}
			if (!AllEPrivilegeTypeEnum.T_10.getName().equals(detail.getPrivilegeContent())) {
				throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("减按征税，优惠政策应是按5%简易征收减按1.5%计征", "BillValidaterHelper_147", "imc-sim-service", new Object[0]));
			}
		}

	}
	
	private static void checkTaxRate(BillVo bill, BillDetailVo detail, int index) {
		if (StringUtils.isBlank(detail.getTaxRate())) {
			// A blank rate is rejected before setDetailTaxRate runs.
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("请填写单据编号%1$s第%2$s行“明细税率”。",
					"BillValidaterHelper_109", "imc-sim-service", new Object[0]), bill.getBillNo(),index));
		}
		//设置开票明细税率
		BillPushSetValueHelper.setDetailTaxRate(bill, detail, index);
	}
	
	private static void checkZSFS(BillVo bill, BillDetailVo detail, int index) {
		// A non-numeric rate throws NumberFormatException here.
		BigDecimal taxRate = new BigDecimal(detail.getTaxRate());
		String policyConstants = detail.getPrivilegeContent();
		BigDecimal calcTax = null;
		//差额征税
		boolean isCezs = TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle())
				|| TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle());
		// The branches are tried in order: deduction styles, reduced levy, the two all-electronic
		// 1.5% policies, then the standard rate. Each uses the amount when includeTaxFlag is 0 and
		// the tax-inclusive amount otherwise.
		if (isCezs) {
			BigDecimal deduction = BillPushSetValueHelper.getDeduction(bill, detail);
			LOGGER.info("BillPush 差额征税明细 原税额： " + detail.getTaxAmount());
			LOGGER.info("BillPush 差额征税明细 扣除额： " + deduction);
			if (bill.getIncludeTaxFlag() == 1) {
				calcTax = BillPushSetValueHelper.getCETaxHS(detail, deduction, taxRate);
			} else {
				calcTax = BillPushSetValueHelper.getCETaxBHS(detail, deduction, taxRate);
			}
		} else if (TaxedTypeEnum.subtract.getValue().equals(bill.getTaxationStyle()) && ReducedHelper.isSpecialCalc(policyConstants)) {
			// 减按征收
			if (0 == bill.getIncludeTaxFlag()) {
				calcTax = ReducedHelper.calcTaxWithoutTax(policyConstants, detail.getAmount());
			} else {
				calcTax = ReducedHelper.calcTaxWithTax(policyConstants, detail.getIncludeTaxAmount());
			}
		} else if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && "0.015".equals(detail.getTaxRate()) && ZzstsglEnum.TEN.getDescription().equals(policyConstants)) {
			//全电减按1.5%计征
			if (0 == bill.getIncludeTaxFlag()) {
				calcTax = ReduceOnePoint5Helper.getTaxAmountBHS(detail.getAmount(), new BigDecimal(detail.getTaxRate()),detail.getRevenueCode());
			} else {
				calcTax = ReduceOnePoint5Helper.getTaxAmountHS(detail.getIncludeTaxAmount(), new BigDecimal(detail.getTaxRate()),detail.getRevenueCode());
			}
		} else if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && "0.015".equals(detail.getTaxRate()) && ZzstsglEnum.TWENTY.getDescription().equals(policyConstants)) {
			//全电按照3%减按1.5%计征
			if (0 == bill.getIncludeTaxFlag()) {
				calcTax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(detail.getAmount(), new BigDecimal(detail.getTaxRate()));
			} else {
				calcTax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(detail.getIncludeTaxAmount(), new BigDecimal(detail.getTaxRate()));
			}
		}else {
			calcTax = TaxCalcUtil.calTax(detail.getAmount(), BigDecimal.ZERO, detail.getTaxRate(), false, 2);
		}
		// The difference is amount plus recomputed tax minus tax-inclusive amount, and it is
		// computed before the skip flag is read. With amount 100.00 and a recomputed tax of 13.00,
		// a tax-inclusive amount of 113.05 gives -0.05, while 113.07 gives 0.07, which fails if
		// DIFFF_06 is 0.06 as the message states.
		BigDecimal billDetailTaxDiff = detail.getAmount().add(calcTax).subtract(detail.getIncludeTaxAmount());
		if (bill.isNotCheckTaxDiff()) {
			return;
		}

		if (billDetailTaxDiff.abs().compareTo(InvoiceConstant.DIFFF_06) > 0) {
			throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString(
					"单据编号%1$s第%2$s行商品“%3$s”税额计算存在误差："
							+ "按税率%4$s应算税额%5$s，当前税额%6$s，相差%7$s元（超出允许误差0.06元），请核对金额、税额或含税金额。",
					"BillValidaterHelper_110", "imc-sim-service", new Object[0]),
					bill.getBillNo(), index, detail.getGoodsName(), detail.getTaxRate(), calcTax.setScale(2, BigDecimal.ROUND_HALF_UP),
					detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP),
					billDetailTaxDiff.abs().setScale(2, BigDecimal.ROUND_HALF_UP)));
		}
	}
	
}
