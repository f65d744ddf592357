package kd.imc.sim.common.helper;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.ExtraInfoItemVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * Static validation routines for bills.
 */
public class BillValidaterHelper {

	private static ApiResult checkBillExtraInfo(BillVo bill) {
		// A negative total passes validation with its extra items dropped. The rules below apply
		// only to zero or positive totals.
		if (BigDecimalUtil.lessZero(bill.getTotalAmount())) {
			// 仅支持正数的额外要素 负数一律清空
			bill.setExtraInfoItems(null);
			return null;
		}
		List<ExtraInfoItemVo> extraInfoItems = bill.getExtraInfoItems();
		if (null != extraInfoItems && extraInfoItems.size() > 0) {
			HashSet<String> nameSet = new HashSet<>();
			for (int i = 0; i < extraInfoItems.size(); i++) {
				ExtraInfoItemVo extraInfoItem = extraInfoItems.get(i);
				String extraName = extraInfoItem.getExtraInfoName();
				String extraType = extraInfoItem.getExtraInfoType();
				String extraValue = extraInfoItem.getExtraInfoValue();
				if("2".equals(extraType)){ // 日期型额外要素
					try{
						// Date values are parsed and written back as yyyy-MM-dd, and extraDate is
						// stored for the blank check below. Any parse exception rejects the row.
						Date date =DateUtils.stringToDate(extraValue,"yyyy-MM-dd");
						extraInfoItem.setExtraDate(date);
						// 统一格式为yyyy-MM-dd
						String dateStr = DateUtils.format(date, "yyyy-MM-dd");
						extraInfoItem.setExtraInfoValue(dateStr);
					}catch (Exception e){
						return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
								String.format(ResManager.loadKDString("单据%1$s的第%2$s行附加要素值格式有误。", "BillValidaterHelper_160", "imc-sim-service"), bill.getBillNo(), i + 1));
					}
				}
				// Only types "0", "1" and "2" are accepted. Type "1" must also be numeric.
				if (!"1".equals(extraType) && !"0".equals(extraType) && !"2".equals(extraType)) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据%1$s的第%2$s行附加要素类型有误。", "BillValidaterHelper_162", "imc-sim-service"), bill.getBillNo(), i + 1));
				}
				Date extraDate = extraInfoItem.getExtraDate();
				if (StringUtils.isBlank(extraName) || StringUtils.isBlank(extraType) || StringUtils.isBlank(extraValue)) {
					// For the date type, a blank field is tolerated when a date was parsed above.
					// Every other type fails on any blank field.
					if("2".equals(extraType)){ // 日期型额外要素
						if(null == extraDate){
							return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
									String.format(ResManager
											.loadKDString("单据%1$s第%2$s行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空。",
													"BillValidaterHelper_158", "imc-sim-service"),
											bill.getBillNo(), i + 1));
						}
					}else{
						return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
								String.format(ResManager
										.loadKDString("单据%1$s第%2$s行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空。",
												"BillValidaterHelper_158", "imc-sim-service"),
										bill.getBillNo(), i + 1));
					}

				}
				if (extraName.length() > 200 || String.valueOf(extraValue).length() > 200) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据%1$s的第%2$s行“附加要素名称”、“附加要素值”字符长度应小于等于200。", "BillValidaterHelper_159", "imc-sim-service"), bill.getBillNo(), i + 1));
				}
				if("1".equals(extraType) && !BigDecimalUtil.isNumber(extraValue)){
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据%1$s的第%2$s行附加要素值格式有误。", "BillValidaterHelper_160", "imc-sim-service"), bill.getBillNo(), i + 1));
				}
				// Names must be unique within one bill. The second occurrence is rejected and the
				// first kept. Row numbers in messages are 1-based (i + 1).
				if(nameSet.contains(extraName)){
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据%1$s的第%2$s行已存在相同名称的附加要素，请勿重复添加。", "BillValidaterHelper_161", "imc-sim-service"), bill.getBillNo(), i + 1));
				}
				nameSet.add(extraName);
			}
		}
		return null;
	}


	/**
	 * 校验红字普票的待冲蓝票信息
	 */
	public static ApiResult checkRedNormalInfo(BillVo bill) {
		if (InvoiceUtils.isNormalInvoice(bill.getInvoiceType()) && -1 == bill.getBillProperty()) {
			if (StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
				if (!RegexUtil.isInvoiceCode(bill.getBlueinvoiceCode())) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager
									.loadKDString("单据编号“%1$s”的待冲蓝票代码“%2$s”格式不正确。",
											"BillValidaterHelper_14", "imc-sim-service"),
									bill.getBillNo(), bill.getBlueinvoiceCode()));
				}
				if (!RegexUtil.isInvoiceNo(bill.getBlueinvoiceNo())) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager
									.loadKDString("单据编号“%1$s”的待冲蓝票号码“%2$s”格式不正确。",
											"BillValidaterHelper_15", "imc-sim-service"),
									bill.getBillNo(), bill.getBlueinvoiceNo()));
				}

				// Only a blue invoice with issuestatus and issuetype both "0" counts as found.
				// Special types are excluded for non-volume bills so the red invoice itself cannot
				// match as its own blue invoice.
				QFilter filter = new QFilter("invoicecode", "=", bill.getBlueinvoiceCode())
						.and("invoiceno", "=", bill.getBlueinvoiceNo())
						.and("issuestatus", "=", "0")
						.and("issuetype", "=", "0");
				if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())) {
					filter.and("invoicetype", "=", InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());
				} else {
					// 去除红冲蓝票， 防止蓝票和红票相同
					filter.and("invoicetype", "not in", InvoiceUtils.getSpecialInvoiceType().toArray());
				}

				DynamicObject[] load = BusinessDataServiceHelper.load("sim_vatinvoice",
						PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter[] {filter});
				if (load.length > 0) {
					// Only the first match is examined. Status "6" or "3" rejects the bill, per
					// the message already red-offset or voided. Otherwise the blue type and issue
					// date are copied from the record, overriding any caller values.
					if ("6".equals(load[0].getString("invoicestatus"))
							|| "3".equals(load[0].getString("invoicestatus"))) {
						return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
								String.format(ResManager
										.loadKDString("单据编号%s待冲发票“已红冲”或“已作废”。", "BillValidaterHelper_16", "imc-sim-service"),
										bill.getBillNo()));
					}
					bill.setBlueInvoiceType(load[0].getString("invoicetype"));
					bill.setOriginalIssueTime(new SimpleDateFormat("yyyy-MM-dd").format(load[0].getDate("issuetime")));
				} else {
					// With no matching issued blue invoice, a bill with autoInvoice 0 returns the
					// lighter check directly. It skips the red-reason default and type checks
					// below, which the lenient version repeats only for values actually supplied.
					if (bill.getAutoInvoice() == 0) {
						return checkUnAutoInvoiceNormalRed(bill);
					} else if (StringUtils.isBlank(bill.getBlueInvoiceType())
							|| StringUtils.isBlank(bill.getOriginalIssueTime())) {
						return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
								String.format(ResManager.loadKDString("请补充单据编号%s的“待冲发票种类”或“待冲蓝票开票日期”。", "BillValidaterHelper_17", "imc-sim-service"),
										bill.getBillNo()));
					}
				}
				// Blank or unknown red reasons fall back to INVOICE_ERR, so later steps always see
				// a known code on this path.
				if (StringUtils.isBlank(bill.getRedReason()) || !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
					bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
				}
				if (!InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType())
						&& !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager
									.loadKDString("单据编号%s“待冲发票种类”应为“普票”或“卷票”。", "BillValidaterHelper_18",
											"imc-sim-service"),
									bill.getBillNo()));
				} else if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())
						&& !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
							String.format(ResManager.loadKDString("单据编号%s卷票的“待冲发票种类”应为“卷票”。", "BillValidaterHelper_19", "imc-sim-service"),
									bill.getBillNo()));
				}
			} else if (StringUtils.isBlank(bill.getBlueinvoiceCode()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())
					|| StringUtils.isNotBlank(bill.getBlueinvoiceCode()) && StringUtils.isBlank(bill.getBlueinvoiceNo())) {
				return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
						String.format(ResManager.loadKDString("单据编号%s的“待冲蓝票代码”和“待冲蓝票号码”需同时填或者不填。", "BillValidaterHelper_20", "imc-sim-service"),
								bill.getBillNo()));
			} else {
				// With neither code nor number given, the red bill references no blue invoice, so
				// the blue-dependent fields are reset.
				bill.setOriginalIssueTime(null);
				bill.setBlueInvoiceType("");
				bill.setRedReason("");
			}
		}
		return null;
	}

	/**
	 * Unlike the main path, a blank red reason stays blank here. Only a non-blank code outside
	 * RedReasonEnum is replaced with INVOICE_ERR. Blue-type rules apply only when a blue type is
	 * given.
	 */
	private static ApiResult checkUnAutoInvoiceNormalRed(BillVo bill) {
		if (StringUtils.isNotBlank(bill.getRedReason()) && !RedReasonEnum.getAllTypeCode().contains(bill.getRedReason())) {
				bill.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
		}
		if(StringUtils.isNotBlank(bill.getBlueInvoiceType())
				&& !InvoiceUtils.isNormalInvoice(bill.getBlueInvoiceType())
				&& !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
			return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
					String.format(ResManager
							.loadKDString("单据编号%s“待冲发票种类”应为“普票”或“卷票”。", "BillValidaterHelper_18",
									"imc-sim-service"),
							bill.getBillNo()));
		} else if (StringUtils.isNotBlank(bill.getBlueInvoiceType())
				&& InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())
				&& !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getBlueInvoiceType())) {
			return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
					String.format(ResManager.loadKDString("单据编号%s卷票的“待冲发票种类”应为“卷票”。", "BillValidaterHelper_19", "imc-sim-service"),
							bill.getBillNo()));
		}
		return null;
	}


	public static ApiResult checkPhoneAndEmail(BillVo bill, ValidTypeEnum validType) {
		if (InvoiceUtils.isEtcInvoice(bill.getInvoiceType())) {
			// For ETC invoices the phone format is checked only when the organisation's message
			// setting asks for it.
			if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone())
					&& !InvoiceValidHelper.isMobile(bill.getBuyerRecipientPhone())
					&& MsgAuthSettingCacheHelper.isCheckPhone(bill.getOrgId())) {
				return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(),
						String.format(
								ResManager
										.loadKDString("单据编号%1$s“收票人手机号”%2$s格式不正确。",
												"BillValidaterHelper_21", "imc-sim-service"),
								bill.getBillNo(), bill.getBuyerRecipientPhone()));
			}
		} else {
			boolean volumeCreatePdf = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF));
			// Recipient phone and mail are kept for non-ETC bills only when the volume-PDF setting
			// is "1" and the bill is a paper volume invoice. Otherwise both are cleared, so the
			// limits below never reject them.
			if (!volumeCreatePdf || !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(bill.getInvoiceType())) {
				bill.setBuyerRecipientMail("");
				bill.setBuyerRecipientPhone("");
			} else {
				checkVolumePhoneEmail(bill);
			}
		}
		if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone())) {
			// String.split drops trailing empty parts, so "a;b;c;" counts as 3 phones and passes,
			// while "a;b;c;d" counts as 4 and fails.
			String[] phones = bill.getBuyerRecipientPhone().split(";");
			if (phones.length > 3) {
				return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR.getCode(),
						String.format(
								ResManager.loadKDString("单据编号%1$s“收票人手机号”%2$s最多支持传入3个手机号。",
										"BillValidaterHelper_22", "imc-sim-service"),
								bill.getBillNo(), bill.getBuyerRecipientPhone()));
			}
		}

		if (StringUtils.isNotBlank(bill.getBuyerRecipientMail())) {
			String[] mail = bill.getBuyerRecipientMail().split(";");
			if (mail.length > 10) {
				return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(),
						String.format(
								ResManager.loadKDString("单据编号%1$s“收票人邮箱”%2$s最多支持传入10个邮箱。",
										"BillValidaterHelper_23", "imc-sim-service"),
								bill.getBillNo(), bill.getBuyerRecipientMail()));
			}
			for (String m : mail) {
				if (!RegexUtil.isEmail(m)) {
					return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERREMAIL_ERROR.getCode(),
							String.format(
									ResManager.loadKDString("单据编号%1$s“收票人邮箱”%2$s格式不正确。",
											"BillValidaterHelper_24", "imc-sim-service"),
									bill.getBillNo(), m));
				}
			}

		}

		// When issuing now, an ETC blue bill (billProperty 1) whose organisation uses the DEFAULT
		// phone setting needs at least a mail or a phone.
		if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)
				&& InvoiceUtils.isEtcInvoice(bill.getInvoiceType()) && bill.getBillProperty() == 1) {
			String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(bill.getOrgId());
			if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone) && StringUtils.isBlank(bill.getBuyerRecipientMail())
					&& StringUtils.isBlank(bill.getBuyerRecipientPhone())) {
				return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(), String.format(
						ResManager.loadKDString("单据编号：%1$s,%2$s。", "BillValidaterHelper_25", "imc-sim-service"),
						bill.getBillNo(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg()));
			}
		}
		return null;
	}

	private static void checkVolumePhoneEmail(BillVo bill) {
		if (StringUtils.isNotBlank(bill.getBuyerRecipientPhone())) {
			String[] phones = bill.getBuyerRecipientPhone().split(";");
			for (String phone : phones) {
				if (!InvoiceValidHelper.isMobile(phone)) {
					bill.setBuyerRecipientPhone("");
				}
			}
		}
		if (StringUtils.isNotBlank(bill.getBuyerRecipientMail())) {
			String[] mails = bill.getBuyerRecipientMail().split(";");
			for (String mail : mails) {
				if (!RegexUtil.isEmail(mail)) {
					bill.setBuyerRecipientMail("");
				}
			}
		}
	}
}
