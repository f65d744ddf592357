/*
 * Routes each event of the original bill edit form to the control and util classes. afterBindData
 * sets editability, special types and visible areas. Field edits go through propertyChanged, F7
 * picks through afterF7Select and toolbar row buttons through itemClick, while dialogs and message
 * boxes come back through the callbacks. Page-cache flags decide whether a field change is relayed
 * at all. A shared cache keyed by bill number carries a source-system bill's original amounts over
 * to OriginalBillSaveOp. A change to a line's amount, tax-inclusive amount or tax ends with the
 * header totals being recomputed, and so does a row deletion.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.AllESpecialTypeControl;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginBaseControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginCopyRedInfoControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginRowControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginTaxCodeControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginZSFSControl;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

/**
 * 原始单据编辑页：把表单事件交给原始单据的各控制类
 */
public class InvoiceOriginalFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the line entry, used for the current row index, the row count, row deletion and the
     * grid control lookup.
     */
    private static final String ITEM = OriginalBillPluginBaseControl.KEY_ENTRY_ENTITY;

    /**
     * 选择待冲蓝票（sim_vatinvoice 列表）关闭后的回调
     */
    private static final String BLUE_INVOICE = "sim_vatinvoice";

    @Override
    public void registerListener(EventObject e) {
        // Only the entry's advanced toolbar is wired for item clicks, so itemClick receives the
        // row buttons itemadd, itemcopy, itemdiscount and itemdel from it.
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets the read-only state, then builds the special-type options for the invoice type now
        // in the model, then shows or hides fields and areas, then sets each entry row's enable
        // status.
        InvoiceOriginalFormControl.notEdit(this);
        // The same initialisation runs again in propertyChanged when invoicetype changes, so the
        // options always follow the current type.
        OriginalBillPluginControl.initInvoiceSpecialType(this, (String) getModel().getValue("invoicetype"));
        AllESpecialTypeControl.showOrHideFields(this, false);
        AllESpecialTypeControl.dealShowOrHideSpecailAreaMethod(this);
        InvoiceOriginalFormControl.dealItemEnalbeStatus(getModel().getEntryEntity(ITEM), this);
        // 来源系统的单据：缓存原金额，保存时校验不可修改（OriginalBillFormEditUtil.systemSourceSaveDataCheck）
        String billNo = (String) getModel().getValue("billno");
        // Only bills with both a source system and a bill number are cached. The key is the bill
        // number plus the field name: for bill B01 the keys are B01invoiceamount, B01totalamount
        // and B01totaltax.
        if (StringUtils.isNotBlank(getModel().getValue("systemsource")) && StringUtils.isNotBlank(billNo)) {
            for (String field : new String[] {"invoiceamount", "totalamount", "totaltax"}) {
                // toPlainString keeps the cached text free of exponent form, so an amount of 1E+3
                // is stored as 1000.
                CacheHelper.put(billNo + field, getModel().getDataEntity().getBigDecimal(field).toPlainString());
            }
            // The needCheckTotalAmount flag is what OriginalBillSaveOp looks for before running
            // systemSourceSaveDataCheck. Without it, the cached amounts are never compared on
            // save.
            CacheHelper.put(billNo + "needCheckTotalAmount", "1");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 程序批量回写（带出明细、整行重算、赠品行还原）时不联动
        if (StringUtils.isNotBlank(getPageCache().get(OriginalBillPluginCopyRedInfoControl.FILL_COPY_INFO))
                || StringUtils.isNotBlank(getPageCache().get("not_property_change" + getView().getPageId()))
                || StringUtils.isNotBlank(getPageCache().get(OriginalBillPluginControl.DOES_NOT_CHANGE))) {
            // Returns without any linkage while any one of the three page-cache flags is
            // non-blank. Without this guard, each value written back by a batch fill would
            // re-enter this method and start its own recalculation.
            return;
        }
        // Only the first entry of the change set is read. Its row index tells the line handlers
        // which entry row changed, and it has no use for header fields.
        ChangeData change = e.getChangeSet()[0];
        Object newValue = change.getNewValue();
        Object oldValue = change.getOldValue();
        int row = change.getRowIndex();
        IFormView view = getView();
        String key = e.getProperty().getName();
        // Each field key maps to one handler. Line amount fields pass both the new and the old
        // value plus the row, so a handler can recompute the row or put the old value back.
        switch (key) {
            case "num":
                OriginalBillPluginControl.changeNum(this, view, newValue, oldValue, row);
                break;
            case "unitprice":
                OriginalBillPluginControl.changeUnitPrice(this, view, newValue, oldValue, row);
                break;
            case "taxunitprice":
                OriginalBillPluginControl.changeTaxUnitPrice(this, view, newValue, oldValue, row);
                break;
            case "taxrate":
                OriginalBillPluginControl.changeTaxRate(this, view, newValue, oldValue, row);
                break;
            case "amount":
                OriginalBillPluginControl.changeAmount(this, view, newValue, oldValue, row);
                break;
            case "taxamount":
                OriginalBillPluginControl.changeTaxAmount(this, view, newValue, oldValue, row);
                break;
            case "tax":
                OriginalBillPluginControl.changeTaxAdjust(this, view, newValue, oldValue, row);
                break;
            case "policylogo":
                OriginalBillPluginControl.changeYHZC(this, view, newValue, oldValue, row);
                break;
            case "policycontants":
                OriginalBillPluginControl.changeYHZCNR(this, view, newValue, oldValue, row);
                break;
            case "fromamount":
                OriginalBillPluginControl.changeFromAmount(view, newValue, oldValue, row);
                break;
            case "fromtaxamount":
                OriginalBillPluginControl.changeFromTaxAmount(view, newValue, oldValue, row);
                break;
            case "gift":
                OriginalBillPluginControl.changeFromGift(view, newValue, oldValue, row);
                break;
            case "modelnumrate":
                OriginalBillPluginControl.changeModelNumRate(view, newValue, oldValue, row);
                break;
            case "specialtype":
                OriginalBillPluginControl.changeSpecialType(this);
                break;
            // Card type and buyer tax number both lead to updateNation, because either one can
            // change the result it derives.
            case "cardtype":
            case "buyertaxno":
                OriginalBillPluginControl.updateNation(this);
                break;
            case "taxationstyle":
                OriginalBillPluginZSFSControl.changeZSFS(this, view, newValue, oldValue);
                break;
            case "deduction":
                OriginalBillPluginZSFSControl.editDeduction(this, view, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "invoicetype":
                // The invoice type edit is handled before the special types are rebuilt for the
                // new type string.
                OriginalBillFormEditUtil.editINVOICETYPE(this, newValue, oldValue);
                OriginalBillPluginControl.initInvoiceSpecialType(this, (String) newValue);
                break;
            case "buyerphone":
                OriginalBillFormEditUtil.editBUYERPHONE(this, newValue);
                break;
            case "buyeremail":
                OriginalBillFormEditUtil.editBUYEREMAIL(this, newValue);
                break;
            case "buyerbank":
                OriginalBillFormEditUtil.editBUYERBANK(this, newValue);
                break;
            case "buyeraddr":
                OriginalBillFormEditUtil.editBUYERADDR(this, newValue);
                break;
            case "applicant":
                OriginalBillFormEditUtil.editAPPLICANT(this, newValue);
                break;
            case "infocode":
                // 数电、电子纸票的 infocode 是红字确认单编号
                if (InvoiceUtils.isAllEInvoice(getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"))) {
                    // Receives both values, so the handler can compare the new red confirmation
                    // bill number with the previous one.
                    OriginalBillFormEditUtil.editRedConfirmBill(this, newValue, oldValue);
                } else {
                    // For all other invoice types, editINFOCODE also receives the bill number
                    // along with the new and old codes.
                    OriginalBillFormEditUtil.editINFOCODE(this, getModel().getValue("billno"), newValue, oldValue);
                }
                break;
            case "blueinvoicecode":
                OriginalBillFormEditUtil.editBLUEINVOICECODE(this, newValue);
                break;
            case "blueinvoiceno":
                OriginalBillFormEditUtil.editBLUEINVOICECONO(this, newValue);
                break;
            case "originalissuetime":
                OriginalBillFormEditUtil.editORIGINALISSUETIME(this, newValue);
                break;
            default:
                break;
        }
        // 明细金额、税额变化后更新表头合计
        if ("amount".equals(key) || "taxamount".equals(key) || "tax".equals(key)) {
            // Runs after the switch, so the line handler has already updated the row before the
            // header totals are summed.
            OriginalBillPluginBaseControl.updateBillTotalAmount(this);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        // The entry's current row is taken as the row the F7 pick applies to, and it is passed to
        // every line handler below.
        int row = getModel().getEntryCurrentRowIndex(ITEM);
        // Dispatches on the key of the control that raised the event. Keys with no case are
        // ignored.
        switch (((Control) e.getSource()).getKey()) {
            case "goodsid":
                OriginalBillPluginTaxCodeControl.selectGoodsId(e, getView(), row);
                break;
            case "taxratecodeid":
                OriginalBillPluginControl.afterF7TaxCode(row, getView());
                break;
            case "materielfield":
                OriginalBillPluginControl.afterF7Materiel(row, getView());
                break;
            case "expenseitem":
                OriginalBillPluginControl.afterF7ExpenseItem(row, getView());
                break;
            case "unitfield":
                OriginalBillPluginControl.afterF7UnitSelect(row, getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        switch (e.getItemKey()) {
            case "itemadd":
                // The new row's index equals the current row count, so with 3 rows the new row
                // goes to index 3, the end of the entry.
                OriginalBillPluginRowControl.addRow(getView(), getModel().getEntryRowCount(ITEM));
                break;
            case "itemcopy":
                OriginalBillPluginRowControl.copyRow(this, getView());
                break;
            case "itemdiscount":
                OriginalBillPluginRowControl.addDiscountRow(this, getView());
                break;
            case "itemdel":
                // Deletes the rows selected in the grid. The totals are recomputed right after,
                // because the removed rows' amounts must leave the header sums.
                getModel().deleteEntryRows(ITEM, ((EntryGrid) getControl(ITEM)).getSelectRows());
                OriginalBillPluginBaseControl.updateBillTotalAmount(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handled only when the action id is the blue invoice list and the return data is a
        // selected-row collection. Any other return is ignored.
        if (BLUE_INVOICE.equals(e.getActionId()) && e.getReturnData() instanceof ListSelectedRowCollection) {
            // Loads the full invoices by the selected primary keys, using the sim_vatinvoice
            // entity type. Their details are then copied into this bill.
            DynamicObject[] invoices = BusinessDataServiceHelper.load(((ListSelectedRowCollection) e.getReturnData()).getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType(BLUE_INVOICE));
            OriginalBillPluginCopyRedInfoControl.copyVatInvoiceDetail(this, invoices);
            // The flag is set after the copy, marking in the page cache that the lines now come
            // from an invoice.
            getPageCache().put(OriginalBillPluginCopyRedInfoControl.ITEM_TYPE, OriginalBillPluginCopyRedInfoControl.FROM_INVOICE);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Only the two taxation-style confirmation boxes are handled here. Any other callback id
        // returns at once.
        if (!"ZSFS_NORMAL".equals(callBackId) && !"ZSFS_REDUCED_TAX".equals(callBackId)) {
            return;
        }
        // The earlier taxation style was kept in the page cache under oldZSFS, because the model
        // already holds the new value.
        String oldZsfs = getPageCache().get("oldZSFS");
        if (e.getResult() == MessageBoxResult.Yes) {
            // 清空明细后按新的征收方式处理
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(getView());
            // On Yes, the lines are cleared first. The style change is then reapplied, going from
            // the cached old value to the value now in the model.
            OriginalBillPluginZSFSControl.changeZSFS(this, getView(), getModel().getValue("taxationstyle"), oldZsfs);
        } else {
            // On No, the old style is written back between beginInit and endInit, so the write
            // raises no property change and does not loop back into changeZSFS. Only that field is
            // then refreshed on screen.
            getModel().beginInit();
            getModel().setValue("taxationstyle", oldZsfs);
            getModel().endInit();
            getView().updateView("taxationstyle");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // A client call named by UPDATE_BILL_TOTAL_AMOUNT makes the server recompute the header
        // totals.
        if (OriginalBillPluginControl.UPDATE_BILL_TOTAL_AMOUNT.equals(e.getName())) {
            OriginalBillPluginBaseControl.updateBillTotalAmount(this);
        }
    }
}
