/*
 * Builds red-letter confirmation bills (sim_red_confirm_bill) from blue invoices, sends them to
 * the tax channels, merges downloaded bills into local data and turns a bill into a pending red
 * invoice. Form helpers fill an open page's model from a blue invoice, while the static builders
 * produce unsaved bill objects whose quantities and amounts are negated copies of the blue
 * invoice. submit picks a tax number from the applicant and sends the bill through the Lqpt
 * channel, the combined channel (apply, then polled result queries) or the AllE service, writing
 * upload status, government uuid and bill number back. The instance method download loads existing
 * bills by number, updates or builds each one, saves them, repairs remaining amounts on the blue
 * invoices and assigns new bills to counterpart organisations. createWaitInvoice guards each bill
 * with a distributed lock plus a short-lived cache marker, and the only shared mutable state is
 * the default retry wait array.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BillArchiveHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.file.fpy.enums.SpecialTypeEnum;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillItem;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailItemResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.async.LqCombineRedConfirmQueryImpl;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseResponseDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.allele.RedConfirmOriginalSeqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.redconfirm.RedConfirmDownloadHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Most members are static, but download and the private helpers it calls are instance methods, so
 * a caller must create an instance to merge downloaded bills.
 */
public class RedConfirmBillHelper {

    private static final Log logger = LogFactory.getLog(RedConfirmBillHelper.class);

    /**
     * Default waits in milliseconds before each result query in queryUploadResponseWithRetry;
     * three entries mean at most three queries after about 10 seconds of waiting in total.
     * getActualSleepTimes replaces them when a config value is set.
     */
    private static long[] sleepTimes = new long[]{2000, 3000, 5000};

    /**
     * Single-select variant that forwards to the overload below with multiSelect false.
     */
    public static void openListPage(AbstractFormPlugin that,
                                    QFilter qFilter,
                                    String formId,
                                    String callBackKey,
                                    Map<String, Object> customParam,
                                    String caption) {
        openListPage(that, qFilter, formId, callBackKey, customParam, caption, false);
    }

    public static void openListPage(AbstractFormPlugin that,
                                    QFilter qFilter,
                                    String formId,
                                    String callBackKey,
                                    Map<String, Object> customParam,
                                    String caption,
                                    boolean multiSelect) {
        // setLookUp puts the list in lookup mode, so the rows the user picks are handed back to
        // the caller through the close callback registered below.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, multiSelect);
        parameter.setLookUp(true);
        // A null filter leaves the list unfiltered; a non-null filter is appended to the list's
        // own filter list instead of replacing it.
        if (qFilter != null) {
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            filters.add(qFilter);
        }
        // With a blank key no CloseCallBack is registered, so the plugin passed in receives no
        // callback when the list closes.
        if (StringUtils.isNotBlank(callBackKey)) {
            parameter.setCloseCallBack(new CloseCallBack(that, callBackKey));
        }
        parameter.setCaption(caption);
        if (customParam != null) {
            parameter.setCustomParams(customParam);
        }
        that.getView().showForm(parameter);
    }

    /**
     * Fills the current form model from a blue invoice. A vehicle invoice entity yields one
     * negated item row built from header fields. Any other invoice yields one row per non-discount
     * item row, with discount pairs merged and amounts taken from the remaining red amounts
     * (seller applicant) or the full row amounts (buyer applicant). Header totals, the applicant
     * and the red invoice type are set at the end of each branch.
     */
    public static void initRedConfirmBillFromInvoice(AbstractFormPlugin that, DynamicObject invoice, String billKey) {
        final IDataModel model = that.getView().getModel();
        // ctrlstrategy 7 and issuestatus 2 are the same starting values that
        // buildRedConfirmMainData uses for a bill built from downloaded data.
        model.setValue("ctrlstrategy", "7");
        model.setValue("issuestatus", "2");
        model.setValue("invoicetype", invoice.get("invoicetype"));
        model.setValue("originalinvoicecode", invoice.get("invoicecode"));
        model.setValue("originalinvoiceno", invoice.get("invoiceno"));
        model.setValue("originalinvoiceamount", invoice.get("invoiceamount"));
        model.setValue("originaltotaltax", invoice.get("totaltax"));
        model.setValue("originalissuetime", invoice.get("issuetime"));
        model.setValue("originalinvoicetype", invoice.get("invoicetype"));
        model.setValue("originalEtaxInvoiceNo", invoice.get("alletaxinvoiceno"));
        model.setValue("orderno", UUID.next());
        model.setValue("billno", invoice.get("billno"));

        // The branch is chosen by the invoice's entity type name, not by billKey, so a vehicle
        // invoice takes this path whatever key the caller passes.
        if ("sim_vatinvoice_vehicles".equals(invoice.getDynamicObjectType().getName())) {
            model.setValue("buyerproperty", invoice.get("buyerproperty"));
            model.setValue("buyername", invoice.get("buyername"));
            model.setValue("buyertaxno", invoice.get("buyertaxno"));
            model.setValue("salername", invoice.get("salername"));
            model.setValue("salertaxno", invoice.get("salertaxno"));
            // Address and phone, and bank and account, are joined with one space; a null part is
            // appended as the text null, because string concatenation renders a null Object that
            // way.
            model.setValue("saleraddr", invoice.get("saleraddress") + " " + invoice.get("salerphone"));
            model.setValue("salerbank", invoice.get("salerbankname") + " " + invoice.get("saleraccount"));
            model.setValue("drawer", invoice.get("drawer"));
            model.setValue("payee", invoice.get("payee"));
            model.setValue("reviewer", invoice.get("reviewer"));

            model.setValue("buyeremail", invoice.get("buyeremail"));
            model.setValue("buyerphone", invoice.get("recipientphone"));

            model.setValue("invoicetype", invoice.getString("invoicetype"));
            model.setValue("hsbz", "0");//机动车发票默认选择不含税
            model.setValue("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1"));
            String goodsCode = invoice.getString("goodscode");
            // The classification code is resolved before any entry row exists, so a goods code
            // with no classification aborts the fill with KDBizException and leaves no item row
            // behind.
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
            if (null == taxClassCode) {
                throw new KDBizException(String.format(ResManager.loadKDString("未查询到：%s的税收分类编码。", "AllEleIssueInvoiceImpl_15", "imc-sim-common", new Object[0]), goodsCode));
            }
            String simpleName = taxClassCode.getString("simplename");
            String name = invoice.getString("vehiclename");
            if (StringUtils.isBlank(name)) {
                name = invoice.getString("vehicletype");
            }
            // Goods name is the classification short name wrapped in asterisks followed by the
            // vehicle name, or by the vehicle type when the name is blank; short name Car and
            // vehicle name X5 give *Car*X5.
            String goodsName = "*" + simpleName + "*" + name;
            // One row stands for the whole vehicle: with invoiceamount 100000, totaltax 13000 and
            // totalamount 113000 the row gets amount -100000, tax -13000, taxamount -113000 and
            // num -1, while unitprice 100000 and taxunitprice 113000 stay positive.
            int index = that.getView().getModel().createNewEntryRow("items");
            model.setValue("originseq", "1", index);
            model.setValue("goodsname", goodsName, index);
            model.setValue("specification", invoice.getString("vehicleidcode"), index); // 规格型号
            model.setValue("amount", invoice.getBigDecimal("invoiceamount").negate(), index);// 不含税金额
            model.setValue("tax", invoice.getBigDecimal("totaltax").negate(), index);// 税额
            model.setValue("taxamount", invoice.getBigDecimal("totalamount").negate(), index); // 含税金额
            model.setValue("taxrate", new BigDecimal(invoice.getString("taxrate")));
            model.setValue("goodscode", invoice.getString("goodscode"), index);
            model.setValue("rowtype", "0", index);
            model.setValue("num", new BigDecimal("1").negate(), index); // 数量
            model.setValue("unitprice", invoice.getBigDecimal("invoiceamount"), index);
            model.setValue("taxunitprice", invoice.getBigDecimal("totalamount"), index);
            // The unit is filled only for the electronic vehicle normal type when the seller uses
            // the direct Lqpt channel; other vehicle invoices leave the unit empty.
            if (InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoice.getString("invoicetype"))
                    && (EnterpriseHelper.isDirectLqptChannel(invoice.getString("salertaxno")))) {
                model.setValue("unit", "辆", index);
            }

            model.setValue("invoiceamount", invoice.getBigDecimal("invoiceamount").negate());// 金额
            model.setValue("totaltax", invoice.getBigDecimal("totaltax").negate());// 税额
            model.setValue("totalamount", invoice.getBigDecimal("totalamount").negate()); // 价税合计

            // 申请方赋默认值
            model.setValue("applicant", "2");
            // The applicant starts as 2 with enteridentity 0; the block below changes it to 3 only
            // when the page's org maps to a tax number that differs from both the seller and the
            // buyer of the invoice.
            model.setValue("enteridentity", "0");
            // The org custom parameter is a string id; Long.parseLong throws NumberFormatException
            // when it is not numeric.
            String org = (String) that.getView().getFormShowParameter().getCustomParams().get("org");
            if (StringUtils.isNotBlank(org)) {
                Long orgId = Long.parseLong(org);
                DynamicObject baseInfo = BusinessDataServiceHelper.loadSingle(
                        "bdm_enterprise_baseinfo", "name,number", new QFilter("org", "=", orgId).toArray());
                if (baseInfo != null) {
                    String taxNo = baseInfo.getString("number");
                    String partyName = baseInfo.getString("name");
                    // For a third party the party tax number and name come from the org's
                    // enterprise base info, not from the invoice.
                    if (!invoice.getString("salertaxno").equals(taxNo) && !invoice.getString("buyertaxno").equals(taxNo)) {
                        model.setValue("applicant", "3");
                        model.setValue("partytaxno", taxNo);
                        model.setValue("partyname", partyName);
                    }
                }
            }
            // A used car invoice issued with issueway 1 switches the applicant to 1 (buyer) with
            // enteridentity 1, but only when the third-party branch above did not already set
            // applicant 3.
            if (InvoiceUtils.isUsedCarInvoice(invoice.getString("invoicetype"))
                    && !"3".equals(model.getValue("applicant"))       //非第三方
                    && "1".equals(invoice.getString("issueway"))) {
                model.setValue("applicant", "1");
                model.setValue("enteridentity", "1");
            }
            //转换电子发票类型编码
            model.setValue("invoicetype", convertRedInvoiceType(invoice.getString("invoicetype")));
        } else {
            // 购方
            model.setValue("buyerproperty", invoice.get("buyerproperty"));
            // 填充前拼接好，部分字段可能为 null
            String bueyerAddr = invoice.getString("buyeraddr");
            // The address, phone, bank and account parts are read first because any may be null; a
            // null phone or account adds an empty string, while a null address or bank is appended
            // as the text null.
            String bueryTel = invoice.getString("buyertelno");
            String buyerBank = invoice.getString("buyerbank");
            String buyerAccount = invoice.getString("buyerbankacc");
            String sellerAddr = invoice.getString("saleraddr");
            String sellerTel = invoice.getString("salertelno");
            String sellerBank = invoice.getString("salerbank");
            String sellerAccount = invoice.getString("salerbankacc");
            model.setValue("buyeraddr", bueyerAddr + (null == bueryTel ? "" : bueryTel));
            model.setValue("buyerbank", buyerBank + (null == buyerAccount ? "" : buyerAccount));
            model.setValue("saleraddr", sellerAddr + (null == sellerTel ? "" : sellerTel));
            model.setValue("salerbank", sellerBank + (null == sellerAccount ? "" : sellerAccount));
            model.setValue("buyername", invoice.get("buyername"));
            model.setValue("buyertaxno", invoice.get("buyertaxno"));
            model.setValue("salername", invoice.get("salername"));
            model.setValue("salertaxno", invoice.get("salertaxno"));
            model.setValue("hsbz", invoice.get("hsbz"));
            // 状态初始值
            model.setValue("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1"));

            // specialtype is converted through InvoiceSpecialTypeEnum before it is stored; the
            // converted code decides later which child entries (E04, E09, E07) are copied and
            // whether the purchase applicant override applies.
            model.setValue("iselepaper", invoice.getString("iselepaper"));
            model.setValue("buyerphone", invoice.getString("buyerphone"));
            model.setValue("buyeremail", invoice.getString("buyeremail"));
            String specialtype = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(
                    invoice.getString("specialtype"));
            model.setValue("specialtype", specialtype);
            // Property, lease and cross-city fields are copied only when the caller's billKey is
            // sim_vatinvoice.
            if ("sim_vatinvoice".equals(billKey)) {
                model.setValue("landtaxno", invoice.get("landtaxno"));
                model.setValue("simpleaddress", invoice.get("simpleaddress"));
                model.setValue("detailaddress", invoice.get("detailaddress"));
                model.setValue("startleasedate", invoice.get("startleasedate"));
                model.setValue("endleasedate", invoice.get("endleasedate"));
                model.setValue("buildingname", invoice.get("buildingname"));
                model.setValue("crosscitysign", invoice.get("crosscitysign"));
                model.setValue("estateid", invoice.get("estateid"));
                model.setValue("areaunit", invoice.get("areaunit"));
                model.setValue("approvedprice", invoice.get("approvedprice"));
                model.setValue("actualturnover", invoice.get("actualturnover"));
                model.setValue("estatecode", invoice.get("estatecode"));
                model.setValue("crosscitytaxverifyno", invoice.get("crosscitytaxverifyno"));
            }

            model.setValue("drawer", invoice.get("drawer"));
            model.setValue("payee", invoice.get("payee"));
            model.setValue("reviewer", invoice.get("reviewer"));
            // For a seller on the Lqpt channel, the drawer copied above is replaced by the
            // red-invoice drawer from the org's drawer strategy when that drawer is not empty; any
            // exception is logged and the copied drawer stays.
            if (EnterpriseHelper.isLqptChannel(model.getValue("salertaxno").toString())) {
                try {
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
                    if (null != orgId) {
                        DrawerInfo drawerInfo = DrawerStrategyHelper.getLeQiRedDrawerInfo(orgId);
                        if (StringUtils.isNotEmpty(drawerInfo.getDrawer())) {
                            model.setValue("drawer", drawerInfo.getDrawer());
                        }
                    }

                } catch (Exception e) {
                    logger.error("LeQi Set Drawer Error", e);
                }
            }
            // systemsource is copied only when isSetSystemSource accepts the value, so a blank
            // source never reaches the form.
            if (isSetSystemSource(invoice.getString("systemsource"))) {
                model.setValue("systemsource", invoice.getString("systemsource"));
            }
            // True when this blue invoice already has an uploaded sales-discount red bill in
            // confirm status 01 to 04; in that case each row's red unit price is recomputed below.
            boolean saleDiscounts = checkSalesDiscounts(
                    invoice.getString("invoicecode"), invoice.getString("invoiceno")
            );
            // Nothing in this branch sets applicant before this read, so the value is whatever the
            // form already holds; any value other than the SALER code is treated as a buyer
            // application.
            Object applicant = model.getValue("applicant");
            boolean buyer = !RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant);
            model.setValue("enteridentity", buyer ? "1" : "0");
            // These running sums are used only for a seller application; for a buyer they are
            // replaced below by the negated blue header totals.
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            int size = items.size();
            // 原发票序号从零开始时，序号加一
            boolean startZero = "sim_vatinvoice".equals(billKey) && checkOriginalInvoiceStartZero(
                    invoice.getString("invoicecode"), invoice.getString("invoiceno")
            );
            for (int i = 0; i < size; i++) {
                DynamicObject item = items.get(i);
                String rowType = item.getString("rowtype");
                // Rows of type 1 are discount rows; they get no red row of their own because their
                // amounts are subtracted from the preceding type 2 row below.
                if ("1".equals(rowType)) {
                    continue;
                }
                BigDecimal unitPrice = item.getBigDecimal("unitprice");
                BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
                BigDecimal oriNum = item.getBigDecimal("num");
                // A seller application uses the remaining red tax and amount of the row, so parts
                // already flushed by earlier red invoices are left out; a buyer application uses
                // the full row tax and amount.
                BigDecimal tax = item.getBigDecimal("itemremainredtax").negate();
                BigDecimal amount = item.getBigDecimal("itemremainredamount").negate();
                if (buyer) {
                    tax = item.getBigDecimal("tax").negate();
                    amount = item.getBigDecimal("amount").negate();
                }

                // 被折扣行扣减其后折扣行的金额
                if ("2".equals(rowType) && i + 1 < size) {
                    DynamicObject disItem = items.get(i + 1);
                    if ("1".equals(disItem.getString("rowtype"))) {
                        BigDecimal amountT = item.getBigDecimal("amount").abs().subtract(
                                disItem.getBigDecimal("amount").abs()
                        );
                        BigDecimal taxAmountT = item.getBigDecimal("taxamount").abs().subtract(
                                disItem.getBigDecimal("taxamount").abs()
                        );
                        if (buyer) {
                            amount = amountT.negate();
                            tax = item.getBigDecimal("tax").abs().subtract(disItem.getBigDecimal("tax").abs()).negate();
                        }
                        unitPrice = PriceHelper.calcPriceOrNum(amountT, oriNum, true);
                        taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmountT, oriNum, true);
                    }
                }

                // Amount and tax are both negative here, so the tax-inclusive amount is their sum,
                // e.g. -90 plus -11.7 is -101.7.
                BigDecimal taxAmount = amount.add(tax);
                // 防止空行 ，判断条件为金额为空
                if (!MathUtils.isZero(taxAmount)) {
                    // A seller takes the remaining red quantity and falls back to the original
                    // quantity when that is null or zero; a zero quantity is not negated and the
                    // sales-discount price recalculation is skipped.
                    BigDecimal num = buyer ? item.getBigDecimal("num") : item.getBigDecimal("itemremainrednum");
                    if (MathUtils.isNullOrZero(num)) {
                        num = item.getBigDecimal("num");
                    }
                    if (MathUtils.isNotZero(num)) {
                        num = num.negate();
                        // 销售折扣时重新计算红字单价
                        if (saleDiscounts) {
                            // With a sales discount already on record the red unit price comes
                            // from InvoiceUtils.calculateRedPrice; the tax-inclusive price is then
                            // price times (1 + rate), e.g. 10 at rate 0.13 gives 11.3.
                            String redUnitPrice = InvoiceUtils.calculateRedPrice(item, invoice);
                            if (StringUtils.isNotEmpty(redUnitPrice)) {
                                unitPrice = new BigDecimal(redUnitPrice);
                                taxUnitPrice = unitPrice.multiply(item.getBigDecimal("taxrate")).add(unitPrice);
                            }
                        }
                    }


                    // Each kept blue row gets one red row; originalinvoiceitemid holds the blue
                    // row id so the red row can be traced back to it.
                    int index = that.getView().getModel().createNewEntryRow("items");
                    model.setValue("originseq", startZero ? item.getInt("seq") + 1 : item.getInt("seq"), index);
                    model.setValue("goodsname", item.get("goodsname"), index);
                    model.setValue("specification", item.get("specification"), index); // 规格型号
                    model.setValue("unit", item.get("unit"), index); // 单位
                    model.setValue("num", num, index); // 数量
                    model.setValue("unitprice", unitPrice, index);
                    model.setValue("taxunitprice", taxUnitPrice, index);
                    model.setValue("amount", amount, index);// 不含税金额
                    model.setValue("tax", tax, index);// 税额
                    model.setValue("taxamount", taxAmount, index); // 含税金额
                    model.setValue("taxrate", item.get("taxrate"), index);
                    model.setValue("goodscode", item.get("goodscode"), index);
                    // Every red row is of type 0 because discount pairs were already merged into a
                    // single row above.
                    model.setValue("rowtype", "0", index);
                    model.setValue("billsourceid", item.get("billsourceid"), index);
                    model.setValue("originalinvoiceitemid", item.get("id"), index);
                    model.setValue("taxpremark", item.get("taxpremark"), index);//税收优惠政策说明
                    model.setValue("zzstsgl", item.get("zzstsgl"), index);//增值税特殊管理
                    model.setValue("vehplate", item.get("vehplate"), index);//车牌号
                    model.setValue("vehicletypecode", item.get("vehicletypecode"), index);//车辆类型代码
                    model.setValue("vehicletypename", item.get("vehicletypename"), index);
                    model.setValue("startdate", item.get("startdate"), index);
                    model.setValue("enddate", item.get("enddate"), index);
                    totalAmount = totalAmount.add(amount);
                    totalTax = totalTax.add(tax);
                    totalTaxAmount = totalTaxAmount.add(taxAmount);
                }
            }

            // For a buyer the header totals are the negated blue header totals rather than the sum
            // of the rows written above.
            if (buyer) {     // 购方申请时，合计取原发票金额
                totalAmount = invoice.getBigDecimal("invoiceamount").negate();// 金额
                totalTax = invoice.getBigDecimal("totaltax").negate();// 税额
                totalTaxAmount = invoice.getBigDecimal("totalamount").negate(); // 价税合计
            }

            model.setValue("invoiceamount", totalAmount);// 金额
            model.setValue("totaltax", totalTax);// 税额
            model.setValue("totalamount", totalTaxAmount); // 价税合计
            // Freight, traveler and vehicle-vessel child entries are copied only for their
            // matching special type codes E04, E09 and E07.
            if (StringUtils.equals(specialtype, "E04")) {
                DynamicObjectCollection freights = invoice.getDynamicObjectCollection("freights");
                setFreightsForView(that, model, freights);
            }
            if (StringUtils.equals(specialtype, "E09")) {
                DynamicObjectCollection travelerCollection = invoice.getDynamicObjectCollection("travelers");
                setTravelersForView(that, model, travelerCollection);
            }
            if (StringUtils.equals(specialtype, "E07")) {
                DynamicObjectCollection vesselVehicheCollection = invoice.getDynamicObjectCollection("vehichevesselships");
                setVesselVehicheShipForView(that, model, vesselVehicheCollection);
            }
            // Normal and special blue types map to the AllE normal and AllE special codes; any
            // other type keeps the invoice type copied at the start of the method.
            String invoiceType = (String) invoice.get("invoicetype");
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                model.setValue("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                model.setValue("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            }

            // Purchase special types always end as buyer applications (applicant 1, enteridentity
            // 1), overriding the enteridentity set from the applicant earlier.
            if (InvoiceSpecialType.isPurchaseType(specialtype)) {
                model.setValue("applicant", "1");
                model.setValue("enteridentity", "1");
            }
        }

    }

    /**
     * Maps a paper used car type to the electronic used car type, and a paper vehicle or AllE
     * vehicle normal type to the electronic vehicle normal type; every other code is returned
     * unchanged.
     */
    private static Object convertRedInvoiceType(String invoiceType) {
        if (InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode().equals(invoiceType)) {
            return InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode();
        } else if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType)) {
            return InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode();
        }
        return invoiceType;
    }

    /**
     * beginInit and endInit wrap the row creation so the model treats the values as initial data,
     * and updateView then redraws the travelers grid once; a null or empty collection adds
     * nothing.
     */
    private static void setTravelersForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection travelerCollection) {
        if (null == travelerCollection || travelerCollection.isEmpty()) {
            return;
        }
        that.getView().getModel().beginInit();
        travelerCollection.forEach(travelerObject -> {
            int index = that.getView().getModel().createNewEntryRow("travelers");
            model.setValue("traveler", travelerObject.get("traveler"), index);
            model.setValue("travelercardtype", travelerObject.get("travelercardtype"), index);
            model.setValue("travelercardno", travelerObject.get("travelercardno"), index);
            model.setValue("traveldate", travelerObject.get("traveldate"), index);
            model.setValue("travelerstartplace", travelerObject.get("travelerstartplace"), index);
            model.setValue("travelerendplace", travelerObject.get("travelerendplace"), index);
            model.setValue("travelertransporttype", travelerObject.get("travelertransporttype"), index);
            model.setValue("travelerseatclass", travelerObject.get("travelerseatclass"), index);
            model.setValue("travelerseatclassstr", travelerObject.get("travelerseatclassstr"), index);

        });
        that.getView().getModel().endInit();
        that.getView().updateView("travelers");
    }

    /**
     * Same pattern as the traveler filler, for vehicle and vessel tax rows: rows are created
     * between beginInit and endInit and the grid is redrawn once at the end.
     */
    private static void setVesselVehicheShipForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection vesselVehicheCollection) {
        if (null == vesselVehicheCollection || vesselVehicheCollection.isEmpty()) {
            return;
        }
        that.getView().getModel().beginInit();
        vesselVehicheCollection.forEach(vesselShipObject -> {
            int index = that.getView().getModel().createNewEntryRow("vehichevesselships");
            model.setValue("policyno", vesselShipObject.get("policyno"), index);
            model.setValue("vehiclecode", vesselShipObject.get("vehiclecode"), index);
            model.setValue("periodstartdate", vesselShipObject.get("periodstartdate"), index);
            model.setValue("periodenddate", vesselShipObject.get("periodenddate"), index);
            model.setValue("perioddate", vesselShipObject.get("perioddate"), index);
            model.setValue("shipsno", vesselShipObject.get("shipsno"), index);
            model.setValue("vehiclelateamount", vesselShipObject.get("vehiclelateamount"), index);
            model.setValue("vehiclevesselamount", vesselShipObject.get("vehiclevesselamount"), index);
            model.setValue("vehicletotalamount", vesselShipObject.get("vehicletotalamount"), index);
        });
        that.getView().getModel().endInit();
        that.getView().updateView("vehichevesselships");

    }

    /**
     * Unlike the traveler and vessel fillers, rows are added without beginInit, endInit or
     * updateView; a null or empty collection adds nothing.
     */
    private static void setFreightsForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection freights) {
        if (null == freights || freights.isEmpty()){
            return;
        }
        freights.forEach(freightObj->{
            int index = that.getView().getModel().createNewEntryRow("freights");
            model.setValue("transporttype",freightObj.get("transporttype"),index);
            model.setValue("licenseplate",freightObj.get("licenseplate"),index);
            model.setValue("startplace",freightObj.get("startplace"),index);
            model.setValue("endplace",freightObj.get("endplace"),index);
            model.setValue("transportgoods",freightObj.get("transportgoods"),index);
        });

    }

    /**
     * 红字确认单状态集合：05、06、07、08、09、10
     */
    private static final ImmutableSet<String> invalidConfirmStatus =
            new ImmutableSet.Builder<String>().add("05", "06", "07", "08", "09", "10").build();

    /**
     * 创建待开发票
     *
     * @param redConfirmBill 红字确认单对象
     * @return 待开发票
     */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirmBill) {
        // Returns the pending red invoice for a bill. The vehicle path reuses or creates and saves
        // a sim_vatinvoice_vehicles record; the ordinary path deletes any existing pending invoice
        // and returns a new, unsaved sim_vatinvoice that the caller must save. Both paths run
        // while holding the lock.
        String redConfirmNumber = redConfirmBill.getString("number");
        String sellerTaxNo = redConfirmBill.getString("salertaxno");

        // 申请方为第三方时，使用第三方纳税人识别号
        if (redConfirmBill.getString("applicant").equals("3")) {
            // For a third-party applicant the party tax number replaces the seller tax number in
            // the lock key; a blank party tax number aborts before any lock is taken.
            String thirdPartyTaxNo = redConfirmBill.getString("partytaxno");
            if (StringUtils.isBlank(thirdPartyTaxNo)) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单“%s”对应的第三方纳税人识别号不存在，请先维护。", "RedConfirmBillHelper_19", "imc-sim-service", new Object[0]), redConfirmNumber));
            }
            sellerTaxNo = thirdPartyTaxNo;
        }

        // The key joins tax number and bill number, e.g. T1 and N1 give T1N1, so two bills of the
        // same tax number lock independently.
        String lockKey = sellerTaxNo + redConfirmNumber;
        // try-with-resources releases the distributed lock on every exit, including the early
        // returns and exceptions below.
        try (DLock lock = DLock.create(lockKey)) {
            // 获取锁失败则抛出异常结束
            if (!lock.tryLock(20)) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单“%s”开票中，请稍后重试。", "RedConfirmBillHelper_17", "imc-sim-service", new Object[0]), redConfirmNumber));
            }
            // The cache marker is written with 20 as its lifetime argument and is not removed
            // here, so a second call for the same key within that time is rejected even after the
            // lock is released.
            if (StringUtils.isNotBlank(CacheHelper.get("issueRedConfirmCache" + lockKey))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单“%s”开票中，请稍后重试。", "RedConfirmBillHelper_17", "imc-sim-service", new Object[0]), redConfirmNumber));
            }
            CacheHelper.put("issueRedConfirmCache" + lockKey, lockKey, 20);
            // Vehicle and used car bills become sim_vatinvoice_vehicles records instead of
            // sim_vatinvoice records.
            if (InvoiceUtils.isVehicleInvoice(redConfirmBill.getString("invoicetype"))
                    || InvoiceUtils.isUsedCarInvoice(redConfirmBill.getString("invoicetype"))) {
                // The order number is the bill's order number with a vehicle_ prefix; an existing
                // vehicle invoice found by that order number, or by infocode equal to the bill
                // number, is returned as is.
                String orderNo = "vehicle_" + redConfirmBill.getString("orderno");
                DynamicObject wait = QueryServiceHelper.queryOne("sim_vatinvoice_vehicles", "id", new QFilter("orderno", "=", orderNo).toArray());
                if (wait == null) {
                    wait = QueryServiceHelper.queryOne("sim_vatinvoice_vehicles", "id", new QFilter("infocode", "=", redConfirmBill.getString("number")).toArray());
                }
                if (wait != null) {
                    return BusinessDataServiceHelper.loadSingle(wait.get("id"), "sim_vatinvoice_vehicles");
                }
                DynamicObject newRedInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");

                // The blue vehicle invoice is found by invoice number, narrowed by invoice code
                // only when the bill has one, and all of its properties are loaded so they can be
                // copied into the red invoice.
                QFilter qFilter = new QFilter("invoiceno", "=", redConfirmBill.getString("originalinvoiceno"));
                if (StringUtils.isNotEmpty(redConfirmBill.getString("originalinvoicecode"))) {
                    qFilter.and("invoicecode", "=", redConfirmBill.getString("originalinvoicecode"));
                }
                DynamicObject blueVehicleInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), qFilter.toArray());

                DynamicObjectUtil.copyDynamicObject(blueVehicleInvoice, newRedInvoice);
                newRedInvoice.set("invoicetype", redConfirmBill.getString("invoicetype"));
                newRedInvoice.set("orderno", orderNo);
                newRedInvoice.set("originalinvoicecode", blueVehicleInvoice.getString("invoicecode"));
                newRedInvoice.set("originalinvoiceno", blueVehicleInvoice.getString("invoiceno"));
                newRedInvoice.set("originalissuetime", blueVehicleInvoice.get("issuetime"));
                newRedInvoice.set("infocode", redConfirmBill.getString("number"));
                newRedInvoice.set("govuuid", redConfirmBill.getString("govuuid"));
                // Invoice code, number and status fields are cleared and the issue status set to
                // underway; the blue totals are copied negated, e.g. totalamount 113000 becomes
                // -113000.
                newRedInvoice.set("invoicecode", "");
                newRedInvoice.set("invoiceno", "");
                newRedInvoice.set("createtime", new Date());
                newRedInvoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
                newRedInvoice.set("issuestatus", IssueStatusEnum.underway.getCode());
                newRedInvoice.set("invoicestatus", "");
                newRedInvoice.set("invaliddate", "");
                newRedInvoice.set("invalider", "");
                newRedInvoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBill.get("createorg")));
                newRedInvoice.set("billsource", "2");
                newRedInvoice.set("totalamount", blueVehicleInvoice.getBigDecimal("totalamount").negate());
                newRedInvoice.set("invoiceamount", blueVehicleInvoice.getBigDecimal("invoiceamount").negate());
                newRedInvoice.set("totaltax", blueVehicleInvoice.getBigDecimal("totaltax").negate());

                // buyernation is copied only when the blue seller uses the Lqpt or combined
                // channel and the blue invoice is the electronic vehicle normal type.
                if (EnterpriseHelper.isLqptOrLqptCombineChannel(blueVehicleInvoice.getString("salertaxno"))
                        && InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(blueVehicleInvoice.getString("invoicetype"))) {
                    newRedInvoice.set("buyernation", blueVehicleInvoice.get("buyernation"));
                }

                // This path saves the red vehicle invoice before returning, whereas the
                // sim_vatinvoice path below returns an unsaved object.
                ImcSaveServiceHelper.save(newRedInvoice);
                return newRedInvoice;
            }
            // 已存在待开发票时，校验开票状态后删除，再根据红字确认单重新生成
            DynamicObject waitInvoice = getInvoiceFromRedConfirm(redConfirmBill);
            if (waitInvoice != null) {
                waitInvoice = BusinessDataServiceHelper.loadSingle(waitInvoice.getPkValue(), "sim_vatinvoice");
                logger.info(String.format("redConfirmBillNo:%s,govuuid:%s,orderNo:%s",
                        redConfirmBill.getString("number"),
                        redConfirmBill.getString("govuuid"),
                        waitInvoice.getString("orderno")));
                String issueStatus = waitInvoice.getString("issuestatus");
                if (!IssueStatusEnum.none.getCode().equals(issueStatus)
                        && !IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票状态为“%s”不能“提交开票”。",
                            "RedConfirmBillHelper_0", "imc-sim-service", new Object[0]), IssueStatusEnum.getName(issueStatus)));
                }
                // TX.requiresNew runs the delete in its own transaction; on any error it is marked
                // for rollback and the error is rethrown to the caller.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"), new Object[]{waitInvoice.getPkValue()});
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }

            DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            //复制红字信息表属性赋值给待开票发票
            DynamicObjectUtil.copyDynamicObject(redConfirmBill, invoiceObj, false, true, true);

            // When an older pending invoice existed, its invoice number and issue time are carried
            // over; otherwise both are cleared so nothing copied from the bill remains.
            if (null != waitInvoice) {
                invoiceObj.set("invoiceno", waitInvoice.getString("invoiceno"));
                invoiceObj.set("issuetime", waitInvoice.getDate("issuetime"));
            } else {
                //清除发票号码跟开票日期
                invoiceObj.set("issuetime", null);
                invoiceObj.set("invoiceno", "");
            }
            // The blue invoice is looked up by invoice number alone; it supplies cardtype, and
            // payee and reviewer only where the bill left them blank.
            QFilter qFilter = new QFilter("invoiceno", "=",
                    invoiceObj.getString("originalinvoiceno"));
            String fields = String.join(",", "payee", "reviewer", "cardtype");
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", fields, qFilter.toArray());
            if (blueInvoice != null) {
                invoiceObj.set("cardtype", blueInvoice.get("cardtype"));

                // 收款人
                if (StringUtils.isBlank(invoiceObj.getString("payee"))) {
                    invoiceObj.set("payee", blueInvoice.get("payee"));
                }
                // 复核人
                if (StringUtils.isBlank(invoiceObj.getString("reviewer"))) {
                    invoiceObj.set("reviewer", blueInvoice.get("reviewer"));
                }
            }
            //清除合并标签
            invoiceObj.set("mergelable", "");
            // Issue status starts as none, which is also the state that the replacement check
            // above accepts on a later call.
            invoiceObj.set("issuestatus", IssueStatusEnum.none.getCode());
            DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
            // Item seq is renumbered from 0 in list order, the zero-tax mark is normalised, and a
            // goods name starting with * gets simplegoodsname from the first REGEX_GOODS_NAME
            // match.
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = (DynamicObject) items.get(i);
                item.set("seq", i);
                ZeroTaxMarkUtil.handlerZeroTaxMark(item);
                // 提取简化商品名称
                if (item.getString("goodsname").startsWith("*")) {
                    Matcher matcher = SimpleGoodsNameUtil.REGEX_GOODS_NAME.matcher(item.getString("goodsname"));
                    if (matcher.find()) {
                        item.set("simplegoodsname", matcher.group());
                    }
                }
            }
            // 来源为10时设置比对状态
            invoiceObj.set("contraststatus",
                    "10".equals(redConfirmBill.getString("source")) ? "10" : "");
            //填充红票字段
            invoiceObj.set("infocode", redConfirmBill.getString("number"));
            // infocode, set just above to the bill number, is one of the keys
            // getInvoiceFromRedConfirm uses to find this invoice again.
            invoiceObj.set("createtime", new Date());
            //买方类型
            String source = redConfirmBill.getString("source");
            // Sources 5 and 10 give buyer type 4; every other source gives 0.
            invoiceObj.set("buyertype", ("5".equals(source) || "10".equals(source)) ? "4" : "0");
            invoiceObj.set("issuesource", "");
            invoiceObj.set("issuetype", IssueTypeEnum.red.getValue());

            // orgid starts as the bill's create org; updateRedInvoiceOrg may replace it with the
            // org of a linked match bill or original bill.
            invoiceObj.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBill.get("createorg")));
            updateRedInvoiceOrg(redConfirmBill, invoiceObj);

            invoiceObj.set("taxedtype", TaxedTypeEnum.normal.getValue());
            invoiceObj.set("inventorymark", "0");
            invoiceObj.set("issuewritebackstatus", "0");
            invoiceObj.set("abolishwritebackstatus", "2");
            // datahash is set only for bills created through the ALLE_INVOICE_RED interface code,
            // and then holds that code.
            String interfaceCode = redConfirmBill.getString("interfacecode");
            if (OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode().equals(interfaceCode)) {
                invoiceObj.set("datahash", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
            }
            // The current user id is parsed as a long and stored as the invoicing operator.
            invoiceObj.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
            // The object is passed to IssueInvoiceService.reverseBuyerSellerByPurchase and then
            // returned without being saved.
            IssueInvoiceService.reverseBuyerSellerByPurchase(invoiceObj);
            return invoiceObj;
        }
    }

    /**
     * 根据红字确认单来源设置红票组织
     */
    private static void updateRedInvoiceOrg(DynamicObject redConfirmBill, DynamicObject invoiceObj) {
        // 查询原单据的组织信息
        if ("10".equals(redConfirmBill.getString("source"))) {
            // 匹配组织
            DynamicObject relation = QueryServiceHelper.queryOne("sim_match_inv_relation", "sbillid", new QFilter("tbillid", "=", redConfirmBill.getPkValue()).toArray());
            // Source 10 follows the match relation from this bill to its match bill and takes that
            // bill's org; a missing relation or match bill leaves orgid as it was.
            if (relation == null) {
                return;
            }
            DynamicObject matchBill = QueryServiceHelper.queryOne("sim_match_bill", "org.id", new QFilter("id", "=", relation.get("sbillid")).toArray());
            if (matchBill == null) {
                return;
            }
            invoiceObj.set("orgid", matchBill.get("org.id"));
        } else if ("5".equals(redConfirmBill.getString("source"))) {
            //开票申请组织
            DynamicObject relation = QueryServiceHelper.queryOne("sim_bill_inv_relation", "sbillid",
                    new QFilter("tbillid", "=", redConfirmBill.getPkValue()).toArray());
            // Source 5 follows the bill relation to the original bill, falling back to the archive
            // entity when the live table has no row; if neither has it, orgid is left as it was.
            if (relation == null) {
                return;
            }
            Object billId = relation.get("sbillid");
            DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill", "orgid.id", new QFilter("id", "=", billId).toArray());
            if (bill == null) {
                String tEntityKey = BillArchiveHelper.getArchiveEnetity("sim_original_bill");
                if (StringUtils.isNotBlank(tEntityKey)) {
                    bill = QueryServiceHelper.queryOne(tEntityKey, "orgid.id", new QFilter("id", "=", billId).toArray());
                }
            }
            if (bill == null) {
                return;
            }
            invoiceObj.set("orgid", bill.get("orgid.id"));
            logger.info("updateRedInvoiceOrg 红票设置为开票申请单组织");
        }
    }

    /**
     * 获取申请税号
     */
    @Deprecated
    public static String getApplyTaxNo(DynamicObject redConfirmBill) {
        // Applicant 2 uses the seller tax number; every other applicant value, including a third
        // party, uses the buyer tax number.
        String taxNo;
        if ("2".equals(redConfirmBill.getString("applicant"))) {
            taxNo = redConfirmBill.getString("salertaxno");
        } else {
            taxNo = redConfirmBill.getString("buyertaxno");
        }
        return taxNo;
    }

    /**
     * 获取发票开票人税号
     *
     * @param redConfirm 红字确认单
     * @return 开票人税号
     */
    public static String getIssueTaxNo(DynamicObject redConfirm) {
        // Special type 02 returns the buyer tax number; every other value returns the seller tax
        // number.
        String specialType = redConfirm.getString("specialtype");
        if ("02".equals(specialType)) {
            return redConfirm.getString("buyertaxno");
        }
        return redConfirm.getString("salertaxno");
    }

    /**
     * 根据红字确认单查询待开发票
     *
     * @param redConfirm 红字确认单
     * @return 待开发票
     */
    public static DynamicObject getInvoiceFromRedConfirm(DynamicObject redConfirm) {
        // 查询订单号，用于查询待开发票
        String orderNo = redConfirm.getString("orderno");
        // The first lookup is by order number. The fallback requires the seller tax number, an org
        // mapped to that tax number, the govuuid or else infocode equal to the bill number, and,
        // when an upload date exists, a createtime no earlier than one hour before it, e.g. upload
        // at 10:30 allows invoices created from 09:30 onward.
        DynamicObject wait = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", new QFilter("orderno", "=", orderNo).toArray());
        if (wait != null) {
            return wait;
        }
        // 按销方税号及其对应的组织查找待开发票
        QFilter taxNoFilter = new QFilter("salertaxno", "=", redConfirm.getString("salertaxno"));
        taxNoFilter.and("orgid", "in", new OrgHelper().getOrgIdsByTaxNo(redConfirm.getString("salertaxno")));
        Date uploadDate = redConfirm.getDate("uploaddate");
        if (uploadDate != null) {
            // 只查上传日期前一小时之后创建的发票
            taxNoFilter.and("createtime", ">=",
                    DateUtils.addHour(redConfirm.getDate("uploaddate"), -1));
        }
        String govUuid = redConfirm.getString("govuuid");
        // 查询待开发票：有govUuid的根据govUuid查找
        if (StringUtils.isNotBlank(govUuid)) {
            taxNoFilter.and("govuuid", "=", govUuid);
        } else {
            // 无govUuid，根据infocode查找
            taxNoFilter.and("infocode", "=", redConfirm.getString("number"));
        }
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", taxNoFilter.toArray());
    }

    /**
     * 设置失败原因（最大80个字符）
     *
     * @param redConfirm 红字确认单
     * @param description 失败原因
     */
    public static void setFailReason(DynamicObject redConfirm, String description) {
        // Null or empty descriptions become an empty string; longer text keeps only its first 80
        // characters, so a 100-character message loses its last 20.
        String failReason = (String) StringUtils.defaultIfEmpty(description, "");
        redConfirm.set("failreason", failReason.length() > 80 ? failReason.substring(0, 80) : failReason);
    }

    /**
     * @Description 根据发票生成红票确认单【根据原发票生成红票确认单】
     **/
    public static DynamicObject formatRedConfirm(String billNo, String orderNo, String redReason, DynamicObject invoice, String account) {
        // Builds an unsaved bill for a full red flush of a blue invoice. The invoice must exist,
        // be normal or partly red, and have a positive amount. Items are copied with negated
        // quantities and amounts, discount pairs are merged, and header fields are rewritten for a
        // seller or purchase application with source 4.
        if (invoice == null) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("“原发票”不存在。", "RedConfirmBillHelper_4", "imc-sim-service", new Object[0]));
        } else if (!InvoiceStatus.isNormalInvIncludePartRed(invoice.getString("invoicestatus"))) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("发票状态为“正常”才能提交红字确认单。", "RedConfirmBillHelper_5", "imc-sim-service", new Object[0]));
        } else if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) <= 0) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("发票金额小于等于0，不能申请红字确认单。", "RedConfirmBillHelper_6", "imc-sim-service", new Object[0]));
        }
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObjectUtil.copyDynamicObject(invoice, redConfirm);
        redConfirm.set("remark", null);
        redConfirm.set("issuetime", null);
        if (StringUtils.isNotBlank(account)) {
            redConfirm.set("account", account);
        } else {
            redConfirm.set("account", "");
        }
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        items.clear();
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        // When the blue invoice stores item seq from 0, originseq is shifted by one below so it is
        // 1-based.
        boolean startZero = checkOriginalInvoiceStartZero(invoice.getString("invoicecode"), invoice.getString("invoiceno"));
        for (int i = 0; i < invoiceItems.size(); i++) {
            DynamicObject invoiceItem = (DynamicObject) invoiceItems.get(i);
            String rowtype = invoiceItem.getString("rowtype");
            //过滤两条折扣行 合计为0的 标记为2的折扣行,仅保留一条红字金额为折扣金额的行,将折扣标记改为0
            if ("2".equals(rowtype)) {
                DynamicObject discountItem = (DynamicObject) invoiceItems.get(i + 1);
                if (discountItem.getBigDecimal("amount").add(invoiceItem.getBigDecimal("amount")).compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
            }
            //过滤标记为1的折扣行
            if ("1".equals(rowtype)) {
                continue;
            }
            DynamicObject item = items.addNew();
            DynamicObjectUtil.copyDynamicObject(invoiceItem, item);
            // seq is the position in the blue item list plus one, counting skipped rows, so red
            // rows can have gaps; skipping the first two rows makes the next row seq 3.
            item.set("seq", i + 1);
            item.set("originalinvoiceitemid", invoiceItem.get("id")); // 原发票明细id
            //负数单据的明细对应的原票序号，带零的发票对应的明细序号需加1 处理。
            item.set("originseq", startZero ? invoiceItem.getInt("seq") + 1 : invoiceItem.getInt("seq"));
            //红字数量 金额(不含税金额、税额、价税合计)都应该是负数
            item.set("num", item.getBigDecimal("num").negate());
            // After this the row holds negated amounts, which the discount merge below relies on.
            item.set("amount", item.getBigDecimal("amount").negate());
            item.set("tax", item.getBigDecimal("tax").negate());
            item.set("taxamount", item.getBigDecimal("taxamount").negate());
            // 红冲原因为04时，数量、单价置零
            if ("04".equals(redReason)) {
                // Red reason 04 keeps only amounts on each row, with quantity and both unit prices
                // set to zero.
                item.set("num", BigDecimal.ZERO);
                item.set("unitprice", BigDecimal.ZERO);
                item.set("taxunitprice", BigDecimal.ZERO);
            }
            //如果标记为2的折扣行，则明细金额减去下一行的折扣额，标记改为0
            if ("2".equals(rowtype)) {
                // The row amounts are already negative, so subtracting the discount row's negative
                // amount reduces the size: -100 minus -10 gives -90. Unit prices are recomputed
                // only when the quantity is not zero, so reason 04 rows keep their zero prices.
                item.set("rowtype", "0");
                DynamicObject discountItem = (DynamicObject) invoiceItems.get(i + 1);
                item.set("amount", item.getBigDecimal("amount").subtract(discountItem.getBigDecimal("amount")));
                item.set("tax", item.getBigDecimal("tax").subtract(discountItem.getBigDecimal("tax")));
                item.set("taxamount", item.getBigDecimal("taxamount").subtract(discountItem.getBigDecimal("taxamount")));
                // 重新计算单价
                if (!MathUtils.isNullOrZero(item.getBigDecimal("num"))) {
                    item.set("unitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("amount"), item.getBigDecimal("num"), Boolean.TRUE));
                    item.set("taxunitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("taxamount"), item.getBigDecimal("num"), Boolean.TRUE));
                }
            }
            // 全电选取的是过路过桥类型的发票，单据行需要生成过路过桥信息
            if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_TOLL.getCode().equals(invoice.getString("specialtype"))) {
                // For the AllE toll special type, quantity, prices, unit and specification are
                // cleared and the plate, vehicle type and travel dates are taken from the blue row
                // instead.
                item.set("specification", null);
                item.set("unit", null);
                item.set("taxunitprice", null);
                item.set("unitprice", null);
                item.set("num", null);
                item.set("vehplate", invoiceItem.getString("vehplate"));
                item.set("vehicletypecode", invoiceItem.getString("vehicletypecode"));
                item.set("vehicletypename", invoiceItem.getString("vehicletypename"));
                item.set("startdate", invoiceItem.getDate("startdate"));
                item.set("enddate", invoiceItem.getDate("enddate"));
            }
        }
        //生成红字发票都应该是负数
        redConfirm.set("invoiceamount", redConfirm.getBigDecimal("invoiceamount").negate());
        // Header totals were copied from the blue invoice and are negated here, matching the
        // negated rows.
        redConfirm.set("totaltax", redConfirm.getBigDecimal("totaltax").negate());// 合计税额
        redConfirm.set("totalamount", redConfirm.getBigDecimal("totalamount").negate()); //合计金额
        // Data, use and create org are all the blue invoice's org, which createWaitInvoice later
        // reads through createorg.
        redConfirm.set("org", invoice.get("orgid")); // 数据所属组织=原发票的使用组织
        redConfirm.set("useorg", invoice.get("orgid")); //使用组织=原发票的使用组织
        redConfirm.set("createorg", invoice.get("orgid")); //创建组织=原发票的使用组织
        redConfirm.set("ctrlstrategy", "7"); // 控制策略
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode()); // 开票状态
        redConfirm.set("originalinvoiceno", invoice.get("invoiceno")); // 原发票号码
        redConfirm.set("originalinvoicecode", invoice.get("invoicecode")); // 原发票代码
        redConfirm.set("invoiceno", ""); // 红字发票号码置空
        redConfirm.set("originalissuetime", invoice.get("issuetime")); // 蓝票开票时间
        String originalInvoiceType = invoice.getString("invoicetype");
        redConfirm.set("originalinvoicetype", originalInvoiceType); // 原发票类型
        redConfirm.set("originalinvoiceamount", invoice.get("invoiceamount")); //带出原发票价税合计
        redConfirm.set("originaltotaltax", invoice.get("totaltax")); //带出原发票合计税额
        //蓝票类型转换为对应的全电票类型
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));
        // Order number and bill number override the copied values only when the caller passes
        // non-empty ones.
        if (StringUtils.isNotEmpty(orderNo)) {
            redConfirm.set("orderno", orderNo);
        }
        if (StringUtils.isNotEmpty(billNo)) {
            redConfirm.set("billno", billNo);
        }
        String specialtype = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(invoice.getString("specialtype"));
        redConfirm.set("specialtype", specialtype);
        redConfirm.set("systemsource", invoice.getString("systemsource"));
        redConfirm.set("uploadstatus", "0");
        // Purchase special types are applied for by the buyer as BUYERNODEDUCTED with
        // enteridentity 1; all others by the seller with enteridentity 0.
        if (InvoiceSpecialType.isPurchaseType(specialtype)) {
            //收票方视角，申请方为进项抵扣不同意的购方
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
            redConfirm.set("enteridentity", "1");
        } else {
            // 销方视角，红票申请方为销方
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            redConfirm.set("enteridentity", "0");
        }
        redConfirm.set("redreason", redReason);
        redConfirm.set("source", "4"); // 来源
        redConfirm.set("returnstatus", "2");
        // The status is derived from the table name and the source just set, so it follows source
        // 4.
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId()); // 创建人
        if (null != invoice.getString("buyertelno")) {
            redConfirm.set("buyeraddr", invoice.getString("buyeraddr") + invoice.getString("buyertelno"));//购方地址
        }
        // 填充购销方信息
        setBuyerAndSalerInfo(redConfirm, invoice);
        return redConfirm;
    }

    /**
     * @Description 创建红字确认单
     **/
    public static DynamicObject createRedConfirmByBlue(BillVo bill, String orderNo, DynamicObject blueInvoiceObj, Boolean isPartRed, Boolean issueInvoice) {
        // Checks a business bill against its blue invoice and saves a red confirmation bill for
        // it. A full flush must match the blue amount and tax exactly; a partial flush must pass
        // header, row and amount checks, with all problems reported in one exception. When
        // issueInvoice is false the saved bill is submitted at once and deleted again if
        // submission fails.
        if (null == blueInvoiceObj) {
            String msg = ResManager.loadKDString("未查询到“原蓝票信息”。", "RedConfirmBillHelper_16", "imc-sim-service", new Object[0]);
            throw new MsgException(ErrorType.FAIL.getCode(), msg);
        }
        List<BillDetailVo> billDetailVos = bill.getBillDetail();
        Map<Integer, DynamicObject> invoiceDetailSeqMap = new HashMap<>(billDetailVos.size());
        // The hint telling the user to create the red bill first is appended to the mismatch
        // message, and is cleared when the blue value is smaller than the bill's.
        String errmsg = ResManager.loadKDString("请先生成“红字确认单”，再将“红字确认单编号”关联填写到“开票申请单”后下推“开票”。", "RedConfirmBillHelper_9", "imc-sim-service", new Object[0]);
        if (!isPartRed) {
            //整票冲红，红票负数金额和蓝票金额不一致不让生成
            if (blueInvoiceObj.getBigDecimal("invoiceamount").compareTo(bill.getTotalAmount().abs()) != 0) {
                if (blueInvoiceObj.getBigDecimal("invoiceamount").compareTo((bill.getTotalAmount()).abs()) < 0) {
                    errmsg = "";
                }
                throw new MsgException(ErrorType.FAIL.getCode(),
                        String.format(ResManager.loadKDString("原蓝票生成红字确认单失败，单据金额与原蓝票金额不一致，单据金额[%1$s]，原蓝票金额[%2$s]。%3$s", "RedConfirmBillHelper_10", "imc-sim-service", new Object[0])
                                , bill.getTotalAmount().setScale(2, BigDecimal.ROUND_HALF_UP),
                                blueInvoiceObj.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP), errmsg));
            }
            if (blueInvoiceObj.getBigDecimal("totaltax").compareTo((bill.getTotalTaxAmount()).abs()) != 0) {
                if (blueInvoiceObj.getBigDecimal("totaltax").compareTo((bill.getTotalTaxAmount()).abs()) < 0) {
                    errmsg = "";
                }
                throw new MsgException(ErrorType.FAIL.getCode(),
                        String.format(ResManager.loadKDString("原蓝票生成红字确认单失败，单据金额与原蓝票税额不一致，单据税额[%1$s]，原蓝票税额[%2$s]。%3$s", "RedConfirmBillHelper_11", "imc-sim-service", new Object[0])
                                , bill.getTotalTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP),
                                blueInvoiceObj.getBigDecimal("totaltax").setScale(2, BigDecimal.ROUND_HALF_UP), errmsg));
            }
        } else {
            //部分冲红，蓝票金额要大于单据金额
            invoiceDetailSeqMap = getInvoiceDetailSeqMap(blueInvoiceObj);
            StringBuilder errorBuilder = new StringBuilder();
            checkRedBlueHeader(bill, blueInvoiceObj, errorBuilder);
            for (BillDetailVo billDetailVo : billDetailVos) {
                Integer originalSeq = billDetailVo.getOriginalSeq();
                // A missing or non-positive blue row number stops validation at once instead of
                // being collected with the other errors.
                if (null == originalSeq || originalSeq < 1) {
                    throw new MsgException(ErrorType.FAIL.getCode(), ResManager.loadKDString("部分红冲场景下，负数单据明细对应的“原蓝票序号”不能为空，且应从1开始，请检查。", "RedConfirmBillHelper_13", "imc-sim-service", new Object[0]));
                }
                // 判断明细金额是否超过原蓝票明细金额
                DynamicObject invoiceItem = invoiceDetailSeqMap.get(originalSeq);
                if (null == invoiceItem) {
                    //判断是否存在该蓝票明细
                    errorBuilder.append(ResManager.loadKDString("原蓝票不存在序号为“%s”的明细行。", "RedConfirmBillHelper_14", "imc-sim-service", new Object[]{originalSeq})).append("\n");
                } else {
                    //校验红蓝明细
                    checkRedBlueDetails(billDetailVo, invoiceItem, errorBuilder);
                    // The absolute row amount and tax amount of the bill row must not exceed the
                    // blue row's amount and taxamount.
                    if (billDetailVo.getAmount().abs().compareTo(invoiceItem.getBigDecimal("amount")) > 0 || billDetailVo.getTaxAmount().abs().compareTo(invoiceItem.getBigDecimal("taxamount")) > 0) {
                        errorBuilder.append(ResManager.loadKDString("明细行%s的红冲金额大于原蓝票明细行金额，请检查。", "RedConfirmBillHelper_15", "imc-sim-service", new Object[]{originalSeq})).append("\n");
                    }
                }
            }
            // Header and row problems are collected first and thrown together as one MsgException,
            // one per line.
            if (errorBuilder.length() > 0) {
                throw new MsgException(ErrorType.FAIL.getCode(), errorBuilder.toString());
            }
        }
        // A blank red reason defaults to the INVOICE_ERR bill code before validation, so only a
        // non-blank unknown code is rejected.
        if (StringUtils.isBlank(bill.getRedReason())) {
            // 如果没有传输红冲原因，默认给一个
            bill.setRedReason(RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
        }
        if (Arrays.stream(RedConfirmBillRedReasonEnum.values()).noneMatch(redConfirmBillRedReasonEnum -> redConfirmBillRedReasonEnum.getBillCode().equals(bill.getRedReason()))) {
            throw new MsgException(ErrorType.FAIL.getCode(), ResManager.loadKDString("红冲原因填写错误。", "RedConfirmBillHelper_12", "imc-sim-service", new Object[0]));
        }
        logger.info(String.format("红冲原因为：%s", bill.getRedReason()));
        DynamicObject redConfirmObj = null;
        //根据部分红冲还是整票冲红场景分别组装红字确认单
        if (isPartRed) {
            // A partial flush builds rows from the bill's details through formatBillVoConfirm; a
            // full flush copies all blue rows through formatRedConfirm with the reason converted
            // from bill code to code.
            redConfirmObj = RedConfirmBillHelper.formatBillVoConfirm(bill, orderNo, blueInvoiceObj, invoiceDetailSeqMap);
        } else {
            redConfirmObj = RedConfirmBillHelper.formatRedConfirm(bill.getBillNo(), orderNo,
                    RedConfirmBillRedReasonEnum.getCodeByBillCode(bill.getRedReason()), blueInvoiceObj, bill.getAccount());
        }
        // 获取原发票关联的原始单据
        DynamicObject bill_inv_relation = BusinessDataServiceHelper.loadSingle("sim_bill_inv_relation", "sbillid", new QFilter("tbillid", "=", blueInvoiceObj.getPkValue()).toArray());
        if (bill_inv_relation != null) {
            //获取原始单据的购方红票邮箱 存储到红字确认单
            DynamicObject original_bill = BusinessDataServiceHelper.loadSingle("sim_original_bill", "buyerredemail", new QFilter("id", "=", bill_inv_relation.get("sbillid")).toArray());
            if (original_bill != null) {
                redConfirmObj.set("buyerredemail", original_bill.getString("buyerredemail"));
            }
        }
        // 农副产品 申请方为进项抵扣不同意
        if (SpecialTypeEnum.PURCHASE_OF_AGRICULTURAL_PRODUCTS_02.getValue().equals(blueInvoiceObj.getString("specialtype"))) {
            // Agricultural-product purchase invoices always apply as BUYERNODEDUCTED, even after
            // the builder set it.
            redConfirmObj.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
        }
        // 保存红字确认单
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                "sim_red_confirm_bill",
                new DynamicObject[]{redConfirmObj},
                null);
        // A failed save throws before any submission, so no upload is attempted for an unsaved
        // bill.
        if (!operationResult.isSuccess()) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
        }
        // submit returns null on success; any other result deletes the just-saved bill and
        // rethrows the error with its code and message.
        if (!issueInvoice) {
            // 不需要开票，提交红字确认单，如果提交失败，则清除红字确认单数据
            ApiResult apiResult = submit(redConfirmObj);
            if (null != apiResult) {
                // 删除红字确认单
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"), new Object[]{redConfirmObj.getPkValue()});
                logger.info(String.format("申请红字确认单返回：%s", JSON.toJSONString(apiResult)));
                throw new MsgException(apiResult.getErrorCode(), String.format(ResManager.loadKDString("原蓝票红冲生成红字确认单出错：%s。", "RedConfirmBillHelper_8", "imc-sim-service", new Object[0]), apiResult.getMessage()));
            }
        }
        return redConfirmObj;
    }

    /**
     * Appends one line per mismatch of special type, seller tax number and name, buyer name and
     * buyer tax number; the caller throws once the builder is non-empty.
     */
    private static void checkRedBlueHeader(BillVo redInvoiceObj, DynamicObject blueInvoiceObj, StringBuilder errorMsg) {
        // 特殊票种
        if (!redInvoiceObj.getSpecialType().equals(blueInvoiceObj.getString("specialtype"))) {
            errorMsg.append(ResManager.loadKDString("待冲数据的“特殊票种”与原蓝票不一致，请核实后提交。",
                    "RedConfirmBillHelper_121", "imc-sim-service", new Object[0]))
                    .append("\n");
        }

        // 销方税号
        if (!redInvoiceObj.getSellerTaxpayerId().equals(blueInvoiceObj.getString("salertaxno"))) {
            errorMsg.append(ResManager.loadKDString("待冲数据的“销方税号”与原蓝票不一致，请核实后提交。",
                    "RedConfirmBillHelper_122", "imc-sim-service", new Object[0]))
                    .append("\n");
        }
        // 销方名称
        if (!redInvoiceObj.getSellerName().equals(blueInvoiceObj.getString("salername"))) {
            errorMsg.append(ResManager.loadKDString("待冲数据的“销方名称”与原蓝票不一致，请核实后提交。", "RedConfirmBillHelper_123",
                    "imc-sim-service", new Object[0]))
                    .append("\n");
        }
        //购方名称
        if (!redInvoiceObj.getBuyerName().equals(blueInvoiceObj.getString("buyername"))) {
            errorMsg.append(ResManager.loadKDString("待冲数据的“购方名称”与原蓝票不一致，请核实后提交。", "RedConfirmBillHelper_124",
                    "imc-sim-service", new Object[0]))
                    .append("\n");
        }
        //购方税号
        if (!redInvoiceObj.getBuyerTaxpayerId().equals(blueInvoiceObj.getString("buyertaxno"))) {
            errorMsg.append(ResManager.loadKDString("待冲数据的“购方税号”与原蓝票不一致，请核实后提交。", "RedConfirmBillHelper_125",
                    "imc-sim-service", new Object[0]))
                    .append("\n");
        }
    }

    /**
     * The leading *short name* prefix is stripped from both names before comparing, so *Food*Apple
     * and *Fruit*Apple both compare as Apple. Row numbers in messages are the bill's row number
     * plus one.
     */
    private static void checkRedBlueDetails(BillDetailVo redInvoicedetail, DynamicObject blueInvoicedetail, StringBuilder errorMsg) {
        String redInvoiceGoodsName = redInvoicedetail.getGoodsName().replaceAll("^\\*[A-Za-z0-9、\\u4E00-\\u9FA5]+\\*", "");
        String blueInvoiceGoodsName = blueInvoicedetail.getString("goodsname").replaceAll("^\\*[A-Za-z0-9、\\u4E00-\\u9FA5]+\\*", "");
        //商品名称
        if (!redInvoiceGoodsName.equals(blueInvoiceGoodsName)) {
            errorMsg.append(ResManager.loadKDString("第%1$s行待红冲明细与原蓝票第%2$s行的“商品名称” %3$s不一致，请核实后提交。", "RedConfirmBillHelper_126", "imc-sim-service", new Object[]{redInvoicedetail.getDetailRowNo() + 1, redInvoicedetail.getOriginalSeq(), blueInvoiceGoodsName}))
                    .append("\n");
        }
        //税率
        if (!redInvoicedetail.getTaxRate().equals(blueInvoicedetail.getString("taxrate"))) {
            errorMsg.append(ResManager.loadKDString("第%1$s行待红冲明细与原蓝票第%2$s行的“税率” %3$s不一致，请核实后提交。", "RedConfirmBillHelper_127", "imc-sim-service", new Object[]{redInvoicedetail.getDetailRowNo() + 1, redInvoicedetail.getOriginalSeq(), blueInvoicedetail.getString("taxrate")}))
                    .append("\n");
        }
        //税收分类编码
        if (!redInvoicedetail.getRevenueCode().equals(blueInvoicedetail.getString("goodscode"))) {
            errorMsg.append(ResManager.loadKDString("第%1$s行待红冲明细与原蓝票第%2$s行的“税收分类编码” %3$s不一致，请核实后提交。", "RedConfirmBillHelper_128", "imc-sim-service", new Object[]{redInvoicedetail.getDetailRowNo() + 1, redInvoicedetail.getOriginalSeq(), blueInvoicedetail.getString("goodscode")}))
                    .append("\n");
        }
        //规格型号
        if (!redInvoicedetail.getSpecification().equals(blueInvoicedetail.getString("specification"))) {
            errorMsg.append(ResManager.loadKDString("第%1$s行待红冲明细与原蓝票第%2$s行的“规格型号” %3$s不一致，请核实后提交。", "RedConfirmBillHelper_129", "imc-sim-service", new Object[]{redInvoicedetail.getDetailRowNo() + 1, redInvoicedetail.getOriginalSeq(), blueInvoicedetail.getString("specification")}))
                    .append("\n");
        }
        //计量单位
        if (!redInvoicedetail.getUnits().equals(blueInvoicedetail.getString("unit"))) {
            errorMsg.append(ResManager.loadKDString("第%1$s行待红冲明细与原蓝票第%2$s行的“计量单位” %3$s不一致，请核实后提交。", "RedConfirmBillHelper_130", "imc-sim-service", new Object[]{redInvoicedetail.getDetailRowNo() + 1, redInvoicedetail.getOriginalSeq(), blueInvoicedetail.getString("unit")}))
                    .append("\n");
        }


    }

    /**
     * A query checks whether this invoice has an item with seq 0; if so every key is seq plus one,
     * so seqs 0, 1, 2 become keys 1, 2, 3, and otherwise seqs are used as they are.
     */
    public static Map<Integer, DynamicObject> getInvoiceDetailSeqMap(DynamicObject blueInvoiceObj) {
        DynamicObjectCollection itemsColl = blueInvoiceObj.getDynamicObjectCollection("items");
        Map<Integer, DynamicObject> itemMap = new HashMap<>(itemsColl.size());
        QFilter filter = new QFilter("id", "=", blueInvoiceObj.getLong("id"));
        filter.and("items.seq", "=", 0);
        // 明细序号从0开始时统一加1
        boolean isStartFromZero = QueryServiceHelper.exists("sim_vatinvoice", filter.toArray());
        for (DynamicObject obj : itemsColl) {
            if (isStartFromZero) {
                itemMap.put(obj.getInt("seq") + 1, obj);
            } else {
                itemMap.put(obj.getInt("seq"), obj);
            }

        }
        return itemMap;
    }

    /**
     * Runs the afterconfimstatusupdate operation on sim_vatinvoice with the collected red bill
     * ids; an empty list runs nothing, and any failure is logged rather than propagated.
     */
    private void invokeConfirmBillStatusUpdate(List<Long> confirmStatusUpdateConfirmList) {
        try {
            if (confirmStatusUpdateConfirmList.size() > 0) {
                OperationServiceHelper.executeOperate("afterconfimstatusupdate", "sim_vatinvoice",
                    confirmStatusUpdateConfirmList.toArray(), null);
            }
        } catch (Exception e) {
            logger.error("afterconfimstatusupdateFail:" + e.getMessage(), e);
        }
    }

    //构造表头
    private DynamicObject buildRedConfirmMainData(AllEleRedConfirmDownLoadRequestDTO request, AllEleRedConfirmDownLoadResponseDTO datum, DynamicObject org1) {
        // Builds a new, unsaved bill from one downloaded record. The query identity is stored on
        // the record as the applicant code before the bean copy, so the copy carries it over.
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        //当前是否为销方
        if ("0".equals(request.getIdentity())) {
            datum.setIdentity(RedInfoConstant.ApplicantEnum.SALER.getCode());
        } else if ("1".equals(request.getIdentity())) {
            datum.setIdentity(RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
        }
        DynamicObjectUtil.bean2DynamicObject(datum, redConfirm);
        // Each date is parsed only when the downloaded text is not blank, so missing dates leave
        // the fields empty.
        if (StringUtils.isNotBlank(datum.getRedConfirmEnterDate())) {
            redConfirm.set("uploaddate", DateUtils.handleDate(datum.getRedConfirmEnterDate()));
        }
        if (StringUtils.isNotBlank(datum.getBlueInvoiceDate())) {
            redConfirm.set("originalissuetime", DateUtils.handleDate(datum.getBlueInvoiceDate()));
        }
        if (StringUtils.isNotBlank(datum.getConfirmDate())) {
            redConfirm.set("confirmdate", DateUtils.handleDate(datum.getConfirmDate()));
        }
        // With no buyer property, a buyer name longer than 4 characters counts as an organisation
        // (0) and a shorter one as an individual (1).
        if (StringUtils.isBlank(redConfirm.getString("buyerproperty")) && StringUtils.isNotBlank(datum.getBuyerName())) {
            redConfirm.set("buyerproperty", datum.getBuyerName().length() > 4 ? "0" : "1");
        }
        if (StringUtils.isBlank(datum.getSpecialType())) {
            redConfirm.set("specialtype", "00");
        }

        redConfirm.set("ctrlstrategy", "7");
        String invoiceNo = redConfirm.getString("invoiceno");
        // A record without a red invoice number is not yet issued (2); one with a number is issued
        // (0) with its red invoice date. For automatic business downloads the number is cleared
        // again for a seller identity, and for a buyer identity when both enterprises exist.
        if (StringUtils.isBlank(invoiceNo)) {
            redConfirm.set("issuestatus", "2");
        } else {
            redConfirm.set("issuestatus", "0");
            redConfirm.set("issuetime", DateUtils.handleDate(datum.getRedInvoiceDate()));

            if (request.isFromAutoBusiness()) {
                if ("0".equals(request.getIdentity())) {
                    redConfirm.set("issuestatus", "2");
                    redConfirm.set("invoiceno", null);
                    redConfirm.set("issuetime", null);
                    datum.setIdentity(RedInfoConstant.ApplicantEnum.SALER.getCode());
                } else {
                    boolean isBothExist = InvoiceUtils.isBothEpExist(redConfirm);
                    if (isBothExist) {
                        redConfirm.set("issuestatus", "2");
                        redConfirm.set("invoiceno", null);
                        redConfirm.set("issuetime", null);
                    }
                }
            }
        }

        // Downloaded bills are already uploaded (1) with source 2; source 2 is also the key passed
        // to the status lookup below.
        redConfirm.set("salertaxno", datum.getSalerTaxNo());
        redConfirm.set("uploadstatus", "1");
        redConfirm.set("source", "2");
        redConfirm.set("returnstatus", "2");
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        // For the Lqpt channel a non-zero org id supplies the red drawer from the drawer strategy;
        // any exception is logged and the copied drawer kept.
        if (EnterpriseHelper.isLqptChannel(datum.getSalerTaxNo())) {
            try {
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org1);
                if (0L != orgId) {
                    DrawerInfo drawerInfo = DrawerStrategyHelper.getLeQiRedDrawerInfo(orgId);
                    if (StringUtils.isNotEmpty(drawerInfo.getDrawer())) {
                        redConfirm.set("drawer", drawerInfo.getDrawer());
                    }
                }
            } catch (Exception ex) {
                logger.error("LeQi Set Drawer Error", ex);
            }
        }

        // The org object passed in carries only its id, which is enough for these reference
        // fields.
        redConfirm.set("org", org1);
        redConfirm.set("createorg", org1);
        //使用组织
        redConfirm.set("useorg", org1);
        // The downloaded original type is a base code, converted to the local type code; special
        // or AllE special originals give the AllE special red type, all others the AllE normal
        // type.
        String originalInvoiceType = InvoiceType.getInvoiceTypeCodeByBaseCode(redConfirm.getString("originalinvoicetype"));
        redConfirm.set("originalinvoicetype", originalInvoiceType);
        //判定是全电普票还是专票
        if (InvoiceUtils.isSpecialInvoice(originalInvoiceType) || InvoiceUtils.isAllESpecialInvoice(originalInvoiceType)) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        } else {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }
        // A downloaded third-party tax number makes the bill a third-party application with the
        // electronic used car type, overriding the type chosen above.
        if (StringUtils.isNotBlank(datum.getThirdPartyTaxNo())) {
            redConfirm.set("applicant", "3");
            redConfirm.set("invoicetype", InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode());
        }
        // 新增订单号
        redConfirm.set("orderno", UUID.next());

        redConfirm.set("hsbz", "0");
        // The total is recomputed from the downloaded amount and tax, e.g. -100 plus -13 gives
        // -113.
        redConfirm.set("totalamount", redConfirm.getBigDecimal("invoiceamount").add(redConfirm.getBigDecimal("totaltax")));
        String billStatus = BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "2");
        redConfirm.set("status", billStatus);
        if ("Y".equals(datum.getGoodsNameIsSame())) {
            redConfirm.set("goodsnamesame", "Y");
        } else {
            redConfirm.set("goodsnamesame", "N");
        }
        String originalInvoiceCode = redConfirm.getString("originalinvoicecode");
        String originalInvoiceNo = redConfirm.getString("originalinvoiceno");
        // When the original invoice number is known, the local blue invoice supplies the system
        // source and, for the Lqpt channel, the buyer and seller details.
        if (!StringUtils.isBlank(originalInvoiceNo)) {
            //查询原蓝票
            QFilter[] invoiceFilters = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray();
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "buyertaxno", "buyername", "salertaxno", "salername", "buyeraddr", "buyertelno", "buyerbank", "buyerbankacc", "saleraddr", "salertelno", "salerbank", "salerbankacc", "systemsource"), invoiceFilters);
            redconfirmSetSetSystemSource(redConfirm, blueInvoice);
            if (EnterpriseHelper.isLqptChannel(datum.getSalerTaxNo())) {
                setBuyerAndSalerInfo(redConfirm, blueInvoice);
            }
        }
        //先获取蓝票的所有分录序号和id的映射关系
        Map<Integer, Long> originalSeqItemIdMap = getOriginalSeqItemIdMap(redConfirm);
        //获取明细
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        // Whether the red type is AllE is passed to calTaxUnitPrice for every row.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(redConfirm.getString("invoicetype"));
        // Each row becomes a normal row with taxamount equal to amount plus tax, a tax-inclusive
        // unit price derived from the unit price and rate, and, when originseq is not zero and the
        // map knows it, the blue row id.
        for (DynamicObject item : items) {
            //设置行性质默认为正常
            item.set("rowtype", "0");
            //设置价税合计和含税单价
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
            item.set("taxunitprice", PriceHelper.calTaxUnitPrice(item.getBigDecimal("unitprice"),
                item.getBigDecimal("taxrate"), isAllEle));
            //根据明细的originseq设置 原蓝字明细行id
            int originalSeq = item.getInt("originseq");
            if (originalSeq != 0) {
                Long originalInvoiceItemId = originalSeqItemIdMap.get(originalSeq);
                if (originalInvoiceItemId != null && originalInvoiceItemId != 0) {
                    item.set("originalinvoiceitemid", originalInvoiceItemId);
                }
            }
        }
        // isNewAdd true lets the helper clear the red invoice number for a seller identity, or for
        // a buyer identity when both enterprises exist.
        updateRedInvoiceNoAndIssueStatus(request, redConfirm, datum, true);
        return redConfirm;
    }

    /**
     * 设置原蓝票明细序号和id的映射关系
     *
     * @param redConfirm
     * @return <原蓝票明细序号，原蓝票明细id>
     */
    private Map<Integer, Long> getOriginalSeqItemIdMap(DynamicObject redConfirm) {
        // Any failure, a blank original number or a blue invoice with no rows gives an empty map,
        // so the rows simply get no blue item id.
        try {
            String originalInvoiceCode = redConfirm.getString("originalinvoicecode");
            String originalInvoiceNo = redConfirm.getString("originalinvoiceno");
            if (StringUtils.isBlank(originalInvoiceNo)) {
                return new HashMap<>(1);
            }
            DynamicObjectCollection itemId = QueryServiceHelper.query("sim_vatinvoice",
                    String.join(",", "items.seq as seq", "items.id as id"),
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray());
            if (CollectionUtils.isEmpty(itemId)) {
                return new HashMap<>(1);
            }
            return RedConfirmOriginalSeqHelper.getOriginalSeqItemIdMap(itemId);
        } catch (Exception e) {
            logger.error("获取发票原蓝票明细序号失败" + e.getMessage(), e);
            return new HashMap<>(1);
        }
    }

    /**
     * 特殊票种E05、E06时设置明细的单位
     *
     * @param redConfirmBill
     * @param request
     */
    private static void buildSpecialType(DynamicObject redConfirmBill, RedConfirmBillApplyRequest request) {

        // The first row's unit becomes the bill's area unit when one is set. For E05 and E06, rows
        // are then paired by position with the blue invoice's estatesales rows, and each non-empty
        // saleunit overrides the row's unit, including the first row's.
        RedConfirmBillItem firstItem = request.getHzqrdmxList().get(0);
        String specialType = redConfirmBill.getString("specialtype");
        DynamicObject blueInvoice;
        switch (specialType) {
            case "E05":
            case "E06": {
                blueInvoice = BusinessDataServiceHelper.loadSingle(
                        "sim_vatinvoice",
                        InvoiceQueryUtil.getInvoiceByCodeAndNo(request.getLzfpdm(), request.getLzfphm()).toArray());
                if (StringUtils.isNotEmpty(redConfirmBill.getString("areaunit"))) {
                    firstItem.setDw(redConfirmBill.getString("areaunit"));
                }
                if (blueInvoice != null) {
                    DynamicObjectCollection estatesales = blueInvoice.getDynamicObjectCollection("estatesales");
                    if (!estatesales.isEmpty()) {
                        int estateXh = 0;
                        for (int i = 0; i < request.getHzqrdmxList().size(); i++) {
                            if (StringUtils.isNotEmpty(estatesales.get(estateXh).getString("saleunit"))) {
                                request.getHzqrdmxList().get(i).setDw(estatesales.get(estateXh).getString("saleunit"));
                            }
                            estateXh++;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 通过乐企查询红字确认单列表
     *
     * @param request
     * @return
     */
    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        // A failed Lqpt response becomes a MsgException carrying the channel's description; a
        // success returns the list data cast to the head response.
        LqptService lqptService = new LqptService();
        LqptResponse loc = lqptService.send(request);
        if (loc.success()) {
            RedConfirmDownloadHeadResponse data = (RedConfirmDownloadHeadResponse) loc.getData();
            logger.info("乐企返回查询的红字确认单信息为：{}", JSON.toJSONString(data));
            return data;
        } else {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(ResManager.loadKDString("查询“数电票红字确认单”列表信息失败：%s。", "RedConfirmBillHelper_1", "imc-sim-service", new Object[0]), loc.getDescription()));
        }
    }

    /**
     * 访问乐企查询红字确认单明细信息
     */
    public static RedConfirmDetailResponse queryRedConfirmDetailByLq(RedConfirmDetailRequest request) {
        // 查询明细信息
        LqptResponse response = new LqptService().send(request);
        // Same pattern as the list query: failure becomes a MsgException with the description,
        // success returns the cast detail data.
        if (response.success()) {
            RedConfirmDetailResponse data = (RedConfirmDetailResponse) response.getData();
            logger.info("乐企返回查询的红字确认单信息为：{}", JSON.toJSONString(data));
            return data;
        }
        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                String.format(ResManager.loadKDString("查询“数电票红字确认单”明细信息失败：%s。",
                        "RedConfirmBillHelper_2", "imc-sim-service"),
                        response.getDescription()));
    }

    /**
     * 转换为乐企下载请求
     */
    public static RedConfirmDownloadHeadRequest formatLqRequest(AllEleRedConfirmDownLoadRequestDTO requestDTO, SaleInfo saleInfo) {
        // Delegates unchanged to RedConfirmDownloadHelper.
        return RedConfirmDownloadHelper.formatLqRequest(requestDTO, saleInfo);
    }


    /**
     * 转换乐企响应数据对象
     */
    public static AllEleRedConfirmDownLoadResponseDTO parseDownloadResponse(RedConfirmDetailResponse data) {
        // Copies the Lqpt detail fields onto the download DTO used by download; the Lqpt special
        // type code is converted once and stored as both the special type and the original special
        // type.
        AllEleRedConfirmDownLoadResponseDTO result = new AllEleRedConfirmDownLoadResponseDTO();

        result.setGovRedConfirmBillUuid(data.getUuid());
        result.setRedConfirmBillNo(data.getHzfpxxqrdbh());
        result.setEnterIdentity(data.getLrfsf());
        result.setSalerTaxNo(data.getXsfnsrsbh());
        result.setSalerName(data.getXsfmc());
        result.setBuyerName(data.getGmfmc());
        result.setBuyerTaxNo(data.getGmfnsrsbh());
        result.setBlueInvoiceCode(data.getLzfpdm());
        result.setBlueInvoiceNo(data.getLzfphm());
        result.setBlueInvoiceDate(data.getLzkprq());
        result.setBlueInvoiceAmount(data.getLzhjje());
        result.setBlueTaxAmount(data.getLzhjse());
        result.setRedInvoiceAmount(data.getHzcxje());
        result.setRedTaxAmount(data.getHzcxse());
        result.setRedReason(data.getChyyDm());
        result.setRedConfirmBillStatus(data.getHzqrxxztDm());
        result.setRedConfirmEnterDate(data.getLrrq());
        result.setRedInvoiceNo(data.getHzfphm());

        result.setRedInvoiceDate(data.getHzkprq());
        //特殊票种
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(data.getLzfpTdyslxDm());
        result.setSpecialType(specialType);
        result.setOriginalSpecialType(specialType);

        //确认日期
        result.setConfirmDate(data.getQrrq());
        result.setPaperFlag(data.getYkjhzfpbz());
        //获取蓝票类型，通过蓝票号码，蓝票凭证代码判断
        InvoiceType invoiceType = getInvoiceTypeByLq(data.getLzfphm(), data.getLzfppzDm(),data.getSfzzfpbz());
        result.setBlueInvoiceType(invoiceType.getBaseCode());

        // Becomes Y when at least one row's project name equals its goods name, and stays N only
        // when no row does.
        boolean goodsNamsIsSame = false;
        List<AllEleRedConfirmItemDownLoadResponseDTO> detailList = new ArrayList<>(data.getHzqrxxmxList().size());
        for (RedConfirmDetailItemResponse detail : data.getHzqrxxmxList()) {
            AllEleRedConfirmItemDownLoadResponseDTO resultDetail = new AllEleRedConfirmItemDownLoadResponseDTO();

            resultDetail.setBlueInvoiceItemIndex(detail.getLzmxxh());
            resultDetail.setIndex(detail.getXh());
            resultDetail.setGoodsCode(detail.getSphfwssflhbbm());
            resultDetail.setGoodsName(detail.getHwhyslwfwmc());
            resultDetail.setSpecModel(detail.getGgxh());
            resultDetail.setUnitPrice(detail.getFpspdj());
            resultDetail.setNum(detail.getFpspsl());
            resultDetail.setDetailAmount(detail.getJe());
            resultDetail.setTaxAmount(detail.getSe());
            resultDetail.setTaxRate(detail.getSl1());
            resultDetail.setUnit(detail.getDw());

            if (detail.getXmmc().equals(detail.getHwhyslwfwmc())) {
                //项目名称与货物名称一致
                goodsNamsIsSame = true;
            }

            detailList.add(resultDetail);
        }

        result.setItems(detailList);

        result.setGoodsNameIsSame(goodsNamsIsSame ? "Y" : "N");

        return result;
    }

    /**
     * Numbers shorter than 20 characters are treated as older invoices: flag Y gives paper special
     * or normal and any other flag electronic special or normal, for codes 01 and 02. Longer or
     * blank numbers match the AllE Lqpt codes. Anything unmatched, e.g. a short number with code
     * 03, returns ALL_E_NORMAL.
     */
    public static InvoiceType getInvoiceTypeByLq(String lzfphm, String lzfppzDm,String sfzzfpbz) {
        if (StringUtils.isNotBlank(lzfphm) && lzfphm.length() < 20) {
            if ("Y".equals(sfzzfpbz)) {
                if ("01".equals(lzfppzDm)) {
                    return InvoiceType.PAPER_SPECIAL_INVOICE;
                } else if ("02".equals(lzfppzDm)) {
                    return InvoiceType.PAPER_NOMAL_INVOICE;
                }

            } else {
                if ("01".equals(lzfppzDm)) {
                    return InvoiceType.ELECTRICAL_SPECIAL_INVOICE;
                } else if ("02".equals(lzfppzDm)) {
                    return InvoiceType.ELECTRICAL_NORMAL_INVOICE;
                }
            }
        } else {
            if (StringUtils.equals(lzfppzDm, InvoiceType.ALL_E_NORMAL.getLqptCode())) {
                return InvoiceType.ALL_E_NORMAL;
            } else if (StringUtils.equals(lzfppzDm, InvoiceType.ALL_E_SPECIAL.getLqptCode())) {
                return InvoiceType.ALL_E_SPECIAL;
            }
        }
        return InvoiceType.ALL_E_NORMAL;
    }

    /**
     * 检查销售折让是否已存在红字确认单
     */
    private static boolean checkSalesDiscounts(String originalInvoiceCode, String originalInvoiceNo) {
        // A null invoice code is matched as an empty string; only uploaded bills with the
        // sales-discount reason and confirm status 01 to 04 count.
        QFilter qFilter = new QFilter("originalinvoicecode", "=",
                ObjectUtils.defaultIfNull(originalInvoiceCode, ""))
                .and("originalinvoiceno", "=", originalInvoiceNo)
                .and("uploadstatus", "=", "1")
                .and("redreason", "=", RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode())
                .and("confirmstatus", "in", new String[]{"01", "02", "03", "04"});

        // Only ids are loaded; any matching bill makes the result true.
        DynamicObject[] arrays = BusinessDataServiceHelper.load("sim_red_confirm_bill", "id", qFilter.toArray());
        boolean flag = false;
        if (arrays != null && arrays.length > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * 逐张执行红字确认单开票
     */
    @Deprecated
    public static void batchIssueRedConfirm(DynamicObject[] redConfirms, String account) {
        // One option object is reused, with sellerOrgPk reset for each bill before its issue
        // operation; the failure reason is set or cleared, batchstatus is cleared and each bill is
        // updated on its own.
        OperateOption option = OperateOption.create();
        option.setVariableValue("account", account);
        for (DynamicObject redConfirm : redConfirms) {
            // 设置开票用的组织pk
            option.setVariableValue("sellerOrgPk", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("createorg"))));
            OperationResult operationResult = OperationServiceHelper.executeOperate("issue", "sim_red_confirm_bill", new Object[]{redConfirm.getPkValue()}, option);
            if (!operationResult.isSuccess()) {
                String errorMsg = OperationConstant.getErrorMsg(operationResult);
                setFailReason(redConfirm, errorMsg);
            } else {
                // 清空失败原因
                redConfirm.set("failreason", "");
            }
            redConfirm.set("batchstatus", null);
            SaveServiceHelper.update(redConfirm);
        }
    }

    /**
     * Only for E07 blue invoices, the blue vehicle and vessel rows are appended to the red bill;
     * unlike the traveler copy, existing rows are not checked first.
     */
    public static void dealGetVesselShipDataMethod(DynamicObject redConfirm, DynamicObject blueInvoiceDO) {
        String specialType = blueInvoiceDO.getString("specialtype");
        //仅特殊票种E07处理车船税明细
        if ("E07".equals(specialType)) {
            //获取蓝票车船税明细
            DynamicObjectCollection vesselVehichCollection = blueInvoiceDO.getDynamicObjectCollection(
                    "vehichevesselships");
            if (vesselVehichCollection == null || vesselVehichCollection.isEmpty()) {
                return;
            }
            DynamicObjectCollection dynamicObjectCollection =
                    redConfirm.getDynamicObjectCollection("vehichevesselships");
            if (dynamicObjectCollection != null) {
                for (DynamicObject vesselVehicheObject : vesselVehichCollection) {
                    DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                    dynamicObject.set("policyno", vesselVehicheObject.getString("policyno"));
                    dynamicObject.set("shipsno", vesselVehicheObject.getString("shipsno"));
                    dynamicObject.set("vehiclecode", vesselVehicheObject.getString("vehiclecode"));
                    dynamicObject.set("perioddate", vesselVehicheObject.getString("perioddate"));
                    dynamicObject.set("periodstartdate", vesselVehicheObject.getDate("periodstartdate"));
                    dynamicObject.set("periodenddate", vesselVehicheObject.getDate("periodenddate"));
                    dynamicObject.set("vehiclevesselamount", vesselVehicheObject.getBigDecimal("vehiclevesselamount"));
                    dynamicObject.set("vehiclelateamount", vesselVehicheObject.getBigDecimal("vehiclelateamount"));
                    dynamicObject.set("vehicletotalamount", vesselVehicheObject.getBigDecimal("vehicletotalamount"));
                }
            }
        }
    }

    /**
     * 单据提交
     */
    public static ApiResult submit(DynamicObject redConfirmBill) {
        // 风控记录单据 操作
        ApiResult riskControlResult = BillRiskControlService.riskControlSingleApi(redConfirmBill,
                "sim_red_confirm_bill",
                RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ENTRY);

        // A non-null risk-control result stops submission before any upload, and nothing on the
        // bill is changed.
        if (riskControlResult != null) {
            return riskControlResult;
        }

        // Applicant 2 submits with the seller tax number, or the buyer's for purchase types;
        // applicant 1 with the buyer's; any other value, such as a third party, with the party tax
        // number.
        String taxNo;
        if ("2".equals(redConfirmBill.getString("applicant"))) {
            taxNo = redConfirmBill.getString("salertaxno");
            //收购类特殊票种使用购买方税号
            if (InvoiceSpecialType.isPurchaseType(redConfirmBill.getString("specialtype"))) {
                taxNo = redConfirmBill.getString("buyertaxno");
            }
        } else if ("1".equals(redConfirmBill.getString("applicant"))) {
            taxNo = redConfirmBill.getString("buyertaxno");
        } else {
            taxNo = redConfirmBill.getString("partytaxno");
        }

        //支持乐企
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            // The bean mapping fills the request from the bill; buildRedConfirmApply then adjusts
            // the original totals, voucher codes, row numbers and goods names, and may also change
            // the bill's buyer name.
            RedConfirmBillApplyRequest request = DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillApplyRequest.class, redConfirmBill);
            request.setNsrsbh(taxNo);

            // 转化为乐企的请求数据
            buildRedConfirmApply(request, redConfirmBill);

            //乐企请求
            LqptResponse response = new LqptService().send(request);
            // On failure the upload status and failure reason are set, persisted by id only when
            // the bill already has one, and returned as a failure mentioning the order number.
            if (!response.success()) {
                //乐企返回失败
                redConfirmBill.set("uploadstatus", "2");
                setFailReason(redConfirmBill, response.getDescription());
                updateRedConfirmFailReason(redConfirmBill);
                return ApiResult.fail(String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s",
                        "RedConfirmBillHelper_7", "imc-sim-service"), redConfirmBill.getString("orderno"), response.getDescription()), response.getErrcode());
            } else {
                // On success the government uuid, bill number and confirm status come from the
                // Lqpt response and the upload date is the current time; the bill is saved at the
                // end of this method.
                redConfirmBill.set("uploadstatus", "1");
                RedConfirmBillApplyResponse data = (RedConfirmBillApplyResponse) response.getData();
                //保存提交成功的单据
                redConfirmBill.set("uploaddate", new Date());
                redConfirmBill.set("govuuid", data.getUuid());
                redConfirmBill.set("number", data.getHzfpxxqrdbh());
                redConfirmBill.set("confirmstatus", data.getHzqrxxztDm());
                //清空失败原因
                redConfirmBill.set("failreason", "");
            }
        } else {
            //全电登录校验
            ApiResult result = ApiAllEHelper.alleLoginCheck(taxNo, redConfirmBill.getString("account"));
            // A failed login check marks the upload as failed, updates the bill and returns the
            // login result without sending anything.
            if (result != null) {
                redConfirmBill.set("uploadstatus", "2");
                ImcSaveServiceHelper.update(redConfirmBill);
                return result;
            }

            //封装开票请求参数
            AllEleIssueRequestDTO allEleIssueRequestDTO = AllEleIssueInvoiceImpl.buildIssueInvoide(redConfirmBill);
            // The request path selects the red confirmation apply endpoint for both the AllE and
            // the combined-channel requests.
            allEleIssueRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());

            //是否乐企联用通道
            if (EnterpriseHelper.isLeqiCombineChannel(taxNo)) {
                // The combined channel returns its own result directly, so the save at the end of
                // this method is skipped on this path.
                return leqiLianYongApplyRedConfirm(redConfirmBill, taxNo, allEleIssueRequestDTO);
            } else {
                //全电请求
                AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                        AllEleServiceHelper.doPost(taxNo, allEleIssueRequestDTO, AllEleRedConfirmBillUploadResponseDTO.class);
                // Same failure handling as the Lqpt branch, but the error code is always
                // ApiErrCodeEnum.ERROR.
                if (!response.getSuccess()) {
                    //全电返回失败
                    redConfirmBill.set("uploadstatus", "2");
                    setFailReason(redConfirmBill, response.getDescription());
                    updateRedConfirmFailReason(redConfirmBill);
                    return ApiResult.fail(String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s",
                            "RedConfirmBillHelper_7", "imc-sim-service"),
                            redConfirmBill.getString("orderno"), response.getDescription()), ApiErrCodeEnum.ERROR.getCode());
                } else { // 全电返回成功
                    // The upload date is parsed from the response text with pattern yyyy-MM-dd
                    // HH:mm:ss rather than taken from the current time.
                    AllEleRedConfirmBillUploadResponseDTO uploadResponse = response.getData();
                    redConfirmBill.set("uploadstatus", "1");
                    //设置提交时间
                    redConfirmBill.set("uploaddate", DateUtils.stringToDate(uploadResponse.getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));
                    redConfirmBill.set("govuuid", uploadResponse.getGovRedConfirmBillUuid());
                    redConfirmBill.set("number", uploadResponse.getRedConfirmBillNo());
                    redConfirmBill.set("confirmstatus", uploadResponse.getRedConfirmBillStatus());
                    //清空失败原因
                    redConfirmBill.set("failreason", "");
                }
            }
        }

        // A bill without a primary key, or with key 0, is inserted; any other is updated. The cast
        // expects a long key.
        if (redConfirmBill.getPkValue() == null || (long) redConfirmBill.getPkValue() == 0) {
            ImcSaveServiceHelper.save(redConfirmBill);
        } else {
            ImcSaveServiceHelper.update(redConfirmBill);
        }
        return null;
    }

    /**
     * Sends the apply request only when no async record exists for this bill, then stores a record
     * holding the batch number; a repeated call therefore skips the apply and only polls. Null
     * means the result query succeeded; every failure marks the bill as failed and returns a
     * message.
     */
    private static ApiResult leqiLianYongApplyRedConfirm(DynamicObject redConfirmBill, String taxNo, AllEleIssueRequestDTO allEleIssueRequestDTO) {
        // 查询已有的异步记录
        DynamicObject asyncInvoice = queryAsyncQueryObj(redConfirmBill);
        // 判断异步记录是否存在
        if (asyncInvoice == null) {
            // 发送乐企联用请求申请红字确认单
            setBuyerPersonLianYong(allEleIssueRequestDTO, redConfirmBill);
            // The buyer name is adjusted for individuals first, so the request and the bill carry
            // the same adjusted name.
            AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                    AllEleServiceHelper.doPost(taxNo, allEleIssueRequestDTO, AllEleRedConfirmBillUploadResponseDTO.class);
            // 是否成功申请红字确认单
            if (!response.getSuccess()) {
                // 处理失败的情况
                handleQueryFailure(redConfirmBill, response.getDescription());
                return ApiResult.fail(String.format(ResManager.loadKDString("单据编号为%1$s流水号%2$s的红字确认单录入失败，%3$s",
                        "RedConfirmBillHelper_40", "imc-sim-service"), redConfirmBill.getString("billno"), redConfirmBill.getString("orderno"),
                        response.getDescription()), ApiErrCodeEnum.ERROR.getCode());
            }
            // 成功 则保存
            asyncInvoice = saveAsyncObj(redConfirmBill, response);
        }

        // 带重试的录入结果查询
        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryResponse;
        // Polling happens even when the apply happened in an earlier call, using the stored async
        // record.
        queryResponse = queryUploadResponseWithRetry(redConfirmBill, asyncInvoice);
        // 未查询到录入结果
        if (null == queryResponse) {
            // 处理查询失败的情况
            handleQueryFailure(redConfirmBill,
                    String.format(ResManager.loadKDString("流水号%1$s的红字确认单未查询到录入结果",
                            "RedConfirmBillHelper_39", "imc-sim-service"),
                            redConfirmBill.getString("orderno")));
            return ApiResult.fail(String.format(ResManager.loadKDString("流水号%1$s的红字确认单未查询到录入结果",
                    "RedConfirmBillHelper_39", "imc-sim-service"), redConfirmBill.getString("orderno")),
                    ApiErrCodeEnum.ERROR.getCode());
        }
        // 判断查询结果是否成功
        if (!queryResponse.getSuccess()) {
            // 处理查询失败的情况
            handleQueryFailure(redConfirmBill, queryResponse.getDescription());
            // A response that arrived but reports failure is recorded and returned with its own
            // description.
            return ApiResult.fail(String.format(ResManager.loadKDString("流水号%1$s查询红字确认单录入结果失败，%2$s",
                            "RedConfirmBillHelper_38", "imc-sim-service"), redConfirmBill.getString("orderno"),
                            queryResponse.getDescription()),
                    ApiErrCodeEnum.ERROR.getCode());
        }
        return null;
    }

    /**
     * Async records are keyed by the bill id as a string in orderno, the same value saveAsyncObj
     * writes; when several exist, the first loaded is used and null means none.
     */
    public static DynamicObject queryAsyncQueryObj(DynamicObject redConfirmBill) {
        QFilter orderNoFilter = new QFilter("orderno", "=", String.valueOf(redConfirmBill.getLong("id")));
        DynamicObject[] asyncLog = BusinessDataServiceHelper.load(
                "sim_async_issue_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_async_issue_invoice", true),
                orderNoFilter.toArray());
        DynamicObject asyncInvoice = null;
        if (asyncLog.length > 0) {
            asyncInvoice = asyncLog[0];
        }
        return asyncInvoice;
    }

    /**
     * Each wait comes before its query, and polling stops at the first successful response; with
     * the defaults the queries run after 2, 5 and 10 seconds. The last response is returned, which
     * may be null or a failure. An interrupted sleep is logged and the query still runs.
     */
    public static AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryUploadResponseWithRetry(
            DynamicObject redConfirmBill, DynamicObject asyncInvoice) {
        // 申请成功之后根据流水号查询红字确认单录入结果(实时查询)
        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryResponse = null;
        // 每次查询前的等待时长
        long[] actualSleepTimes = getActualSleepTimes();
        LqCombineRedConfirmQueryImpl queryService = new LqCombineRedConfirmQueryImpl();
        for (long sleepTime : actualSleepTimes) {
            // 等待后再查询
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            queryResponse = queryService.queryRedConfirmUploadResultNoTx(asyncInvoice, redConfirmBill);
            // 已正常返回结果就不再查询
            if (null != queryResponse && queryResponse.getSuccess()) {
                break;
            }
        }
        return queryResponse;
    }




    //查询失败的处理
    private static void handleQueryFailure(DynamicObject redConfirmBill, String errorMsg) {
        // Marks the in-memory bill as failed with the message and persists the same two fields by
        // id.
        redConfirmBill.set("uploadstatus", "2");
        setFailReason(redConfirmBill, errorMsg);
        updateRedConfirmFailReason(redConfirmBill);
    }

    //获取实际睡眠时间
    private static long[] getActualSleepTimes() {
        // The config value is a comma list of milliseconds; blanks are dropped, so "1000, ,4000"
        // gives two waits of 1000 and 4000. A list with no numbers keeps the defaults, and a
        // non-numeric entry throws NumberFormatException.
        long[] actualSleepTimes = sleepTimes;
        String sleepTimeStr = ImcConfigUtil.getValue("leqiLianYong", "queryRedConfirmSleepTime");
        if (StringUtils.isNotBlank(sleepTimeStr)) {
            String[] sleepTimeArray = sleepTimeStr.split(",");
            List<Long> sleepTimeList = Arrays.stream(sleepTimeArray)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(Long::parseLong)
                    .collect(Collectors.toList());
            if (!sleepTimeList.isEmpty()) {
                actualSleepTimes = sleepTimeList.stream().mapToLong(Long::longValue).toArray();
            }
        }
        return actualSleepTimes;
    }

    //更新红字确认单的失败原因
    private static void updateRedConfirmFailReason(DynamicObject redConfirmBill) {
        // A bill with no key is not persisted; otherwise a new object holding only the id, upload
        // status 2 and the failure reason is passed to SaveServiceHelper.update.
        if (redConfirmBill.getPkValue() == null) {
            return;
        }
        DynamicObject updateRedConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        updateRedConfirm.set("id", redConfirmBill.getPkValue());
        updateRedConfirm.set("uploadstatus", "2");
        updateRedConfirm.set("failreason", redConfirmBill.getString("failreason"));

        SaveServiceHelper.update(updateRedConfirm);
    }

    /**
     * 红字确认单确认接口
     *
     * @param redConfirmBill 红字确认单
     * @param account        电子渠道账号
     */
    public static void redConfirmBillConfirmMethod(DynamicObject redConfirmBill, String account) {
        // Sends a confirmation (Y) and sets confirm status, date and failure reason on the bill
        // without saving it, so the caller must persist it. The Lqpt path sets status 04 itself;
        // the AllE path takes the status from the response.
        String taxNo = getConfirmTaxNo(redConfirmBill);
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            RedConfirmBillConfirmRequest request = (RedConfirmBillConfirmRequest) DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillConfirmRequest.class, redConfirmBill);
            request.setNsrsbh(taxNo);
            request.setUuid(redConfirmBill.getString("govuuid"));
            request.setQrlx("Y");

            LqptResponse response = new LqptService().send(request);
            if (response.success()) {
                redConfirmBill.set("confirmstatus", "04");
                redConfirmBill.set("confirmdate", new Date());
                redConfirmBill.set("failreason", "");
            } else {
                String desc = response.getDescription();
                if (StringUtils.isEmpty(desc)) {
                    // An empty description falls back to a generic confirmation-failed message, so
                    // failreason is never left empty after a failure.
                    desc = ResManager.loadKDString("确认失败。", "RedConfirmBillOp_1", "imc-sim-formplugin", new Object[0]);
                }
                setFailReason(redConfirmBill, desc);
            }
        } else {
            AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response = requestConfirm(taxNo, "Y", redConfirmBill, account);
            if (response.getSuccess()) {
                AllEleRedConfirmRefuseResponseDTO confirmResponse = response.getData();
                redConfirmBill.set("confirmstatus", confirmResponse.getRedConfirmBillStatus());
                redConfirmBill.set("confirmdate", new Date());
                redConfirmBill.set("failreason", "");
            } else {
                String desc = response.getDescription();
                if (StringUtils.isEmpty(desc)) {
                    desc = ResManager.loadKDString("确认失败。", "RedConfirmBillOp_1", "imc-sim-formplugin", new Object[0]);
                }
                setFailReason(redConfirmBill, desc);
            }
        }
    }

    /**
     * The buyer tax number is used only while the confirm status equals the BUYER_CONFIRM code;
     * every other status uses the seller tax number.
     */
    public static String getConfirmTaxNo(DynamicObject redConfirmBill) {
        String taxNo = redConfirmBill.getString("salertaxno");
        if (kd.bos.dataentity.utils.StringUtils.equals(redConfirmBill.getString("confirmstatus"), RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode())) {
            taxNo = redConfirmBill.getString("buyertaxno");
        }
        return taxNo;
    }

    /**
     * 确认或拒绝
     *
     * @param taxNo            请求税号
     * @param confirmationType Y 确认 N 拒绝
     * @return 税局返回结果
     */
    public static AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> requestConfirm(String taxNo, String confirmationType, DynamicObject redConfirmBill, String account) {

        // The Y or N value is sent in both confirmationType and confirmType. On a successful Y
        // while the bill is in SELLER_CONFIRM state, the account is stored and a non-blank account
        // also sets the drawer; a returned confirm date is parsed onto the bill.
        AllEleRedConfirmRefuseRequestDTO requestDTO = new AllEleRedConfirmRefuseRequestDTO();
        requestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_UPDATE.getRequestPath());
        requestDTO.setSalerTaxNo(redConfirmBill.getString("salertaxno"));
        requestDTO.setGovRedConfirmBillUuid(redConfirmBill.getString("govuuid"));
        requestDTO.setConfirmationType(confirmationType);
        requestDTO.setAccount(account);
        requestDTO.setRedConfirmBillNo(redConfirmBill.getString("number"));
        requestDTO.setConfirmType(confirmationType);
        logger.info("RPA请求税局确认或拒绝请求参数为：{}", JSON.toJSONString(requestDTO));
        AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response = AllEleServiceHelper.doPost(taxNo, requestDTO, AllEleRedConfirmRefuseResponseDTO.class);
        logger.info("RPA请求税局确认或拒绝返回为：{}", JSON.toJSONString(response));
        // 请求成功，设置标识
        if (response.getSuccess() && "Y".equals(confirmationType)) {
            if (RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode().equals(redConfirmBill.getString("confirmstatus"))) {
                redConfirmBill.set("account", requestDTO.getAccount());
                if (StringUtils.isNotBlank(requestDTO.getAccount())) {
                    redConfirmBill.set("drawer", AllEleAuthHelper.getDrawerByAccount(requestDTO.getSalerTaxNo(), requestDTO.getAccount()));
                }
            }
            if (StringUtils.isNotBlank(response.getData().getConfirmDate())) {
                redConfirmBill.set("confirmdate", DateUtils.stringToDate(response.getData().getConfirmDate(), "yyyy-MM-dd HH:mm:ss"));
            }
        }
        return response;
    }

    /**
     * 下载
     *
     * @param request 请求参数
     * @param data    下载的红字确认单数据
     */
    public void download(AllEleRedConfirmDownLoadRequestDTO request, List<AllEleRedConfirmDownLoadResponseDTO> data) {
        // 创建单据数据
        BasedataProp orgProp = (BasedataProp) EntityMetadataCache.getDataEntityType("sim_red_confirm_bill").getProperties().get("org");
        // Only the org id is set on this object, which is shared as the org of every new bill
        // built in this call.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject(orgProp.getBaseEntityId());
        org.set("id", request.getOrgId());
        List<DynamicObject> redConfirmList = new ArrayList<>(data.size());
        List<DynamicObject> insertConfirmList = new ArrayList<>(10);
        List<DynamicObject> updateConfirmList = new ArrayList<>(10);
        List<Long> confirmStatusUpdateConfirmList = new ArrayList<>(10);
        logger.info("下载的红字确认单数据为：{}", JSON.toJSONString(data));
        // A null onlyUpdate flag counts as false.
        boolean isOnlyUpdate = null != request.getOnlyUpdate() && request.getOnlyUpdate();

        // Existing bills are loaded once by downloaded number; when numbers repeat, the first
        // loaded bill wins.
        Set<String> confirmBillNos = data.stream().map(AllEleRedConfirmDownLoadResponseDTO::getRedConfirmBillNo).collect(Collectors.toSet());
        DynamicObject[] redConfirmBillArr = BusinessDataServiceHelper.load("sim_red_confirm_bill", "number", new QFilter("number", "in", confirmBillNos).toArray());
        Map<String, DynamicObject> redConfirmBillNoMap = Arrays.stream(redConfirmBillArr).collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v1));

        Iterator<AllEleRedConfirmDownLoadResponseDTO> iterator = data.iterator();

        while (iterator.hasNext()) {
            AllEleRedConfirmDownLoadResponseDTO datum = iterator.next();
            DynamicObject redConfirm = redConfirmBillNoMap.get(datum.getRedConfirmBillNo());
            // In only-update mode a record with no local bill is skipped, but it stays in the
            // caller's list.
            if (redConfirm == null && isOnlyUpdate) {
                //若不是新增模式 跳过无需更新的单据
                continue;
            }
            // A record with no local bill by number may still match a local bill for the same blue
            // invoice with the same red amount and tax that is not yet uploaded; matchRedConfirm
            // must then agree on every row.
            if (redConfirm == null) {
                // 获取原发票信息并查找匹配的红字确认单
                QFilter qFilter = new QFilter("originalinvoicecode", "=", ObjectUtils.defaultIfNull(datum.getBlueInvoiceCode(), ""))
                        .and("originalinvoiceno", "=", datum.getBlueInvoiceNo())
                        .and("invoiceamount", "=", datum.getRedInvoiceAmount())
                        .and("totaltax", "=", datum.getRedTaxAmount())
                        .and("uploadstatus", "!=", "1");

                DynamicObject redConfirmOriInvoice = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", String.join(",", "items.goodsname", "items.originseq", "items.specification", "items.unit", "items.amount", "items.tax"), qFilter.toArray());
                if (redConfirmOriInvoice != null) {
                    redConfirm = matchRedConfirm(redConfirmOriInvoice, datum);
                }
            }

            // The identity is recomputed for each record when none was given or a seller tax
            // number was: 0 when that tax number equals the downloaded seller, else 1. The value
            // left after the loop decides the applicant passed to assignRedConfirm.
            if (StringUtils.isEmpty(request.getIdentity()) || StringUtils.isNotEmpty(request.getSalerTaxNo())) {
                //根据销方税号识别当前身份
                if (StringUtils.equals(request.getSalerTaxNo(), datum.getSalerTaxNo())) {
                    request.setIdentity("0");
                } else {
                    request.setIdentity("1");
                }
            }

            // 更新
            if (redConfirm != null) {
                // 更新单据
                redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
                String oldConfirmStatus = redConfirm.getString("confirmstatus");
                updateExistRedConfirm(request, redConfirm, datum);
                //修复红字确认单的蓝票明细行序号
                repairRedConfirmSeqByGov(redConfirm, datum);
                updateConfirmList.add(redConfirm);
                // This compares the downloaded status with the bill's status before
                // updateExistRedConfirm ran on it.
                if (invalidConfirmStatus.contains(datum.getRedConfirmBillStatus())
                        && !datum.getRedConfirmBillStatus().equals(oldConfirmStatus)) {
                    confirmStatusUpdateConfirmList.add(redConfirm.getLong("id"));
                }

            } else {
                //仅更新下载时 直接跳过
                if (request.getUpdateHead()) {
                    iterator.remove();
                    continue;
                }
                // 创建单据
                redConfirm = buildRedConfirmMainData(request, datum, org);
                insertConfirmList.add(redConfirm);
            }
            redConfirmList.add(redConfirm);

        }


        // Updated bills are saved first, and then their match bills are written back.
        if (!updateConfirmList.isEmpty()) {
            ImcSaveServiceHelper.update(updateConfirmList);
            // 回写匹配单
            new MinusBillMatchHelper().writebackMatchBillAndSetBillComprehensive(updateConfirmList);
        }
        // Only-update mode fires the status-change operation and stops, with no inserts and no
        // assignment.
        if (isOnlyUpdate) {
            invokeConfirmBillStatusUpdate(confirmStatusUpdateConfirmList);
            return;
        }
        if (!insertConfirmList.isEmpty()) {
            // New bills are saved through the save operation, which throws on failure; after a
            // successful save the blue invoices' remaining amounts are repaired, and afterwards
            // every collected bill is passed to assignRedConfirm.
            OperationResult operationResult = ImcSaveServiceHelper.saveOperate("sim_red_confirm_bill", insertConfirmList.toArray(new DynamicObject[0]), null);
            if (!operationResult.isSuccess()) {
                throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
            }
            //更新发票额度
            repairInvoicesRemainAmount(insertConfirmList);
        }
        //分配红字确认单
        assignRedConfirm(request.getOrgId(), "0".equals(request.getIdentity()) ? RedInfoConstant.ApplicantEnum.SALER.getCode() : RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode(), redConfirmList);

    }

    /**
     * 修复红字确认单的蓝票明细行序号
     */
    private void repairRedConfirmSeqByGov(DynamicObject
                                                  redConfirm, AllEleRedConfirmDownLoadResponseDTO datum) {
        // 仅开具状态为2或3时修复
        if (!"2".equals(redConfirm.getString("issuestatus")) && !"3".equals(redConfirm.getString("issuestatus"))) {
            // Row numbers are repaired only for bills whose issue status is 2 or 3.
            return;
        }
        List<AllEleRedConfirmItemDownLoadResponseDTO> items = datum.getItems();
        // 如果为空，不处理。或者存在未匹配到蓝票的明细行
        if (CollectionUtils.isEmpty(items) || items.stream().anyMatch(item -> item.getBlueInvoiceItemIndex() == null)) {
            // Nothing is changed when the download has no rows or any row lacks its blue row
            // number.
            return;
        }
        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");

        // 按原蓝票行号索引明细
        Map<Integer, DynamicObject> originalSeqToItemMap = new HashMap<>(items.size());
        for (DynamicObject item : redConfirmItems) {
            // Keys are blue row numbers; when two rows share one, the later row wins.
            originalSeqToItemMap.put(item.getInt("originseq"), item);
        }
        // 重新赋值seq
        for (int i = 0; i < items.size(); i++) {
            // seq follows the downloaded order: blue rows [3, 1] make the row for blue 3 seq 1 and
            // the row for blue 1 seq 2. An unmatched blue number stops the loop, leaving earlier
            // rows renumbered.
            AllEleRedConfirmItemDownLoadResponseDTO item = items.get(i);
            DynamicObject redConfirmItem = originalSeqToItemMap.get(item.getBlueInvoiceItemIndex());
            if (redConfirmItem == null) {
                // 数据异常。
                return;
            }
            // 重新赋值。
            redConfirmItem.set("seq", i + 1);
        }

    }

    /**
     * 更新发票行额度
     *
     * @param insertConfirmList 新增的红字确认单
     */
    private void repairInvoicesRemainAmount(List<DynamicObject> insertConfirmList) {
        // Any failure is logged and swallowed, so the inserted bills stand even if the repair fails.
        try {
            // Bills without an original number are skipped, and a blue invoice not found locally
            // adds no id.
            List<Long> ids = new ArrayList<>(insertConfirmList.size());
            for (DynamicObject redConfirm : insertConfirmList) {
                //原发票号码为空时跳过
                if (StringUtils.isBlank(redConfirm.getString("originalinvoiceno"))) {
                    continue;
                }
                QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(redConfirm.getString("originalinvoicecode"), redConfirm.getString("originalinvoiceno"));
                DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id", qFilter.toArray());
                if (invoice != null) {
                    ids.add(invoice.getLong("id"));
                }
            }
            if (CollectionUtils.isNotEmpty(ids)) {
                // All found blue invoice ids go in one call to the repair service.
                DispatchServiceHelper.invokeBizService("imc", "sim", "RedConfirmAndInvoiceRepairServiceImpl", "repairInvoiceRemainAmount", new Object[]{ids});
            }
        } catch (Exception e) {
            // 忽略修复失败
            logger.error("repairInvoicesRemainAmount error:" + e.getMessage(), e);
        }
    }

    /**
     * 构建红字确认单申请请求
     *
     * @param request          请求对象
     * @param redConfirmBill   红字确认单
     */
    public static void buildRedConfirmApply(RedConfirmBillApplyRequest request, DynamicObject redConfirmBill) {
        // lrfsf is 0 for a seller application and 1 for every other applicant.
        request.setLrfsf(RedInfoConstant.ApplicantEnum.SALER.getCode().equals(redConfirmBill.getString("applicant")) ? "0" : "1");
        BigDecimal originalTotalTax = redConfirmBill.getBigDecimal("originaltotaltax");
        // Missing or zero original totals fall back to the negated red totals from the request,
        // e.g. red tax -13 gives 13; values are then rounded to two places half up, so 100.005
        // becomes 100.01.
        if (originalTotalTax == null || originalTotalTax.compareTo(BigDecimal.ZERO) == 0) {
            originalTotalTax = request.getHzcxse().negate();
        }
        BigDecimal originalInvoiceAmount = redConfirmBill.getBigDecimal("originalinvoiceamount");
        if (originalInvoiceAmount == null || originalInvoiceAmount.compareTo(BigDecimal.ZERO) == 0) {
            originalInvoiceAmount = request.getHzcxje().negate();
        }
        request.setLzhjje(originalInvoiceAmount == null ? BigDecimal.ZERO : originalInvoiceAmount.setScale(2, RoundingMode.HALF_UP));
        request.setLzhjse(originalTotalTax == null ? BigDecimal.ZERO : originalTotalTax.setScale(2, RoundingMode.HALF_UP));
        String originInvoiceType = redConfirmBill.getString("originalinvoicetype");
        // sfzzfpbz is N only for Etc invoices. The voucher code is 01 for special, 02 for normal
        // and 03 for electronic vehicle normal originals; any other type leaves it unset.
        request.setSfzzfpbz(InvoiceUtils.isEtcInvoice(originInvoiceType) ? "N" : "Y");
        if (InvoiceUtils.isSpecialInvoice(originInvoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(originInvoiceType)) {
            request.setLzfppzDm("01");
        } else if (InvoiceUtils.isNormalInvoice(originInvoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(originInvoiceType)) {
            request.setLzfppzDm("02");
        } else if (InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(originInvoiceType)) {
            //机动车电子票（增值税普通发票(电子)）
            request.setLzfppzDm("03");
        }
        request.setLzfpTdyslxDm(InvoiceSpecialType.InvoiceSpecialTypeEnum.getLqCodeBySpecialType(redConfirmBill.getString("specialtype")));
        List<RedConfirmBillItem> hzqrdmxList = request.getHzqrdmxList();
        for (int i = 0; i < hzqrdmxList.size(); i++) {
            RedConfirmBillItem item = hzqrdmxList.get(i);
            // xh is renumbered from 1 in list order. A zero unit price or a zero quantity clears
            // both, so a row sent with price 0.00 carries neither.
            item.setXh(i + 1);
            if (StringUtils.isNotBlank(item.getFpspdj()) && BigDecimal.ZERO.compareTo(new BigDecimal(item.getFpspdj())) == 0) {
                item.setFpspdj("");
                item.setFpspsl("");
            }
            if (StringUtils.isNotBlank(item.getFpspsl()) && BigDecimal.ZERO.compareTo(new BigDecimal(item.getFpspsl())) == 0) {
                item.setFpspdj("");
                item.setFpspsl("");
            }

            //根据蓝票生成参数组装简称以及项目名称
            String goodsName = item.getHwhyslwfwmc();
            //如果有简称
            if (goodsName.startsWith("*")) {
                // The first regex match is taken and its first and last characters removed, so a
                // match of *Food* becomes Food.
                Matcher matcher = SimpleGoodsNameUtil.REGEX_GOODS_NAME.matcher(goodsName);
                if (matcher.find()) {
                    String simpleGoodsName = matcher.group();
                    //去除*号
                    item.setSpfwjc(simpleGoodsName.substring(1, simpleGoodsName.length() - 1));
                }
            }
            //简称为空
            if (StringUtils.isBlank(item.getSpfwjc())) {
                // With no short name from the goods name, the tax classification short name of the
                // goods code is used.
                DynamicObject taxCode = TaxClassCodeCheckHelper.geTaxCode(item.getSphfwssflhbbm());
                item.setSpfwjc(taxCode.getString("simplename"));
            }
            // The short name is wrapped in asterisks when needed; if the goods name starts with
            // it, the remainder becomes the project name (*Food*Apple gives Apple), otherwise the
            // goods name is prefixed, so Apple becomes *Food*Apple.
            String simpleGoodsName = item.getSpfwjc().startsWith("*") ? item.getSpfwjc() : ('*' + item.getSpfwjc() + '*');
            if (goodsName.startsWith(simpleGoodsName)) {
                item.setXmmc(goodsName.replace(simpleGoodsName, ""));
            } else {
                item.setHwhyslwfwmc(String.format("*%s*%s", item.getSpfwjc(), goodsName));
            }
        }

        // Only AllE special types get the extra per-type handling.
        if (InvoiceSpecialType.allEleSpecialType(redConfirmBill.getString("specialtype"))) {
            //特定业务信息
            buildSpecialType(redConfirmBill, request);
        }

        setBuyerPerson(request, redConfirmBill);
    }



    private DynamicObject matchRedConfirm(DynamicObject redConfirmOriInvoice,
                                          AllEleRedConfirmDownLoadResponseDTO datum) {
        // Returns the local bill only when row counts match and every downloaded row finds a local
        // row by blue row number with equal specification, unit, amount and tax. Any mismatch or
        // exception returns null.
        try {
            if (datum.getItems() == null) {
                return null;
            }
            DynamicObjectCollection items = redConfirmOriInvoice.getDynamicObjectCollection("items");
            if (items.size() != datum.getItems().size()) {
                return null;
            }
            // Keys are originseq; when two rows share one, the first row wins.
            Map<Integer, DynamicObject> itemMap = items.stream().collect(Collectors.toMap(k -> k.getInt("originseq"),
                    v -> v, (v1, v2) -> v1));
            List<AllEleRedConfirmItemDownLoadResponseDTO> downItems = datum.getItems();
            for (AllEleRedConfirmItemDownLoadResponseDTO downItem : downItems) {
                Integer blueInvoiceItemIndex = downItem.getBlueInvoiceItemIndex();
                if (blueInvoiceItemIndex == null) {
                    return null;
                }
                DynamicObject item = itemMap.get(blueInvoiceItemIndex);
                if (item == null) {
                    return null;
                }
                if (!StringUtils.trimToEmpty(item.getString("specification"))
                        .equals(StringUtils.trimToEmpty(downItem.getSpecModel()))) {
                    return null;
                }
                if (!StringUtils.trimToEmpty(item.getString("unit")).equals(StringUtils.trimToEmpty(downItem.getUnit()))) {
                    return null;
                }
                // The local values are rounded to two places half up before comparing, so 12.345
                // matches a downloaded 12.35.
                if (item.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP)
                        .compareTo(downItem.getDetailAmount()) != 0) {
                    return null;
                }
                if (item.getBigDecimal("tax").setScale(2, BigDecimal.ROUND_HALF_UP)
                        .compareTo(downItem.getTaxAmount()) != 0) {
                    return null;
                }
                // 单据上规格、单位都可能为空
                item.set("specification", StringUtils.trimToEmpty(downItem.getSpecModel()));
                item.set("unit", StringUtils.trimToEmpty(downItem.getUnit()));
            }
            return redConfirmOriInvoice;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 补充个人
     */
    public static void setBuyerPersonLianYong(AllEleIssueRequestDTO allEleIssueRequestDTO, DynamicObject redConfirmBill) {
        // 购买方名称为自然人标识的规则调整 购买方信息中名称以（个人）拼接 =》剔除原来的名称中（个人），再拼接（个人）
        if (InvoiceSpecialType.isPurchaseType(redConfirmBill.getString("specialtype"))) {
            return;
        }
        // Only non-purchase bills with buyer property 1 and an AllE original invoice are changed.
        // A name not already ending in the full-width marker loses every full-width and ASCII
        // marker and gets one full-width marker appended, e.g. Buyer(个人) becomes Buyer（个人）; the
        // bill's buyer name is set to match.
        String buyerProperty = redConfirmBill.getString("buyerproperty");
        if (StringUtils.isBlank(buyerProperty) || !"1".equals(buyerProperty)) {
            logger.info("非个人票，不用补充个人");
            return;
        }

        String originalInvoiceType = redConfirmBill.getString("originalinvoicetype");

        if (StringUtils.isBlank(originalInvoiceType) || !InvoiceUtils.isAllEInvoice(originalInvoiceType)) {
            logger.info("原蓝票非数电票，不用补充个人");
            return;
        }
        if (StringUtils.isNotBlank(allEleIssueRequestDTO.getBuyerName())
                && !allEleIssueRequestDTO.getBuyerName().endsWith("（个人）")) {
            String gmfmc = allEleIssueRequestDTO.getBuyerName().replaceAll("（个人）", "");
            gmfmc = gmfmc.replaceAll("\\(个人\\)", "") + "（个人）";
            allEleIssueRequestDTO.setBuyerName(gmfmc);
            redConfirmBill.set("buyername", gmfmc);
        }

    }

    private static void setBuyerPerson(RedConfirmBillApplyRequest request, DynamicObject redConfirmBill) {
        // 购买方名称为自然人标识的规则调整 购买方信息中名称以（个人）拼接 =》剔除原来的名称中（个人），再拼接（个人）
        if (InvoiceSpecialType.isPurchaseType(redConfirmBill.getString("specialtype"))) {
            return;
        }
        // Same rules as the combined-channel version, applied to the Lqpt request's buyer name and
        // copied back to the bill.
        String buyerProperty = redConfirmBill.getString("buyerproperty");
        if (StringUtils.isBlank(buyerProperty) || !"1".equals(buyerProperty)) {
            logger.info("非个人票，不用补充个人");
            return;
        }

        String originalInvoiceType = redConfirmBill.getString("originalinvoicetype");

        if (StringUtils.isBlank(originalInvoiceType) || !InvoiceUtils.isAllEInvoice(originalInvoiceType)) {
            logger.info("原蓝票非数电票，不用补充个人");
            return;
        }

        if (StringUtils.isNotBlank(request.getGmfmc())
                && !request.getGmfmc().endsWith("（个人）")) {
            String gmfmc = request.getGmfmc().replaceAll("（个人）", "");
            gmfmc = gmfmc.replaceAll("\\(个人\\)", "") + "（个人）";
            request.setGmfmc(gmfmc);
            redConfirmBill.set("buyername", gmfmc);
        }

    }

    /**
     * 分配红字信息
     *
     * @param orgId
     * @param applicant
     * @param redConfirmList
     */
    public void assignRedConfirm(Long orgId, String applicant,
                                 List<DynamicObject> redConfirmList) {
        // Groups the bills by counterpart tax number, the buyer for a seller applicant and the
        // seller otherwise, and by each bill's org; each group is assigned to the counterpart's
        // orgs plus the caller's org, minus the bill's own org when that equals the caller's org.
        if (CollectionUtils.isEmpty(redConfirmList)) {
            return;
        }
        Set<String> taxNoSet = new HashSet<>(redConfirmList.size());
        for (DynamicObject redConfirm : redConfirmList) {
            taxNoSet.add(redConfirm.getString("salertaxno"));
            taxNoSet.add(redConfirm.getString("buyertaxno"));
        }
        // Local orgs are found through their enterprise tax number; a counterpart with no local
        // org is skipped.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "epinfo.number",
                new QFilter("epinfo.number", "in", taxNoSet).toArray());
        Map<String, List<DynamicObject>> orgGroup = Arrays.stream(orgs).collect(Collectors.groupingBy(k -> k.getString("epinfo.number")));
        Map<String, List<DynamicObject>> redConfirmGroup = redConfirmList.stream().collect(Collectors.groupingBy(k -> k.getString(RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant) ? "buyertaxno" : "salertaxno")));
        Set<Map.Entry<String, List<DynamicObject>>> entries = redConfirmGroup.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            List<DynamicObject> othersideOrgList = orgGroup.get(entry.getKey());
            if (CollectionUtils.isEmpty(othersideOrgList)) {
                continue;
            }
            List<DynamicObject> redConfirms = entry.getValue();
            Map<Long, List<DynamicObject>> redConfirmOrg = redConfirms.stream().collect(Collectors.groupingBy(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.get("org"))));
            Set<Map.Entry<Long, List<DynamicObject>>> redConfirmOrgEntries = redConfirmOrg.entrySet();
            for (Map.Entry<Long, List<DynamicObject>> redConfirmOrgEntry : redConfirmOrgEntries) {
                // With counterpart orgs {20} and caller org 10, bills owned by org 10 go to {20}
                // and bills owned by org 30 go to {20, 10}; an empty set skips the group.
                Set<Long> orgIds = othersideOrgList.stream().map(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.getPkValue())).collect(Collectors.toSet());
                orgIds.add(orgId);
                Long confirmOrgId = redConfirmOrgEntry.getKey();
                if (orgId.equals(confirmOrgId)) {
                    orgIds.remove(confirmOrgId);
                }
                if (orgIds.size() == 0) {
                    continue;
                }
                List<DynamicObject> orgRedConfirms = redConfirmOrgEntry.getValue();
                for (DynamicObject redConfirm : orgRedConfirms) {
                    // Control strategy changes to 2 before the add-new handler, the batch
                    // assignment and the save.
                    redConfirm.set("ctrlstrategy", "2");
                }
                BaseDataServiceHelper.baseDataAddnewHandler(orgRedConfirms.toArray(new DynamicObject[0]));
                BaseDataServiceHelper.batchAssignWithDetail("sim_red_confirm_bill", redConfirmOrgEntry.getKey(),
                        orgRedConfirms.stream().map(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.getPkValue())).collect(Collectors.toList()),
                        new ArrayList<>(orgIds));
                ImcSaveServiceHelper.save(orgRedConfirms);
            }
        }
    }


    /**
     * 判断原蓝票是否有从0开始的单据
     *
     * @param originalInvoiceCode
     * @param originalInvoiceNo
     * @return
     */
    public static boolean checkOriginalInvoiceStartZero(String originalInvoiceCode,String originalInvoiceNo) {
        // A null invoice code is matched as an empty string; the result is true when any item of
        // the invoice has seq 0.
        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode == null ? "" : originalInvoiceCode, originalInvoiceNo);
        qFilter.and("items.seq", "=", 0);
        return QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
    }


    public static void addOriginalSeq(AllEleIssueRequestDTO allEleIssueRequestDTO) {
        // 目前不做处理
    }

    /**
     * 原蓝票为E09特殊票种时，将出行人信息带入红字确认单
     *
     * @param redConfirm
     * @param blueInvoiceDO
     */

    public static void dealGetTravlerDataMethod(DynamicObject redConfirm, DynamicObject blueInvoiceDO) {
        // Only for E09 blue invoices; a bill that already has travelers is left alone so repeat
        // calls do not duplicate rows.
        String specialType = blueInvoiceDO.getString("specialtype");
        if ("E09".equals(specialType)) {
            DynamicObjectCollection travlerCollection = blueInvoiceDO.getDynamicObjectCollection("travelers");
            if (travlerCollection == null || travlerCollection.isEmpty()) {
                return;
            }
            DynamicObjectCollection dynamicObjectCollection = redConfirm.getDynamicObjectCollection("travelers");
            if (!dynamicObjectCollection.isEmpty()) {
                //已经存在了
                return;
            }
            for (DynamicObject travelObject : travlerCollection) {
                DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                dynamicObject.set("traveler", travelObject.getString("traveler"));
                dynamicObject.set("travelercardno", travelObject.getString("travelercardno"));
                dynamicObject.set("travelercardtype", travelObject.getString("travelercardtype"));
                dynamicObject.set("travelertransporttype", travelObject.getString("travelertransporttype"));
                dynamicObject.set("travelerstartplace", travelObject.getString("travelerstartplace"));
                dynamicObject.set("travelerendplace", travelObject.getString("travelerendplace"));
                dynamicObject.set("traveldate", travelObject.getDate("traveldate"));
                dynamicObject.set("travelerseatclass", travelObject.getString("travelerseatclass"));
            }
        }
    }

    /**
     * @param request
     * @param redConfirm
     * @param datum
     * @description 更新存在的数据
     */

    private void updateExistRedConfirm(AllEleRedConfirmDownLoadRequestDTO request,
                                       DynamicObject redConfirm,
                                       AllEleRedConfirmDownLoadResponseDTO datum) {

        // Enter identity is changed only when the download provides one.
        if (StringUtils.isNotBlank(datum.getEnterIdentity())) {
            redConfirm.set("enteridentity", datum.getEnterIdentity());
        }
        // 更新红字发票号码和开具状态
        updateRedInvoiceNoAndIssueStatus(request, redConfirm, datum, false);
        // The bill was loaded earlier, so a user confirm or reject during the download makes the
        // database status differ: loaded 01 with database 04 keeps 04 even if 01 was downloaded.
        String loadedConfirmStatus = redConfirm.getString("confirmstatus");
        //下载过程中用户可能操作过确认/拒绝，先读取DB最新值，若被改动则不覆盖；
        DynamicObject freshConfirmStatus = QueryServiceHelper.queryOne("sim_red_confirm_bill",
                "confirmstatus", new QFilter("id", "=", redConfirm.getPkValue())
                        .toArray());
        String dbConfirmStatus = freshConfirmStatus == null ? null : freshConfirmStatus.getString("confirmstatus");
        if (dbConfirmStatus != null && !Objects.equals(dbConfirmStatus, loadedConfirmStatus)) {
            logger.info("redConfirm[{}] CONFIRM_STATUS changed during download (loaded={}, db={}, downloaded={}), keep db value",
                    redConfirm.getPkValue(), loadedConfirmStatus, dbConfirmStatus,
                    datum.getRedConfirmBillStatus());
            // 下载过程中确认状态被用户更新，保留数据库中的值
            redConfirm.set("confirmstatus", dbConfirmStatus);
        } else {
            redConfirm.set("confirmstatus", datum.getRedConfirmBillStatus());
        }
        redConfirm.set("uploadstatus", "1");
        if (StringUtils.isNotBlank(datum.getRedConfirmEnterDate())) {
            redConfirm.set("uploaddate", DateUtils.handleDate(datum.getRedConfirmEnterDate()));
        }
        if (StringUtils.isNotBlank(datum.getConfirmDate())) {
            redConfirm.set("confirmdate", DateUtils.handleDate(datum.getConfirmDate()));
        }
        redConfirm.set("govuuid", datum.getGovRedConfirmBillUuid());
        redConfirm.set("number", datum.getRedConfirmBillNo());
        if (StringUtils.isNotBlank(datum.getBlueInvoiceDate())) {
            redConfirm.set("originalissuetime", DateUtils.handleDate(datum.getBlueInvoiceDate()));
        }
        // A downloaded special type wins; with none downloaded, a blank local type becomes 00.
        if (StringUtils.isNotBlank(datum.getSpecialType())) {
            redConfirm.set("specialtype", datum.getSpecialType());
        } else if (StringUtils.isBlank(redConfirm.getString("specialtype"))) {
            redConfirm.set("specialtype", "00");
        }
        if (StringUtils.isNotBlank(datum.getRedInvoiceDate())) {
            redConfirm.set("issuetime", DateUtils.handleDate(datum.getRedInvoiceDate()));
        }
        // 初始没有查询时，以税务总局为准
        if (!"Y".equals(redConfirm.getString("goodsnamesame"))) {
            // Once goodsnamesame is Y it stays Y; otherwise it follows the download.
            if ("Y".equals(datum.getGoodsNameIsSame())) {
                redConfirm.set("goodsnamesame", "Y");
            } else {
                redConfirm.set("goodsnamesame", "N");
            }
        }
        // Same name-length rule as for new bills: over 4 characters gives 0, otherwise 1.
        if (StringUtils.isBlank(redConfirm.getString("buyerproperty"))
                && StringUtils.isNotBlank(datum.getBuyerName())) {
            redConfirm.set("buyerproperty", datum.getBuyerName().length() > 4 ? "0" : "1");
        }
        boolean isAllEle = InvoiceUtils.isAllEInvoice(redConfirm.getString("invoicetype"));

        //如果企业自行上传数据，以企业为准，更新明细行
        if ("1".equals(datum.getEnterIdentity()) && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.UPDATE_REDCONFIRM_BILL_ITEM)) || "1".equals(ImcConfigUtil.getValue("dealHonorData", "dealHonorData"))) {
            // && binds tighter than ||, so rows are updated when (entered identity is 1 and the
            // UPDATE_REDCONFIRM_BILL_ITEM config is 1) or the dealHonorData config is 1.
            DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
            List<AllEleRedConfirmItemDownLoadResponseDTO> datumItems = datum.getItems();
            if (null == datumItems || datumItems.size() == 0 || null == items) {
                return;
            }
            // A first row with no blue row number, or 0, leaves the rows unchanged; differing row
            // counts do too.
            if (null == datumItems.get(0).getBlueInvoiceItemIndex() || 0 == datumItems.get(0).getBlueInvoiceItemIndex()) {
                // 明细行无有效的蓝票序号时不更新
                return;
            }
            if (items.size() != datumItems.size()) {
                return;
            }
            // Rows are compared by position on goods name, specification (blank treated as null),
            // amount (a missing downloaded amount counts as 0) and blue row number compared as
            // strings, so 2 and 2 match.
            boolean isEquals = true;
            for (int i = 0; i < items.size(); i++) {
                DynamicObject dbRow = (DynamicObject) items.get(i);

                String dbGoodsName = dbRow.getString("goodsname");
                String dbSpecification = StringUtils.isBlank(dbRow.getString("specification")) ? null : dbRow.getString("specification");
                BigDecimal dbAmount = dbRow.getBigDecimal("amount");
                Long dbBlueSeq = dbRow.getLong("originseq");
                AllEleRedConfirmItemDownLoadResponseDTO dto = datumItems.get(i);
                String goodsName = dto.getGoodsName();
                BigDecimal amount = null == dto.getDetailAmount() ? BigDecimal.ZERO : dto.getDetailAmount();
                String specification = StringUtils.isBlank(dto.getSpecModel()) ? null : dto.getSpecModel();
                if (!Objects.equals(dbGoodsName, goodsName)) {
                    isEquals = false;
                }
                if (!Objects.equals(dbSpecification, specification)) {
                    isEquals = false;
                }
                if (dbAmount.compareTo(amount) != 0) {
                    isEquals = false;
                }
                if (!Objects.equals(String.valueOf(dbBlueSeq), String.valueOf(dto.getBlueInvoiceItemIndex()))) {
                    isEquals = false;
                }
            }
            // Any difference rewrites every row from the download by position, clears the source
            // and blue item links, sets type 0 and recomputes taxamount and the tax-inclusive unit
            // price.
            if (!isEquals) {
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject dbRow = (DynamicObject) items.get(i);
                    AllEleRedConfirmItemDownLoadResponseDTO dto = datumItems.get(i);
                    DynamicObjectUtil.bean2DynamicObject(dto, dbRow);
                    dbRow.set("billsourceid", null);
                    dbRow.set("originalinvoiceitemid", null);
                    dbRow.set("rowtype", "0");
                    dbRow.set("taxamount", dbRow.getBigDecimal("amount").add(dbRow.getBigDecimal("tax")));
                    dbRow.set("taxunitprice", PriceHelper.calTaxUnitPrice(dbRow.getBigDecimal("unitprice"), dbRow.getBigDecimal("taxrate"), isAllEle));
                }
            }
        }

    }

    /**
     * 更新红字发票号码和开具状态
     *
     * @param request
     * @param redConfirm
     * @param datum
     * @param isNewAdd   是否新增的单据
     */
    private void updateRedInvoiceNoAndIssueStatus(AllEleRedConfirmDownLoadRequestDTO request, DynamicObject redConfirm, AllEleRedConfirmDownLoadResponseDTO datum, boolean isNewAdd) {
        // Case table: a new bill is cleared for identity 0, or for identity 1 when both
        // enterprises exist. A non-cleared bill with identity other than 0 and not both
        // enterprises takes the downloaded red number (issued, 0) or becomes not issued (2) when
        // there is none. An existing bill with identity 0 is left unchanged.
        boolean needClear = false;

        // 新增单据：查询身份为0，或身份为1且购销双方企业都存在时，清空红票信息
        if (isNewAdd) {
            if ("0".equals(request.getIdentity())) {
                needClear = true;
            } else if ("1".equals(request.getIdentity()) && InvoiceUtils.isBothEpExist(redConfirm)) {
                needClear = true;
            }
        }
        if (!"0".equals(request.getIdentity()) && !needClear) {
            boolean isBothExist = InvoiceUtils.isBothEpExist(redConfirm);
            if (!isBothExist) {
                if (StringUtils.isNotEmpty(datum.getRedInvoiceNo())) {
                    redConfirm.set("issuestatus", "0");
                    redConfirm.set("invoiceno", datum.getRedInvoiceNo());
                    redConfirm.set("issuetime", DateUtils.handleDate(datum.getRedInvoiceDate()));
                } else {
                    redConfirm.set("issuestatus", "2");
                }
            }
        }

        if (needClear) {
            redConfirm.set("issuestatus", "2");
            redConfirm.set("invoiceno", "");
            redConfirm.set("issuetime", null);
        }
    }

    /**
     * 从下载处获取红字确认单据头信息
     */
    @Deprecated
    public static AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLq(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        // Delegates unchanged to RedConfirmDownloadHelper.
        return RedConfirmDownloadHelper.downloadRedConfirmHeadFromLqWithErrorCode(request, saleInfo);
    }


    public static DynamicObject formatBillVoConfirm(BillVo billVo, String orderNo, DynamicObject inHdVo, Map<Integer, DynamicObject> inDetailSeqMap) {
        // The bill number becomes billno, while the red reason is converted from bill code to
        // code, so the zeroing rule below compares against codes.
        String orderNo2 = billVo.getBillNo();
        String redReason = RedConfirmBillRedReasonEnum.getCodeByBillCode(billVo.getRedReason());
        String account = billVo.getAccount();
        DynamicObject retRedConfirmBill = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // Header and detail fields are copied by bean mapping first; party details are then
        // overwritten from the blue invoice and the copied item list is cleared before rows are
        // rebuilt.
        retRedConfirmBill = DynamicObjectUtil.bean2DynamicObject(billVo, retRedConfirmBill);
        retRedConfirmBill.set("issuetime", null);
        setBuyerAndSalerInfo(retRedConfirmBill, inHdVo);
        //单据信息
        DynamicObjectCollection items = retRedConfirmBill.getDynamicObjectCollection("items");
        items.clear();
        if (StringUtils.isNotBlank(account)) {
            retRedConfirmBill.set("account", account);
        } else {
            retRedConfirmBill.set("account", "");
        }
        List<BillDetailVo> billDetaiVoList = billVo.getBillDetail();
        for (int i = 0; i < billDetaiVoList.size(); i++) {
            BillDetailVo billDetailVo = billDetaiVoList.get(i);
            DynamicObject item = items.addNew();
            item = DynamicObjectUtil.bean2DynamicObject(billDetailVo, item);
            //有优惠政策时才设置这两个字段
            String favouraPolicyValueTemp = billDetailVo.getPrivilegeFlag() + "";
            String favouraPolicyNameTemp = billDetailVo.getPrivilegeContent();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(favouraPolicyValueTemp) && "1".equals(favouraPolicyValueTemp)) {
                item.set("taxpremark", "1");
                item.set("zzstsgl", favouraPolicyNameTemp);
            }
            item.set("seq", i + 1);
            // Goods name and blue item id come from the blue row with the same 1-based number;
            // createRedConfirmByBlue has already rejected rows whose number is missing from the
            // map.
            item.set("goodsname", inDetailSeqMap.get(billDetailVo.getOriginalSeq()).get("goodsname"));
            item.set("rowtype", "0");
            item.set("originalinvoiceitemid", inDetailSeqMap.get(billDetailVo.getOriginalSeq()).get("id"));
            item.set("originseq", billDetailVo.getOriginalSeq());
            //红冲原因为04时 数量和单价置零
            if ("04".equals(redReason)) {
                item.set("num", BigDecimal.ZERO);
                item.set("unitprice", BigDecimal.ZERO);
                item.set("taxunitprice", BigDecimal.ZERO);
            } else {
                DynamicObject oriDetailVo = inDetailSeqMap.get(billDetailVo.getOriginalSeq());
                BigDecimal canredPrice = oriDetailVo.getBigDecimal("redprice");
                BigDecimal oriUnitprice = oriDetailVo.getBigDecimal("unitprice");
                BigDecimal num = item.getBigDecimal("num");
                BigDecimal amount = item.getBigDecimal("amount");
                BigDecimal unitprice = item.getBigDecimal("unitprice");
                //单价为空而原蓝票有单价时报错；否则按可红单价或原蓝票单价算出的金额在误差内时改用该单价
                if (MathUtils.isZero(unitprice)) {
                    if (!MathUtils.isZero(oriUnitprice)) {
                        throw new MsgException(ErrorType.FAIL.getCode(), String.format(ResManager.loadKDString("单据单价为空，原蓝票单价为%s，请核实后提交。", "RedConfirmBillHelper_partRed_1", "imc-sim-service"), oriUnitprice.stripTrailingZeros().toPlainString()));
                    }
                } else {
                    BigDecimal finalUnitprice = unitprice;
                    if (!MathUtils.isZero(canredPrice)) {
                        BigDecimal canReAmount = canredPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
                        if (canReAmount.subtract(amount).abs().compareTo(InvoiceConstant.DIFF_01) <= 0) {
                            finalUnitprice = canredPrice;
                        }
                    } else if (!MathUtils.isZero(oriUnitprice)) {
                        BigDecimal canReAmount = oriUnitprice.multiply(num).setScale(2, RoundingMode.HALF_UP);
                        if (canReAmount.subtract(amount).abs().compareTo(InvoiceConstant.DIFF_01) <= 0) {
                            finalUnitprice = oriUnitprice;
                        }
                    }
                    if (finalUnitprice.compareTo(unitprice) != 0) {
                        item.set("unitprice", finalUnitprice);
                    }
                }

            }
        }
        // Orgs, original invoice fields and the red type are taken from the blue invoice header,
        // as in formatRedConfirm.
        retRedConfirmBill.set("org", inHdVo.get("orgid"));
        retRedConfirmBill.set("useorg", inHdVo.get("orgid"));
        retRedConfirmBill.set("createorg", inHdVo.get("orgid"));
        retRedConfirmBill.set("ctrlstrategy", "7");
        retRedConfirmBill.set("issuestatus", IssueStatusEnum.none.getCode());
        retRedConfirmBill.set("originalinvoiceno", inHdVo.get("invoiceno"));
        retRedConfirmBill.set("originalinvoicecode", inHdVo.get("invoicecode"));
        retRedConfirmBill.set("invoiceno", "");
        retRedConfirmBill.set("originalissuetime", inHdVo.get("issuetime"));
        String originalInvoiceType = inHdVo.getString("invoicetype");
        retRedConfirmBill.set("originalinvoicetype", originalInvoiceType);
        retRedConfirmBill.set("originalinvoiceamount", inHdVo.get("invoiceamount"));
        retRedConfirmBill.set("originaltotaltax", inHdVo.get("totaltax"));
        retRedConfirmBill.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(orderNo)) {
            retRedConfirmBill.set("orderno", orderNo);
        }
        // billno is overwritten only when the business bill number is not empty.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(orderNo2)) {
            // 业务明细编号
            retRedConfirmBill.set("billno", orderNo2);
        }
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(inHdVo.getString("specialtype"));
        retRedConfirmBill.set("specialtype", specialType);
        retRedConfirmBill.set("systemsource", inHdVo.getString("systemsource"));
        retRedConfirmBill.set("uploadstatus", "0");
        // Purchase special types apply as BUYERNODEDUCTED with enteridentity 1; all others as the
        // seller with 0.
        if (InvoiceSpecialType.isPurchaseType(specialType)) {
            // 收购类发票 购买方申请
            retRedConfirmBill.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
            retRedConfirmBill.set("enteridentity", "1");
        } else {
            // 销售方申请
            retRedConfirmBill.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            retRedConfirmBill.set("enteridentity", "0");
        }
        retRedConfirmBill.set("redreason", redReason);
        retRedConfirmBill.set("source", "4");
        retRedConfirmBill.set("returnstatus", "2");
        retRedConfirmBill.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", retRedConfirmBill.getString("source")));
        retRedConfirmBill.set("enable", "1");
        retRedConfirmBill.set("creator", RequestContext.get().getUserId());
        return retRedConfirmBill;
    }

    /**
     * 红字确认单同步来源系统
     * @param redConfirm 待设置的红字确认单
     * @param blueInvoice 蓝票信息
     */
    private static void redconfirmSetSetSystemSource(DynamicObject redConfirm, DynamicObject blueInvoice) {
        try {
            // The system source is copied only for a bill with enteridentity 1 and applicant 2,
            // and only when isSetSystemSource accepts it; errors are logged and ignored.
            if(blueInvoice == null){
                return;
            }
            String systemSource = blueInvoice.getString("systemsource");
            if(!isSetSystemSource(systemSource)){
                return;
            }
            //进项
            if("1".equals(redConfirm.getString("enteridentity")) && "2".equals(redConfirm.getString("applicant"))){
                redConfirm.set("systemsource", blueInvoice.getString("systemsource"));
            }
        }catch (Exception e){
            logger.error("redconfirmSetSetSystemSource error" + e);

        }
    }

    /**
     * 红字确认单同步来源系统
     * @param systemSource 来源系统类型
     * @return true:需要同步；false:不需要同步
     */
    public static boolean isSetSystemSource(String systemSource){
        // Blank sources are always false; BOTP and listed sources are true. Any other non-blank
        // source is true whenever the CALLBACK_API_RED_BILL config value is anything other than 2.
        if(org.apache.commons.lang3.StringUtils.isBlank(systemSource)){
            return false;
        }
        if(BotpHelper.isFromArZANGU(systemSource) || BotpHelper.isBotpSystemSource(systemSource)){
            return true;
        }
        return "IMAC_QR".equals(systemSource) || "KINGDEECLOUD".equals(systemSource)  || "EAS".equals(systemSource)
                 || "XKQJ".equals(systemSource) || "CQOMS".equals(systemSource)
                || "XK_BUSINESS_FPY".equals(systemSource) || !"2".equals(ImcConfigUtil.getValue(CacheKeyEnum.CALLBACK_API_RED_BILL));
    }


    public static AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLqWithErrorCode(
            AllEleRedConfirmDownLoadRequestDTO requestDTO, SaleInfo saleInfo) {
        // Delegates unchanged to RedConfirmDownloadHelper.
        return RedConfirmDownloadHelper.downloadRedConfirmHeadFromLqWithErrorCode(requestDTO, saleInfo);
    }

    public static AllEleResponseListDTO<RedConfirmDetailResponse> queryRedConfirmDetailByLqWithErrorCode(RedConfirmDetailRequest requestDTO) {
        // Delegates unchanged to RedConfirmDownloadHelper.
        return RedConfirmDownloadHelper.queryRedConfirmDetailByLqWithErrorCode(requestDTO);
    }

    public static boolean isAllowDelFailRedComfrimBill(Object redConfirmBillId){
        // Returns true when a failed bill has no counterpart at the tax service and may be
        // deleted. A counterpart that is found is written onto the bill and saved in its own
        // transaction, and false is returned. The tax number follows the same applicant rules as
        // getApplyTaxNo, except purchase types with applicant 2 use the buyer tax number.
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(redConfirmBillId, "sim_red_confirm_bill");
        String nsrsbh;
        String applicant = redConfirm.getString("applicant");
        if ("2".equals(applicant)) { // 申请方为销售方时用销方税号，收购类发票用购方税号
            nsrsbh = redConfirm.getString("salertaxno");
            if (InvoiceSpecialType.isPurchaseType(redConfirm.getString("specialtype"))) {
                nsrsbh = redConfirm.getString("buyertaxno");
            }
        } else {
            nsrsbh = redConfirm.getString("buyertaxno");
        }
        //非乐企渠道走全电接口查询，乐企渠道走乐企列表查询
        if(!EnterpriseHelper.isLqptChannel(nsrsbh)){
            AllEleIssueRequestDTO allEleIssueRequestDTO = AllEleIssueInvoiceImpl.buildIssueInvoide(redConfirm);
            allEleIssueRequestDTO.setJustQuery(true);
            // A missing account falls back to the enterprise's AllE account for the tax number.
            if(StringUtils.isEmpty(allEleIssueRequestDTO.getAccount())){
                allEleIssueRequestDTO.setAccount(AllEleAuthHelper.getEleAccount(nsrsbh, true));
            }
            allEleIssueRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());
            AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response = AllEleServiceHelper.doPost(nsrsbh,allEleIssueRequestDTO, AllEleRedConfirmBillUploadResponseDTO.class);
            // A found bill number writes the government data onto the bill; the result is true
            // only for a successful response with no data.
            if(response.getSuccess() && null != response.getData() && StringUtils.isNotBlank(response.getData().getRedConfirmBillNo())){
            redConfirm.set("number", response.getData().getRedConfirmBillNo());
            redConfirm.set("confirmstatus", response.getData().getRedConfirmBillStatus());
            if(StringUtils.isNotBlank(response.getData().getRedConfirmEnterDate())){
                redConfirm.set("uploaddate", DateUtils.stringToDate(response.getData().getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));
            }
            redConfirm.set("govuuid", response.getData().getGovRedConfirmBillUuid());
            redConfirm.set("uploadstatus","1");
            try(TXHandle tx = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{redConfirm});
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
            return response.getSuccess() && null == response.getData();
        }
        RedConfirmDownloadHeadRequest request = new RedConfirmDownloadHeadRequest();
        request.setNsrsbh(nsrsbh);
        request.setYhjslx("0");
        request.setXsfmc(redConfirm.getString("salername"));
        request.setXsfnsrsbh(nsrsbh);
        request.setLzfpdm(redConfirm.getString("originalinvoicecode"));
        request.setLzfphm(redConfirm.getString("originalinvoiceno"));
        Date uploaddate = redConfirm.getDate("uploaddate");
        // With no upload date the search runs from one day before to 29 days after the creation
        // day; with an upload date it runs from one day before to one day after that day.
        if (uploaddate == null) {
            //如果获取不到上传日期 查创建时间往前推一天 和 往后推29天
            Date createdate = DateUtils.getDayStart(redConfirm.getDate("createtime"));
            request.setLrrqq(DateUtils.addDay(createdate, -1));
            request.setLrrqz(DateUtils.addDay(createdate, 29));
        } else {
            uploaddate = DateUtils.getDayStart(uploaddate);
            request.setLrrqq(DateUtils.addDay(uploaddate, -1));
            request.setLrrqz(DateUtils.addDay(uploaddate, 1));
        }
        // Only the first page of 50 results is checked.
        request.setPageNumber(1);
        request.setPageSize(50);
        RedConfirmDownloadHeadResponse lqResponse = null;
        try {
            lqResponse = queryRedConfirmListByLq(request);
            List<RedConfirmDownloadHeadItem> list = lqResponse.getList();
            if (CollectionUtils.isEmpty(list)) {
                return true;
            } else {
                for (RedConfirmDownloadHeadItem redConfirmHead : list) {
                    // A candidate is skipped when its amount or tax differs, when its row count is
                    // known (not null or 0) and differs, or when its number already belongs to
                    // another local bill.
                    if (redConfirmHead.getHzcxje().compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0 || redConfirmHead.getHzcxse().compareTo(redConfirm.getBigDecimal("totaltax")) != 0
                            || (redConfirmHead.getHzqrdmxsl() != null && redConfirmHead.getHzqrdmxsl().intValue() != 0 &&
                            redConfirmHead.getHzqrdmxsl().compareTo(redConfirm.getDynamicObjectCollection("items").size()) != 0) ||
                            QueryServiceHelper.exists("sim_red_confirm_bill", new QFilter("number", "=", redConfirmHead.getHzfpxxqrdbh()).and("id", "!=", redConfirmBillId).toArray())) {
                        continue;
                    } else {
                        RedConfirmDetailRequest detailRequest = new RedConfirmDetailRequest();
                        detailRequest.setXsfnsrsbh(redConfirmHead.getXsfnsrsbh());
                        detailRequest.setUuid(redConfirmHead.getUuid());
                        detailRequest.setHzqrdbh(redConfirmHead.getHzfpxxqrdbh());
                        detailRequest.setNsrsbh(nsrsbh);
                        AllEleResponseListDTO<RedConfirmDetailResponse> detailResponseDTO = queryRedConfirmDetailByLqWithErrorCode(detailRequest);
                        if(!detailResponseDTO.getSuccess()){
                            throw new KDBizException(detailResponseDTO.getDescription());
                        }
                        // Only the first detail response is used, and its rows must match the
                        // local rows one for one.
                        RedConfirmDetailResponse detailResponse = detailResponseDTO.getData().get(0);
                        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
                        List<RedConfirmDetailItemResponse> hzqrxxmxList = detailResponse.getHzqrxxmxList();
                        if(hzqrxxmxList.size() != items.size()){
                            continue;
                        }
                        boolean zbBool = true;
                        // Each downloaded row must find a local row by blue row number whose
                        // amount and tax, rounded to two places, equal the downloaded values; one
                        // failure rejects the candidate.
                        Map<Integer, DynamicObject> itemMap = items.stream().collect(Collectors.toMap(k -> k.getInt("originseq"), v -> v, (v1, v2) -> v1));
                        for (RedConfirmDetailItemResponse redConfirmmMx : hzqrxxmxList) {
                            Integer lzmxxh = redConfirmmMx.getLzmxxh();
                            if (lzmxxh == null) {
                                zbBool = false;
                                break;
                            }
                            DynamicObject item = itemMap.get(lzmxxh);
                            if (item == null) {
                                zbBool = false;
                                break;
                            }else{
                                if (item.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).compareTo(redConfirmmMx.getJe()) != 0) {
                                    zbBool = false;
                                    break;
                                }
                                if (item.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP).compareTo(redConfirmmMx.getSe()) != 0) {
                                    zbBool = false;
                                    break;
                                }
                            }
                        }
                        // The first fully matching candidate is written onto the bill and saved in
                        // its own transaction, and false means the bill may not be deleted.
                        if (zbBool) {
                            redConfirm.set("number", detailResponse.getHzfpxxqrdbh());
                            redConfirm.set("confirmstatus", detailResponse.getHzqrxxztDm());
                            if (StringUtils.isNotEmpty(detailResponse.getLrrq())) {
                                redConfirm.set("uploaddate", DateUtils.handleDate(detailResponse.getLrrq()));
                            }
                            redConfirm.set("govuuid", detailResponse.getUuid());
                            redConfirm.set("uploadstatus", "1");
                            try (TXHandle tx = TX.requiresNew()) {
                                try {
                                    SaveServiceHelper.save(new DynamicObject[]{redConfirm});
                                } catch (Exception e) {
                                    tx.markRollback();
                                    throw e;
                                }
                            }
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (MsgException e) {
            throw new KDBizException(e.getMessage());
        }


    }



    public static String redConfirmCreateWaitInvoiceLockKey(DynamicObject redConfirmBill) {
        // The seller tax number, or the buyer's for purchase types, plus the bill number and a
        // fixed suffix, e.g. T1 and N1 give T1N1 followed by the suffix, which keeps it apart from
        // the key createWaitInvoice locks.
        String taxNo = redConfirmBill.getString("salertaxno");
        // 采购类别
        if (InvoiceSpecialType.isPurchaseType(redConfirmBill.getString("specialtype"))) {
            taxNo = redConfirmBill.getString("buyertaxno");
        }
        return taxNo + redConfirmBill.getString("number") + "createWaitInvoiceAndFillInfo";
    }

    /**
     * 将原机动车发票的信息复制到红字确认单并返回
     *
     * @param vehicleInvoice 原发票
     * @param account 开票提交账号
     */
    public static DynamicObject formatRedConfirmFromVehicle(String orderNo, String redReason, DynamicObject vehicleInvoice, String account) {

        // 原发票
        if (vehicleInvoice == null) {
            // The three checks use the same resource keys as the checks in formatRedConfirm, so
            // they report the same messages.
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("\u201c\u539f\u53d1\u7968\u201d\u4e0d\u5b58\u5728\u3002",
                    "RedConfirmBillHelper_4", "imc-sim-service", new Object[0]));
        }

        // 只有正常的发票才能提交红字单据
        if (!InvoiceStatus.isNormalInvIncludePartRed(vehicleInvoice.getString("invoicestatus"))) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("\u53d1\u7968\u72b6\u6001\u4e3a\u201c\u6b63\u5e38\u201d\u624d\u80fd\u63d0\u4ea4\u7ea2\u5b57\u786e\u8ba4\u5355\u3002",
                    "RedConfirmBillHelper_5", "imc-sim-service", new Object[0]));
        }

        // 发票金额小于等于0的不能申请
        if (vehicleInvoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) <= 0) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("\u53d1\u7968\u91d1\u989d\u5c0f\u4e8e\u7b49\u4e8e0\uff0c\u4e0d\u80fd\u7533\u8bf7\u7ea2\u5b57\u786e\u8ba4\u5355\u3002",
                    "RedConfirmBillHelper_6", "imc-sim-service", new Object[0]));
        }

        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // Every property is copied from the vehicle invoice first; the fields below then replace
        // the values a red bill must not carry or must derive.
        DynamicObjectUtil.copyDynamicObject(vehicleInvoice, redConfirm);
        // 清空一些必要的信息
        redConfirm.set("remark", null);
        redConfirm.set("issuetime", null);
        if (StringUtils.isNotBlank(account)) {
            redConfirm.set("account", account);
        } else {
            redConfirm.set("account", "");
        }
        redConfirm.set("org", vehicleInvoice.get("orgid"));
        // 使用组织和创建组织用发票开票组织
        redConfirm.set("useorg", vehicleInvoice.get("orgid"));
        redConfirm.set("createorg", vehicleInvoice.get("orgid"));
        // 单据控制策略
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());

        redConfirm.set("originalinvoiceno", vehicleInvoice.get("invoiceno"));
        redConfirm.set("originalinvoicecode", vehicleInvoice.get("invoicecode"));
        String originalInvoiceType = vehicleInvoice.getString("invoicetype");
        // 设置是否电子纸质标识
        redConfirm.set("iselepaper", "0");
        redConfirm.set("originaletaxinvoiceno", vehicleInvoice.get("alletaxinvoiceno"));

        // 发票号置空
        redConfirm.set("invoiceno", "");

        redConfirm.set("originalissuetime", vehicleInvoice.get("issuetime"));

        redConfirm.set("originalinvoicetype", originalInvoiceType);

        redConfirm.set("originalinvoiceamount", vehicleInvoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", vehicleInvoice.get("totaltax"));
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));

        if (StringUtils.isNotEmpty(orderNo)) {
            redConfirm.set("orderno", orderNo);
        }

        // 默认为普通
        redConfirm.set("specialtype", "00");
        redConfirm.set("systemsource",vehicleInvoice.getString("systemsource"));
        redConfirm.set("uploadstatus", "0");
        // The reason is converted from bill code to code; when that yields blank,
        // INVOICE_ERR.getBillCode() is stored instead.
        redReason = RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason);
        redConfirm.set("redreason", redReason);
        if (StringUtils.isBlank(redReason)) {
            redConfirm.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
        }
        redConfirm.set("source", "4");
        redConfirm.set("returnstatus", "2");
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        redConfirm.set("buyerproperty",vehicleInvoice.getString("buyerproperty"));

        // 默认申请人与收票人身份
        redConfirm.set("applicant", "2");
        redConfirm.set("enteridentity", "0");


        redConfirm.set("buyername", vehicleInvoice.getString("buyername"));
        redConfirm.set("buyertaxno", vehicleInvoice.getString("buyertaxno"));

        redConfirm.set("salername", vehicleInvoice.getString("salername"));
        redConfirm.set("salertaxno", vehicleInvoice.getString("salertaxno"));

        // Seller address and bank come from the vehicle invoice's separate fields joined with one
        // space.
        redConfirm.set("saleraddr", vehicleInvoice.getString("saleraddress") + " " + vehicleInvoice.getString("salerphone"));
        redConfirm.set("salerbank", vehicleInvoice.getString("salerbankname") + " " + vehicleInvoice.getString("saleraccount"));
        // For used cars, issueway 1 makes the buyer the applicant, and enterprise nature 07 takes
        // the seller fields from the issuer fields.
        if (InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getString("invoicetype"))) {
            redConfirm.set("buyerproperty", vehicleInvoice.getString("buyerproperty"));
            if ("1".equals(vehicleInvoice.getString("issueway"))) {
                redConfirm.set("applicant", "1");
                redConfirm.set("enteridentity", "1");
            }
            if ("07".equals(vehicleInvoice.getString("usedcarenterprisenature"))) {
                redConfirm.set("salername", vehicleInvoice.getString("issuename"));
                redConfirm.set("salertaxno", vehicleInvoice.getString("issuetaxno"));
                redConfirm.set("saleraddr", vehicleInvoice.getString("issueaddress") + " " + vehicleInvoice.getString("issuephone"));
                redConfirm.set("salerbank", vehicleInvoice.getString("issuebankname") + " " + vehicleInvoice.getString("issuebankaccount"));
            }
        }

        redConfirm.set("drawer", vehicleInvoice.getString("drawer"));
        redConfirm.set("payee", vehicleInvoice.getString("payee"));
        redConfirm.set("reviewer", vehicleInvoice.getString("reviewer"));
        redConfirm.set("buyeremail", vehicleInvoice.get("buyeremail"));
        redConfirm.set("buyerphone", vehicleInvoice.get("recipientphone"));

        // The invoice type set earlier is replaced here: vehicle invoices become the electronic
        // vehicle normal type and used cars the electronic used car type, and any other type keeps
        // its own code.
        String invoiceType = vehicleInvoice.getString("invoicetype");
        if (InvoiceUtils.isVehicleInvoice(vehicleInvoice.getString("invoicetype"))) {
            invoiceType = InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode();
        }
        if (InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getString("invoicetype"))) {
            invoiceType = InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode();
        }
        redConfirm.set("invoicetype", invoiceType);
        redConfirm.set("hsbz", "0");
        // This status lookup uses key 1 and replaces the status set from source 4 above.
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1"));

        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        items.clear();
        String goodsCode = vehicleInvoice.getString("goodscode");
        // A goods code with no tax classification aborts with KDBizException before the single
        // item row is added.
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
        if (null == taxClassCode) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\uff1a%s\u7684\u7a0e\u6536\u5206\u7c7b\u7f16\u7801\u3002", "AllEleIssueInvoiceImpl_15", "imc-sim-common", new Object[0]),
                    goodsCode));
        }
        String simpleName = taxClassCode.getString("simplename");
        // The goods name uses the vehicle type, e.g. short name Car and type SUV give *Car*SUV.
        String goodsName = "*" + simpleName + "*" + vehicleInvoice.getString("vehicletype");
        DynamicObject item = items.addNew();
        item.set("originseq", "1");
        item.set("goodsname", goodsName);// "*税收分类简称*" + 车辆类型
        item.set("specification", vehicleInvoice.getString("vehicleidcode"));// 车辆识别代号（车架号）
        // One row stands for the vehicle, with negated amounts and num -1 while unit prices stay
        // positive, and the header totals are negated the same way.
        item.set("amount", vehicleInvoice.getBigDecimal("invoiceamount").negate());
        item.set("tax", vehicleInvoice.getBigDecimal("totaltax").negate());
        item.set("taxamount", vehicleInvoice.getBigDecimal("totalamount").negate());
        item.set("taxrate", new BigDecimal(vehicleInvoice.getString("taxrate")));
        item.set("goodscode", vehicleInvoice.getString("goodscode"));
        item.set("rowtype", "0");// 商品项性质
        item.set("num", new BigDecimal("1").negate());
        item.set("unitprice", vehicleInvoice.getBigDecimal("invoiceamount"));
        item.set("taxunitprice", vehicleInvoice.getBigDecimal("totalamount"));
        redConfirm.set("invoiceamount", vehicleInvoice.getBigDecimal("invoiceamount").negate());
        redConfirm.set("totaltax", vehicleInvoice.getBigDecimal("totaltax").negate());
        redConfirm.set("totalamount", vehicleInvoice.getBigDecimal("totalamount").negate());
        return redConfirm;
    }

    public static void setBuyerAndSalerInfo(DynamicObject redConfirm, DynamicObject invoice) {
        // A null invoice leaves the bill unchanged; a null phone or account adds an empty string,
        // while a null address or bank is appended as the text null.
        if (null == invoice) {
            return;
        }
        redConfirm.set("buyertaxno", invoice.getString("buyertaxno"));
        redConfirm.set("buyername", invoice.getString("buyername"));

        redConfirm.set("salertaxno", invoice.getString("salertaxno"));
        redConfirm.set("salername", invoice.getString("salername"));

        String bueyerAddr = invoice.getString("buyeraddr");
        String bueryTel = invoice.getString("buyertelno");
        String buyerBank = invoice.getString("buyerbank");
        String buyerAccount = invoice.getString("buyerbankacc");

        String sellerAddr = invoice.getString("saleraddr");
        String sellerTel = invoice.getString("salertelno");
        String sellerBank = invoice.getString("salerbank");
        String sellerAccount = invoice.getString("salerbankacc");

        redConfirm.set("buyeraddr", bueyerAddr + (null == bueryTel ? "" : bueryTel));
        redConfirm.set("buyerbank", buyerBank + (null == buyerAccount ? "" : buyerAccount));

        redConfirm.set("saleraddr", sellerAddr + (null == sellerTel ? "" : sellerTel));
        redConfirm.set("salerbank", sellerBank + (null == sellerAccount ? "" : sellerAccount));
    }

    /**
     * 判断当前组织是否为第三方组织
     */
    public static boolean checkOrgIsThirdParty(Object orgId) {
        // True only when the org's enterprise has an enterprise-info record with tobaccomark 9; a
        // missing enterprise or record gives false.
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "",
                new QFilter("org", "=", orgId).toArray());
        if (enterprise != null) {
            DynamicObject tobaccoEp = BusinessDataServiceHelper.loadSingle("bdm_enterprise_info",
                    "tobaccomark", new QFilter("epinfo", "=", enterprise.getPkValue()).toArray());
            if (tobaccoEp != null) {
                return "9".equals(tobaccoEp.getString("tobaccomark"));
            }
        }
        return false;
    }

    /**
     * 判断发票是否为第三方发票
     */
    public static boolean checkIsThirdPartyInvoice(Object orgId, String salerTaxNo, String buyerTaxNo) {
        // True when the org's tax number is set and equals neither party, e.g. org T3 with seller
        // T1 and buyer T2; an org with no enterprise gives false.
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number",
                new QFilter("org", "=", orgId).toArray());
        if (enterprise != null) {
            String taxNo = enterprise.getString("number");
            return StringUtils.isNotBlank(taxNo) && !taxNo.equals(salerTaxNo) && !taxNo.equals(buyerTaxNo);
        }
        return false;
    }


    /**
     * 保存红字确认单上传后的异步查询任务
     *
     * @param redBill 单据
     * @param res     返回
     * @return 保存的异步任务单据
     */
    public static DynamicObject saveAsyncObj(DynamicObject redBill, AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> res) {
        // The batch number is set on the bill but not saved here. The async record's orderno is
        // the bill id as text so queryAsyncQueryObj can find it, and it is reloaded with all
        // properties after saving.
        AllEleRedConfirmBillUploadResponseDTO data = res.getData();
        redBill.set("uploadbatchno", data.getBatchNo());
        // 保存异步任务实体
        DynamicObject async = BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
        async.set("orderno", String.valueOf(redBill.getLong("id")));
        async.set("salertaxno", redBill.getString("salertaxno"));
        async.set("invoicetype", redBill.getString("invoicetype"));
        async.set("createdate", new Date());
        async.set("govorderno", res.getData().getBatchNo());
        async.set("issuechannel", "leqi_redconfirm_query");
        async.set("querycount", 0);
        // 保存单据
        async = (DynamicObject) ImcSaveServiceHelper.save(async);
        return BusinessDataServiceHelper.loadSingle(async.getPkValue(), "sim_async_issue_invoice");
    }
}
