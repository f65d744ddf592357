/*
 * Converts received invoices into VAT invoice records through a script. Step 0 is an electronic
 * invoice, step 1 a special invoice and step 2 a red invoice. The checks cover type codes, row
 * types, signs and which fields are copied.
 */
package kd.imc.sim.formplugin.bill.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class RimInvoiceHelperTest {

    @Test
    public void redInvoiceStartingWithANegativeRowConvertsAndIgnoresAnInvoiceOfAnotherCode() {
        String red = JobScript.run("rim-invoice.json").get(2);
        // The red invoice's first row is negative yet is still converted, with -113.00 tax amount
        // and 113 as unit price.
        assertTrue(red, red.contains("\"taxamount\":-113.00,\"taxunitprice\":113.00000000,\"rowtype\":\"1\""));
        // The drawer belongs to an invoice of another code and must not be copied.
        assertTrue(red, red.contains("\"specialtype\":\"00\"") && !red.contains("张三"));
    }

    @Test
    public void receivedInvoicesBecomeVatInvoices() {
        List<String> steps = JobScript.run("rim-invoice.json");
        String electric = steps.get(0);
        assertTrue(electric, electric.contains("\"invoicetype\":\"10xdp\""));
        // The electronic invoice gets neither an invoice code nor a seller bank.
        assertFalse(electric, electric.contains("invoicecode") || electric.contains("salerbank"));
        // The 400.00 goods row has row type "2" and the -72.00 row has row type "1".
        assertTrue(electric, electric.contains("\"taxamount\":400.00,\"taxunitprice\":8.00000000,\"rowtype\":\"2\""));
        assertTrue(electric, electric.contains("\"taxamount\":-72.00,\"rowtype\":\"1\""));
        assertTrue(electric, electric.contains("\"specialtype\":\"00\""));
        String special = steps.get(1);
        assertTrue(special, special.contains("\"invoicetype\":\"004\""));
        // The special invoice sets buyerproperty "1" and specialtype "05" and keeps its drawer.
        assertTrue(special, special.contains("\"buyerproperty\":\"1\""));
        assertTrue(special, special.contains("\"specialtype\":\"05\",\"drawer\":\"张三\""));
    }
}
