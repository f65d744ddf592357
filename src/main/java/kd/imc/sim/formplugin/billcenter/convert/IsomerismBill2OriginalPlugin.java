package kd.imc.sim.formplugin.billcenter.convert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * 账单中心账单下推开票申请单转换插件
 */
public class IsomerismBill2OriginalPlugin extends AbstractIsomerismBill2OriginalBillConvertPlugin {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        fillinItem(e);
        Map<Long, List<DynamicObject>> orgBillMaps = new HashMap<>(8);
        Set<String> taxNoSet = new HashSet<>(8);
        fillInBill(e, orgBillMaps, taxNoSet);
        matchBill(orgBillMaps, taxNoSet);
        convertEatateLease(orgBillMaps);
    }
}
