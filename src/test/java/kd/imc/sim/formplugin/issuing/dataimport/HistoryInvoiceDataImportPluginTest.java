/*
 * Runs history-import.json and counts the import records and file-download tasks saved per seller,
 * then checks the messages raised when the invoice kind or the seller is left out.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class HistoryInvoiceDataImportPluginTest {

    @Test
    public void importAndFileDownloadTasksPerSeller() {
        List<String> steps = JobScript.run("history-import.json");
        String imports = steps.get(1);
        // Splitting on the save prefix yields one more piece than there are matches, so length
        // minus one counts the saves; exactly 2 are required.
        assertEquals(imports, 2, imports.split("store: save sim_his_inv_data_import ").length - 1);
        assertTrue(imports, imports.contains("\"epinfo\":202,") && imports.contains("\"issueaccount\":\"13800000002\""));
        assertTrue(imports, imports.contains("\"seq\":4,\"detailinvoicetype\":\"08xdp\",\"detailinvoicedate\":\"2026-02-01~2026-02-28\""));
        String files = steps.get(3);
        // The same split count on the "FP" task-number prefix requires exactly four file-download
        // tasks.
        assertEquals(files, 4, files.split("\"detailtaskno\":\"FP").length - 1);
        assertTrue(steps.get(5), steps.get(5).contains("exception: kd.bos.exception.KDBizException: 请选择“发票种类”。"));
        assertTrue(steps.get(7), steps.get(7).contains("exception: kd.bos.exception.KDBizException: 请选择“销方信息”。"));
    }
}
