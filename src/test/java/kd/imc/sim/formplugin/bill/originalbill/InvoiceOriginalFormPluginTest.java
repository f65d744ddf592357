/*
 * Drives the original bill form through scripted UI steps and checks the view commands each step
 * logs. Row edits recompute amount, tax and totals. Rows can be copied and deleted. Changes of
 * invoice kind show fields and clear details after confirmation. Red bills copy their lines from
 * red info or from a blue invoice. The helper has() requires every given text to occur in one
 * step's output.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class InvoiceOriginalFormPluginTest {

    /**
     * Reports the missing text together with the whole step output, so a failure shows what was
     * logged instead.
     */
    private static void has(String step, String... texts) {
        for (String text : texts) {
            assertTrue(text + " in\n" + step, step.contains(text));
        }
    }

    @Test
    public void unitPriceOnANewRowWithoutRateAndGiftOnAnUnfocusedDiscountRow() {
        List<String> steps = JobScript.run("original-bill-rows.json");
        // A new row without a tax rate still receives unitprice 50.0, and no exception is logged.
        has(steps.get(24), "setValue unitprice[4] = 50.0");
        assertFalse(steps.get(24), steps.get(24).contains("exception"));
        // Row 1 is a discount row, so its gift flag is cleared and a tip explains why.
        has(steps.get(25), "setValue gift[1] = false", "tip: “折扣行”不能是“赠品行”。");
    }

    @Test
    public void rowEditsRecomputeRowsAndTotalsAndRowToolsWork() {
        List<String> steps = JobScript.run("original-bill-rows.json");
        // 1500.00 at 13% gives 195.00 tax and 1695.00 in all; the trailing newline pins the whole
        // total so that a longer value such as 1921.000 would not pass.
        has(steps.get(1), "setValue amount[0] = 1500.00", "setValue tax[0] = 195.00", "setValue taxamount[0] = 1695.00",
                "setValue totalamount = 1921.00\n");
        has(steps.get(2), "setValue amount[0] = 1800.00", "setValue taxunitprice[0] = 678");
        has(steps.get(3), "setValue amount[1] = 400.00", "setValue unitprice[1] = 200");
        // 339.000 at 13% corresponds to an amount of 300.
        has(steps.get(4), "setValue taxamount[1] = 339.000", "setValue unitprice[1] = 150");
        // 27.000 is 9% of 300, and 300 plus 27 gives 327.000.
        has(steps.get(5), "setValue tax[1] = 27.000", "setValue taxamount[1] = 327.000");
        // 2000.00 at 13% gives 260.00.
        has(steps.get(6), "setValue amount[0] = 2000.00", "setValue tax[0] = 260.00", "setValue totalamount = 2587.000\n");
        has(steps.get(8), "createNewEntryRow sim_original_bill_item 1", "setValue rowtype[1] = 1", "setValue amount[1] = 0");
        // The discount row's -226.000 is -200 with 13% tax added.
        has(steps.get(9), "setValue taxamount[1] = -226.000", "setValue invoiceamount = 2100.00", "setValue totalamount = 2361.000\n");
        // The copy becomes row 3 and a success message follows.
        has(steps.get(11), "createNewEntryRow sim_original_bill_item 3", "setValue goodsname[3] = 办公椅", "success: 复制成功。");
        has(steps.get(13), "deleteEntryRows sim_original_bill_item [3]");
        has(steps.get(14), "setValue rowtype[3] = 2");
        has(steps.get(17), "setValue goodsname[3] = 会议桌", "setValue specification[3] = 1.8米", "setValue unitprice[3] = 1000.00000000",
                "setValue taxunitprice[3] = 1130");
        // Choosing the goods code also sets the row's tax rate to 0.06.
        has(steps.get(19), "setValue goodscode[3] = 3040201000000000000", "setValue taxrate[3] = 0.06");
        has(steps.get(21), "setValue goodsname[3] = 文件柜");
        // a bill from a source system may not be saved with other totals
        has(steps.get(22), "failed [] [21: 当前“总价税合计”、“总税额”、“总金额”不等于原值，请修改。原价税合计“1356.00”元");
        // The rejected bill writes no save record.
        assertFalse(steps.get(22), steps.get(22).contains("store: save"));
    }

    @Test
    public void invoiceKindChangesShowFieldsAndResetWithConfirmation() {
        List<String> steps = JobScript.run("original-bill-kind.json");
        has(steps.get(1), "E06=不动产经营租赁", "setComboItems [0=普通征税, 3=减按征税, 01=差额征税-全额开票, 02=差额征税-差额开票] on taxationstyle");
        has(steps.get(2), "setVisible true [simpleaddress, detailaddress, crosscitysign, areaunit, estateid, leasedate, unitprice, taxunitprice, num]",
                "setCaption \"不动产地址\" on simpleaddress");
        // Differential taxation allows only one detail row, so the style falls back to 0.
        has(steps.get(3), "tip: 差额征税只支持一行商品明细", "setValue taxationstyle = 0");
        // The confirmation returns under the callback key ZSFS_REDUCED_TAX.
        has(steps.get(4), "confirm: 需要清空明细数据,确认继续操作？ -> ZSFS_REDUCED_TAX");
        has(steps.get(5), "setValue taxationstyle = 0");
        // Step 5 resets the style and clears no entry data; the clearing only appears in step 7.
        assertFalse(steps.get(5), steps.get(5).contains("deleteEntryData"));
        has(steps.get(7), "deleteEntryData sim_original_bill_item", "setValue totalamount = 0", "setVisible true [reductiontaxtype]",
                "setValue specialtype = 00");
    }

    @Test
    public void redInfoAndBlueInvoiceLinesAreCopiedAndWrongCodesRejected() {
        List<String> steps = JobScript.run("original-bill-red.json");
        // A red info number must be 16 digits.
        has(steps.get(1), "红字信息表编号不合法（16位数字）");
        has(steps.get(2), "红字信息表编号在发票云系统内不存在，请修正");
        has(steps.get(3), "setValue goodsname[0] = 办公桌", "setValue amount[1] = -200.0", "setValue sourceinfocode[1] = 4403002612000001",
                "clientCallBack updateBillTotalAmount");
        // -1356.0 is -1200.0 with 13% tax added.
        has(steps.get(4), "setValue invoiceamount = -1200.0", "setValue totalamount = -1356.0");
        has(steps.get(6), "error: 请输入正确的“发票代码”。");
        has(steps.get(8), "setValue num[1] = -1.0", "setValue amount[1] = -100.0", "setValue sourceinfocode[0] = 12345678");
        // -143.0 is 13% of -1100.0.
        has(steps.get(9), "setValue invoiceamount = -1100.0", "setValue totaltax = -143.0");
        // all-electronic red bill: infocode is the red-confirm bill number
        has(steps.get(11), "error: 未查询到当前红字确认单。");
        has(steps.get(12), "setValue blueinvoiceno = 26442000000000123456", "setValue blueinvoicetype = 10xdp", "setValue redreason = 1");
        // The red bill saves as record 25.
        has(steps.get(13), "operation: save sim_original_bill success [25]", "store: save sim_original_bill 25 ");
    }
}
