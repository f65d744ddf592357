/*
 * Undoes a match for each match bill in the operation. It reads the relation rows that record what
 * the match consumed, adds those amounts back to the source bill items, resets confirmstate to "0"
 * and saves the source bills. It then releases the blue invoices listed in the match bill's
 * subentries and deletes the relations and the match bill. The relations must be read before the
 * deletes, since they are the only record of what to restore.
 */
package kd.imc.sim.formplugin.match;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 匹配单取消匹配（cancel_match）：原始单据恢复为未确认及可匹配金额，释放匹配的蓝票占用，删除匹配单及其匹配关系
 */
public class MatchBillCancelMatchOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject matchBill : e.getDataEntities()) {
            Object matchBillId = matchBill.getPkValue();
            // Each relation row ties this match bill, as tbillid, to one source bill and item and
            // holds the amount, tax and quantity taken from it.
            DynamicObjectCollection relations = QueryServiceHelper.query("sim_matchbill_relation", "sbillid,sdetailid,amount,tax,num",
                    new QFilter("tbillid", "=", matchBillId).toArray());
            // Source bill ids are de-duplicated so each bill is loaded once, with its full entity
            // type so its items can be updated.
            DynamicObject[] originalBills = BusinessDataServiceHelper.load(relations.stream().map(relation -> relation.getLong("sbillid")).distinct().toArray(),
                    EntityMetadataCache.getDataEntityType("sim_original_bill"));
            for (DynamicObject bill : originalBills) {
                bill.set("confirmstate", "0");
                for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                    for (DynamicObject relation : relations) {
                        // An item can have several relation rows and each one adds back:
                        // remainvalidamount 30 with relation amounts 50 and 20 ends at 100.
                        if (relation.getLong("sdetailid") == item.getLong("id")) {
                            item.set("remainvalidamount", item.getBigDecimal("remainvalidamount").add(relation.getBigDecimal("amount")));
                            item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").add(relation.getBigDecimal("tax")));
                            item.set("remainvalidnum", item.getBigDecimal("remainvalidnum").add(relation.getBigDecimal("num")));
                        }
                    }
                }
            }
            ImcSaveServiceHelper.save(originalBills);
            Set<Long> oriInvoiceIdSet = new HashSet<>(4);
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                for (DynamicObject oriItem : item.getDynamicObjectCollection("subentryentity")) {
                    oriInvoiceIdSet.add(oriItem.getLong("oriinvoiceid"));
                }
            }
            // Flag "0" clears the occupation of every blue invoice the match bill recorded; the
            // set avoids repeating an invoice shared across entries.
            new MinusBillMatchHelper().updateInvoiceOccupyStatus(oriInvoiceIdSet, "0", "sim_vatinvoice");
            DeleteServiceHelper.delete("sim_matchbill_relation", new QFilter("tbillid", "=", matchBillId).toArray());
            // sim_match_inv_relation refers to the match bill as sbillid, not tbillid as in
            // sim_matchbill_relation.
            DeleteServiceHelper.delete("sim_match_inv_relation", new QFilter("sbillid", "=", matchBillId).toArray());
            DeleteServiceHelper.delete("sim_match_bill", new QFilter("id", "=", matchBillId).toArray());
        }
    }
}
