/*
 * Drives the sim_update_invoicetype form through the stub Launcher using invoice rows built in the
 * test, then reads each row's invoicetype back from Store. The run helper wraps the fixed DATA and
 * a steps array into one script and returns everything the launcher printed as UTF-8 text, so a
 * test can check both messages and stored values.
 */
package kd.imc.sim.formplugin.temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.FormView;
import kd.bos.stub.Launcher;
import kd.bos.stub.Store;

public class UpdateInvoiceTypePluginTest {
    /**
     * The five rows cover the cases: ids 1 to 3 have buyer type 8 and March times, id 3 with a
     * 10-digit code; id 4 has buyer type 1; and id 5 sits exactly at 2026-04-01 00:00:00.
     */
    private static final String DATA = "{\"sim_vatinvoice\": ["
            + "{\"id\":1,\"buyertype\":\"8\",\"createtime\":\"2026-03-02 10:00:00\",\"invoicecode\":\"\",\"invoiceno\":\"26442000000000123456\",\"alletaxinvoiceno\":\"\",\"invoicetype\":\"004\"},"
            + "{\"id\":2,\"buyertype\":\"8\",\"createtime\":\"2026-03-05 09:30:00\",\"invoicecode\":\"044031900111\",\"invoiceno\":\"12345678\",\"alletaxinvoiceno\":\"\",\"invoicetype\":\"007\"},"
            + "{\"id\":3,\"buyertype\":\"8\",\"createtime\":\"2026-03-06 16:00:00\",\"invoicecode\":\"4403191130\",\"invoiceno\":\"00012345\",\"alletaxinvoiceno\":\"\",\"invoicetype\":\"007\"},"
            + "{\"id\":4,\"buyertype\":\"1\",\"createtime\":\"2026-03-03 11:00:00\",\"invoicecode\":\"\",\"invoiceno\":\"26442000000000999999\",\"alletaxinvoiceno\":\"\",\"invoicetype\":\"007\"},"
            + "{\"id\":5,\"buyertype\":\"8\",\"createtime\":\"2026-04-01 00:00:00\",\"invoicecode\":\"\",\"invoiceno\":\"26442000000000888888\",\"alletaxinvoiceno\":\"\",\"invoicetype\":\"004\"}]}";

    /**
     * Each call builds a new script from DATA, so every test starts from the same five rows.
     */
    private static String run(String steps) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JSONObject script = JSON.parseObject("{\"data\":" + DATA + ",\"steps\":" + steps + "}");
        // The stream flushes on each write and encodes UTF-8, and its bytes are decoded as UTF-8
        // below, so the Chinese messages read back unchanged.
        new Launcher(new PrintStream(out, true, "UTF-8")).run(script);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Reads the stored row after the run, so it shows what the form saved rather than the input.
     */
    private static String type(long id) {
        return Store.get("sim_vatinvoice", id).getString("invoicetype");
    }

    @Test
    public void retypesOnlyBuyerType8RowsInsideTheHalfOpenWindow() throws Exception {
        String out = run("[{\"open\":\"sim_update_invoicetype\"},"
                + "{\"setValue\":{\"start_date\":\"2026-03-01\",\"end_date\":\"2026-04-01\"}},{\"click\":\"btnok\"}]");
        // Traced: id 1 goes from 004 to 08xdp, id 2 from 007 to 026 (12-digit code), id 3 from 007
        // to 004 (10-digit code), id 4 stays because its buyer type is 1, and id 5 stays because
        // the end date 2026-04-01 excludes its midnight time; so three rows change.
        assertEquals("08xdp", type(1));
        assertEquals("026", type(2));
        assertEquals("004", type(3));
        assertEquals("007", type(4));
        assertEquals("004", type(5));
        // The count of 3 must match exactly ids 1 to 3 changed above.
        assertTrue(out, out.contains("修改成功，数量3"));
    }

    @Test
    public void emptyDateShowsTheCheckAndChangesNothing() throws Exception {
        String out = run("[{\"open\":\"sim_update_invoicetype\"},{\"setValue\":{\"start_date\":\"2026-03-01\"}},"
                + "{\"click\":\"btnok\"}]");
        // With end_date unset, the empty-time check is shown, row 1 keeps 004 and no save line is
        // printed.
        assertTrue(out, out.contains("“时间”不能为空。"));
        assertEquals("004", type(1));
        assertTrue(out, !out.contains("store: save"));
    }

    @Test
    public void pagesThroughMoreRowsThanOnePage() throws Exception {
        StringBuilder rows = new StringBuilder();
        // Builds 301 rows with empty codes and 20-digit numbers whose last digit is i % 10, so
        // numbers repeat across rows.
        for (int i = 1; i <= 301; i++) {
            rows.append(i == 1 ? "" : ",").append("{\"id\":").append(i).append(",\"buyertype\":\"8\","
                    + "\"createtime\":\"2026-03-02 10:00:00\",\"invoicecode\":\"\",\"invoiceno\":\"2644200000000012345")
                    .append(i % 10).append("\",\"alletaxinvoiceno\":\"\",\"invoicetype\":\"007\"}");
        }
        JSONObject script = JSON.parseObject("{\"data\":{\"sim_vatinvoice\":[" + rows + "]},\"steps\":["
                + "{\"open\":\"sim_update_invoicetype\"},"
                + "{\"setValue\":{\"start_date\":\"2026-03-01\",\"end_date\":\"2026-04-01\"}},{\"click\":\"btnok\"}]}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView view = new Launcher(new PrintStream(out, true, "UTF-8")).run(script);
        // Id 301, the last row, must be retyped, and the count of 301 must cover every row,
        // neither skipping one nor counting one twice.
        assertEquals("10xdp", type(301));
        assertTrue(view != null && new String(out.toByteArray(), StandardCharsets.UTF_8).contains("修改成功，数量301"));
    }
}
