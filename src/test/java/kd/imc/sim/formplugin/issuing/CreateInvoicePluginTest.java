/*
 * Drives the older invoice form through several scripts. Much of the invoice body is exchanged
 * with a custom control as JSON, so many checks look for keys such as xmmc, xmje, se or xmsl in a
 * step's text. Other checks read view commands and store lines. Device stock comes back as a
 * surplus line, followed by view lines with the next invoice code and number. Each test reads
 * steps by index from its own script, and the variants script is shared by two tests.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class CreateInvoicePluginTest {

    @Test
    public void scanInvoiceOpensWhenTheDefaultGoodsNoLongerExist() {
        String scan = JobScript.run("issue-invoice-variants.json").get(6);
        // Step 6 is the scan variant: it must set the invoice-type label and log no exception.
        assertTrue(scan, scan.contains("setText \"增值税电子普通发票\" on labeinvoicetype") && !scan.contains("exception:"));
    }

    @Test
    public void blankInvoiceTakesSellerDeviceAccountAndNextNumberFromTheDevice() {
        List<String> steps = JobScript.run("issue-invoice-init.json");
        // Step 2 opens a blank invoice and fills the seller and drawer. It then asks the client
        // for the next code and number, which steps 3 and 5 answer for two devices.
        String open = steps.get(2);
        assertTrue(open, open.contains("setValue salertaxno = 91440300MA5F00002Y"));
        assertTrue(open, open.contains("setValue jqbh = 661500000001"));
        assertTrue(open, open.contains("setValue saleraddr = 深圳市南山区科技园 0755-86000000"));
        assertTrue(open, open.contains("setValue drawer = 王五") && open.contains("clientCallBack setNextInvoiceCodeNo"));
        // The three lines must follow each other exactly, joined by \n, with the later two
        // prefixed by "view: ".
        assertTrue(steps.get(3), steps.get(3).contains("surplus = 剩余票量： 50份\nview: setValue invoicecode = 044031900111\nview: setValue invoiceno = 00000101"));
        assertTrue(steps.get(5), steps.get(5).contains("surplus = 剩余票量： 20份\nview: setValue invoicecode = 044031900222\nview: setValue invoiceno = 00003001"));
        String allE = steps.get(6);
        // The all-electronic variant clears the device number to null, sets the account and
        // relabels the invoice type.
        assertTrue(allE, allE.contains("setValue jqbh = null") && allE.contains("setValue account = 13800000001"));
        assertTrue(allE, allE.contains("setText \"电子发票（普通发票）\" on labeinvoicetype"));
    }

    @Test
    public void headerChangesSwapPartiesAndReloadSellerAndStock() {
        List<String> steps = JobScript.run("issue-invoice-header.json");
        String purchase = steps.get(5);
        // The purchase type swaps the parties: the own company becomes the buyer, and the
        // invoice-type list shrinks to three items.
        assertTrue(purchase, purchase.contains("setValue buyername = 本公司") && purchase.contains("setValue salername = 农户张三"));
        assertTrue(purchase, purchase.contains("setComboItems [007=增值税普通发票, 026=增值税电子普通发票, 10xdp=电子发票（普通发票）] on invoicetype"));
        String back = steps.get(6);
        // Switching back makes the own company the seller again.
        assertTrue(back, back.contains("setValue salername = 本公司") && back.contains("setValue buyertaxno = 440301199001011234"));
        assertTrue(steps.get(7), steps.get(7).contains("setComboItems [00=非特殊票种, 18=机动车, 02=收购类] on specialtype"));
        assertTrue(steps.get(8), steps.get(8).contains("surplus = 剩余票量： 25份\nview: setValue invoicecode = 4403193130\nview: setValue invoiceno = 00000801"));
        // The exact JSON sent to the custom control fixes both the values and the key order.
        assertTrue(steps.get(9), steps.get(9).contains("{\"invoicetype\":\"004\",\"kplx\":\"2\",\"specialtype\":\"00\",\"eventkey\":\"setzsfs\",\"zsfs\":\"2\"}"));
        // The issue-type list puts 1 before 0.
        assertTrue(steps.get(10), steps.get(10).contains("setComboItems [1=负数发票, 0=正数发票] on issuetype"));
        assertTrue(steps.get(11), steps.get(11).contains("setValue salername = 华南公司"));
        assertTrue(steps.get(12), steps.get(12).contains("surplus = 剩余票量： 12份\nview: setValue invoicecode = 4403193130\nview: setValue invoiceno = 00009001"));
    }

    @Test
    public void clearingTheOrgEmptiesTheDeviceAndAccountListsAndTheSeller() {
        List<String> steps = JobScript.run("issue-invoice-org-clear.json");
        String clear = steps.get(5);
        // Clearing the organization empties both lists. The \n after "= " requires an empty seller
        // tax number, and no exception may be logged.
        assertTrue(clear, clear.contains("setComboItems [] on jqbh") && clear.contains("setComboItems [] on account"));
        assertTrue(clear, clear.contains("setValue salertaxno = \n") && !clear.contains("exception"));
        // Picking the organization again refills the device list, with each label written as
        // number(type).
        assertTrue(steps.get(6), steps.get(6).contains("setComboItems [661500000001=661500000001(税控盘)] on jqbh"));
    }

    @Test
    public void htmlEventsLookUpGoodsTitlesDiscountsDeductionsAndTailDifference() {
        List<String> steps = JobScript.run("issue-invoice-html-events.json");
        assertTrue(steps.get(1), steps.get(1).contains("\"xmmc\":\"*家具*办公椅\"") && steps.get(1).contains("\"eventkey\":\"queryName\""));
        // Typing a name that needs a lookup opens the tax mark picker with the name and org, and
        // the result returns to queryGoods.
        assertTrue(steps.get(2), steps.get(2).contains("showForm bdm_mark_tax_tab {xmmc=桌子, TOBACCO_LABEL=0, orgid=100, OIL_LABLE=0} -> queryGoods"));
        // 500 × 1.13 = 565, so the picked goods line carries both the net price and the
        // tax-inclusive price.
        assertTrue(steps.get(3), steps.get(3).contains("\"xmdj\":\"500\"") && steps.get(3).contains("\"xmdjhs\":\"565\"")
                && steps.get(3).contains("\"xmmc\":\"*家具*办公桌\""));
        assertTrue(steps.get(5), steps.get(5).contains("\"xmmc\":\"*现代服务*咨询费\"") && steps.get(5).contains("\"sl\":\"0.06\""));
        assertTrue(steps.get(6), steps.get(6).contains("\"name\":\"深圳乙贸易有限公司\",\"taxNo\":\"91440300MA5F00022B\"}"));
        assertTrue(steps.get(7), steps.get(7).contains("setValue buyertaxno = 91440300MA5F00022B"));
        // -88.50 and -11.50 add up to -100.00 for the discount line.
        assertTrue(steps.get(9), steps.get(9).contains("\"se\":\"-11.50\"") && steps.get(9).contains("\"xmje\":\"-88.50\""));
        assertTrue(steps.get(11), steps.get(11).contains("setValue redremark = 差额征税：200.01。"));
        assertFalse(steps.get(12), steps.get(12).contains("error:"));
        // Two tolerances are checked: step 13 exceeds the per-row limit of ±0.06 and step 14
        // exceeds the total-tax limit of 1.27, while step 12 stays within both.
        assertTrue(steps.get(13), steps.get(13).contains("error: 发票数据不合法，第2行不含税金额乘以税率与税额误差大于±0.06。"));
        assertTrue(steps.get(14), steps.get(14).contains("error: 发票数据不合法，发票合计税额误差大于1.27。"));
    }

    @Test
    public void issueButtonChecksRedPermissionAndLoginBeforeTheHtmlIssues() {
        List<String> steps = JobScript.run("issue-invoice-open.json");
        // Odd steps press the issue button. When allowed, the button sends openinvoice to
        // customcontrolap. Step 3 is refused for lacking red permission, and step 7 shows the tax
        // login instead.
        assertTrue(steps.get(1), steps.get(1).contains("customData {\"eventkey\":\"openinvoice\"} to customcontrolap"));
        assertTrue(steps.get(3), steps.get(3).contains("无“红冲”权限，请联系管理员。"));
        assertTrue(steps.get(5), steps.get(5).contains("customData {\"eventkey\":\"openinvoice\"} to customcontrolap"));
        assertTrue(steps.get(7), steps.get(7).contains("showForm bdm_tax_login") && !steps.get(7).contains("openinvoice"));
        assertTrue(steps.get(9), steps.get(9).contains("customData {\"eventkey\":\"openinvoice\"} to customcontrolap"));
        assertTrue(steps.get(10), steps.get(10).contains("customData {\"eventkey\":\"openinvoice\"} to customcontrolap"));
    }

    @Test
    public void redInvoiceMirrorsTheBlueLinesWithNegativeAmounts() {
        List<String> steps = JobScript.run("issue-invoice-red.json");
        String red = steps.get(0);
        // When the blue invoice is known, the red remark names its code and number. Lines are
        // negated: -1000.00 with tax -130.00 is 13%, and -400.00 × 1.13 = -452.00.
        assertTrue(red, red.contains("setValue redremark = 对应正数发票代码:044031900111号码:00000088"));
        assertTrue(red, red.contains("\"xmje\":\"-1000.00\"") && red.contains("\"se\":\"-130.00\"") && red.contains("\"xmsl\":\"-2\""));
        assertTrue(red, red.contains("\"xmje\":\"-400.00\"") && red.contains("\"xmjehs\":\"-452.00\"") && red.contains("\"kplx\":\"1\""));
        // No dialog opens in this path. Steps 3 and 5 open the red input dialog, and step 4 resets
        // issuetype to 0 between them.
        assertFalse(red, red.contains("showForm sim_input_red_invoice"));
        String dialog = "showForm sim_input_red_invoice {} -> callback_sim_input_red_invoice";
        assertTrue(steps.get(3), steps.get(3).contains(dialog));
        assertTrue(steps.get(4), steps.get(4).contains("setValue issuetype = 0"));
        assertTrue(steps.get(5), steps.get(5).contains(dialog));
        String input = steps.get(6);
        assertTrue(input, input.contains("setValue originalinvoiceno = 00000089"));
        // 110 × 1.13 = 124.3. The quantity is kept to eight decimals.
        assertTrue(input, input.contains("\"xmdj\":\"110\"") && input.contains("\"xmdjhs\":\"124.3\"") && input.contains("\"xmsl\":\"-0.90909091\""));
        assertTrue(input, input.contains("\"xmje\":\"-800.00\"") && input.contains("\"xmje\":\"-600.00\"") && input.contains("\"xmsl\":\"-3\""));
        assertTrue(input, input.contains("setComboItems [025=增值税普通发票（卷票）, 007=纸质普通发票, 026=电子普通发票] on invoicetype"));
    }

    @Test
    public void copyScanEditAndPendingSave() {
        List<String> steps = JobScript.run("issue-invoice-variants.json");
        String copy = steps.get(0);
        // A copy clears the invoice code but keeps the goods lines.
        assertTrue(copy, copy.contains("setValue invoicecode = null") && copy.contains("\"xmmc\":\"*家具*办公椅\""));
        assertTrue(steps.get(1), steps.get(1).contains("setValue buyerbank = 平安银行 1500003")
                && steps.get(1).contains("\"xmdjhs\":\"565.0\""));
        // Step 2 sends editType 1. In step 3 the cancel and save buttons are visible and editType
        // is back to 0.
        assertTrue(steps.get(2), steps.get(2).contains("\"editType\":\"1\"") && steps.get(2).contains("\"xmmc\":\"*家具*书架\""));
        assertTrue(steps.get(3), steps.get(3).contains("setVisible true [cancel, btnsave]") && steps.get(3).contains("\"editType\":\"0\""));
        String save = steps.get(5);
        assertTrue(save, save.contains("success: 保存成功"));
        assertTrue(save, save.contains("store: save sim_vatinvoice 931 "));
        // 1900.00 × 0.13 = 247.00 and 1900.00 + 247.00 = 2147.00.
        assertTrue(save, save.contains("\"invoiceamount\":1900.00,\"totaltax\":247.00,\"totalamount\":2147.00"));
        // Only the edited goods line is saved. The line removed earlier must not appear.
        assertTrue(save, save.contains("\"goodsname\":\"*家具*茶几\"") && !save.contains("书架"));
    }

    @Test
    public void voidedInvoiceIsCopiedOnceIntoTheReissuePool() {
        List<String> steps = JobScript.run("issue-invoice-reissue.json");
        assertTrue(steps.get(0), steps.get(0).contains("状态为“作废”的发票才能重开。"));
        String reissue = steps.get(1);
        // Splitting on the marker gives one more piece than it has occurrences, so length - 1
        // counts the saves: exactly two.
        assertEquals(reissue, 2, reissue.split("store: save sim_vatinvoice ").length - 1);
        assertTrue(reissue, reissue.contains("\"invoicecode\":\"\",\"invoiceno\":\"\"") && reissue.contains("\"issuestatus\":\"2\""));
        assertTrue(reissue, reissue.contains("\"reissuestatus\":\"2\""));
        // Reissuing the same voided invoice again saves nothing, so the copy is made only once.
        assertFalse(steps.get(2), steps.get(2).contains("store: save"));
        // The regex pulls the 32-hex-digit reorderno from the reissue text, and (?s) lets .* cross
        // newlines. Without a match, replaceAll returns the whole text, so the check fails.
        assertTrue(steps.get(2), steps.get(2).contains("setValue orderno = " + reissue.replaceAll("(?s).*\"reorderno\":\"([0-9a-f]{32})\".*", "$1")));
    }
}
