package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.BillConstant;
import kd.imc.sim.common.dto.InvoiceDTO;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

public class CreateInvoiceRedControl extends CreateInvoiceBaseControl {

    /**
     * Written to only when getNewEntryRow cannot split a goods name, just before that failure is
     * rethrown as a business exception.
     */
    private static Log LOGGER = LogFactory.getLog(CreateInvoiceRedControl.class);

    /**
     * 根据原票信息初始化红冲界面
     *
     * @param plugin
     * @param redInvoiceFid
     */
    public static void initRedInvoice(AbstractFormPlugin plugin, Object redInvoiceFid) {

        // The id passed in is loaded from sim_vatinvoice and used as the original invoice, so
        // every field copied below comes from this one record.
        DynamicObject blueInvoiceDO = BusinessDataServiceHelper.loadSingle(redInvoiceFid, "sim_vatinvoice");
        // Purchase-type invoices get a reduced invoice type list with only codes 026 and 007.
        // Every other special type gets the full red list from InvoiceUtils.getRedInvoiceType.
        if (TaxUtils.isPurchaseInvoice(blueInvoiceDO.getString("specialtype"))) {
            Map<String, String> invTypeSelectMap = new HashMap<>();
            invTypeSelectMap.put(ResManager.loadKDString("电子普通发票", "CreateInvoiceRedControl_0", "imc-sim-service"), "026");
            invTypeSelectMap.put(ResManager.loadKDString("纸质普通发票", "CreateInvoiceRedControl_1", "imc-sim-service"), "007");
            ViewUtil.setDropDownViewData(plugin, "invoicetype", invTypeSelectMap);
        } else {
            ViewUtil.setDropDownViewData(plugin, "invoicetype", InvoiceUtils.getRedInvoiceType());
        }
        // The taxed type list and the issue type list each get exactly one option, "0" and "1", so
        // the user cannot pick any other value on this form.
        Map<String, String> taxedTypeSelectMap = new HashMap<>();
        taxedTypeSelectMap.put(ResManager.loadKDString("普通征税", "CreateInvoiceRedControl_2", "imc-sim-service"), "0");
        ViewUtil.setDropDownViewData(plugin, "taxedtype", taxedTypeSelectMap);
        Map<String, String> issueTypeSelectMap = new HashMap<>();
        issueTypeSelectMap.put(ResManager.loadKDString("负数发票", "CreateInvoiceRedControl_3", "imc-sim-service"), "1");
        ViewUtil.setDropDownViewData(plugin, "issuetype", issueTypeSelectMap);
        //设置保存按钮不可见
        plugin.getView().setVisible(Boolean.FALSE, "btnsave");
        //开票时后台校验标识
        plugin.getPageCache().put("red_blue_invoice_buyer_type", "0");
        //设置储存蓝票开票设备
        plugin.getPageCache().put("pageCacheEquipment", blueInvoiceDO.getString("jqbh"));
        //烟草标签
        showTobaccoLabel(plugin, blueInvoiceDO, Boolean.FALSE);
        //设置设备编号和终端号
        plugin.getView().getModel().setValue("jqbh", blueInvoiceDO.getString("jqbh"));
        // The blue invoice's device and terminal numbers are written to the model before
        // setEquipmentAndTerminaNo runs, so the equipment setup below acts on a model that already
        // holds them.
        plugin.getView().getModel().setValue("terminalno", blueInvoiceDO.getString("terminalno"));
        setEquipmentAndTerminaNo(plugin, blueInvoiceDO);
        // Fills the header from the blue record and caches the limits. The fields set after this
        // line (specialtype, orgid, buyerproperty, invoicetype) therefore overwrite whatever that
        // bulk fill wrote.
        redInvoiceInitData(blueInvoiceDO, plugin);
        plugin.getView().getModel().setValue("specialtype", blueInvoiceDO.getString("specialtype"));
        //设置特殊票种字段不可编辑
        plugin.getView().setEnable(Boolean.FALSE, "specialtype");
        //设置征税标志无法编辑
        plugin.getView().setEnable(Boolean.FALSE, "taxedtype");
        plugin.getView().getModel().setValue("orgid", blueInvoiceDO.getDynamicObject("orgid"));
        plugin.getView().getModel().setValue("buyerproperty", blueInvoiceDO.getString("buyerproperty"));
        Object sellerTaxNo = blueInvoiceDO.get("salertaxno");
        String invoiceType = blueInvoiceDO.getString("invoicetype");
        // Whether iselepaper becomes "1" is decided from the seller tax number and the blue
        // invoice type. When the helper returns false, the field is left as it was.
        boolean eleSetValue = AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType);
        if (eleSetValue) {
            plugin.getView().getModel().setValue("iselepaper", "1");
        }
        CreateInvoiceEInvoiceControl.warpAllEData(plugin, blueInvoiceDO);
        // The invoice type is set last, after the all-electronic data is wrapped in, and
        // changeInvoiceType is then applied to that same code so the form reacts to the final
        // value.
        plugin.getView().getModel().setValue("invoicetype", invoiceType);
        CreateInvoiceControl.changeInvoiceType(invoiceType, plugin);
    }

    /**
     * Accepts either a red-info record (sim_red_info, org field "org") or an invoice (org field
     * "orgid"). The seller tax number is looked up from that org before the equipment and terminal
     * fields are initialised.
     */
    public static void setEquipmentAndTerminaNo(AbstractFormPlugin formPlugin, DynamicObject originalBlueInvoice) {
        boolean redInfo = "sim_red_info".equals(originalBlueInvoice.getDynamicObjectType().getName());
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(originalBlueInvoice.get(redInfo ? "org" : "orgid"));
        // When the org id read from the record comes out as 0, the org of the current request is
        // used instead.
        orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        EquipmentUtil.initEquipmentAndTerminal(formPlugin, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
    }

    /**
     * 监听红字窗口输入返回
     *
     * @param formPlugin
     * @param event
     */
    public static void confirmInputRedInvoice(ClosedCallBackEvent event, AbstractFormPlugin formPlugin, IFormView view, boolean newIssueSingle) {
        // The type of the returned data selects the path: null means the dialog was cancelled, an
        // InvoiceDTO means blank red, and a DynamicObject means red against a chosen blue invoice.
        // newIssueSingle selects between the newer single-issue form and the older form at each
        // step.
        Object returnData = event.getReturnData();
        if (null == returnData) {
            // 选择空白红冲返回取消按钮
            if (!newIssueSingle) {
                formPlugin.getPageCache().put("has_change_issue_type", "yes");
                view.getModel().setValue("issuetype", formPlugin.getPageCache().get("issue_type_old_value"));
                view.setVisible(Boolean.TRUE, "custombuyername");
                view.setVisible(Boolean.FALSE, "flexbuyername");
                flushPageData(formPlugin);
            } else {
                //失败后设置回传到红票的类型为蓝票。
                view.getModel().setValue("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            }
            return;
        }

        // Only the older form sets the has_change_zsfs flag for a non-empty return.
        if (!newIssueSingle) {
            formPlugin.getPageCache().put("has_change_zsfs", "yes");
        }
        // Passing true hides the custom buyer name, open-invoice and flush controls and shows the
        // red button and the flex buyer-name panel.
        updateRedInvoiceView(true, view);

        // Paper normal is only a default. The blue-invoice branch replaces it with the blue
        // invoice's own type, so the default reaches the selector reset only on the blank-red path
        // of the older form.
        String invoiceType = InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
        DynamicObject originalBlueInvoiceDO = null;
        if (returnData instanceof InvoiceDTO) {
            // 空白红冲
            if (newIssueSingle) {
                newEmptyRed(formPlugin, view, (InvoiceDTO) returnData);
            } else {
                emptyRed(formPlugin, view, (InvoiceDTO) returnData);
            }
        } else if (returnData instanceof DynamicObject) {
            // 对应蓝票红冲
            originalBlueInvoiceDO = (DynamicObject) returnData;
            invoiceType = originalBlueInvoiceDO.getString("invoicetype");
            if (newIssueSingle) {
                formPlugin.getView().getModel().setValue("specialtype", originalBlueInvoiceDO.getString("specialtype"));
                formPlugin.getView().getModel().setValue("taxedtype", originalBlueInvoiceDO.getString("taxedtype"));
                // 红票扣除额取蓝票扣除额的负数
                formPlugin.getView().getModel().setValue("deduction", originalBlueInvoiceDO.getBigDecimal("deduction").negate());
                newRedInvoiceInitData(originalBlueInvoiceDO, formPlugin);
                formPlugin.getView().setEnable(Boolean.FALSE, "deduction");
                CreateInvoicePropertyChangeNewControl.setPurchaseInvoiceCaption(formPlugin, formPlugin.getView());
                // After the blue rows are copied, every row whose rowtype is "2" is switched to
                // rowtype "0", and the grid is refreshed once at the end.
                DynamicObjectCollection items = formPlugin.getView().getModel().getEntryEntity("items");
                for (int i = 0; i < items.size(); i++) {
                    if ("2".equals(((DynamicObject) items.get(i)).getString("rowtype"))) {
                        formPlugin.getView().getModel().setValue("rowtype", "0", i);
                    }
                }
                formPlugin.getView().updateView("items");
            } else {
                redInvoiceInitData(originalBlueInvoiceDO, formPlugin);
            }
        }
        // The older form reopens the invoice type selector with three codes and selects
        // invoiceType. The newer form instead shows the "red" panel and hides "issueinv".
        if (!newIssueSingle) {
            // 重置开票方式下拉框
            redInvoiceResetInvoiceTypeSelector(formPlugin, invoiceType);
        } else {
            //设置红票跟蓝票字段显示
            formPlugin.getView().setVisible(true, "red");
            formPlugin.getView().setVisible(false, "issueinv");
        }
        // This block runs only on the blue-invoice path. A purchase-type blue invoice locks
        // specialtype, and in the older form the buyer address and bank plus all seller fields are
        // copied directly from the blue record.
        if (originalBlueInvoiceDO != null){
            //判断是否是收购发票
            String specialtype = originalBlueInvoiceDO.getString("specialtype");
            boolean purchaseType = InvoiceSpecialType.isPurchaseType(specialtype);
            if (purchaseType) {
                formPlugin.getView().setEnable(Boolean.FALSE, "specialtype");
                // The seller name is also pushed into the custom title control salernamediy so the
                // displayed title matches the copied value.
                if (!newIssueSingle) {
                    formPlugin.getView().getModel().setValue("buyeraddr", originalBlueInvoiceDO.getString("buyeraddr"));
                    formPlugin.getView().getModel().setValue("buyerbank", originalBlueInvoiceDO.getString("buyerbank"));
                    formPlugin.getView().getModel().setValue("salertaxno", originalBlueInvoiceDO.getString("salertaxno"));
                    formPlugin.getView().getModel().setValue("saleraddr", originalBlueInvoiceDO.getString("saleraddr"));
                    formPlugin.getView().getModel().setValue("salerbank", originalBlueInvoiceDO.getString("salerbank"));
                    formPlugin.getView().getModel().setValue("salername", originalBlueInvoiceDO.getString("salername"));
                    CreateInvoiceCustomViewControl.updateTitleToCustomView(formPlugin, "salernamediy", originalBlueInvoiceDO.getString("salername"));
                }
            }
        }
    }

    /**
     * Blank red in the newer form copies only the original invoice reference and the red reason
     * from the dialog. Parties and items are left as the user has them.
     */
    private static void newEmptyRed(AbstractFormPlugin formPlugin, IFormView view, InvoiceDTO invoice) {
        view.getModel().setValue("originalinvoicecode", invoice.getInvoiceCode());
        view.getModel().setValue("originalinvoiceno", invoice.getInvoiceNo());
        view.getModel().setValue("originalissuetime", invoice.getIssueTime());
        view.getModel().setValue("originalinvoicetype", invoice.getInvoiceType());
        view.getModel().setValue("redreason", invoice.getRedReason());
    }

    /**
     * 新增发票发起红冲
     *
     * @param blueInvoice
     * @param formPlugin
     */
    public static void newRedInvoiceInitData(DynamicObject blueInvoice, AbstractFormPlugin formPlugin) {
        //设置红票关联蓝票
        formPlugin.getView().getModel().setValue("originalinvoicecode", blueInvoice.get("invoicecode"));
        // These original-invoice fields must be written before copyVatInvoiceDetail runs, because
        // getNewEntryRow reads originalinvoicetype back from the model.
        formPlugin.getView().getModel().setValue("originalinvoiceno", blueInvoice.get("invoiceno"));
        formPlugin.getView().getModel().setValue("originalinvoicetype", blueInvoice.get("invoicetype"));
        formPlugin.getView().getModel().setValue("originalissuetime", blueInvoice.get("issuetime"));
        formPlugin.getView().getModel().setValue("redreason", blueInvoice.get("redreason"));
        //设置购销方信息默认值
        boolean purchaseType = InvoiceSpecialType.isPurchaseType(blueInvoice.getString("specialtype"));
        // A non-purchase blue invoice keeps its parties as they are. A purchase-type one has buyer
        // and seller swapped, so the red buyer takes the blue seller's name, tax number, address
        // and bank, and the red seller takes the blue buyer's.
        if (!purchaseType) {
            formPlugin.getView().getModel().setValue("buyername", blueInvoice.get("buyername"));
            formPlugin.getView().getModel().setValue("buyertaxno", blueInvoice.get("buyertaxno"));
            formPlugin.getView().getModel().setValue("buyeraddr", blueInvoice.get("buyeraddr"));
            formPlugin.getView().getModel().setValue("buyerbank", blueInvoice.get("buyerbank"));
            formPlugin.getView().getModel().setValue("salername", blueInvoice.get("salername"));
            formPlugin.getView().getModel().setValue("salertaxno", blueInvoice.get("salertaxno"));
            formPlugin.getView().getModel().setValue("saleraddr", blueInvoice.get("saleraddr"));
            formPlugin.getView().getModel().setValue("salerbank", blueInvoice.get("salerbank"));
            // The map holds three entries and is bound to the epnamequery HTML control, with
            // buyername read back from the model after it was just set.
            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put("inputStyle",
                    "border: none; border-bottom: 1px solid #999;padding-bottom: 15px; font-size: 16px");
            showDataMap.put("eventkey", "enable_title");
            showDataMap.put("buyername", formPlugin.getView().getModel().getValue("buyername"));
            ViewUtil.bindDataToHtml(formPlugin, showDataMap, "epnamequery");
        } else {
            // The only difference from the branch above is this swap. The HTML binding that
            // follows is identical.
            formPlugin.getView().getModel().setValue("buyername", blueInvoice.get("salername"));
            formPlugin.getView().getModel().setValue("buyertaxno", blueInvoice.get("salertaxno"));
            formPlugin.getView().getModel().setValue("buyeraddr", blueInvoice.get("saleraddr"));
            formPlugin.getView().getModel().setValue("buyerbank", blueInvoice.get("salerbank"));
            formPlugin.getView().getModel().setValue("salername", blueInvoice.get("buyername"));
            formPlugin.getView().getModel().setValue("salertaxno", blueInvoice.get("buyertaxno"));
            formPlugin.getView().getModel().setValue("saleraddr", blueInvoice.get("buyeraddr"));
            formPlugin.getView().getModel().setValue("salerbank", blueInvoice.get("buyerbank"));
            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put("inputStyle",
                    "border: none; border-bottom: 1px solid #999;padding-bottom: 15px; font-size: 16px");
            showDataMap.put("eventkey", "enable_title");
            showDataMap.put("buyername", formPlugin.getView().getModel().getValue("buyername"));
            ViewUtil.bindDataToHtml(formPlugin, showDataMap, "epnamequery");
        }

        //设置购销方信息不可编辑
        formPlugin.getView().setEnable(Boolean.FALSE, "taxedtype", "specialtype", "buyertaxno", "buyeraddr", "buyerbank", "buyername", "buyerproperty");
        //隐藏查询按钮
        formPlugin.getView().setVisible(false, "epnamequery");
        //显示购方名称及原票信息
        formPlugin.getView().setVisible(true, "buyername", "originalinvoicecode", "originalinvoiceno", "originalissuetime", "originalinvoicetype");
        // Copying the items comes last, after all header fields are set. copyVatInvoiceDetail
        // clears the grid first, so any rows already present are lost.
        copyVatInvoiceDetail(formPlugin, new DynamicObject[]{blueInvoice});
    }

    /**
     * 将蓝色发票清单明细信息copy到红字界面
     *
     * @param formPlugin
     * @param vatInvoices
     */
    public static void copyVatInvoiceDetail(AbstractFormPlugin formPlugin, DynamicObject[] vatInvoices) {
        //清除红票明细
        formPlugin.getView().getModel().deleteEntryData("items");
        // Rebuilds the item grid from one or more blue invoices, skipping rows with nothing left
        // to credit and folding or dropping discount rows.
        IFormView view = formPlugin.getView();
        // lastRow is the model index of the last goods row added. It stays null until a goods row
        // is created, so a discount row met before that makes setDiscountItem throw.
        Integer lastRow = null;
        // This flag records whether the last goods row seen still had a remaining red amount. It
        // starts true, so a leading discount row is not folded.
        boolean lastRedRemainAmountExist = true;
        // isContinue is set when a goods row is dropped because the next discount row cancels it,
        // so that the following discount row is dropped as well.
        boolean isContinue = false;
        for (DynamicObject vatInvoice : vatInvoices) {
            DynamicObjectCollection blueItems;
            blueItems = vatInvoice.getDynamicObjectCollection("items");
            // Asks the store whether this invoice has an item with seq 0. The answer is only
            // passed on to getNewEntryRow.
            QFilter qFilter = new QFilter("id", "=", vatInvoice.getLong("id"));
            qFilter.and("items.seq", "=", 0);
            boolean startZero = QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());

            int itemsSize = blueItems.size();
            // This flag is true as soon as any row of this invoice has a non-zero remaining red
            // amount.
            boolean isRedAmountNotAllZero = false;
            for (DynamicObject item : blueItems) {
                if (item.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) != 0) {
                    isRedAmountNotAllZero = true;
                    break;
                }
            }
            for (int i = 0; i < itemsSize; i++) {
                DynamicObject infoItem = blueItems.get(i);
                // A row with zero remaining red amount is skipped if another row still has some
                // left, or if its own amount is zero too. Example: remaining amounts [0, 50] skip
                // the first row. If every row is at 0, a row with amount 100 is kept and
                // getNewEntryRow falls back to its full amount for non-all-electronic invoices.
                if (infoItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) == 0 && (isRedAmountNotAllZero || infoItem.getBigDecimal("itemremainredamount").compareTo(infoItem.getBigDecimal("amount")) == 0)) {
                    continue;
                }
                // A discount row (rowtype "1") never gets its own grid row. It is dropped when
                // isContinue is set, folded into lastRow for a non-all-electronic invoice whose
                // previous goods row had no remaining red amount, and dropped in every other case.
                if ("1".equals(infoItem.getString("rowtype"))) {
                    if (isContinue) {
                        // 判断当前行与后面一行是否为折扣互相抵消的，若是，不需要处理
                        isContinue = false;
                    } else if (!InvoiceUtils.isAllEInvoice(vatInvoice.getString("invoicetype")) && !lastRedRemainAmountExist) {
                        // 非全电走老逻辑
                        setDiscountItem(view, lastRow, infoItem);
                    }
                } else {
                    // This flag is recorded before the look-ahead, so it is updated even when the
                    // goods row itself is then skipped.
                    lastRedRemainAmountExist = infoItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) != 0;
                    // 判断当前行的下一行是否是折扣行，且金额为当前行的负数，是的话可以忽略
                    if (i + 1 < itemsSize) {
                        // Only the row directly after is checked, and only when it exists, so a
                        // goods row on the last line always reaches getNewEntryRow.
                        DynamicObject nextRow = blueItems.get(i + 1);
                        String nextRowType = nextRow.getString("rowtype");
                        if ("1".equals(nextRowType)) {
                            BigDecimal nextAmount = nextRow.getBigDecimal("amount");
                            BigDecimal amount = infoItem.getBigDecimal("amount");
                            // Only absolute values are compared, e.g. goods amount 100 followed by
                            // a discount of -100 drops both rows, while a discount of -10 does
                            // not.
                            if (nextAmount.abs().compareTo(amount.abs()) == 0) {
                                isContinue = true;
                                continue;
                            }
                        }
                    }
                    // The returned grid index becomes lastRow, so a later discount row is folded
                    // into this row.
                    int newEntryRow = getNewEntryRow(formPlugin, view, infoItem, true,startZero,blueItems);
                    lastRow = newEntryRow;
                }
            }
        }
        // Registers the updateBillTotalAmount client callback once, after the last row of the last
        // invoice has been written.
        formPlugin.getView().addClientCallBack("updateBillTotalAmount", 100);
    }

    /**
     * Appends one grid row built from a blue item. With copyRedInfo true, the only value passed in
     * this document, it reads the remaining red quantities and negates them; with false it reads
     * the original values and keeps their signs.
     */
    private static int getNewEntryRow(AbstractFormPlugin formPlugin, IFormView view, DynamicObject infoItem, boolean copyRedInfo,boolean startZero,DynamicObjectCollection items) {
        // The row is created before any checks, so it already exists in the grid when one of the
        // exceptions below is thrown.
        int newEntryRow = formPlugin.getView().getModel().createNewEntryRow("items");
        String goodsName = infoItem.getString("goodsname");
        view.getPageCache().put("DOES_NOT_CHANGE", "DOES_NOT_CHANGE");
        // A goods name equal to BillConstant.TIP_ITEM_DETAIL marks a list-detail line, which
        // cannot be copied, so it is rejected.
        if (BillConstant.TIP_ITEM_DETAIL.equals(goodsName)) {
            throw new KDBizException(ResManager.loadKDString("清单红字信息表无法带出明细。", "OriginalBillPluginCopyRedInfoControl_1", "imc-sim-service"));
        }

        BigDecimal negativeOne = new BigDecimal("-1");
        String simpleName;
        try {
            // The short name is the text between the first and second '*', e.g. "*Fruit*Apple"
            // gives index 0, ent 6, simpleName "Fruit". With no '*' or only one, substring gets an
            // end of -1 and throws, which surfaces as the business exception below.
            int index = goodsName.indexOf('*');
            int ent = goodsName.indexOf('*', index + 1);
            simpleName = goodsName.substring(index + 1, ent);

            view.getModel().setValue("goodsname", infoItem.getString("goodsname"), newEntryRow);

        } catch (Exception e) {
            LOGGER.info(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("清单红字信息表无法带出明细。", "OriginalBillPluginCopyRedInfoControl_1", "imc-sim-service"));
        }

        String goodsCode = infoItem.getString("goodscode");
        //set商品或服务名称不包含*简称*的字符串
        view.getModel().setValue("goodscode", goodsCode, newEntryRow);
        // The short name is stored wrapped in stars again, e.g. "*Fruit*".
        view.getModel().setValue("simplegoodsname", "*" + simpleName + "*", newEntryRow);
        view.getModel().setValue("specification", infoItem.getString("specification"), newEntryRow);
        view.getModel().setValue("unit", infoItem.getString("unit"), newEntryRow);
        view.getModel().setValue("rowtype", infoItem.getString("rowtype"), newEntryRow);
        // The tax-policy flag and tax-preference remark are each written both to their field and
        // to its display twin ending in "show".
        view.getModel().setValue("zzstsgl", infoItem.getString("zzstsgl"), newEntryRow);
        view.getModel().setValue("zzstsglshow", infoItem.getString("zzstsgl"), newEntryRow);
        view.getModel().setValue("taxpremark", infoItem.getString("taxpremark"), newEntryRow);
        view.getModel().setValue("taxpremarkshow", infoItem.getString("taxpremark"), newEntryRow);
        BigDecimal num, unitPrice, amount, tax;
        // The red path uses the remaining red quantity, red price, remaining red amount and
        // remaining red tax rather than the original values.
        if (copyRedInfo) {
            num = infoItem.getBigDecimal("itemremainrednum");
            unitPrice = infoItem.getBigDecimal("redprice");
            amount = infoItem.getBigDecimal("itemremainredamount");
            tax = infoItem.getBigDecimal("itemremainredtax");
        } else {
            num = infoItem.getBigDecimal("num");
            unitPrice = infoItem.getBigDecimal("unitprice");
            amount = infoItem.getBigDecimal("amount");
            tax = infoItem.getBigDecimal("tax");
        }
        // This fallback applies only when the original type is set and is not all-electronic.
        if(null != formPlugin.getView().getModel().getValue("originalinvoicetype")
                && !InvoiceUtils.isAllEInvoice(formPlugin.getView().getModel().getValue("originalinvoicetype").toString())){
            // A zero amount falls back to the full blue amount, with tax = amount × rate rounded
            // half up to 2 places, e.g. 100.00 × 0.13 = 13.00. A zero num then falls back to the
            // blue num, with price = amount / num to 16 places, e.g. 100 / 3 =
            // 33.3333333333333333; if the blue num is also 0, num and price are both 0.
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                amount = infoItem.getBigDecimal("amount");
                tax = amount.multiply(infoItem.getBigDecimal("taxrate")).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (num.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal oriNum = infoItem.getBigDecimal("num");
                    if (oriNum.compareTo(BigDecimal.ZERO) != 0) {
                        num = oriNum;
                        unitPrice = amount.divide(num, 16, RoundingMode.HALF_UP);
                    } else {
                        num = BigDecimal.ZERO;
                        unitPrice = BigDecimalUtil.ZERO;
                    }
                }
            }
        }
        // Unlike the check above, this reads originalinvoicetype with no null guard, so it must
        // already be on the model before the call.
        if( InvoiceUtils.isAllEInvoice(formPlugin.getView().getModel().getValue("originalinvoicetype").toString())){
            // For all-electronic invoices, a row with money left but no remaining quantity, where
            // the blue item had a quantity, gets its quantity from InvoiceUtils.calculateRedNum
            // across all the blue items.
            if(amount.compareTo(BigDecimal.ZERO) !=0 && num.compareTo(BigDecimal.ZERO) == 0 && infoItem.getBigDecimal("num").compareTo(BigDecimal.ZERO) != 0){
                num = BigDecimal.valueOf(Double.parseDouble(InvoiceUtils.calculateRedNum(infoItem, items)));
            }
        }
        // Results from the InvoiceUtils calculators are strings parsed through Double, so they
        // pass through binary floating point before becoming a BigDecimal.
        if (BigDecimalUtil.compareZero(num)) {
            //numRed =amountRed / unitPriceRed
            num = BigDecimal.valueOf(Double.parseDouble(InvoiceUtils.calculateRedNum(infoItem, items)));
        }
        if (BigDecimalUtil.compareZero(unitPrice)) {
            //unitPriceRed = amountRed / numRed
            unitPrice = BigDecimal.valueOf(Double.parseDouble(InvoiceUtils.calculateRedPrice(infoItem, items)));
        }

        // The tax-inclusive total is summed before negation, and the tax-inclusive price is price
        // × (1 + rate), e.g. 10 × 0.13 + 10 = 11.30. Unit prices stay positive; only num, amount,
        // taxAmount and tax are negated below.
        BigDecimal taxAmount = amount.add(tax);
        BigDecimal taxUnitPrice = unitPrice.multiply(infoItem.getBigDecimal("taxrate")).add(unitPrice);
        // Example: remaining amount 100 and tax 13 are written as amount -100, tax -13 and
        // taxamount -113.
        if (copyRedInfo) {
            // 原来是正数的要变成负数
            num = num.multiply(negativeOne);
            amount = amount.multiply(negativeOne);
            taxAmount = taxAmount.multiply(negativeOne);
            tax = tax.multiply(negativeOne);
            // Vehicle plate, vehicle type and start and end dates are copied only on the red path.
            view.getModel().setValue("vehplate", infoItem.get("vehplate"), newEntryRow);
            view.getModel().setValue("vehicletypecode", infoItem.get("vehicletypecode"), newEntryRow);
            view.getModel().setValue("vehicletypename", infoItem.get("vehicletypename"), newEntryRow);
            view.getModel().setValue("startdate", infoItem.get("startdate"), newEntryRow);
            view.getModel().setValue("enddate", infoItem.get("enddate"), newEntryRow);
        }
        BigDecimal taxRate = infoItem.getBigDecimal("taxrate");

        view.getModel().setValue("num", num, newEntryRow);
        view.getModel().setValue("unitprice", unitPrice, newEntryRow);
        view.getModel().setValue("taxunitprice", taxUnitPrice, newEntryRow);
        view.getModel().setValue("amount", amount, newEntryRow);
        view.getModel().setValue("taxamount", taxAmount, newEntryRow);
        view.getModel().setValue("taxrate", taxRate, newEntryRow);
        view.getModel().setValue("tax", tax, newEntryRow);
        // DOES_NOT_CHANGE is held in the page cache only while the row's values are written. It is
        // removed before the grid refresh.
        view.getPageCache().remove("DOES_NOT_CHANGE");
        view.updateView("items");
        return newEntryRow;
    }

    /**
     * 根据折扣行信息和折扣行的上一行信息计算更新数据，并设置折扣行
     *
     * @param view
     * @param lastRow
     * @param discountItem
     */
    private static void setDiscountItem(IFormView view, Integer lastRow, DynamicObject discountItem) {
        // Folds a blue discount row into the grid row at lastRow by subtracting the discount's
        // amount, tax-inclusive amount and tax. A null lastRow means no goods row has been added
        // yet.
        if (null == lastRow) {
            throw new KDBizException(ResManager.loadKDString("第一行不能是“折扣行”。", "OriginalBillPluginCopyRedInfoControl_0", "imc-sim-service"));
        }
        //获取商品折扣信息
        BigDecimal discountAmount = discountItem.getBigDecimal("amount");
        BigDecimal discountTaxAmount = discountItem.getBigDecimal("taxamount");
        BigDecimal discountTax = discountItem.getBigDecimal("tax");
        //获取折扣行上一行信息
        BigDecimal lastRowAmount = (BigDecimal) view.getModel().getValue("amount", lastRow);
        BigDecimal lastRowTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", lastRow);
        BigDecimal lastRowTax = (BigDecimal) view.getModel().getValue("tax", lastRow);
        BigDecimal num = (BigDecimal) view.getModel().getValue("num", lastRow);
        // 计算金额税额，不含税金额=原不含税金额-折扣不含税金额，含税金额=原含税金额-折扣含税金额，税额=原税额-折扣税额
        view.getModel().setValue("amount", lastRowAmount.subtract(discountAmount), lastRow);
        view.getModel().setValue("taxamount", lastRowTaxAmount.subtract(discountTaxAmount), lastRow);
        view.getModel().setValue("tax", lastRowTax.subtract(discountTax), lastRow);
        view.getModel().getValue("hsbz");
        // Unit prices are recomputed only when BigDecimalUtil.compareZero is false for the row's
        // num. PriceHelper.calcPriceOrNum takes the reduced amounts, the num and the electronic
        // flag.
        if (!BigDecimalUtil.compareZero(num)) {
            //获取发票种类信息
            Object invoiceType = view.getModel().getValue("invoicetype");
            Object isElePaper = view.getModel().getValue("iselepaper");
            // Treated as electronic when the form's invoice type is all-electronic or iselepaper
            // is "1".
            boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(isElePaper);
            // 根据金额和数量反算单价
            BigDecimal unitprice = PriceHelper.calcPriceOrNum(lastRowAmount.subtract(discountAmount), num, isAllEle);
            BigDecimal taxunitprice = PriceHelper.calcPriceOrNum(lastRowTaxAmount.subtract(discountTaxAmount), num, isAllEle);
            view.getModel().setValue("unitprice", unitprice, lastRow);
            view.getModel().setValue("taxunitprice", taxunitprice, lastRow);
        }
    }

    /**
     * 红字发票 重设开票方式下拉框
     * @param formPlugin
     */
    public static void redInvoiceResetInvoiceTypeSelector(AbstractFormPlugin formPlugin, String invoiceType) {
        // 为红字发票设置开票方式下拉框（发票种类）
        HashMap<String, String> invTypeSelectMap = new HashMap<String, String>();
        // The list offers exactly three codes: 026, 007 and 025.
        invTypeSelectMap.put(ResManager.loadKDString("电子普通发票", "CreateInvoiceRedControl_0", "imc-sim-service"), "026");
        invTypeSelectMap.put(ResManager.loadKDString("纸质普通发票", "CreateInvoiceRedControl_1", "imc-sim-service"), "007");
        invTypeSelectMap.put(ResManager.loadKDString("增值税普通发票（卷票）", "CreateInvoiceRedControl_4", "imc-sim-service"), "025");
        ViewUtil.setDropDownViewData(formPlugin, "invoicetype", invTypeSelectMap);
        // The selected value is whatever code the caller passes, taken from the blue invoice or
        // the paper-normal default.
        formPlugin.getView().getModel().setValue("invoicetype", invoiceType);
    }

    /**
     * 空白红冲
     * @param formPlugin
     * @param view
     * @param returnData
     */
    private static void emptyRed(AbstractFormPlugin formPlugin, IFormView view, InvoiceDTO returnData) {
        // Blank red in the older form takes everything from the dialog's DTO, because no blue
        // record is loaded.
        InvoiceDTO invoice = returnData;
        //空白红冲
        view.setVisible(true, "custombuyername");
        view.setVisible(false, "flexbuyername");

        Map<String, String> taxedTypeSelectMap = new HashMap<>();
        taxedTypeSelectMap.put(ResManager.loadKDString("普通征税", "CreateInvoiceRedControl_2", "imc-sim-service"), "0");
        ViewUtil.setDropDownViewData(formPlugin, "taxedtype", taxedTypeSelectMap);

        // originInvoice is cached in the same "code,number" form that redInvoiceInitData uses,
        // e.g. code A and number B give "A,B".
        formPlugin.getPageCache().put("originInvoice", invoice.getInvoiceCode() + "," + invoice.getInvoiceNo());
        // Example: code A and number B give the remark "对应正数发票代码:A号码:B ", with a trailing space.
        String templateRemark = String.format("对应正数发票代码:%1$s号码:%2$s ",
                invoice.getInvoiceCode(),
                invoice.getInvoiceNo());
        //组装红字备注
        view.getModel().setValue("redremark", templateRemark);
        view.getModel().setValue("originalinvoicecode", invoice.getInvoiceCode());
        view.getModel().setValue("originalinvoiceno", invoice.getInvoiceNo());
        view.getModel().setValue("originalissuetime", invoice.getIssueTime());
        view.getModel().setValue("originalinvoicetype", invoice.getInvoiceType());
        view.getModel().setValue("redreason", invoice.getRedReason());
        // The tax-inclusive flag is forced to "0", and the same "0" is passed to
        // updateItemsToCustomView below together with qdhp "0".
        view.getModel().setValue("hsbz", "0");
        // 重置开票方式下拉框
        ViewUtil.setDropDownViewData(formPlugin, "invoicetype", InvoiceUtils.getRedInvoiceType());
        // 清单更换为自定义按钮
        updateItemsToCustomView(String.valueOf(IssueTypeEnum.blankRed.getValue()),"0", "0",formPlugin);
    }

    /**
     * 处理蓝票红冲流程
     *
     * @param originDynamicObject
     * @param formPlugin
     */
    public static void redInvoiceInitData(DynamicObject originDynamicObject, AbstractFormPlugin formPlugin){
        // 原计价总金额（红冲数据合法性校验用）
        BigDecimal originTotalAmountBig = originDynamicObject.getBigDecimal("totalamount");
        // Stored as the BigDecimal's string form, e.g. a total of 1130.00 is cached as "1130.00".
        formPlugin.getPageCache().put("originTotalAmount", originTotalAmountBig.toString());
        // 原发票代码、号码
        formPlugin.getPageCache().put("originInvoice",
                originDynamicObject.getString("invoicecode") + "," + originDynamicObject.getString("invoiceno"));
        // 红冲限额（本次可开剩余金额）
        BigDecimal remainAmount = originDynamicObject.getBigDecimal("remainredamount");
        // The blue invoice's remaining red amount is cached as redLimitAmount, the cap for what
        // this red invoice may still credit.
        formPlugin.getPageCache().put("redLimitAmount", remainAmount.toString());

        // The JSON items this returns are not used here. The page cache entry loadItems it writes
        // is what carries them on.
        initRedInvoiceViewAndData(originDynamicObject, formPlugin);

        String qdhp = "0";
        // 纸票明细超过8行时使用清单
        int size = originDynamicObject.getDynamicObjectCollection("items").size();
        // Example: 9 paper items give qdhp "1"; 8 paper items, or 9 non-paper items, give "0".
        if (size > 8 && InvoiceUtils.isPaperInvoice(originDynamicObject.getString("invoicetype"))) {
            qdhp = "1";
        }
        formPlugin.getPageCache().put("qdhp", qdhp);
        // 购方身份传递至红票
        formPlugin.getPageCache().put("buyertype", originDynamicObject.getString("buyertype"));
        // The item view is switched using the red issue type, the blue invoice's own tax-inclusive
        // flag and the qdhp value worked out above.
        updateItemsToCustomView(String.valueOf(IssueTypeEnum.red.getValue()), originDynamicObject.getString("hsbz"), qdhp,formPlugin);
    }

    /**
     * 初始化红票界面并按原票明细生成红票明细
     *
     * @param originDynamicObject
     * @param formPlugin
     */
    public static JSONArray initRedInvoiceViewAndData(DynamicObject originDynamicObject, AbstractFormPlugin formPlugin){
        // 设置征税方式
        Map<String, String> taxedTypeSelectMap = new HashMap<>();
        // Two taxed types are offered, normal "0" and difference "2", and the field is locked, so
        // its value comes from the bulk fill below.
        taxedTypeSelectMap.put(ResManager.loadKDString("普通征税", "CreateInvoiceRedControl_2", "imc-sim-service"), "0");
        // 差额征税
        taxedTypeSelectMap.put(ResManager.loadKDString("差额征税", "CreateInvoiceRedControl_5", "imc-sim-service"), "2");
        ViewUtil.setDropDownViewData(formPlugin, "taxedtype", taxedTypeSelectMap);
        formPlugin.getView().setEnable(Boolean.FALSE, "taxedtype");
        formPlugin.getView().setEnable(Boolean.TRUE, "remark");
        updateRedInvoiceView(true, formPlugin.getView());
        //缓存含税标志
        String hsbz = originDynamicObject.getString("hsbz");
        formPlugin.getPageCache().put("hsbz", hsbz);
        // Seller and buyer fields are locked, and the issue type is forced to red and locked as
        // well.
        disableOrEnableSaler(false, formPlugin.getView());
        disableOrEnableBuyer(false, formPlugin);
        formPlugin.getView().getModel().setValue("issuetype", IssueTypeEnum.red.getValue());
        formPlugin.getView().setEnable(Boolean.FALSE, "issuetype");
        String jqbh = originDynamicObject.getString("jqbh");
        // 蓝票开票设备不为空，红票也不可选择不同的设备
        if (StringUtils.isNotBlank(jqbh)) {
            // The device is locked only when the blue invoice has a non-blank one. Otherwise the
            // user may still choose a device.
            formPlugin.getView().setEnable(Boolean.FALSE, "jqbh");
        }
        // 设置原票信息以及其他默认值
        fillOriginalInvoice2View(originDynamicObject, formPlugin);
        // orgid is set to the primary key after the bulk fill, replacing whatever that fill wrote.
        formPlugin.getView().getModel().setValue("orgid", originDynamicObject.getDynamicObject("orgid").getPkValue());

        // The blue items are converted to red items and then to JSON. Nothing is written to the
        // item grid here; the JSON is cached under loadItems and returned.
        DynamicObjectCollection items = RedInvoiceUtil.convertItemsBlueToRed(originDynamicObject, originDynamicObject.getDynamicObjectCollection("items"), "sim_vatinvoice");
        JSONArray jsonArray = RedInvoiceUtil.convertRedDynamicObjectItemsToJsonArray(originDynamicObject, items);
        formPlugin.getPageCache().put("loadItems", jsonArray.toJSONString());
        return jsonArray;
    }

    /**
     * 设置原票信息以及其他默认值
     * @param originDynamicObject
     */
    public static void fillOriginalInvoice2View(DynamicObject originDynamicObject, AbstractFormPlugin formPlugin){
        // These four fields are not copied from the blue record, so the red invoice keeps its own
        // issue type, code, number and order number.
        ImmutableSet<String> excludeSet = ImmutableSet.of("issuetype", "invoicecode", "invoiceno", "orderno");
        ModelUtil.fillDynamicObject2View(originDynamicObject, formPlugin.getView(), excludeSet);

        // The issue time is set to the current moment instead of the blue invoice's time.
        formPlugin.getView().getModel().setValue("issuetime", new Date());
        formPlugin.getView().getModel().setValue("originalinvoicecode", originDynamicObject.get("invoicecode"));
        formPlugin.getView().getModel().setValue("originalinvoiceno", originDynamicObject.get("invoiceno"));
        formPlugin.getView().getModel().setValue("originalinvoicetype", originDynamicObject.get("invoicetype"));
        formPlugin.getView().getModel().setValue("originalissuetime", originDynamicObject.get("issuetime"));
        formPlugin.getView().getModel().setValue("redreason", originDynamicObject.get("redreason"));
        formPlugin.getView().getModel().setValue("buyername", originDynamicObject.get("buyername"));

        // Here the deduction is copied with its sign unchanged, unlike the newer form, which
        // negates it.
        formPlugin.getView().getModel().setValue("deduction", originDynamicObject.get("deduction"));
        String remark;
        // A null or non-positive deduction gives the plain red remark. A positive one sets
        // has_change_zsfs and uses the remark template that includes the deduction.
        if (originDynamicObject.getBigDecimal("deduction") != null && originDynamicObject.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) > 0) {
            // 扣除额大于零时，置征税方式已变更的标识
            formPlugin.getPageCache().put("has_change_zsfs", "yes");
            // 带扣除额的红字备注
            remark = RemarkTemplateHelper.getRedInvoiceWithDeductionRemarkTemplate(originDynamicObject.getBigDecimal("deduction"), originDynamicObject.getString("invoicecode"), originDynamicObject.getString("invoiceno"));
        } else {
            //红字备注
            remark = RemarkTemplateHelper.getRedInvoiceRemarkTemplate(originDynamicObject.getString("invoicecode"), originDynamicObject.getString("invoiceno"));
        }
        formPlugin.getView().getModel().setValue("redremark", remark);
    }

    /**
     * 切换赋值界面组件
     * @param flag
     * @param view
     */
    public static void updateRedInvoiceView(Boolean flag, IFormView view) {
        //设置自定义根据纳税人名称查看纳税人信息
        view.setVisible(!flag, "custombuyername");
        //开票按钮
        view.setVisible(!flag, "openinvoice");
        //更新按钮
        view.setVisible(!flag, "btnflush");
        //红冲按钮
        view.setVisible(flag, "btnred");
        //购方名称面板
        view.setVisible(flag, "flexbuyername");
    }

}
