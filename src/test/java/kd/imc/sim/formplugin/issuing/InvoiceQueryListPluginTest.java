/*
 * Runs the invoice-query-list script and walks the list buttons by step index: view, resend,
 * download, preview, print, void or red checks, and sync. The batch void step passes invoice and
 * bill keys to its dialog and reports the counts. Two steps preview a merged PDF. The test takes
 * its path from the showForm line and opens it with PDFBox to count pages. For device-issued
 * invoices it also reads the text, which must come from the device server download.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class InvoiceQueryListPluginTest {

    @Test
    public void listButtonsViewSendDownloadPreviewPrintVoidAndSync() throws IOException {
        List<String> steps = JobScript.run("invoice-query-list.json");
        assertTrue(steps.get(5), steps.get(5).contains("showForm sim_invoice_show {entryentity=, id=1}"));
        assertTrue(steps.get(7), steps.get(7).contains("showForm sim_message_resend_label"));
        String download = steps.get(9);
        // Download opens a local zip and records the PDF path together with downloadflag 2.
        assertTrue(download, download.contains("openUrl file:") && download.contains(".zip"));
        assertTrue(download, download.contains("\"pdffileurl\":\"lqpt/invoice/26442000000000000102.pdf\",\"downloadflag\":\"2\""));
        assertTrue(steps.get(11), steps.get(11).contains("showForm sim_preissue_preview") && steps.get(11).contains("fileType=pdf"));
        assertTrue(steps.get(13), steps.get(13).contains("showForm sim_labelape_print ") && steps.get(13).contains("elePaper=0"));
        // Voiding or red-flushing is refused when the linked receivable has been reversed.
        assertTrue(steps.get(15), steps.get(15).contains("tip: 发票号码“00000301”关联的财务应收单已冲销，不能作废或红冲。"));
        assertTrue(steps.get(17), steps.get(17).contains("确认继续操作？ -> cancelOrRedArInvoice"));
        assertTrue(steps.get(18), steps.get(18).contains("showForm sim_sync_invoice_dialog"));
        // No for an electronic-paper batch leaves no marker: the paper batch then opens the paper dialog
        assertTrue(steps.get(20), steps.get(20).contains("-> cancelOrRedArInvoice"));
        // Step 24 must open no form at all.
        assertTrue(steps.get(24), !steps.get(24).contains("showForm"));
        assertTrue(steps.get(26), steps.get(26).contains("showForm sim_inv_prev_abolish {")
                && steps.get(26).contains("cancelOrRedArInvoiceBillPks={\"type\":\"1\",\"invoicePks\":[4,5],\"billPks\":[9001]") && steps.get(26).contains("-> msg_inv_abolish"));
        assertTrue(steps.get(27), steps.get(27).contains("confirm: 本次共作废2张发票：成功2张，失败0张。 -> msg_inv_abolish"));
        // \S+ stops at whitespace, so the path is captured only if it contains no spaces. Group 1
        // is the text after file:.
        Matcher merged = Pattern.compile("showForm sim_preissue_preview \\{.*url=file:(\\S+\\.pdf)").matcher(steps.get(29));
        assertTrue(steps.get(29), merged.find());
        // try-with-resources closes the document even when an assertion inside fails.
        try (PDDocument pdf = Loader.loadPDF(new File(merged.group(1)))) {
            // Two pages means the two invoices were merged into one file.
            assertEquals(2, pdf.getNumberOfPages());
        }
        // invoices issued on a tax device: each PDF comes from the device server
        assertTrue(steps.get(33), steps.get(33).contains("不是电子发票，不支持电票打印。"));
        Matcher device = Pattern.compile("showForm sim_preissue_preview \\{.*url=file:(\\S+\\.pdf)").matcher(steps.get(35));
        // The same step must log the device download request with its serial number.
        assertTrue(steps.get(35), device.find() && steps.get(35).contains("device: SimDownloadPdf [{\"SimDownloadOnlyPdf\":\"SimDownloadOnlyPdf\",\"fplsh\":\"DEV-702\"}]"));
        try (PDDocument pdf = Loader.loadPDF(new File(device.group(1)))) {
            assertEquals(2, pdf.getNumberOfPages());
            // The page text must include the invoice number of the device-issued invoice.
            assertTrue(new PDFTextStripper().getText(pdf).contains("invoiceno: \"00000702\""));
        }
    }
}
