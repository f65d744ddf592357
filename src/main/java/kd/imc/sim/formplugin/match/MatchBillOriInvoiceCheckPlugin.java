/*
 * Lets a user look up one match bill by organization and bill number, list its not-yet-matched
 * items, list the blue invoices that the bill's match rule would select, and then check one chosen
 * bill item against every line of one chosen invoice. The toolbar's "querybill" item runs
 * queryBill, which loads the bill, fills the "billitem" grid, and through setOriInvoice fills the
 * rule text, the filter text and the "invoice" grid. The "check" item runs
 * checkMatchBillAndOriInvoice, which reloads the bill from the header fields, reads the selected
 * rows of both grids, and fills "invitem" with each invoice line plus the first failing reason
 * from compareBillAndInvItem. All state lives in the form model, so the query should run first to
 * give the check rows to select.
 */
package kd.imc.sim.formplugin.match;

import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 匹配单与原蓝票核对
 */
public class MatchBillOriInvoiceCheckPlugin  extends AbstractFormPlugin {

    // 原蓝票查询字段
    private static final String invoiceQueryFields = String.join(",",
            "id",
            "orderno",
            // 发票代码
            "invoicecode",
            // 发票号码
            "invoiceno",
            // 发票占用状态
            "occupystatus",
            // 发票金额
            "invoiceamount",
            // 剩余可红冲金额
            "remainredamount",
            // 蓝票业务类型
            "invoicetype",
            // 开票日期
            "issuetime"
    );

    /**
     * Defaults the organization to the current request's organization, so getMatchBill's
     * empty-organization check passes on a new form unless the user clears the field.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置组织
        getModel().setValue("org", RequestContext.get().getOrgId());
    }

    @Override
    public void registerListener(EventObject e) {
        // itemClick below receives clicks only from items of the "toolbarap" toolbar registered
        // here.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Item keys other than "check" and "querybill" are ignored.
        if ("check".equals(evt.getItemKey())) {
            checkMatchBillAndOriInvoice();
        } else if ("querybill".equals(evt.getItemKey())) {
            queryBill();
        }
    }

    /**
     * 关联查询
     */
    private void queryBill() {
        // A null result also covers an empty organization or bill number; in that case
        // getMatchBill has already shown its own tip, and this tip follows it.
        DynamicObject matchBill = getMatchBill();
        if (matchBill == null) {
            // 匹配单查询为空。
            getView().showTipNotification(ResManager.loadKDString("匹配单查询为空。",
                    "MatchBillOriInvoiceCheckPlugin_0", "imc-sim-service", new Object[0]));
            return;
        }
        // Returns before any grid is cleared, so rows from an earlier query stay on screen when
        // the bill is fully matched.
        if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
            // 匹配单已全部匹配。
            getView().showTipNotification(ResManager.loadKDString("匹配单已全部匹配。",
                    "MatchBillOriInvoiceCheckPlugin_1", "imc-sim-service", new Object[0]));
            return;
        }
        // Items are loaded before invoices; setOriInvoice builds the invoice filter from the same
        // bill object and its match rule.
        setMatchBillAndItem(matchBill);
        setOriInvoice(matchBill);
        getView().showSuccessNotification("success");
    }

    /**
     * 获取匹配单
     * @return 匹配单
     */
    private DynamicObject getMatchBill() {
        // Both header values must be present; a missing one shows a tip and yields null, and
        // callers stop on null without further messages of their own.
        Object orgValue = getModel().getValue("org");
        if (orgValue == null) {
            // 组织不能为空
            getView().showTipNotification(ResManager.loadKDString("组织不能为空",
                    "MatchBillOriInvoiceCheckPlugin_2", "imc-sim-service", new Object[0]));
            return null;
        }
        String billno = (String) getModel().getValue("billno");
        if (StringUtils.isBlank(billno)) {
            // 单据编号不能为空
            getView().showTipNotification(ResManager.loadKDString("“单据编号”不能为空。",
                    "MatchBillOriInvoiceCheckPlugin_3", "imc-sim-service", new Object[0]));
            return null;
        }
        // Organization and bill number together identify the bill; the organization value is
        // turned into its long id before filtering.
        QFilter qFilter = new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgValue))
                .and("billno", "=", billno);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_match_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_match_bill", true), qFilter.toArray());
        // No bill for this organization and number gives null, which queryBill reports as an empty
        // query result.
        if (bill == null) {
            return null;
        }
        // The first load only locates the bill; this second load by primary key returns the whole
        // sim_match_bill, whose entries (sim_original_bill_item, subentryentity) and matchrule
        // reference the callers read.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_match_bill");
    }

    /**
     * 设置匹配单和匹配单明细
     * @param matchBill 匹配单
     */
    private void setMatchBillAndItem(DynamicObject matchBill) {
        IDataModel model = getModel();
        model.setValue("salertaxno", matchBill.get("salertaxno"));
        model.setValue("buyername", matchBill.get("buyername"));
        model.setValue("buyertaxno", matchBill.get("buyertaxno"));
        model.setValue("bill_invoicetype", matchBill.get("invoicetype"));
        // 匹配单明细
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Clears earlier rows so repeated queries do not pile up. Only items whose status is not
        // MATCH_SUCCESS get a row, so grid row i need not equal the index in items; billitemid
        // keeps the link that checkMatchBillAndOriInvoice uses to find the item again.
        model.deleteEntryData("billitem");
        for (DynamicObject item : items) {
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(item.getString("itemmatchstatus"))) {
                // 跳过成功的明细信息
                continue;
            }

            // createNewEntryRow returns the index of the appended row, which every setValue below
            // targets.
            int i = model.createNewEntryRow("billitem");
            model.setValue("billitemid", item.get("id"), i);
            model.setValue("bill_goodsname", item.get("goodsname"), i);
            model.setValue("bill_spbm", item.get("spbm"), i);
            model.setValue("bill_goodscode", item.get("goodscode"), i);
            model.setValue("bill_specification", item.get("specification"), i);
            model.setValue("bill_unit", item.get("unit"), i);
            model.setValue("bill_num", item.get("num"), i);
            model.setValue("bill_taxrate", item.get("taxrate"), i);
            model.setValue("bill_unitprice", item.get("unitprice"), i);
            model.setValue("bill_amount", item.get("amount"), i);
            model.setValue("bill_tax", item.get("tax"), i);
            // 待匹配金额等于匹配单明细金额加上明细下原蓝票信息金额
            BigDecimal amount = item.getBigDecimal("amount");
            DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriItem : oriItems) {
                amount = amount.add(oriItem.getBigDecimal("oriitemamount"));
            }
            model.setValue("unmatchamount", amount, i);
            model.setValue("itemmatchstatus", item.get("itemmatchstatus"), i);
        }
        EntryGrid entryGrid = this.getControl("billitem");
        // Preselects the first item row, so a check can run without the user clicking a row.
        entryGrid.selectRows(0);
    }

    /**
     * 设置原蓝发票明细信息
     * @param matchBill 匹配单
     */
    private void setOriInvoice(DynamicObject matchBill) {
        // The helper's config is assigned before the bill DTO and the invoice filter are built
        // from it.
        MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
        DynamicObject matchRule = getMatchRule(matchBill);
        minusBillMatchHelper.config = AutoBillMatchTask.buildMatchConfigByDynamicObject(matchRule);
        MinusBillDTO minusBill = minusBillMatchHelper.createMinusBillByMatchBill(minusBillMatchHelper.config, matchBill);
        // 设置原蓝发票的筛选条件
        QFilter invoiceQfilter = minusBillMatchHelper.getInvoiceQFilterList(minusBill, false);

        // 获取原蓝单表头匹配字段
        DynamicObjectType matchBillObjectType = EntityMetadataCache.getDataEntityType("sim_match_bill");
        // Header match keys are a comma list with empty pieces dropped, e.g. "a,,b" gives [a, b];
        // each key is looked up on sim_match_bill and shown by display name in the rule text, so a
        // key that is not a sim_match_bill property fails here.
        List<String> headKeyList = Splitter.on(",")
                .omitEmptyStrings()
                .splitToList(matchRule.getString("invoicematchkey"));
        String sb = String.format(
                // 匹配规则名称为“%1s”，规则编码“%2$s”，匹配表头字段“%3$s”。
                ResManager.loadKDString("匹配规则名称为“%1s”，规则编码“%2$s”，匹配表头字段“%3$s”。",
                        "MatchBillOriInvoiceCheckPlugin_4", "imc-sim-service", new Object[0]),
                matchRule.getString("name"),
                matchRule.getString("number"),
                headKeyList.stream()
                        .map(head -> matchBillObjectType.getProperty(head).getDisplayName().getLocaleValue())
                        .collect(Collectors.joining(",")));
        IDataModel model = getModel();
        // The rule text holds the rule's name, its number and the header fields it matches on.
        model.setValue("rule", sb);
        DynamicObjectType vatInvoiceObjectType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
        // Builds a readable version of the invoice filter: the root condition is written as
        // display name, compare operator and raw value, followed by each nested condition joined
        // by its operator.
        StringBuilder qFilterSb = new StringBuilder();
        qFilterSb.append(vatInvoiceObjectType.getProperty(invoiceQfilter.getProperty()).getDisplayName().getLocaleValue()).append(" ");
        qFilterSb.append(invoiceQfilter.getCP()).append(" ");
        qFilterSb.append(invoiceQfilter.getValue());
        List<QFilter.QFilterNest> nests = invoiceQfilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            qFilterSb.append(" ").append(nest.getOp()).append(" ");
            QFilter filter = nest.getFilter();
            DynamicProperty property = vatInvoiceObjectType.getProperty(filter.getProperty());
            // A nested condition whose property is not on sim_vatinvoice, or has no display name,
            // is skipped after its joining operator has already been written.
            if (property == null || property.getDisplayName() == null) {
                continue;
            }
            qFilterSb.append(property.getDisplayName().getLocaleValue()).append(" ");
            qFilterSb.append(filter.getCP()).append(" ");
            // For combo fields, stored codes are replaced by their localized names. A String[] or
            // Set value is printed as a list, e.g. ["1","2"] gives "[1, 2]", then each combo
            // item's value is substituted by plain substring replacement in combo item order, and
            // the brackets become parentheses, e.g. "(Name1, Name2)".
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                Object filterVal = filter.getValue();
                if (filterVal instanceof String[] || filterVal instanceof Set<?>) {
                    List<String> list = new ArrayList<>(8);
                    if (filterVal instanceof String[]) {
                        String[] filterArr = (String[]) filterVal;
                        list.addAll(Arrays.asList(filterArr));
                    } else {
                        list.addAll((Set<String>) filterVal);
                    }
                    String filterValStr = list.toString();
                    for (ValueMapItem comboItem : comboItems) {
                        filterValStr = filterValStr.replace(comboItem.getValue(), comboItem.getName().getLocaleValue());
                    }
                    filterValStr = filterValStr.replace("[", "(");
                    filterValStr = filterValStr.replace("]", ")");
                    qFilterSb.append(filterValStr);
                } else if (filterVal instanceof String) {
                    String filterValStr = (String) filterVal;
                    for (ValueMapItem comboItem : comboItems) {
                        filterValStr = filterValStr.replace(comboItem.getValue(), comboItem.getName().getLocaleValue());
                    }
                    qFilterSb.append(filterValStr);
                } else {
                    // Combo values of any other type are written unchanged.
                    qFilterSb.append(filterVal);
                }
            } else if (property instanceof DateTimeProp) {
                // Date-time values are assumed to be Date and written as yyyy-MM-dd HH:mm:ss.
                Date date = (Date) filter.getValue();
                qFilterSb.append(DateUtils.format(date, "yyyy-MM-dd HH:mm:ss"));
            } else {
                qFilterSb.append(filter.getValue());
            }
        }
        // "filter" keeps the raw QFilter text and "filter_desc" the display-name version built
        // above.
        model.setValue("filter", invoiceQfilter.toString());
        model.setValue("filter_desc", qFilterSb.toString());
        // Old invoice rows are removed before the query refills the grid.
        model.deleteEntryData("invoice");

        ORM orm = ORM.create();
        // Uses the same filter shown to the user, reads only the fields in invoiceQueryFields and
        // orders by id; the try-with-resources block closes the DataSet even if filling a row
        // fails.
        try (DataSet ds = orm.queryDataSet("MatchBillOriInvoiceCheckPlugin.sim_vatinvoice", "sim_vatinvoice",
                invoiceQueryFields, invoiceQfilter.toArray(), "id")) {
            while(ds.hasNext()) {
                Row obj = ds.next();
                int index = model.createNewEntryRow("invoice");
                model.setValue("invoiceid", obj.get("id"), index);
                model.setValue("orderno", obj.get("orderno"), index);
               model.setValue("invoicecode", obj.get("invoicecode"), index);
               model.setValue("invoiceno", obj.get("invoiceno"), index);
               model.setValue("invoiceamount", obj.get("invoiceamount"), index);
               model.setValue("remainredamount", obj.get("remainredamount"), index);
               model.setValue("inv_invoicetype", obj.get("invoicetype"), index);
               model.setValue("issuetime", obj.get("issuetime"), index);
            }
        }

        int rowCount = model.getEntryRowCount("invoice");
        // Selects the first invoice only when the query returned rows, giving getInvoice a default
        // selection.
        if (rowCount > 0) {
            EntryGrid invoiceGrid = this.getControl("invoice");
            invoiceGrid.selectRows(0);
        }
    }

    /**
     * 获取选中的原蓝票
     * @return 原蓝票
     */
    private DynamicObject getInvoice() {
        // 原蓝发票选择框
        EntryGrid entryGrid = this.getControl("invoice");
        // Only the first selected row is used. The invoice is reloaded in full by its id because
        // the grid holds just header fields while the check needs the "items" entries.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择“原蓝票”。",
                    "MatchBillOriInvoiceCheckPlugin_16", "imc-sim-service", new Object[0]));
            return null;
        }
        Object id = this.getModel().getValue("invoiceid", selectRows[0]);
        return BusinessDataServiceHelper.loadSingle(id, "sim_vatinvoice");
    }

    /**
     * 处理核对的按钮
     */
    private void checkMatchBillAndOriInvoice() {
        // Both lookups run before the null test, so a missing bill and a missing invoice selection
        // can each show a tip in one click.
        DynamicObject matchBill = getMatchBill();
        DynamicObject invoice = getInvoice();
        if (matchBill == null || invoice == null) {
            return;
        }
        // getMatchRule throws when the bill has no rule. The config is rebuilt here, so changes to
        // the rule since the query take effect.
        DynamicObject matchRule = getMatchRule(matchBill);
        MinusBillMatchConfig config = AutoBillMatchTask.buildMatchConfigByDynamicObject(matchRule);
        // 忽略单价不为空，表示完全忽略单价，则系数不生效。
        // 特殊处理折扣行依据金额不核单价；
        if (config.getIgnorePrice() ||
                // 只有开启折扣不按单价强校验开关才生效
                (config.getDiscountMatchPrice() &&
                        RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(matchBill.getString("redreason")))) {
            // Setting "none" skips the whole unit-price block in compareBillAndInvItem and makes
            // getUnitPriceAffect return null. This happens when prices are ignored, or when the
            // discount-price switch is on and the red reason is sales discount.
            config.setUnitPriceAffectType("none");
        }
        // Chooses the discount branch of the amount checks in compareBillAndInvItem, independent
        // of the price setting above.
        boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(matchBill.getString("redreason"));
        EntryProp itemsProp = (EntryProp) EntityMetadataCache
                .getDataEntityType("sim_vatinvoice")
                .getProperty("items");
        // The line type of the invoice's "items" entry decides which configured item fields are
        // compared and supplies their display names.
        DynamicObjectType itemsObjectType = itemsProp.getDynamicCollectionItemPropertyType();

        // Only the first selected bill item row is checked.
        int[] billItemRows = ((EntryGrid) this.getControl("billitem")).getSelectRows();
        if (billItemRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择“匹配单明细”。",
                    "MatchBillOriInvoiceCheckPlugin_18", "imc-sim-service", new Object[0]));
            return;
        }
        // The grid row's billitemid is matched with equals against each entry's long id; when no
        // entry matches, the method returns without a message and leaves "invitem" untouched.
        Object billitemid = this.getModel().getValue("billitemid", billItemRows[0]);
        DynamicObject billItem = matchBill.getDynamicObjectCollection("sim_original_bill_item")
                .stream().filter(matchItem -> billitemid.equals(matchItem.getLong("id")))
                .findFirst().orElse(null);
        if (billItem == null) {
            return;
        }
        IDataModel model = getModel();
        DynamicObjectCollection invItems = invoice.getDynamicObjectCollection("items");
        // One result row is created per invoice line after clearing, so row i below always
        // corresponds to invItems.get(i).
        model.deleteEntryData("invitem");
        model.batchCreateNewEntryRow("invitem", invItems.size());
        for (int i =0; i < invItems.size(); i++) {
            DynamicObject item = invItems.get(i);
            model.setValue("inv_goodsname", item.get("goodsname"), i);
            model.setValue("inv_spbm", item.get("spbm"), i);
            model.setValue("inv_goodscode", item.get("goodscode"), i);
            model.setValue("inv_specification", item.get("specification"), i);
            model.setValue("inv_unit", item.get("unit"), i);
            model.setValue("inv_num", item.get("num"), i);
            model.setValue("inv_taxrate", item.get("taxrate"), i);
            model.setValue("inv_unitprice", item.get("unitprice"), i);
            model.setValue("inv_amount", item.get("amount"), i);
            model.setValue("inv_tax", item.get("tax"), i);
            model.setValue("itemremainredamount", item.get("itemremainredamount"), i);
            model.setValue("remaindiscountamount", item.get("remaindiscountamount"), i);
            // An empty result means the line passed every check; otherwise the column shows only
            // the first failing reason.
            model.setValue("result", compareBillAndInvItem(config, salesDiscount, itemsObjectType, billItem, item), i);
        }
        getView().showSuccessNotification("success");
    }

    /**
     * 比较单据和发票明细差异信息
     * @param config 匹配配置信息
     * @param salesDiscount 是否折扣行
     * @param itemsObjectType 发票明细类型
     * @param billItem 单据明细
     * @param invItem 发票明细
     * @return 返回比较结果
     */
    private String compareBillAndInvItem(MinusBillMatchConfig config,
                                       boolean salesDiscount,
                                       DynamicObjectType itemsObjectType,
                                       DynamicObject billItem,
                                       DynamicObject invItem) {
        // Checks run in a fixed order and the first failure is returned. Tax rates are compared by
        // their string form, not numerically.
        if (!billItem.getString("taxrate").equals(invItem.getString("taxrate"))) {
            // 税率不一致
            return ResManager.loadKDString("“税率”不一致。",
                    "MatchBillOriInvoiceCheckPlugin_5", "imc-sim-service", new Object[0]);
        }
        // Recomputes the amount still to match as in setMatchBillAndItem; the absolute value lets
        // the checks below compare it with the invoice's remaining amounts.
        BigDecimal itemMatchAmount = billItem.getBigDecimal("amount");
        DynamicObjectCollection oriInvoiceItems = billItem.getDynamicObjectCollection("subentryentity");
        for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
            itemMatchAmount = itemMatchAmount.add(oriInvoiceItem.getBigDecimal("oriitemamount"));
        }
        // 待匹配金额取绝对值
        itemMatchAmount = itemMatchAmount.abs();
        // The single-row branch applies when the rule does not allow several invoice lines and
        // some amount is still unmatched; otherwise only non-negative checks are made.
        if (!config.getMatchMultiRow() && !MathUtils.isNullOrZero(itemMatchAmount)) {
            // 带回一行
            if (salesDiscount) {
                // 明细为0，则不带回
                if (invItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) <= 0) {
                    return ResManager.loadKDString("明细“剩余可红冲金额”为0。",
                            "MatchBillOriInvoiceCheckPlugin_6", "imc-sim-service", new Object[0]);
                }
                // 明细的剩余可折让金额 >= 本次折让金额
                if (invItem.getBigDecimal(config.getMatchAmountField()).compareTo(itemMatchAmount) < 0) {
                    return ResManager.loadKDString("明细“剩余可红冲金额(剩余可折让金额)”应大于等于“剩余待匹配金额”。",
                            "MatchBillOriInvoiceCheckPlugin_7", "imc-sim-service", new Object[0]);
                }
            } else {
                // 单带回一行时，原发票的可扣减可折让，不得小于扣减或折让的单据金额
                if (invItem.getBigDecimal("itemremainredamount").compareTo(itemMatchAmount) < 0) {
                    return ResManager.loadKDString("明细“剩余可红冲金额”应大于等于“剩余待匹配金额”。",
                            "MatchBillOriInvoiceCheckPlugin_8", "imc-sim-service", new Object[0]);
                }
            }
        } else {
            // 原发票带回多行
            if (salesDiscount) {
                // 明细为0，则不带回
                if (invItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) <= 0) {
                    return ResManager.loadKDString("明细“剩余可红冲金额”为0。",
                            "MatchBillOriInvoiceCheckPlugin_6", "imc-sim-service", new Object[0]);
                }
                // 明细的剩余可折让金额 >= 0
                if (invItem.getBigDecimal(config.getMatchAmountField()).compareTo(BigDecimal.ZERO) < 0) {
                    return ResManager.loadKDString("明细“剩余可红冲金额(剩余可折让金额)”应大于等于0。",
                            "MatchBillOriInvoiceCheckPlugin_9", "imc-sim-service", new Object[0]);
                }
            } else {
                // 原票发票已冲完的跳过
                if (invItem.getBigDecimal("itemremainredamount").compareTo(BigDecimal.ZERO) <= 0) {
                    return ResManager.loadKDString("明细“剩余可红冲金额”应大于等于0。",
                            "MatchBillOriInvoiceCheckPlugin_10", "imc-sim-service", new Object[0]);
                }
            }
        }
        // Price checks use the rule's match price field on the invoice line, not necessarily its
        // unit price.
        if (!"none".equals(config.getUnitPriceAffectType())) {
            // A null or zero bill price requires an invoice price of exactly zero; a nonzero bill
            // price requires a nonzero invoice price within the range from getUnitPriceAffect.
            if (MathUtils.isNullOrZero(billItem.getBigDecimal("unitprice"))) {
                // 单据的单价为0，则发票的单价也要为0
                if (invItem.getBigDecimal(config.getMatchPriceField()).compareTo(BigDecimal.ZERO) != 0) {
                    // 明细“剩余单价”（剩余可红冲单价）不为0。
                    return ResManager.loadKDString("明细“剩余单价”（剩余可红冲单价）不为0。"
                            ,"MatchBillOriInvoiceCheckPlugin_11", "imc-sim-service", new Object[0]);
                }
            } else {
                if (invItem.getBigDecimal(config.getMatchPriceField()).compareTo(BigDecimal.ZERO) == 0) {
                    // 明细“剩余单价”（剩余可红冲单价）不为0。
                    return ResManager.loadKDString("明细“剩余单价”（剩余可红冲单价）不为0。"
                            ,"MatchBillOriInvoiceCheckPlugin_11", "imc-sim-service", new Object[0]);
                }
                Pair<BigDecimal, BigDecimal> priceAffect = getUnitPriceAffect(config,
                        billItem.getBigDecimal("unitprice"));
                // A null range means no coefficient is set, so only the nonzero check above
                // applies; both range ends count as inside.
                if (priceAffect != null) {
                    // 发票匹配字段 >= 单价系数
                    if (invItem.getBigDecimal(config.getMatchPriceField()).compareTo(priceAffect.getLeft()) < 0) {
                        // 明细“剩余单价”（剩余可红冲单价）应大于%s。
                        return String.format(
                                ResManager.loadKDString("明细“剩余单价”（剩余可红冲单价）应大于%s。",
                                "MatchBillOriInvoiceCheckPlugin_12", "imc-sim-service", new Object[0])
                                , priceAffect.getLeft().stripTrailingZeros().toPlainString());
                    } else if (invItem.getBigDecimal(config.getMatchPriceField()).compareTo(priceAffect.getRight()) > 0) {
                        // 明细“剩余单价”（剩余可红冲单价）应小于%s。
                        return String.format(ResManager.loadKDString("明细“剩余单价”（剩余可红冲单价）应小于%s。",
                                "MatchBillOriInvoiceCheckPlugin_13", "imc-sim-service", new Object[0]),
                                priceAffect.getRight().stripTrailingZeros().toPlainString());
                    }
                }
            }
        }

        // Configured item fields are compared one by one. Price fields are skipped because the
        // block above already covers them, and fields absent from the invoice line type are
        // skipped.
        List<String> itemFieldList = Splitter.on(",")
                .omitEmptyStrings()
                .splitToList(config.getItemField());

        for (String field : itemFieldList) {
            if ("unitprice".equals(field)
                    || "taxunitprice".equals(field)
                    || "redprice".equals(field)) {
                continue;
            }
            DynamicProperty property = itemsObjectType.getProperty(field);
            if (property == null) {
                continue;
            }

            Object billVal = billItem.get(field);
            Object invVal = invItem.get(field);
            // Values of different classes are reported as a type mismatch before any value
            // comparison.
            if (billVal.getClass() != invVal.getClass()) {
                // %s字段类型不一致。
                return String.format(ResManager.loadKDString("%s字段类型不一致。",
                        "MatchBillOriInvoiceCheckPlugin_14", "imc-sim-service", new Object[0]),
                        property.getDisplayName().getLocaleValue());
            }

            // BigDecimal values are compared with compareTo so that scale does not matter, e.g.
            // 2.0 equals 2.00; other types use equals.
            if (BigDecimal.class == billVal.getClass()) {
               if (((BigDecimal) billVal).compareTo((BigDecimal) invVal) != 0) {
                   return String.format(ResManager.loadKDString("“%1$s”不一致，单据值%2$s，发票值%3$s。",
                           "MatchBillOriInvoiceCheckPlugin_15", "imc-sim-service", new Object[0]),
                           property.getDisplayName().getLocaleValue(), billVal, invVal);
               }
            } else {
                if (!billVal.equals(invVal)) {
                    return String.format(ResManager.loadKDString("“%1$s”不一致，单据值%2$s，发票值%3$s。",
                            "MatchBillOriInvoiceCheckPlugin_15", "imc-sim-service", new Object[0]),
                            property.getDisplayName().getLocaleValue(), billVal, invVal);
                }
            }

        }

        // Reaching here means every check passed; the caller writes this empty text into the
        // result column.
        return "";
    }

    /**
     * 获取单价匹配系数范围
     * @param config 匹配规则
     * @param unitPrice 单据单价
     * @return 返回单价最小和最大值
     */
    protected Pair<BigDecimal, BigDecimal> getUnitPriceAffect(MinusBillMatchConfig config, BigDecimal unitPrice) {
        // Returns null when the rule has no coefficient or price checking is off; the caller then
        // skips the range check.
        if (config.getUnitPriceAffect() == null) {
            return null;
        }
        if ("none".equals(config.getUnitPriceAffectType())) {
            return null;
        }
        // Percent mode turns the coefficient into rates at scale 100 with rounding mode 4, half
        // up. Example: coefficient 10 and price 20 give rates 0.9 and 1.1, so the range is 18 to
        // 22. The coefficient's sign is ignored.
        if ("percent".equals(config.getUnitPriceAffectType())) {
            BigDecimal hundred = new BigDecimal("100");
            BigDecimal maxRate = config.getUnitPriceAffect().abs()
                    .add(hundred)
                    .divide(hundred, 100, 4);
            BigDecimal minRate = hundred
                    .subtract(config.getUnitPriceAffect().abs())
                    .divide(hundred, 100, 4);
            return Pair.of(unitPrice.multiply(minRate), unitPrice.multiply(maxRate));
        }
        // Any type other than "none" or "percent" is treated as an absolute amount, e.g.
        // coefficient 0.5 and price 20 give 19.5 to 20.5.
        return Pair.of(
                unitPrice.subtract(config.getUnitPriceAffect().abs()),
                unitPrice.add(config.getUnitPriceAffect().abs()));
    }

    /**
     * 获取匹配规则
     * @param matchBill 关联查询的匹配单
     * @return 关联查询关联蓝票的匹配规则
     */
    private DynamicObject getMatchRule(DynamicObject matchBill) {
        // The bill holds only a reference to its rule; a missing rule aborts the action with a
        // business exception shown to the user.
        DynamicObject matchRule = matchBill.getDynamicObject("matchrule");
        if (matchRule == null) {
            // 匹配规则不能为空
            throw new KDBizException(ResManager.loadKDString("匹配规则不能为空",
                    "MatchBillOriInvoiceCheckPlugin_17", "imc-sim-service", new Object[0]));
        }
        // Reloads the full rule from bdm_match_ori_inv_setting, so fields such as invoicematchkey,
        // name and number are available to the callers.
        return BusinessDataServiceHelper.loadSingle(matchRule.getPkValue(), "bdm_match_ori_inv_setting");
    }
}
