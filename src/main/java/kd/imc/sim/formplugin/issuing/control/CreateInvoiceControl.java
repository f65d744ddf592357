/*
 * Static helpers behind the invoice-issuing form. They fill the drawer, payee and reviewer, set up
 * blue, negative, batch and reissue views, and check stock and credit quota by device type. Most
 * results go one of two ways: into model fields, or into a map whose "eventkey" tells the HTML
 * control "customcontrolap" what to render. The page cache is shared state between calls, for
 * example "rowData" and "billEditDetailTaxRate" set before a goods dialog opens and read again in
 * its close callback, or REISSUE_INVALID, which changes the deduction rules. Dialogs are opened
 * with callback ids, so their results come back through the form plugin into the matching handler
 * here.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.enums.PayeeStrategyEnum;
import kd.imc.bdm.common.enums.ReviewerStrategyEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.file.fpy.enums.SpecialTypeEnum;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.BwServerInvoiceHelper;
import kd.imc.sim.common.helper.HostModeInvoiceHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.issuing.helper.CreateInvoiceGoodsHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Only static members; helpers called unqualified, such as getOrgIdByView, autoBaseInit and
 * disableOrEnableSaler, come from the base class.
 */
public class CreateInvoiceControl extends CreateInvoiceBaseControl {

    private static final Log logger = LogFactory.getLog(CreateInvoiceControl.class);

	/**
	 * Model field that takes the remaining stock as a bare number in the new single-issue view;
	 * the other view writes formatted text into "surplus" instead.
	 */
	private static final String REMAIN_INVOICE_NUM = "remaininvoicenum";
	private static final String CREDIT_QUOTA_VIEW = "creditquotaview";

	/**
	 * Page-cache key whose presence marks the reissue-after-invalid flow: confirmDeduction then
	 * also writes "remark", and addDeduction skips its positive-amount check.
	 */
	private static final String REISSUE_INVALID = "REISSUE_INVALID";


    public static void initDrawer(AbstractFormPlugin plugin) {
    	IDataModel model = plugin.getView().getModel();
    	String invOrg = (String)plugin.getPageCache().get("invOrg");
    	// An org id cached under "invOrg" wins over the view's org; a non-numeric cached value
    	// makes parseLong throw NumberFormatException.
    	long org = StringUtils.isEmpty(invOrg) ? getOrgIdByView(plugin) : Long.parseLong(invOrg);
    	DrawerInfo drawerInfo = DrawerStrategyHelper.getDrawerInfoNonOriginalBill(null, null, null, org, model.getValue("jqbh"));
		model.setValue("drawer", drawerInfo.getDrawer());
		model.setValue("payee", drawerInfo.getPayee());
		model.setValue("reviewer", drawerInfo.getReviewer());

        // Must run after the three setValue calls above, because it may blank payee and reviewer
        // that were just filled from the drawer info.
        initPayeeReviewerMethod(org, model);
    }

    private static void initPayeeReviewerMethod(long org, IDataModel model) {
        // Only all-electronic invoice types are affected; for any other type the payee and
        // reviewer from initDrawer stay as they are.
        String invoiceType = (String) model.getValue("invoicetype");
        // 是否是数电发票
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            DrawerStrategyDTO strategy = DrawerStrategyHelper.getDrawerStrategyMethod(org);
            // A DEVICE_DEFAULT strategy leaves the field empty; payee and reviewer are checked
            // separately, so either, both or neither may be cleared.
            if (PayeeStrategyEnum.DEVICE_DEFAULT.getCode().equals(strategy.getPayeeStrategy())) {
                model.setValue("payee", null);
            }

            if (ReviewerStrategyEnum.DEVICE_DEFAULT.getCode().equals(strategy.getReviewerStrategy())) {
                model.setValue("reviewer", null);
            }
        }
    }

    public static void normalBlueInvoiceInitData(AbstractFormPlugin plugin) {
		// Switches to the free-text buyer name, hides the red-invoice button and tips, and lets
		// special type and buyer property be edited.
		plugin.getView().setVisible(Boolean.TRUE, new String[] { "custombuyername" });
		plugin.getView().setVisible(Boolean.FALSE,
				new String[] { "flexbuyername", "btnred", "tipnsrsbh", "tipdzdh", "tipyhzh" });
		plugin.getView().setEnable(Boolean.TRUE, new String[] { "specialtype", "buyerproperty" });
		// The bill number has the form "200_<batch number>_0001".
		plugin.getView().getModel().setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
		ComboEditUtil.setComboEditDefault(plugin, "invoicetype");
		plugin.getView().getModel().setValue("issuetype", IssueTypeEnum.blue.getValue());
    }

    public static void doIssueInvoice(AbstractFormPlugin plugin, Map<String, Object> showDataMap) {
		// The issuetype dropdown built in selectOtherTaxedType labels "1" as a negative invoice.
		Object issueType = plugin.getView().getModel().getValue("issuetype");
		if ("1".equals(issueType)) {
			Object billNo = plugin.getView().getModel().getValue("billno");
			QFilter qFilter = new QFilter("billno", "=", billNo);
			// Only the org of an existing invoice with the same bill number is read; when none
			// exists, no red-invoice permission check is made.
			DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "orgid", qFilter.toArray());
			if (null != invoice) {
				PermissionHelper.checkPermission("sim", "sim_vatinvoice", invoice.getLong("orgid"),
						ImcPermItemEnum.SIM_RED);
			}
		}

		//如果为数电需要登录
		if (InvoiceUtils.isAllEInvoice((String)plugin.getView().getModel().getValue("invoicetype"))) {
			HashMap<String, Object> params = Maps.newHashMap();
			// 开票税号，特殊票种为02时取购方税号
			String taxNo = (String) plugin.getView().getModel().getValue("salertaxno");
			// The existing comment says special type "02" issues under the buyer's tax number, so
			// the login check uses that number.
			if ("02".equals(plugin.getView().getModel().getValue("specialtype"))) {
				taxNo = (String) plugin.getView().getModel().getValue("buyertaxno");
			}
			params.put("salertaxno", taxNo);

			String allEAccount = (String) plugin.getView().getModel().getValue("account");
			// The drawer is sent only with a non-blank account, while "account" is always sent,
			// trimmed, with null becoming an empty string.
			if (StringUtils.isNotBlank(allEAccount)) {
				params.put("drawer", plugin.getView().getModel().getValue("drawer"));
			}
			params.put("account", StringUtils.trimToEmpty(allEAccount));

			//检查登录状态是否满足开票条件
			if (AllEleServiceHelper.isNeedLogin(plugin, params)) {
				return;
			}
		}
		openInvoiceBindDataToHtml(plugin, showDataMap);
	}

    public static void openInvoiceBindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> showDataMap) {
        // The button is disabled before binding and re-enabled only in the catch block; on success
        // it stays disabled.
        plugin.getView().setEnable(Boolean.FALSE, new String[]{"openinvoice"});
        try {
            // The "batchSave" cache entry is removed before every single issue.
            plugin.getPageCache().remove("batchSave");
            showDataMap.put("eventkey", "openinvoice");
            ViewUtil.bindDataToHtml(plugin, showDataMap, "customcontrolap");
        } catch (Exception e) {
            plugin.getView().setEnable(Boolean.TRUE, new String[]{"openinvoice"});
            plugin.getView().showErrorNotification(e.getMessage());
        }
    }

	public static void queryBuyerTitle(String argsJson, String key, AbstractFormPlugin formPlugin, String pageId) {
		// Sends the companies found for argsJson to the control named by key on page pageId, under
		// event "queryTitle".
		Map<String, Object> showDataMap = new HashMap<>(6);
		showDataMap.put("eventkey", "queryTitle");
		OpenInvoiceService openInvoiceService = new OpenInvoiceService();
		List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(argsJson);
		showDataMap.put("companyInfos", companyInfos);
		ViewUtil.bindDataToHtml(formPlugin, showDataMap, key, pageId);
    }

    public static void getDiscount(String argsJson, AbstractFormPlugin formPlugin) {
        // Caches the clicked row as "rowData" and opens the discount dialog with that row's tax
        // rate "sl" and an amount.
        JSONObject json = JSONObject.parseObject(argsJson);
        //缓存单击行
        formPlugin.getPageCache().put("rowData", argsJson);
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("taxrate", json.getString("sl"));
        String hsbz = (String) formPlugin.getView().getModel().getValue("hsbz");
        // hsbz "1" is the option the hsbz dropdown labels tax-inclusive, so the inclusive amount
        // xmjehs is passed; otherwise the exclusive xmje.
        if ("1".equals(hsbz)) {
            customParams.put("amount", json.getString("xmjehs"));
        } else {
            customParams.put("amount", json.getString("xmje"));
        }
        ViewUtil.openDialog(formPlugin, customParams, "sim_discount_dialog", "close_call_back_discount");
    }

    public static void queryGoods(String argsJson, AbstractFormPlugin formPlugin) {
		JSONObject jsonObject = JSONObject.parseObject(argsJson);
		String spmc = jsonObject.getString("spmc");
		String xmmc = jsonObject.getString("xmmc");
		// Strips the "*spmc*" prefix from the item name, e.g. spmc "A" and xmmc "*A*Pen" give
		// "Pen"; names without that exact prefix are kept as they are.
		if (StringUtils.isNotEmpty(spmc) && StringUtils.isNotEmpty(xmmc)) {
			String start = "*" + spmc + "*";
			if (xmmc.startsWith(start)) {
				xmmc = xmmc.substring(start.length());
				// Written back into the JSON, so the cached "rowData" carries the stripped name
				// too.
				jsonObject.put("xmmc", xmmc);
			}
		}

		// 从待开票 进入
		if ("1".equals(formPlugin.getPageCache().get("waitFromBill"))) {
			// Only in the waiting-bill entry is the row's tax rate cached;
			// handleGoodsCodeCloseCallBack later reads it as billEditDetailTaxRate, null
			// otherwise.
			formPlugin.getPageCache().put("billEditDetailTaxRate", jsonObject.getString("sl"));
		}
		//缓存单击行
		formPlugin.getPageCache().put("rowData", jsonObject.toJSONString());
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bdm_mark_tax_tab");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("xmmc", xmmc);
		parameter.setCustomParam("orgid", getOrgIdByView(formPlugin));
		//特殊票种标识：烟草、成品油
		setSpecialInvoiceFlag(formPlugin, parameter);
		// The dialog closes into "queryGoods", which reaches handleGoodsCodeCloseCallBack; the
		// cache entries set above must be present by then.
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "queryGoods");
		parameter.setCloseCallBack(closeCallBack);
		formPlugin.getView().showForm(parameter);
    }

    public static Map<String, Object> handleGoodsCodeCloseCallBack(ClosedCallBackEvent event, AbstractFormPlugin formPlugin) {
        // Expects the return map to hold a ListSelectedRowCollection under "result" and a "type";
        // only the first selected row's primary key is used.
        Map<String, Object> map = (Map<String, Object>) event.getReturnData();
        CreateInvoiceGoodsHelper helper = new CreateInvoiceGoodsHelper();
        Map<String, Object> showDataMap = new HashMap<>(16);
        ListSelectedRowCollection collection = (ListSelectedRowCollection) map.get("result");
        Object primaryKeyValue = collection.get(0).getPrimaryKeyValue();
        String rowData = (String) formPlugin.getPageCache().get("rowData");
        // "rowid" is not written in this class; it is read as it stands in the page cache.
        String currentRow = (String) formPlugin.getPageCache().get("rowid");
        String billEditDetailTaxRate = (String) formPlugin.getPageCache().get("billEditDetailTaxRate");
        // "tax" goes to the tax-code tree handler and "mark" to the customer goods handler; any
        // other type returns an empty map.
        if ("tax".equals(map.get("type"))) {
            showDataMap = helper.goodsTreeCloseBack(rowData, currentRow, billEditDetailTaxRate, event.getActionId(),primaryKeyValue);
        } else if ("mark".equals(map.get("type"))) {
            showDataMap = helper.customerGoodsCloseBack(rowData, currentRow, billEditDetailTaxRate, event.getActionId(), primaryKeyValue);
        }
        return showDataMap;
    }

    private static void setSpecialInvoiceFlag(AbstractFormPlugin formPlugin, FormShowParameter parameter) {
		// TOBACCO_LABEL is "0" unless the page is cached as a tobacco enterprise; then
		// checkboxtobacco "11" gives "2" and any other value "1".
		if ("1".equals(formPlugin.getPageCache().get("tobacco_enterprise"))) {
			if ("11".equals(formPlugin.getView().getModel().getValue("checkboxtobacco"))) {
				parameter.setCustomParam("TOBACCO_LABEL", "2");
			} else {
				parameter.setCustomParam("TOBACCO_LABEL", "1");
			}
		} else {
			parameter.setCustomParam("TOBACCO_LABEL", "0");
		}
		//石油入参
		String oilEnterprise = (String) formPlugin.getPageCache().get("oil_enterprise");
		// OIL_LABLE follows the same scheme: "0" for non-oil pages, otherwise "2" for special type
		// "08" and "1" for anything else.
		if (StringUtils.isNotEmpty(oilEnterprise) && "1".equals(oilEnterprise)) {
			String specialType;
			// The special type is read from "specialtype" when the entity has that field, else
			// from "checkboxtobacco"; with neither, a KDBizException stops the dialog from
			// opening.
			if (DynamicObjectUtil.checkDynamicObjectHasField(formPlugin.getView().getModel().getDataEntity(), "specialtype")) {
				specialType = formPlugin.getView().getModel().getDataEntity().getString("specialtype");
			} else {
				if (DynamicObjectUtil.checkDynamicObjectHasField(formPlugin.getView().getModel().getDataEntity(), "checkboxtobacco")) {
					specialType = formPlugin.getView().getModel().getDataEntity().getString("checkboxtobacco");
				} else {
					throw new KDBizException(ResManager.loadKDString("特殊票种字段未找到。", "CreateInvoiceControl_0", "imc-sim-service", new Object[0]));
				}
			}
			if ("08".equals(specialType)) {
				parameter.setCustomParam("OIL_LABLE", "2");
			} else {
				parameter.setCustomParam("OIL_LABLE", "1");
			}
		} else {
			parameter.setCustomParam("OIL_LABLE", "0");
		}
	}

	public static void confirmDeduction(ClosedCallBackEvent event, AbstractFormPlugin formPlugin) {
		// A null return, such as a dialog closed without a value, leaves the form untouched.
		BigDecimal deduction = (BigDecimal) event.getReturnData();
		HashMap<String, Object> showDataMap = new HashMap<>(4);
		if (deduction != null) {
			// Rounded HALF_UP to two places, e.g. 12.345 becomes 12.35 and 12.344 becomes 12.34,
			// before it is stored, shown and put in the remark.
			deduction = deduction.setScale(2, RoundingMode.HALF_UP);
			showDataMap.put("eventkey", "returncezs");
			showDataMap.put("kplx", String.valueOf(IssueTypeEnum.deduction.getValue()));
			showDataMap.put("deduction", deduction);
			formPlugin.getView().getModel().setValue("deduction", deduction);
			String remark = String.format(ResManager.loadKDString("差额征税：%s。", "CreateInvoiceControl_1",
					"imc-sim-service", new Object[0]), deduction);
			formPlugin.getView().getModel().setValue("redremark", remark);
			// Any non-null REISSUE_INVALID value also copies the deduction text into the editable
			// remark.
			if (null != formPlugin.getPageCache().get(REISSUE_INVALID)) {
				formPlugin.getView().getModel().setValue("remark", remark);
			}
			// With deduction taxation, only the positive-invoice option "0" is offered in the
			// issue type dropdown.
			Map<String, String> issueTypeSelectMap = new HashMap<>();
			issueTypeSelectMap.put(ResManager.loadKDString("正数发票", "CreateInvoiceControl_2", "imc-sim-service", new Object[0]), "0");
			ViewUtil.setDropDownViewData(formPlugin, "issuetype", issueTypeSelectMap);
			ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
		}
	}

	public static void selectOtherTaxedType(AbstractFormPlugin formPlugin, IFormView view, String newValue) {
		// Puts an empty string under "has_change_zsfs"; only the key is written here, not a flag
		// value.
		formPlugin.getPageCache().put("has_change_zsfs", "");
		view.getModel().setValue("taxedtype", newValue);
		// Clears any deduction amount left from an earlier deduction choice before the dropdowns
		// are rebuilt.
		view.getModel().setValue("deduction", "");
		Map<String, String> hsbzSelectMap = new HashMap<>();
		hsbzSelectMap.put(ResManager.loadKDString("含税", "CreateInvoiceControl_3", "imc-sim-service", new Object[0]), "1");
		hsbzSelectMap.put(ResManager.loadKDString("不含税", "CreateInvoiceControl_4", "imc-sim-service", new Object[0]), "0");
		// Restores both hsbz options and both issue types, which the deduction flow had narrowed.
		ViewUtil.setDropDownViewData(formPlugin, "hsbz", hsbzSelectMap);
		Map<String, String> issueTypeSelectMap = new HashMap<>();
		issueTypeSelectMap.put(ResManager.loadKDString("正数发票", "CreateInvoiceControl_2", "imc-sim-service", new Object[0]), "0");
		issueTypeSelectMap.put(ResManager.loadKDString("负数发票", "CreateInvoiceControl_5", "imc-sim-service", new Object[0]), "1");
		ViewUtil.setDropDownViewData(formPlugin, "issuetype", issueTypeSelectMap);
		view.setEnable(Boolean.TRUE, "remark");
		view.getModel().setValue("remark", "");
		// Runs last, so the HTML gets the taxedtype value that was just set.
		changeZSFS(formPlugin, view);
    }

    public static void changeZSFS(AbstractFormPlugin formPlugin, IFormView view) {
		HashMap<String, Object> showDataMap = new HashMap<>();
		showDataMap.put("eventkey", "setzsfs");
		// kplx is always the blue issue type here; the deduction variant is pushed by changeZsff
		// instead.
		showDataMap.put("kplx", String.valueOf(IssueTypeEnum.blue.getValue()));
		Object zsfs = view.getModel().getValue("taxedtype");
		showDataMap.put("zsfs", zsfs);
		// Channel choice depends on the seller tax number: "leqi" with companyType "38", or "rpa".
		if (EnterpriseHelper.isLqptChannel((String) view.getModel().getValue("salertaxno"))) {
			showDataMap.put("channelType", "leqi");
			showDataMap.put("companyType", "38");
		} else {
			showDataMap.put("channelType", "rpa");
		}
		IDataModel model = view.getModel();
		showDataMap.put("specialtype", model.getValue("specialtype"));
		showDataMap.put("invoicetype", model.getValue("invoicetype"));
		ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
    }

	public static void updateBuyerTaxNo(String argsJson, AbstractFormPlugin formPlugin, String taxNoKey, String taxNameKey) {
		JSONObject jsonObject = JSONObject.parseObject(argsJson);
		// A blank "tax" keeps the current tax number, while the name is always overwritten, with
		// null if the JSON has no "name".
		if (StringUtils.isNotBlank(jsonObject.getString("tax"))) {
			formPlugin.getView().getModel().setValue(taxNoKey, jsonObject.get("tax"));
		}
		formPlugin.getView().getModel().setValue(taxNameKey, jsonObject.get("name"));
		// Both fields are refreshed explicitly after the model change.
		formPlugin.getView().updateView(taxNoKey);
		formPlugin.getView().updateView(taxNameKey);
	}

	public static void disableInvoiceToolBar(Boolean flag, AbstractFormPlugin formPlugin, IFormView view) {
		// Resets invoicetype to its default before locking it, so a batch opens with the default
		// type.
		ComboEditUtil.setComboEditDefault(formPlugin, "invoicetype");
		formPlugin.getView().setEnable(Boolean.FALSE, new String[]{"invoicetype"});
		view.setEnable(Boolean.FALSE, new String[]{"taxedtype"});
		view.setEnable(Boolean.FALSE, new String[]{"hsbz"});
		view.setVisible(Boolean.FALSE, new String[]{"btnred"});
		// Flush and save are shown only when flag is true, i.e. in the edit view.
		view.setVisible(flag, new String[]{"btnflush"});
		view.setVisible(flag, new String[]{"btnsave"});
	}

    public static void batchJumpShowView(Object batchFid, AbstractFormPlugin plugin) {
        // editType "1" marks the read-only batch view, with the buyer name shown in
        // "flexbuyername".
        plugin.getPageCache().put("editType", "1");
        plugin.getView().setVisible(Boolean.TRUE, new String[]{"flexbuyername"});
        plugin.getView().setVisible(Boolean.FALSE, new String[]{"custombuyername"});
        initBatchJumpDataAndView(batchFid, false, plugin, plugin.getView());
    }

    public static void batchJumpEditView(Object batchFid, AbstractFormPlugin formPlugin) {
        // editType "0" marks the editable batch view, with the free-text buyer name.
        formPlugin.getPageCache().put("editType", "0");
        formPlugin.getView().setVisible(Boolean.FALSE, new String[]{"flexbuyername"});
        formPlugin.getView().setVisible(Boolean.TRUE, new String[]{"custombuyername"});
        initBatchJumpDataAndView(batchFid, true, formPlugin, formPlugin.getView());
    }

    public static void initBatchJumpDataAndView(Object batchFid, boolean editFlag, AbstractFormPlugin formPlugin, IFormView view) {
		//禁用发票工具栏
		disableInvoiceToolBar(editFlag, formPlugin, view);
		//销方信息编辑属性 是否编辑
		disableOrEnableSaler(editFlag, view);
		//购方信息信息编辑属性 是否编辑
		disableOrEnableBuyer(editFlag, formPlugin);

		//初始化批量跳转的数据与界面
		CreateInvoiceWaitControl.initBatchJumpAndView(formPlugin, view, batchFid, editFlag);
    }

    public static void addDeduction(String args, AbstractFormPlugin formPlugin) {
        // args is a JSON array of detail lines; only the first element's amount and tax rate are
        // checked, so an empty or missing array stops here with a tip.
        if (StringUtils.isEmpty(args)) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请填写“明细行”信息。", "CreateInvoiceControl_6", "imc-sim-service", new Object[0]));
            return;
        }
        JSONArray array = JSONArray.parseArray(args);
        BigDecimal amount = ((JSONObject) array.get(0)).getBigDecimal("xmjehs");
		// Outside the reissue-after-invalid flow, a null, zero or negative tax-inclusive amount
		// blocks the deduction dialog.
		if (StringUtils.isBlank(formPlugin.getPageCache().get(REISSUE_INVALID))) {
			if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
				formPlugin.getView().showTipNotification(ResManager.loadKDString("请先填写“商品金额”。", "CreateInvoiceControl_7", "imc-sim-service", new Object[0]));
				return;
			}
        }
        String taxRate = ((JSONObject) array.get(0)).getString("sl");
        // The tax rate is compared by its string form; the message names 1.5% as the rate not
        // allowed.
        if (InvoiceConstant.TAX_015.toString().equals(taxRate)) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("“差额征税”方式“税率”不能为1.5%。", "CreateInvoiceControl_8", "imc-sim-service", new Object[0]));
            return;
        }
        Map<String, Object> deductParamMap = new HashMap<>();
        // The dialog receives the first line's tax-inclusive amount, which may still be null in
        // the reissue flow.
        deductParamMap.put("amount", amount);
        ViewUtil.openDialog(formPlugin, deductParamMap, "sim_deduction_dialog", "callback_sim_deduction_dialog");
    }

    public static void handleSelectInvoiceVolumn(ClosedCallBackEvent event, AbstractFormPlugin formPlugin) {
        Map<String, Object> map = (Map<String, Object>) event.getReturnData();
        // A null or empty return map, such as a dialog closed without a choice, does nothing.
        if (MapUtils.isNotEmpty(map)) {
            Map<String, String> sjdMap = new HashMap<>();
            // Missing code or number become empty strings rather than nulls in the request.
            sjdMap.put("fpdm", ObjectUtils.defaultIfNull(map.get("invoice_code"), "").toString());
            sjdMap.put("fphm", ObjectUtils.defaultIfNull(map.get("invoice_num"), "").toString());
            sjdMap.put("kpzl", InvoiceType.PAPER_NOMAL_INVOICE.getTypeCodeHx());
            String deviceId = formPlugin.getView().getModel().getValue("jqbh") == null ? "" : formPlugin.getView().getModel().getValue("jqbh").toString();
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(getOrgIdByView(formPlugin));
            // Posts a set-invoice-volume request to the component service of device "jqbh", using
            // the org's default terminal.
            ComponentResponse componentResponse = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(deviceId)
                    , JSON.toJSONString(new ComponentRequest(ComponentInterfaceTypeEnum.SETINVOICEVOLUME.getCzlx(), sjdMap, null, saleInfo.getDefaultTerminal())), Map.class);
            // Any errcode other than "0" throws with the service description, and the form fields
            // are left unchanged.
            if (!"0".equals(componentResponse.getErrcode())) {
                throw new KDBizException(String.format("%s(%s)", ResManager.loadKDString("选择发票卷异常。", "CreateInvoiceControl_9", "imc-sim-service", new Object[0]), componentResponse.getDescription())
                );
            }
            formPlugin.getView().getModel().setValue("invoicecode", sjdMap.get("fpdm"));
            formPlugin.getView().getModel().setValue("invoiceno", sjdMap.get("fphm"));
        }
    }

	public static void setNextInvoiceCodeNo(IFormView view, boolean isNewSingleIssue) {
		// Returns without changes when no device number is set or the invoice type is
		// all-electronic.
		if (view.getModel().getValue("jqbh") == null || StringUtils.isEmpty(view.getModel().getValue("jqbh").toString()) || InvoiceUtils.isAllEInvoice((String) view.getModel().getValue("invoicetype"))) {
			return;
		}
		// Outside the new single-issue view the "flexsurplus" panel is shown, since stock is
		// written as text into "surplus".
		if (!isNewSingleIssue) {
            view.setVisible(Boolean.TRUE, new String[]{"flexsurplus"});
        }
        String equipmentNo = ObjectUtils.defaultIfNull(view.getModel().getValue("jqbh"), "").toString();
		String terminalNo = ObjectUtils.defaultIfNull(view.getModel().getValue("terminalno"), "").toString();
		String invoiceType = ObjectUtils.defaultIfNull(view.getModel().getValue("invoicetype"), "").toString();
		String equipmentType = DeviceUtil.getDevType(equipmentNo);
		String taxNo = ObjectUtils.defaultIfNull(view.getModel().getValue("salertaxno"), "").toString();
        MsgResponse msgResponse;
        ComponentResponse<PaperInvoiceRollInfoDTO> response;
        // The device type from DeviceUtil picks the stock source: LyServer, BwServer, host-mode
        // helpers, the component service for "0"-"2", or plain zeroing for "3" and unknown types.
        switch (equipmentType) {
			case "9":
			case "10":
			case "11":
				msgResponse = LyServerInvoiceHelper.getInvoiceStock(equipmentNo, terminalNo, invoiceType, equipmentNo, taxNo);
				handleNextInvoiceCodeNo(view, invoiceType, msgResponse, isNewSingleIssue);
                break;
            case "3":
				setNextInvoiceCodeNoNull(view, isNewSingleIssue);
                break;
			case "8":
				if (StringUtils.isBlank(terminalNo)) {
					setNextInvoiceCodeNoNull(view, isNewSingleIssue);
				}
				msgResponse = BwServerInvoiceHelper.getInvoiceStock(equipmentNo, terminalNo, invoiceType, equipmentNo, taxNo);
				handleNextInvoiceCodeNo(view, invoiceType, msgResponse, isNewSingleIssue);
                break;
            case "4":
            case "6":
            case "7":
				msgResponse = HostModeInvoiceHelper.getInvoiceStock(taxNo, invoiceType, equipmentNo);
				handleNextInvoiceCodeNo(view, invoiceType, msgResponse, isNewSingleIssue);
				break;
            case "0":
            case "1":
            case "2":
                response = getPaperStock(equipmentNo, terminalNo, invoiceType);
				// Treated as failure when the call fails or carries no roll info.
				if (!response.isSucess() || response.getResponse() == null || response.getResponse().getInfo() == null) {
                    // The error is shown only when the description is not the literal success
                    // text; in both cases the fields are zeroed.
                    if (!"成功".equals(response.getDescription())) {
						view.showErrorNotification(String.format(ResManager.loadKDString("获取剩余票量失败：%s", "CreateInvoiceControl_11", "imc-sim-service", new Object[0]), response.getDescription()));
                    }
					setNextInvoiceCodeNoNull(view, isNewSingleIssue);
				} else {
					if (!isNewSingleIssue) {
						view.getModel().setValue("surplus", String.format(ResManager.loadKDString("剩余票量： %s份", "CreateInvoiceControl_10", "imc-sim-service", new Object[0]), response.getResponse().getInfo().getRemainder()));
					} else {
						// 组织剩余票量
						view.getModel().setValue(REMAIN_INVOICE_NUM, response.getResponse().getInfo().getRemainder());
					}
					// Only paper invoice types take the next code and number; other types have
					// both cleared.
					if (InvoiceUtils.getPaperInvoiceType().contains(invoiceType)) {
						view.getModel().setValue("invoicecode", response.getResponse().getInfo().getInvoice_code());
						view.getModel().setValue("invoiceno", response.getResponse().getInfo().getInvoice_num());
					} else {
						view.getModel().setValue("invoicecode", "");
						view.getModel().setValue("invoiceno", "");
					}
				}
                break;
            default:
				setNextInvoiceCodeNoNull(view, isNewSingleIssue);
        }
    }

	private static void handleNextInvoiceCodeNo(IFormView view, String invoiceType, MsgResponse msgResponse, boolean isNewSingleIssue) {
		String remainder;
		// On success respData is parsed as JSON; a missing or empty "remainder" is shown as "0".
		if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
			JSONObject retJson = JSONObject.parseObject(msgResponse.getRespData());
			remainder = retJson.getString("remainder");
			if (isNewSingleIssue) {
				view.getModel().setValue(REMAIN_INVOICE_NUM, StringUtils.isNotEmpty(remainder) ? remainder : "0");
			} else {
				view.getModel().setValue("surplus", String.format(ResManager.loadKDString("剩余票量： %s份", "CreateInvoiceControl_10", "imc-sim-service", new Object[0]), StringUtils.isNotEmpty(remainder) ? remainder : "0"));
			}
			// Same paper-type rule as the component branch: code and number are filled only for
			// paper types.
			if (InvoiceUtils.getPaperInvoiceType().contains(invoiceType)) {
				view.getModel().setValue("invoicecode", retJson.getString("invoice_code"));
				view.getModel().setValue("invoiceno", retJson.getString("invoice_num"));
			} else {
				view.getModel().setValue("invoicecode", "");
				view.getModel().setValue("invoiceno", "");
			}
		} else {
			// On failure the stock field chosen by isNewSingleIssue is reset to zero.
			setNextInvoiceCodeNoNull(view, isNewSingleIssue);
			view.showErrorNotification(String.format(ResManager.loadKDString("获取剩余票量失败：%s", "CreateInvoiceControl_11", "imc-sim-service", new Object[0]), msgResponse.getErrorMsg()));
		}
	}

	/**
	 * Clears code and number and sets stock to zero in whichever field the view uses.
	 */
	public static void setNextInvoiceCodeNoNull(IFormView view, boolean isNewSingleIssue) {
		view.getModel().setValue("invoiceno", "");
		view.getModel().setValue("invoicecode", "");
		// The non-single view gets a fixed "0 copies" text; the single-issue view gets the bare
		// "0".
		if (!isNewSingleIssue) {
			view.getModel().setValue("surplus", ResManager.loadKDString("剩余票量：0份。", "CreateInvoiceControl_12", "imc-sim-service", new Object[0]));
		} else {
			view.getModel().setValue(REMAIN_INVOICE_NUM, "0");
		}
	}

	/**
	 * 授信额度剩余信息
	 */
	public static void setCreditQuota(AbstractFormPlugin formPlugin) {
    	String creditQuota;
		// For the agricultural-products purchase special type the quota is looked up by the buyer
		// tax number, otherwise by the seller's.
		if (SpecialTypeEnum.PURCHASE_OF_AGRICULTURAL_PRODUCTS_02.getValue().equals(formPlugin.getView().getModel().getValue("specialtype"))) {
			creditQuota = CreditQuotaHelper.getCreditQuota(formPlugin, (String)formPlugin.getView().getModel().getValue("buyertaxno"));
		} else {
			creditQuota = CreditQuotaHelper.getCreditQuota(formPlugin, (String)formPlugin.getView().getModel().getValue("salertaxno"));
		}
		// The quota is written as text into "surplus", the same field that shows paper stock in
		// other views.
		formPlugin.getView().getModel().setValue("surplus", String.format(ResManager.loadKDString("可用授信额度：%s元。", "CreateInvoiceControl_13", "imc-sim-service", new Object[0]), creditQuota));
	}

	public static ComponentResponse<PaperInvoiceRollInfoDTO> getPaperStock(String equipmentNo, String terminalNo, String invoiceType) {
		// Builds a get-invoice-info request for the terminal; the form's invoice type is converted
		// to the component's code.
		ComponentRequest request = new ComponentRequest(ComponentInterfaceTypeEnum.GETINVOICEINFO.getCzlx(), null, null, terminalNo);
        request.setInvoice_type(InvoiceType.getTypeCodeHx(invoiceType));
        // Returns the raw response; callers check isSucess and the info themselves.
        return ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(equipmentNo), JSON.toJSONString(request), PaperInvoiceRollInfoDTO.class);
    }

    public static void bindViewFromReIssue(String orderNo, Object pk, AbstractFormPlugin plugin) {
        plugin.getPageCache().put("editType", "0");
        DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(pk, "sim_vatinvoice");
        // The source invoice's reorder number is cached as "singleIssueReOrderNo".
        String reOrderNo = invoiceDynamicObject.getString("reorderno");
        // 缓存源单据编号
        plugin.getPageCache().put("singleIssueReOrderNo", reOrderNo);

        autoBaseInit(invoiceDynamicObject, plugin);
        // Cleared after autoBaseInit, so whatever it set for code and number is discarded before
        // the form is shown.
        plugin.getView().getModel().setValue("invoicecode", null);
        plugin.getView().getModel().setValue("invoiceno", null);

        //负数发票界面初始化
        CreateInvoiceCustomViewControl.initCustomInvalidViewData(plugin, invoiceDynamicObject);

        // editAble always runs with TRUE here, so seller address and bank stay editable; a
        // negative source total also narrows and locks the dropdowns.
        editAble(Boolean.TRUE, plugin, invoiceDynamicObject);
        visibleControl(plugin);
        //设备号与终端号信息
        setEquipmentAndTerminalNoByInvoiceDynamicObject(plugin, invoiceDynamicObject);

        // Device and terminal numbers are set again from the stored invoice after the equipment
        // helper runs.
        plugin.getView().getModel().setValue("jqbh", invoiceDynamicObject.getString("jqbh"));
        plugin.getView().getModel().setValue("terminalno", invoiceDynamicObject.getString("terminalno"));
        plugin.getView().getModel().setValue("startleasedate", invoiceDynamicObject.get("startleasedate"));
        plugin.getView().getModel().setValue("endleasedate", invoiceDynamicObject.get("endleasedate"));

        bindInvoiceTypeLabel(plugin, invoiceDynamicObject.getString("invoicetype"));
        showTobaccoLabel(plugin, invoiceDynamicObject, Boolean.FALSE);
		plugin.getView().getModel().setValue("orderno", orderNo);
		// orgid is set from the primary key of the invoice's org object.
		plugin.getView().getModel().setValue("orgid", invoiceDynamicObject.getDynamicObject("orgid").getPkValue());

		plugin.getView().getModel().setValue("buyerproperty", invoiceDynamicObject.getString("buyerproperty"));

        // 追加不动产信息
        setCreateInvoiceEstateTime(invoiceDynamicObject, plugin);

    }

    public static void bindInvoiceTypeLabel(AbstractFormPlugin plugin, String invoiceType) {
        // Maps a type code to a fixed label text; a code matching none of the six leaves the label
        // text null.
        String labelName = null;
        if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
            labelName = "增值税电子专用发票";
        }
        if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            labelName = "增值税电子普通发票";
        }
        if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            labelName = "增值税普通发票";
        } else if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
            labelName = "增值税专用发票";
		} else if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
			labelName = "数电发票（普通发票）";
		} else if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
			labelName = "数电发票（增值税专用发票）";
		}
        Label label = (Label) plugin.getView().getControl("labeinvoicetype");
        label.setText(labelName);
    }

    public static void changeTravelerTypeLabel(AbstractFormPlugin plugin) {
        // For the two all-electronic types the label becomes the type name plus the passenger
        // transport suffix.
        String labelName = null;
        String invoiceType = (String) plugin.getView().getModel().getValue("invoicetype");
        if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            labelName = "数电发票（普通发票）";
        } else if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            labelName = "数电发票（增值税专用发票）";
        }
        Label label = (Label) plugin.getView().getControl("labeinvoicetype");
		String name = ResManager.loadKDString("--旅客运输服务", "CreateInvoiceControl_15", "imc-sim-service",
				new Object[0]);
		label.setText(labelName + name);
	}

	public static void changeVesselVehicheTypeLabel(AbstractFormPlugin plugin) {
		// Same as the passenger label, with the vehicle and vessel tax suffix appended instead.
		String labelName = null;
		String invoiceType = (String) plugin.getView().getModel().getValue("invoicetype");
		if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
			labelName = "数电发票（普通发票）";
		} else if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
			labelName = "数电发票（增值税专用发票）";
		}
		Label label = (Label) plugin.getView().getControl("labeinvoicetype");
		String name = ResManager.loadKDString("--代收车船税", "CreateInvoiceControl_16", "imc-sim-service",
				new Object[0]);
		label.setText(labelName + name);
	}

	public static void fixTaxDiff(AbstractFormPlugin plugin, String argsJson) {
		// Works only when a tax difference is cached under "tempTaxDiff"; otherwise the field is
		// left alone.
		String diff = (String) plugin.getPageCache().get("tempTaxDiff");
		if (StringUtils.isNotBlank(diff)) {
			JSONObject taxdiff = JSONObject.parseObject(argsJson);
			DecimalFormat df = new DecimalFormat("0.00");
			// Cached minus incoming, formatted "0.00" with DecimalFormat's default HALF_EVEN
			// rounding, e.g. 0.10 minus 0.035 is 0.065, shown as "0.06".
			String taxdiffStr = df.format(new BigDecimal(diff).subtract(new BigDecimal(taxdiff.getString("taxdiff"))));
			plugin.getView().getModel().setValue("taxdiff", String.format(ResManager.loadKDString("业务单据税额尾差：%s", "CreateInvoiceControl_14", "imc-sim-service", new Object[0]), taxdiffStr));
		}
	}

	public static void queryLikeGoodsByName(AbstractFormPlugin plugin, String argsJson) {
		JSONObject json = JSONObject.parseObject(argsJson);
		String value = String.valueOf(plugin.getView().getModel().getValue("checkboxtobacco"));
		// checkboxtobacco "11" switches the search to the tobacco tax-code range.
		boolean isTobacco = "11".equals(value);
		QFilter markFilter = ImcBaseDataHelper.getGoodsInfoFilter(getOrgIdByView(plugin));
		// Matches goods of the view's org whose name contains the typed value anywhere.
		markFilter.and("name", "like", "%" + json.getString("value") + "%");
		// In tobacco mode only tax codes starting with "1030402" match; otherwise exactly those
		// codes are left out.
		markFilter.and("taxcode.number", isTobacco ? "like" : "not like", "1030402%");
		DynamicObject[] goodsInfoList = BusinessDataServiceHelper.load("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES,
				markFilter.toArray());

		List<Map<String, Object>> goodsList = new ArrayList<>(goodsInfoList.length);
		for (DynamicObject goodsInfoObj : goodsInfoList) {
			DynamicObject dynamicObject = goodsInfoObj.getDynamicObject("taxcode");
			Map<String, Object> tmpMap = new HashMap<>();
			// Echoes the caller's row index so the HTML can put the results on the right line.
			tmpMap.put("index", json.getString("index"));
			tmpMap.put("ggxh", goodsInfoObj.getString("specifications"));

			String taxRate = goodsInfoObj.getString("taxrate");
			tmpMap.put("sl", taxRate);
			tmpMap.put("slText", taxRate);
			tmpMap.put("spbm", dynamicObject.getString("mergecode"));
			tmpMap.put("spmc", "*" + dynamicObject.get("simplename") + "*");
			BigDecimal price = goodsInfoObj.getBigDecimal("price");
			// A null or zero price gives an empty string; other prices lose trailing zeros, e.g.
			// 12.500 becomes "12.5".
			String xmdjStr = MathUtils.isNullOrZero(price) ? "" : price.stripTrailingZeros().toPlainString();
			BigDecimal prices = goodsInfoObj.getBigDecimal("prices");
			String xmdjsStr = MathUtils.isNullOrZero(prices) ? "" : prices.stripTrailingZeros().toPlainString();
			String hsbz = goodsInfoObj.getString("isinclusive");
			// When the goods are stored as tax-inclusive ("1"), "prices" fills the exclusive unit
			// price and "price" the inclusive one; otherwise the other way round.
			if ("1".equals(hsbz)) {
				tmpMap.put("xmdj", xmdjsStr);
				tmpMap.put("xmdjhs", xmdjStr);
			} else {
				tmpMap.put("xmdj", xmdjStr);
				tmpMap.put("xmdjhs", xmdjsStr);
			}
			// May change "slText" from the plain rate according to the goods' privilege flag and
			// type.
			CreateInvoiceGoodsHelper.putSlText(tmpMap, goodsInfoObj.getString("privilegeflag"), goodsInfoObj.getString("privilegetype"));
			tmpMap.put("xmdw", goodsInfoObj.getString("unit"));
			// 项目名称默认为:*简称*+商品名称
			tmpMap.put("xmmc", "*" + dynamicObject.get("simplename") + "*" + goodsInfoObj.getString("name"));
			goodsList.add(tmpMap);
		}

		Map<String, Object> showDataMap = new HashMap<>(2);
		showDataMap.put("eventkey", "queryName");
		showDataMap.put("goods", goodsList);
		ViewUtil.bindDataToHtml(plugin, showDataMap, "customcontrolap");
	}

	public static void changeZsff(String newValue, AbstractFormPlugin plugin, IFormView view) {
		// Clears the remark and the total labels first, as the totals are recalculated after a
		// change of taxation method.
		view.getModel().setValue("redremark", null);
		view.getModel().setValue("labelhjse", "");
		view.getModel().setValue("labelhjje", "");
		view.getModel().setValue("labeljshj", "");
		view.getModel().setValue("labeljshjcn", "");
		// Deduction taxation allows only positive invoices and pushes kplx as deduction; any other
		// method goes through selectOtherTaxedType, which pushes kplx blue.
		if (TaxedTypeEnum.deduction.getValue().equals(newValue)) {
            Map<String, String> issueTypeSelectMap = new HashMap<>();
            issueTypeSelectMap.put("正数发票", "0");
            ViewUtil.setDropDownViewData(plugin, "issuetype", issueTypeSelectMap);
            view.getModel().setValue("taxedtype", TaxedTypeEnum.deduction.getValue());
            //差额征税 走预览
            IDataModel model = plugin.getView().getModel();
            HashMap<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put("eventkey", "setzsfs");
            showDataMap.put("kplx", String.valueOf(IssueTypeEnum.deduction.getValue()));
            showDataMap.put("zsfs", newValue);
            showDataMap.put("specialtype", (String) model.getValue("specialtype"));
            showDataMap.put("invoicetype", (String) model.getValue("invoicetype"));

            ViewUtil.bindDataToHtml(plugin, showDataMap, "customcontrolap");
		} else {
			selectOtherTaxedType(plugin, view, newValue);
		}
	}

	private static void editAble(Boolean enable, AbstractFormPlugin plugin, DynamicObject obj) {
		// Seller address and bank follow the flag; issue type and bill number are always locked.
		plugin.getView().setEnable(enable, new String[]{"saleraddr"});
		plugin.getView().setEnable(enable, new String[]{"salerbank"});

        plugin.getView().setEnable(Boolean.FALSE, new String[]{"issuetype", "billno"});
		// A negative source total switches the form into red-invoice mode: red invoice types only,
		// normal or deduction taxation, with the taxation method locked.
		if (BigDecimalUtil.lessZero(obj.getBigDecimal("totalamount"))) {
            //负数发票处理
            ViewUtil.setDropDownViewData(plugin, "invoicetype", InvoiceUtils.getRedInvoiceType());
            Map<String, String> taxedTypeSelectMap = new HashMap<>();
            taxedTypeSelectMap.put("普通征税", "0");
            taxedTypeSelectMap.put("差额征税", "2");
            ViewUtil.setDropDownViewData(plugin, "taxedtype", taxedTypeSelectMap);
            //设置征税方式不可改
            plugin.getView().setEnable(Boolean.FALSE, new String[]{"taxedtype"});
        }
    }

    private static void visibleControl(AbstractFormPlugin plugin) {
        // Hides save, red and flush buttons and the read-only buyer-name panel.
        plugin.getView().setVisible(Boolean.FALSE, new String[]{"btnsave", "btnred", "btnflush"});
        plugin.getView().setVisible(Boolean.FALSE, new String[]{"flexbuyername"});
	}

	public static void queryDeductionedAmount(AbstractFormPlugin formPlugin, String argsJson) {
		try {
			JSONObject json = JSONObject.parseObject(argsJson);
			// The evidence type decides which deduction fields identify earlier use; when the
			// needed field is blank, qFilter stays null and nothing is queried.
			String evidenceType = json.getString("evidencetype");
			QFilter qFilter = null;
			// 按凭证类型选取查询条件，对应字段为空时不查询
			if ("02".equals(evidenceType) || "03".equals(evidenceType)) {
				if (StringUtils.isNotBlank(json.getString("etaxinvoiceno")))
					qFilter = new QFilter("deductions.etaxinvoiceno", "=", json.getString("etaxinvoiceno"));
			} else if ("05".equals(evidenceType) || "06".equals(evidenceType) || "07".equals(evidenceType)
					|| "12".equals(evidenceType)) {
				if (StringUtils.isNotBlank(json.getString("evidenceno")))
					qFilter = new QFilter("deductions.evidenceno", "=", json.getString("evidenceno"));
			} else if ("13".equals(evidenceType) || "14".equals(evidenceType)) {
				if (StringUtils.isNotBlank(json.getString("etaxinvoiceno")))
					qFilter = new QFilter("deductions.etaxinvoiceno", "=", json.getString("etaxinvoiceno"));
			} else if ("16".equals(evidenceType)) {
				if (StringUtils.isNotBlank(json.getString("deductioninvoicecode")) && StringUtils.isNotBlank(json.getString("evidenceno"))) {
					qFilter = new QFilter("deductions.deductioninvoicecode", "=", json.getString("deductioninvoicecode"))
							.and(new QFilter("deductions.evidenceno", "=", json.getString("evidenceno")));
				}
			} else {
				// Other types prefer the e-tax invoice number and fall back to the deduction
				// invoice code plus number.
				if (StringUtils.isNotBlank(json.getString("etaxinvoiceno"))) {
					qFilter = new QFilter("deductions.etaxinvoiceno", "=", json.getString("etaxinvoiceno"));
				} else if (StringUtils.isNotBlank(json.getString("deductioninvoicecode")) && StringUtils.isNotBlank(json.getString("deductioninvoiceno"))) {
					qFilter = new QFilter("deductions.deductioninvoicecode", "=", json.getString("deductioninvoicecode"))
							.and(new QFilter("deductions.deductioninvoiceno", "=", json.getString("deductioninvoiceno")));
				}
			}
			if (null != qFilter) {
				DynamicObjectCollection invoiceList = QueryServiceHelper.query("sim_vatinvoice",
						"deductions.deductionamount", qFilter.toArray());
				if (!invoiceList.isEmpty()) {
					// Adds the deduction amounts of all matching stored deduction lines, e.g.
					// 100.00 and 50.50 give 150.50; with no match, "deductionedamount" is not set.
					json.put("deductionedamount", invoiceList.stream().map(inv -> inv.getBigDecimal("deductions.deductionamount"))
							.reduce(BigDecimal.ZERO, BigDecimal::add));
				}
			}
			// The row is sent back in every case that reaches this point, with or without the sum.
			Map<String, Object> showDataMap = new HashMap<>(4);
			showDataMap.put("eventkey", "queryDeductionedAmount");
			showDataMap.put("rowData", json);
			ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
		} catch (Exception e) {
			// Any failure is only logged together with the input, so nothing is sent to the HTML
			// control for that row.
			logger.error("查询已抵扣金额失败，传入数据:" + argsJson, e);
		}
	}
}
