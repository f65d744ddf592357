// Replacement for the base-data module's open invoice service: goods codes looked up by goods name.
package kd.imc.bdm.common.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.model.GoodsInfo;

public class OpenInvoiceService {
    /**
     * The tax classification codes ("er_taxclasscode") whose name contains the goods name, as goods
     * infos (code = merged code, name = the classification's name); a blank name gives none.
     */
    public List<GoodsInfo> queryGoodsInfoByFpy(String goodsName) {
        List<GoodsInfo> goods = new ArrayList<>();
        if (goodsName == null || goodsName.trim().isEmpty()) {
            return goods;
        }
        for (DynamicObject row : QueryServiceHelper.query("er_taxclasscode", "mergecode,name",
                new QFilter("name", "like", "%" + goodsName.trim() + "%").toArray(), "mergecode")) {
            GoodsInfo info = new GoodsInfo();
            info.setGoodsCode(row.getString("mergecode"));
            info.setGoodsName(row.getString("name"));
            goods.add(info);
        }
        return goods;
    }
}
