/*
 * Runs the bill-center convert script and checks its single step. Two target bills are created,
 * one for each invoice type, and the serialized output carries seller, device, drawer and goods
 * fields with exact values.
 */
package kd.imc.sim.formplugin.billcenter.convert;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.sim.JobScript;

public class IsomerismBill2OriginalPluginTest {

    @Test
    public void pushedBillsCarrySellerGoodsPriceDrawerAndType() {
        String push = JobScript.run("billcenter-convert.json").get(0);
        assertTrue(push, push.contains("result: success 2 target(s)"));
        assertTrue(push, push.contains("\"invoicetype\":\"08xdp\"") && push.contains("\"invoicetype\":\"10xdp\""));
        // This is one contains check on a joined string. The seller and drawer fields must
        // therefore be serialized next to each other, in exactly this order, with reviewer as an
        // empty string.
        assertTrue(push, push.contains("\"salername\":\"示例大酒店有限公司\",\"salertaxno\":\"91440300MA5F00002Y\",\"jqbh\":\"661500000001\","
                + "\"saleraddr\":\"深圳市福田区中心区B座 0755-83330002\",\"salerbank\":\"中国银行福田支行 755800000000002\","
                + "\"drawer\":\"李四\",\"payee\":\"王五\",\"reviewer\":\"\""));
        // The goods fields likewise must be adjacent and in this order. The closing brace makes
        // unitprice the last field of that line.
        assertTrue(push, push.contains("\"taxrate\":\"0.06\",\"goodsid\":901,\"unit\":\"天\",\"specification\":\"标准间\","
                + "\"goodscode\":\"3070401000000000000\",\"policylogo\":\"0\",\"policycontants\":\"\",\"taxratecodeid\":501,"
                + "\"goodssimplename\":\"住宿服务\",\"unitprice\":100}"));
        // A second goods line must also be present.
        assertTrue(push, push.contains("\"goodsname\":\"早餐\"") && push.contains("\"goodsid\":903"));
    }
}
