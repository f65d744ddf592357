/*
 * Validates bills before the confirm-issue operation runs and blocks those that cannot be
 * invoiced. One validator checks each selected bill on its own. A bill fails when none of its
 * detail rows is both unpushed and invoicable, or when its rows carry more than one organization.
 * It then checks that all selected bills share one header organization. Errors are recorded on
 * data entities rather than thrown, so every selected bill is checked in one pass.
 */
package kd.imc.sim.formplugin.billcenter.op;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 确认开票
 */
public class BillCenterConfirmIssueOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Declares the header and detail fields the validator reads, so the operation loads them
        // onto each bill.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("sim_isomerism_item_data.orgid");
        e.getFieldKeys().add("sim_isomerism_item_data.rowpushstatus");
        e.getFieldKeys().add("sim_isomerism_item_data.invoicable_switch");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                // Gathers the header org of every bill so the selection-wide check after the loop
                // can count distinct values.
                Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // A row counts only when rowpushstatus is not "1" and invoicable_switch is
                    // "1". An empty detail collection also fails this check, because noneMatch
                    // over no rows is true.
                    DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_isomerism_item_data");
                    // 1、校验账单是否存在明细信息
                    if (items.stream().noneMatch(item -> !"1".equals(item.getString("rowpushstatus"))
                                    && "1".equals(item.getString("invoicable_switch")))) {
                        String depictLog = ResManager.loadKDString("单据编号“%s”的账单没有“商品明细信息”，不能开票。",
                                "BillCenterConfirmIssueOp_0",
                                "imc-sim-formplugin",
                                bill.getString("billno"));
                        addErrorMessage(dataEntity, depictLog);
                    }
                    // 2、校验下推明细中每条数据的组织是否一致
                    long orgCount = items.stream()
                            .map(item -> DynamicObjectUtil.getDynamicObjectLongValue(item.get("orgid")))
                            .distinct()
                            .count();
                    // Counts distinct orgid values over all rows, including rows already pushed or
                    // not invoicable; for example, rows with orgs 10, 10 and 20 give 2 and fail.
                    if (orgCount > 1) {
                        String errorMsg = ResManager.loadKDString("单据编号“%s”存在多个组织，不能进入工作台处理。",
                                "BillCenterConfirmIssueOp_1",
                                "imc-sim-formplugin", bill.getString("billno"));
                        addErrorMessage(dataEntity, errorMsg);
                    }
                    orgIdSet.add(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("org")));
                }
                // 校验所选账单组织是否一致
                if (orgIdSet.size() > 1) {
                    String errorMsg = ResManager.loadKDString("当前所选账单存在多个组织，不能进入工作台。",
                            "BillCenterConfirmIssueOp_2",
                            "imc-sim-formplugin");
                    // The error is attached only to the first selected bill, since it concerns the
                    // whole selection; for example, two bills with orgs 10 and 20 leave a set of
                    // size 2.
                    addErrorMessage(dataEntities[0], errorMsg);

                }
            }
        });
    }

}
