/*
 * Runs the bill-centre scripts for pulling orders, writing invoices back, pushing approvals,
 * building receipt QR codes and syncing folios, then asserts on fragments of each step's output.
 * Pull scripts share the pull helper, while the other tests address fixed step indices, so they
 * depend on the order of steps in each script. Every assertion passes the checked text as its
 * failure message, so a failing run shows what the step printed.
 */
package kd.imc.sim.billcenter.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class ExternalSystemDataHandlerTest {

    /** Runs a pull script: the saved bills show in the whole output, the last step is the refused order. */
    private static void pull(String script, String lastStepError, String... saved) {
        List<String> steps = JobScript.run(script);
        // Joining all steps lets a fragment match whichever step printed it.
        String all = String.join("", steps);
        assertTrue(all, all.contains("store: save sim_isomerism_bill_data "));
        for (String text : saved) {
            assertTrue(script + ": " + text + "\n" + all, all.contains(text));
        }
        // The last step holds the order the external system refused.
        String last = steps.get(steps.size() - 1);
        assertTrue(script + "\n" + last, last.contains(lastStepError));
    }

    @Test
    public void centerElectronicsLeavesInvoicedSubOrdersAndReportsSplitBillInvoices() {
        List<String> steps = JobScript.run("pull-center-electronics-invoiced.json");
        String pull = steps.get(1);
        // Already-invoiced sub-orders are refused with their numbers listed, and no bill data is
        // saved for them.
        assertTrue(pull, pull.contains("\"errorMsg\":\"当前订单编号S1001,S1002,，已经完成开票操作。\""));
        assertTrue(pull, !pull.contains("store: save sim_isomerism_bill_data "));
        // Step 2 reports the invoiced status of order O100 back to the external endpoint.
        assertTrue(steps.get(2), steps.get(2).contains("received: /clinboundwebservice/v2/clb2c/eInvoice/updateInvoiceStatusList ")
                && steps.get(2).contains("\"orderId\":\"O100\"") && steps.get(2).contains("\"invoiceStatus\":\"INVOICED\""));
    }

    @Test
    public void pullsOrdersFromEachSystemAndRefusesTheMissingOnes() {
        // Each call pairs a script with its refusal message and the saved fragments it must
        // produce, such as bill numbers and confirmed amounts.
        pull("pull-gala.json", "\"errorMsg\":\"提取码对应的订单不存在\"",
                "\"billNo\":\"GZ-DEAL-001\"", "\"confirmAmount\":380.00", "\"tax_amount\":16.98");
        pull("pull-fuji.json", "\"errorMsg\":\"该小票不存在\"", "\"billNo\":\"01_8801\"", "\"confirmAmount\":18.50");
        // The trailing commas in these fragments make the match exact, so a longer bill number or
        // amount would not pass.
        pull("pull-hero.json", "\"errorMsg\":\"未找到该账单：门店L001、营业日期与单号不匹配\"",
                "\"billNo\":\"993179_L001_2026-12-18\",", "\"confirmAmount\":300.00,", "\"includeTaxAmount\":320.00",
                "\"pay_code\":\"301\",\"pay_amount\":\"20.00\",\"pay_name\":\"代金券\",\"pay_desc\":\"代金券\",\"is_invoiced\":\"0\"");
        pull("pull-center-electronics.json", "\"errorMsg\":\"子订单不存在或未完成签收\"",
                "\"billNo\":\"S1001\"", "\"confirmAmount\":1497.00", "\"billNo\":\"S1002\"", "\"bill_json_data\":\"O100\"");
        pull("pull-fushi.json", "\"errorMsg\":\"“富士影像”返回的开票数据“状态码”不正确。\"",
                "\"billNo\":\"FS20261218001\"", "\"confirmAmount\":197.00");
        pull("pull-new-tax.json", "\"errorMsg\":\"当前新票务系统返回的商品明细数据为空。\"",
                "\"billNo\":\"202612180001\"", "\"confirmAmount\":497.00", "\"extracted_code\":\"4100012345\"");
        // The stored request and result are JSON nested inside a string, so their quotes appear
        // backslash-escaped; both a true and a false result must be recorded.
        pull("pull-daokong.json", "\"errorMsg\":\"道控订单号不存在\"",
                "\"billNo\":\"993179_L001_2026-12-18\"", "\"daokong_order_no\":\"DK20261218001\"",
                "\"invoiceCode\\\":\\\"\\\"}]}]}\",\"result\":\"{\\\"isTrue\\\":true",
                "\"invoiceCode\\\":\\\"\\\"}]}]}\",\"result\":\"{\\\"isTrue\\\":false,\\\"ResultMsg\\\":\\\"道控订单号不存在");
        pull("pull-jieshun.json", "当前查询的车牌号“粤B99999”，未找到相关的订单数据。",
                "\"billNo\":\"JS202612100001\"", "\"confirmAmount\":45.00", "\"textField2\":\"科技园停车场\"",
                "\"billNo\":\"JS202612110003\"", "\"textField2\":\"海岸城停车场\"");
        pull("pull-opera.json", "\"errorMsg\":\"当前订单号“F1002”，已超过30天，不能够自助开票，请联系管理员完成开票。\"",
                "\"billNo\":\"F1001\"", "\"confirmAmount\":1336.00");
    }

    @Test
    public void writesIssuedInvoicesBackAndCountsTheCallbacks() {
        List<String> steps = JobScript.run("write-back.json");
        // Step 1 posts the confirm call and records success as callback_num 0 with callback_status
        // "1".
        assertTrue(steps.get(1), steps.get(1).contains("received: /Service1.asmx?op=Confirm "));
        assertTrue(steps.get(1), steps.get(1).contains("<CodeNO>1100001</CodeNO><Date>2026-12-18</Date>"));
        assertTrue(steps.get(1), steps.get(1).contains("\"billno\":\"GZ-DEAL-001\"") && steps.get(1).contains("\"callback_num\":0,\"callback_status\":\"1\""));
        assertTrue(steps.get(2), steps.get(2).contains("received: /thirdpart/notify/invoice {\"data\":[{"));
        assertTrue(steps.get(2), steps.get(2).contains("\"id\":\"10000021\",\"invoiceno\":\"26312000000000000032\""));
        assertTrue(steps.get(3), steps.get(3).contains("\"invExtractNo\":\"4100012345\"") && steps.get(3).contains("\"callback_status\":\"1\""));
        assertTrue(steps.get(4), steps.get(4).contains("\"invExtractNo\":\"4100012388\""));
        // Step 4 ends with callback_num 3 and callback_status "2".
        assertTrue(steps.get(4), steps.get(4).contains("\"callback_num\":3,\"callback_status\":\"2\""));
        // Step 5 sends nothing: the buyer tax number check fails first and the bill is marked
        // deal_status "2".
        assertTrue(steps.get(5), !steps.get(5).contains("received:"));
        assertTrue(steps.get(5), steps.get(5).contains("\"result\":\"购方税号校验不通过\",\"deal_status\":\"2\""));
        assertTrue(steps.get(6), steps.get(6).contains("<CodeNO>1100002</CodeNO>") && steps.get(6).contains("\"callback_num\":1,\"callback_status\":\"2\""));
        assertTrue(steps.get(7), steps.get(7).contains("\"id\":\"10000029\"") && steps.get(7).contains("\"callback_num\":1,\"callback_status\":\"2\""));
    }

    @Test
    public void pushesApprovalProgressAndResultsToTheFrontSystem() {
        List<String> steps = JobScript.run("approval.json");
        // Step 1 records the approval as status "1"; step 2 sends APPROVED and moves it to "2".
        assertTrue(steps.get(1), steps.get(1).contains("\"wx_open_id\":\"wx-oa-001\",\"bill_center_no\":\"S1001\",\"order_id\":\"O100\",\"approval_status\":\"1\""));
        assertTrue(steps.get(2), steps.get(2).contains("received: /clinboundwebservice/v2/clb2c/eInvoice/updateAuditStatus {\"subOrderid\":\"S1001\",\"orderId\":\"O100\",\"auditStatus\":\"APPROVED\"}"));
        assertTrue(steps.get(2), steps.get(2).contains("\"approval_status\":\"2\""));
        assertTrue(steps.get(3), steps.get(3).contains("\"rejectedReason\":\"抬头与订单收货人不一致\",\"auditStatus\":\"REJECTED\""));
        // A rejection sends its reason and deletes approval record 51.
        assertTrue(steps.get(3), steps.get(3).contains("store: delete sim_bill_center_approval 51"));
        assertTrue(steps.get(4), steps.get(4).contains("received: /clinboundwebservice/v2/clb2c/eInvoice/updateInvoiceStatusList "));
        assertTrue(steps.get(5), steps.get(5).contains("\"system_code\":\"OPERA_HZ\",\"wx_open_id\":\"wx-oa-003\",\"bill_center_no\":\"F1001\""));
    }

    @Test
    public void buildsReceiptQrCodesForOperaHeroAndNewTax() {
        List<String> steps = JobScript.run("receipt-qr.json");
        // Steps 0 and 4 must match their QR parameter exactly, step 2 only its prefix; steps 1, 3
        // and 5 are refusals.
        String prefix = "result: \"https://invoice.example.com/ismc/h5?businessScene=5&billSource=billCenter&sysSource=";
        assertTrue(steps.get(0), steps.get(0).startsWith(prefix + "OPERA_HZ&ddh=RjEwMDE=\""));
        assertTrue(steps.get(1), steps.get(1).contains("“F2002”对应的消费项总金额与支付项总金额不相等"));
        assertTrue(steps.get(2), steps.get(2).startsWith(prefix + "PANDAH1&ddh=eyJidXNpbmVzc0RhdGUiOiIyMDI2LTEyLTE4Ii"));
        assertTrue(steps.get(3), steps.get(3).contains("此订单已“部分开票”，不能够生成“小票码”。"));
        assertTrue(steps.get(4), steps.get(4).startsWith(prefix + "NEW_TAX&ddh=NDEwMDAxMjM0NQ==\""));
        assertTrue(steps.get(5), steps.get(5).contains("订单“剩余可开票金额”小于等于0的情况，不能够生成“小票码”。"));
    }

    @Test
    public void syncsOperaFoliosAndBlocksFromTheDatabase() {
        List<String> steps = JobScript.run("opera-sync.json");
        String pc = steps.get(1);
        // Step 1 syncs one folio without failures and also stores a manual sync bill.
        assertTrue(pc, pc.contains("\"failNum\":0") && pc.contains("\"successNum\":1"));
        assertTrue(pc, pc.contains("\"billno\":\"F1001\"") && pc.contains("\"total_amount\":1336.00"));
        assertTrue(pc, pc.contains("\"billno\":\"手工同步账单数据——散客团\""));
        String block = steps.get(2);
        // Step 2 returns an empty list while still saving two rows for the same block code.
        assertTrue(block, block.startsWith("result: []"));
        // Splitting on the block code gives one more part than occurrences, so exactly two rows
        // carry it.
        assertEquals(block, 2, block.split("\"block_code\":\"BLK1218\"").length - 1);
        assertTrue(block, block.contains("\"billno\":\"F2002\"") && block.contains("\"avg_amount\":752.94"));
        // The block sync counts one success and one failure and marks its log deal_status "2".
        assertTrue(block, block.contains("\"result\":\"{\\\"successNum\\\":1,\\\"failNum\\\":1}\",\"deal_status\":\"2\""));
    }

    @Test
    public void heroItemAndServiceChargeRowsKeepTheCloseTime() {
        String all = String.join("", JobScript.run("pull-hero.json"));
        // Both the item row and the service charge row carry the same close time as consume_time.
        assertTrue(all, all.contains("\"tax_amount\":13.58,\"consume_time\":\"2026-12-18 13:20:45\""));
        assertTrue(all, all.contains("\"tax_amount\":1.06,\"consume_time\":\"2026-12-18 13:20:45\""));
    }

    @Test
    public void jieShunKeepsAnInvoicedOrderOutOfANewQuery() {
        String result = JobScript.run("pull-jieshun-invoiced.json").get(1);
        // Step 1 must return the new order while leaving out the one already invoiced.
        assertTrue(result, result.contains("\"billNo\":\"JS202612110003\"") && !result.contains("JS202612100001"));
    }
}
