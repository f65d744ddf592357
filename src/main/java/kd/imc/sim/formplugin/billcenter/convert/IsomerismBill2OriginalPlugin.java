/*
 * Completes a bill-to-application conversion in a fixed order. First it fills the converted items
 * and headers, which also collects bills per org id and a set of tax numbers. It then copies
 * invoice, device and buyer fields from the "bills" option JSON onto every target entity. Finally
 * it hands the collected maps to matchBill and convertEatateLease.
 */
package kd.imc.sim.formplugin.billcenter.convert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * 账单中心账单下推开票申请单转换插件
 */
public class IsomerismBill2OriginalPlugin extends AbstractIsomerismBill2OriginalBillConvertPlugin {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        fillinItem(e);
        // fillInBill fills these two collections, and matchBill and convertEatateLease only read
        // them, so fillInBill must run first.
        Map<Long, List<DynamicObject>> orgBillMaps = new HashMap<>(8);
        Set<String> taxNoSet = new HashSet<>(8);
        fillInBill(e, orgBillMaps, taxNoSet);
        // 酒店账单处理页面录入的发票类型、设备和购方信息（下推参数 bills）
        JSONObject process = JSONObject.parseObject(getOption().getVariableValue("bills", "{}"));
        for (ExtendedDataEntity entity : e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName())) {
            for (String field : new String[]{"invoicetype", "jqbh", "buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerphone", "buyeremail", "buyerproperty"}) {
                // Only keys present in the JSON overwrite a field; with the default "{}" every
                // converted value is kept.
                if (process.containsKey(field)) {
                    entity.getDataEntity().set(field, process.getString(field));
                }
            }
        }
        matchBill(orgBillMaps, taxNoSet);
        convertEatateLease(orgBillMaps);
    }
}
