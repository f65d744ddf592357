/*
 * Drives the new invoice-issuing form through six scripts and checks the view commands each step
 * logged. A typical command is setValue with a field name, an optional row index in brackets and
 * the formatted value. Steps are read by index, so each test depends on the order of steps in its
 * script. Some expected texts end in \n so that a value like 100 cannot also match 1000 or 100.5.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class CreateInvoicePluginNewTest {

    /**
     * Each text is checked on its own, so their order in the step is not tested. The first text
     * that is absent fails the test, and the whole step text is printed as the message.
     */
    private static void has(String step, String... texts) {
        for (String text : texts) {
            assertTrue(step, step.contains(text));
        }
    }

    @Test
    public void taxInclusivePriceWithoutQuantityGivesTheNetPrice() {
        List<String> steps = JobScript.run("issue-new-row-changes.json");
        // The trailing newline fixes the value at exactly 100.
        has(steps.get(13), "setValue unitprice[2] = 100\n");
    }

    @Test
    public void taxLoginOnOpenRefreshesTheCreditQuotaOrFails() {
        List<String> steps = JobScript.run("issue-new-login.json");
        // On open, the tax login form is shown with the seller tax number and the credit-quota
        // query path, and the quota starts at 0.00.
        has(steps.get(1), "showForm bdm_tax_login {salertaxno=91440300MA5F00003X, request_path=/allele/creditquota/query} -> bdm_tax_login",
                "setValue creditquotaview = 0.00");
        has(steps.get(3), "error: 登录失败，请检查数电账号");
        // After a successful login the quota is shown with a thousands separator and two decimals.
        has(steps.get(7), "setValue creditquotaview = 100,000.00");
    }

    @Test
    public void blankBlueInvoiceGetsSellerDeviceOrAccountDrawerAndQuota() {
        List<String> steps = JobScript.run("issue-new-init.json");
        has(steps.get(2), "setValue salername = 本公司", "setValue jqbh = 661500000001",
                "setComboItems [00=非特殊票种, 02=收购类, 08=成品油类] on specialtype", "setValue drawer = 王五");
        // The device step must not ask for tax login or touch the quota. Those appear only in step
        // 3, where an account is set.
        assertFalse(steps.get(2), steps.get(2).contains("bdm_tax_login") || steps.get(2).contains("creditquotaview"));
        has(steps.get(3), "setValue iselepaper = 1", "setValue account = 13800000001", "setValue drawer = 赵六",
                "setValue creditquotaview = 100,000.00");
    }

    @Test
    public void rowChangesRecomputeTheRowAndTotals() {
        List<String> steps = JobScript.run("issue-new-row-changes.json");
        // The row tax follows from the amount: 300.00 × 0.13 = 39.00.
        has(steps.get(1), "setValue amount[0] = 300.00", "setValue tax[0] = 39.00", "setValue invoiceamount = 800.00");
        has(steps.get(4), "setValue taxrate[0] = 0", "setValue tax[0] = 0.00");
        has(steps.get(9), "setValue unitprice[1] = 1999.95", "setValue amount[1] = 1999.95");
        // 1999.95 × 0.13 = 259.9935, which is shown rounded to two decimals as 259.99.
        has(steps.get(10), "setValue taxrate[1] = 0.13", "setValue tax[1] = 259.99");
        has(steps.get(12), "setValue goodsname[1] = *电脑*笔记本电脑");
    }

    @Test
    public void headerChangesDeductionIssueTypeInvoiceTypeDeviceAndSpecialType() {
        List<String> steps = JobScript.run("issue-new-header-changes.json");
        has(steps.get(3), "setValue tax[0] = 104.00\n", "setValue tax[1] = -13.00\n", "setValue remark = 差额征税：200.00。");
        // Changing the issue type first asks for confirmation and names the callback. Step 5 shows
        // the result after the answer.
        has(steps.get(4), "confirm: 需要清空数据,是否继续操作？ -> changeIssueTypeCallBack");
        has(steps.get(5), "setValue issuetype = 0");
        // Switching the invoice type adds 18 to the special-type list, resets taxedtype to 0 and
        // recomputes the row tax.
        has(steps.get(6), "[00=非特殊票种, 18=机动车, 02=收购类, 08=成品油类] on specialtype", "setValue taxedtype = 0",
                "setValue tax[0] = 130.00\n");
        has(steps.get(7), "success: 当前设备切换为税控盘");
        has(steps.get(8), "setValue remaininvoicenum = 50", "setValue invoicecode = 4400231130", "setValue invoiceno = 00000101");
        // Choosing the purchase special type where it is not allowed resets specialtype to 00 and
        // shows a tip.
        has(steps.get(9), "setValue specialtype = 00", "tip: 收购类发票只能开具普通发票");
    }

    @Test
    public void copyRowAndDiscountRowUnlessRefused() {
        List<String> steps = JobScript.run("issue-new-row-buttons.json");
        has(steps.get(1), "tip: 请先选中一行进行操作。");
        has(steps.get(3), "tip: 请填写第1行“税收分类编码”。");
        // Inserting a discount under row 1 gives row 1 and the new row 2 different row types, and
        // the new row starts with amount 0.
        has(steps.get(5), "setValue rowtype[1] = 2", "setValue rowtype[2] = 1", "setValue amount[2] = 0");
        has(steps.get(6), "setValue tax[2] = -6.50", "setValue totalamount = 487.50");
        // A discount row cannot be copied on its own. Step 10 copies it together with its goods
        // row, creating rows 3 and 4.
        has(steps.get(8), "tip: 第3行“折扣行”与“商品行”需要同时复制，不能单独复制“折扣行”。");
        has(steps.get(10), "setValue rowtype[3] = 2", "setValue amount[4] = -50.0", "success: 复制成功。");
    }

    @Test
    public void pickedGoodsFillTheSelectedRowAndItsDiscountRow() {
        List<String> steps = JobScript.run("issue-new-goods-picker.json");
        // The amount is twice the unit price. The discount row below also takes the picked goods
        // name.
        has(steps.get(2), "setValue goodsname[0] = *家具*升降办公桌", "setValue unitprice[0] = 500.00000000",
                "setValue amount[0] = 1000.00", "setValue goodsname[1] = *家具*升降办公桌");
        // 28.250 × 3 = 84.75, so the tax-inclusive price is kept to three decimals before
        // multiplying.
        has(steps.get(4), "setValue goodsname[2] = *纸制品*打印纸", "setValue taxunitprice[2] = 28.250",
                "setValue taxamount[2] = 84.75");
    }

    @Test
    public void copyEditScanPurchaseViewEInvoiceAndRed() {
        List<String> steps = JobScript.run("issue-new-variants.json");
        has(steps.get(0), "setValue invoiceno = null", "setValue issuestatus = 2", "setValue amount[1] = 200.0");
        // The edit variant shows the fill-and-save button and enables the row-editing buttons.
        has(steps.get(2), "setVisible true [fillandsave]", "setEnable true [edit, addrow, itemdel, newdiscountrow, copyrow]");
        has(steps.get(3), "setValue goodsname[0] = *家具*停车服务", "setValue unitprice[0] = 10.00000000");
        // In the purchase variant the seller field is relabeled as the buyer name.
        has(steps.get(4), "setCaption \"购方名称\" on salername", "setVisible true [flexsalername]");
        has(steps.get(5), "setValue account = 13800000001", "setEnable false [specialtype]");
        assertFalse(steps.get(6), steps.get(6).contains("bdm_tax_login"));
        has(steps.get(8), "setValue issuetype = 0");
        // The red variant clears the rows before opening the red input dialog.
        has(steps.get(10), "deleteEntryData items", "showForm sim_input_red_invoice {} -> callback_sim_input_red_invoice");
        // Filling from the dialog negates the row amount and the invoice total and shows the red
        // section.
        has(steps.get(11), "setValue originalinvoiceno = 00001001", "setValue amount[0] = -1000.0",
                "setValue totalamount = -1356.0", "setVisible true [red]");
    }
}
