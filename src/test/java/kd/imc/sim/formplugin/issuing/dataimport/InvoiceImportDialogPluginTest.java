/*
 * Runs invoice-import.json, in which one sheet imports and saves two invoices and another is
 * refused as a whole with per-row messages, then checks the tips shown by later steps.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class InvoiceImportDialogPluginTest {

    @Test
    public void goodSheetIsSavedAndBadSheetCarriesRowMessages() {
        List<String> steps = JobScript.run("invoice-import.json");
        String good = steps.get(2);
        assertTrue(good, good.contains("success: 成功导入2张发票。"));
        // Pieces minus one counts the matches, so exactly two sim_vatinvoice saves are required.
        assertEquals(good, 2, good.split("store: save sim_vatinvoice ").length - 1);
        assertTrue(good, good.contains("\"invoiceno\":\"00001001\",\"issuetype\":\"0\",\"invoicestatus\":\"0\",\"invoicetype\":\"007\""));
        // The second row is a row of type "1" with negative figures: -20 plus tax -2.6 gives
        // -22.6.
        assertTrue(good, good.contains("\"seq\":2,\"rowtype\":\"1\"") && good.contains("\"amount\":-20,\"tax\":-2.6,\"taxamount\":-22.6"));
        String bad = steps.get(4);
        // No save of any kind may appear for the bad sheet, so a single failing row keeps the
        // sheet's other rows from being stored as well.
        assertFalse(bad, bad.contains("store: save"));
        assertTrue(bad, bad.contains("第2行：发票号码：该发票已存在，请勿重复导入。"));
        assertTrue(bad, bad.contains("第3行：价税合计：“明细价税”合计之和与“汇总价税合计”不一致。"));
        assertTrue(good, good.contains("\"orgid\":100,\"billno\":\"") && good.contains("\"buyertype\":\"8\",\"createtime\":\""));
        assertTrue(steps.get(7), steps.get(7).contains("tip: “数据来源”为“excel导入”的发票信息不支持打印。"));
        assertTrue(steps.get(10), steps.get(10).contains("tip: 修改成功，数量2"));
    }
}
