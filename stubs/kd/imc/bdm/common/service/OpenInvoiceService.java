// Replacement for the base-data module's open invoice service: goods codes looked up by goods name, buyer titles by name.
package kd.imc.bdm.common.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.model.CompanyInfo;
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

    /** At most this many titles are returned. */
    public static final int MAX_COMPANIES = 10;

    /**
     * The buyer titles whose name contains the keyword, from the invoices issued so far
     * ("sim_vatinvoice": buyername, buyertaxno, buyeraddr, buyerbank), one per name and tax number,
     * newest first, at most 10. The keyword is the text itself or, for JSON text, its "buyername",
     * "name" or "keyword"; a blank keyword gives none.
     */
    public List<CompanyInfo> queryCompany(String keyword) {
        List<CompanyInfo> companies = new ArrayList<>();
        String name = keyword(keyword);
        if (name.isEmpty()) {
            return companies;
        }
        Set<String> seen = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("sim_vatinvoice", "buyername,buyertaxno,buyeraddr,buyerbank",
                new QFilter("buyername", "like", "%" + name + "%").toArray(), "issuetime desc")) {
            if (!seen.add(row.getString("buyername") + "#" + row.getString("buyertaxno"))) {
                continue;
            }
            CompanyInfo company = new CompanyInfo();
            company.setName(row.getString("buyername"));
            company.setTaxNo(row.getString("buyertaxno"));
            company.setAddressAndTel(row.getString("buyeraddr"));
            company.setBankAndAccount(row.getString("buyerbank"));
            companies.add(company);
            if (companies.size() >= MAX_COMPANIES) {
                break;
            }
        }
        return companies;
    }

    private static String keyword(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        if (trimmed.startsWith("{")) {
            try {
                JSONObject json = JSON.parseObject(trimmed);
                for (String key : new String[] {"buyername", "name", "keyword"}) {
                    if (json.getString(key) != null) {
                        return json.getString(key).trim();
                    }
                }
                return "";
            } catch (RuntimeException e) {
                return trimmed;
            }
        }
        return trimmed;
    }
}
