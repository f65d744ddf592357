/*
 * Works out a shared comprehensive status code for the original bills linked to one match bill and
 * writes it back. The entry method looks up the bill ids through the match-bill relation table,
 * loads their comprehensivestatus, and hands them to the status method. That method chooses a code
 * from the match bill's matchstatus, matchtarget and pushdownstatus and from the upload status of
 * the linked red confirm bills. The private setter applies the code. Bills already holding 08, 09,
 * 39 or 42 keep their value.
 */
package kd.imc.sim.formplugin.match;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant;

import org.apache.commons.collections.CollectionUtils;

/**
 * 原始单据综合状态辅助类
 */
public class BillComprehensiveStatusHelper {

    // 查询字段
    public static final String SELECT_FIELD = String.join(",", "id", "matchstatus", "matchtarget", "pushdownstatus");

    /**
     * 根据匹配单状态设置原始单据综合状态
     *
     * @param matchBill 匹配单
     */
    public void setBillComprehensiveStatusByMatchBill(DynamicObject matchBill) {
        // The relation rows' sbillid values are the original bill ids; a match bill with no
        // relations leaves everything untouched.
        DynamicObjectCollection matchBillBillRelations = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation", "sbillid", "tbillid", Collections.singletonList(matchBill.getLong("id")));
        if (CollectionUtils.isEmpty(matchBillBillRelations)){
            return;
        }
        // Only the comprehensivestatus field is loaded, and duplicate ids are dropped first, so
        // each bill is loaded and updated once.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "comprehensivestatus", new QFilter("id", "in", matchBillBillRelations.stream().map(o -> o.getLong("sbillid")).distinct().toArray()).toArray());
        this.setBillsComprehensiveStatusByMatchBill(matchBill, bills);
        // Changes made in memory by the previous call are persisted here; without this update
        // nothing is stored.
        ImcSaveServiceHelper.update(bills);
    }

    /**
     * 根据匹配单状态设置原始单据综合状态
     *
     * @param matchBill 匹配单
     * @param bills 原始单据集合
     */
    public void setBillsComprehensiveStatusByMatchBill(DynamicObject matchBill, DynamicObject[] bills) {
        final String matchStatus = matchBill.getString("matchstatus");
        if (StringUtils.isBlank(matchStatus) || null == bills || bills.length == 0) {
            return;
        }
        // Only the first bill's status is checked here, so if it holds a locked code the whole
        // array is skipped. The setter still checks each bill on its own.
        String comprehensiveStatus = bills[0].getString("comprehensivestatus");
        switch (comprehensiveStatus) {
            case "08":
            case "09":
            case "39":
            case "42":
                return;
            default:
                break;
        }
        //匹配失败
        if (MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchStatus)){
            setBillComprehensiveStatus(bills, "34");
            return;
        }
        //上传成功的红字确认单数量
        int successSize = 0;
        //上传失败的红字确认单数量
        int failSize = 0;
        // Red confirms are counted by uploadstatus: "1" adds to successSize, "2" to failSize, and
        // any other value counts toward neither.
        final DynamicObjectCollection redConfirms = getRedConfirmByMatchBillIds(Collections.singletonList(matchBill.getPkValue()));
        if (CollectionUtils.isNotEmpty(redConfirms)){
            for (DynamicObject redConfirm : redConfirms) {
                if ("1".equals(redConfirm.getString("uploadstatus"))){
                    successSize++;
                }else if ("2".equals(redConfirm.getString("uploadstatus"))){
                    failSize++;
                }
            }
        }
        String matchTarget = matchBill.getString("matchtarget");
        // A matchtarget of "1" or "2" selects the 40/41 codes in place of 32/33/36/37, except
        // where failures force 38 or 36.
        final boolean isMatchRedConfirm = "1".equals(matchTarget) || "2".equals(matchTarget);
        if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus)){
            if (successSize == 0 && failSize == 0){
                setBillComprehensiveStatus(bills, isMatchRedConfirm?"40":"32");
                return;
            }
            if (failSize != 0){
                setBillComprehensiveStatus(bills, successSize == 0?"38":"36");
                return;
            }
            setBillComprehensiveStatus(bills, isMatchRedConfirm ? "40" : "36");
            return;
        }
        // Any matchstatus other than fail and part success reaches here. Example: no red confirms
        // and matchtarget "0" gives "33".
        if (successSize == 0 && failSize == 0){
            setBillComprehensiveStatus(bills, isMatchRedConfirm?"41":"33");
            return;
        }
        if (failSize != 0){
            setBillComprehensiveStatus(bills, successSize == 0?"38":"36");
            return;
        }
        // Example: three red confirms, all with uploadstatus "1", and pushdownstatus "2" give
        // "37", or "41" when matchtarget is "1".
        if (successSize == redConfirms.size() && "2".equals(matchBill.getString("pushdownstatus"))){
            setBillComprehensiveStatus(bills, isMatchRedConfirm?"41":"37");
            return;
        }
        setBillComprehensiveStatus(bills, isMatchRedConfirm ? "40" : "36");
    }

    /**
     * 根据匹配单id查询关联的红字确认单集合
     *
     * @param matchIds 匹配单id集合
     * @return 红字确认单集合
     */
    public static DynamicObjectCollection getRedConfirmByMatchBillIds(List<Object> matchIds) {
        // The tbillid values of the match-invoice relation rows are taken as red confirm bill ids.
        // An empty result returns a new empty collection rather than null, so callers can iterate
        // without a check.
        DynamicObjectCollection matchRecords = ImcQueryServiceHelper.queryDistinctCollection("sim_match_inv_relation", "tbillid", "sbillid", matchIds);
        if (CollectionUtils.isEmpty(matchRecords)) {
            return new DynamicObjectCollection();
        }
        List<Long> redConfirmFileIds = matchRecords.stream().map(o -> o.getLong("tbillid")).distinct().collect(Collectors.toList());
        return QueryServiceHelper.query("sim_red_confirm_bill", String.join(",", "uploadstatus", "id", "confirmstatus", "issuestatus"),
                new QFilter("id", "in", redConfirmFileIds).toArray());
    }

    private void setBillComprehensiveStatus(DynamicObject[] bills, String billComprehensiveStatus) {
        for (DynamicObject bill : bills) {
            final String comprehensiveStatusStr = bill.getString("comprehensivestatus");
            if (StringUtils.isBlank(comprehensiveStatusStr)){
                bill.set("comprehensivestatus", billComprehensiveStatus);
                continue;
            }
            // The status is compared as an int, so "8" and "08" are both treated as locked.
            int comprehensiveStatus = Integer.parseInt(comprehensiveStatusStr);
            if (comprehensiveStatus == Integer.parseInt("08")
                    || comprehensiveStatus == Integer.parseInt("09")
                    || comprehensiveStatus == Integer.parseInt("39")
                    || comprehensiveStatus == Integer.parseInt("42")){
                continue;
            }
            bill.set("comprehensivestatus", billComprehensiveStatus);
        }
    }

}
