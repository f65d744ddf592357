// Replacement for the base-data module's tax utilities: special types and the seller's base data by organisation or tax number.
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * Base data read here: "bdm_org" (the invoicing organisation, same id as the platform organisation:
 * "epinfo" the enterprise, "defaultdev" and "defaultterminal" its default device and terminal),
 * "bdm_enterprise_baseinfo" (the enterprise: tax number "number", "name", organisation "org"),
 * "bdm_enterprise_info" (per enterprise "epinfo": "tobaccomark" "1" tobacco enterprise, "oilmark" "1"
 * refined-oil enterprise, "purchasemark" "1" agricultural purchase enterprise) and
 * "sim_invoice_setting" (the seller's address and bank per "taxno": "invoiceaddr", "openuserbank",
 * "ischeck" "1" the default one).
 */
public class TaxUtils {
    /** The special type of an agricultural-products purchase invoice. */
    public static final String PURCHASE_SPECIAL_TYPE = "02";
    public static final String ORG_ENTITY = "bdm_org";
    public static final String ENTERPRISE_ENTITY = "bdm_enterprise_baseinfo";
    public static final String ENTERPRISE_INFO_ENTITY = "bdm_enterprise_info";

    /** Whether the special type is the purchase invoice ("02"). */
    public static boolean isPurchaseInvoice(String specialType) {
        return PURCHASE_SPECIAL_TYPE.equals(specialType);
    }

    /** The invoicing organisation (bdm_org) with this id, or null. */
    public static DynamicObject getOrgDynamicObject(long orgId) {
        return BusinessDataServiceHelper.loadSingle(ORG_ENTITY, new QFilter("id", "=", orgId).toArray());
    }

    /** The enterprise (bdm_enterprise_baseinfo) of the organisation, or null. */
    public static DynamicObject getEnterpriseDynamicObjectByOrg(Long orgId) {
        if (orgId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTERPRISE_ENTITY, new QFilter("org", "=", orgId).toArray());
    }

    /**
     * The platform organisation (bos_org) of the enterprise with this tax number: the enterprise's
     * "org"; null when the tax number is unknown or the enterprise has no organisation.
     */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        if (taxNo == null || taxNo.trim().isEmpty()) {
            return null;
        }
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle(ENTERPRISE_ENTITY,
                new QFilter("number", "=", taxNo.trim()).toArray());
        if (enterprise == null) {
            return null;
        }
        Object org = enterprise.get("org");
        if (org instanceof DynamicObject) {
            return (DynamicObject) org;
        }
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
        return orgId == 0L ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
    }

    /**
     * The seller of the organisation: its id, the enterprise's tax number and name and the
     * organisation's default device and terminal (bdm_org); an organisation without bdm_org row takes
     * the enterprise whose "org" it is. Unknown organisations give a SaleInfo with only the id.
     */
    public static SaleInfo getSaleInfoByOrg(Long orgId) {
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setOrgId(orgId);
        if (orgId == null) {
            return saleInfo;
        }
        DynamicObject org = getOrgDynamicObject(orgId);
        DynamicObject enterprise = org == null ? null : org.getDynamicObject("epinfo");
        if (enterprise == null) {
            enterprise = getEnterpriseDynamicObjectByOrg(orgId);
        }
        if (enterprise != null) {
            saleInfo.setSaleTaxNo(enterprise.getString("number"));
            saleInfo.setSaleName(enterprise.getString("name"));
        }
        if (org != null) {
            saleInfo.setDefaultDev(org.getString("defaultdev"));
            saleInfo.setDefaultTerminal(org.getString("defaultterminal"));
        }
        return saleInfo;
    }

    /**
     * The seller's address and bank setting (sim_invoice_setting of its tax number): the one marked
     * "ischeck" = "1", else the first; null when the seller has none.
     */
    public static DynamicObject getSaleAddrBankByOrg(SaleInfo saleInfo) {
        if (saleInfo == null || saleInfo.getSaleTaxNo() == null || saleInfo.getSaleTaxNo().trim().isEmpty()) {
            return null;
        }
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting",
                "taxno,invoiceaddr,openuserbank,ischeck", new QFilter("taxno", "=", saleInfo.getSaleTaxNo()).toArray());
        for (DynamicObject setting : settings) {
            if ("1".equals(setting.getString("ischeck"))) {
                return setting;
            }
        }
        return settings.length == 0 ? null : settings[0];
    }

    /** Whether the enterprise with this tax number is a tobacco enterprise ("tobaccomark" is "1"). */
    public static boolean isTobaccoEnterprise(String taxNo) {
        return "1".equals(enterpriseMark(taxNo, "tobaccomark"));
    }

    /** Whether the organisation's enterprise (its seller tax number) is a tobacco enterprise. */
    public static boolean isTobaccoEnterprise(Long orgId) {
        return isTobaccoEnterprise(getSaleInfoByOrg(orgId).getSaleTaxNo());
    }

    /** Whether the enterprise with this tax number is a refined-oil enterprise ("oilmark" is "1"). */
    public static boolean isOilEnterpriseByTaxNo(String taxNo) {
        return "1".equals(enterpriseMark(taxNo, "oilmark"));
    }

    /** Whether the enterprise with this tax number may issue purchase invoices ("purchasemark" is "1"). */
    public static boolean isPurchaseEnterpriseByTaxNo(String taxNo) {
        return "1".equals(enterpriseMark(taxNo, "purchasemark"));
    }

    private static String enterpriseMark(String taxNo, String field) {
        if (taxNo == null || taxNo.trim().isEmpty()) {
            return "";
        }
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle(ENTERPRISE_ENTITY, "id",
                new QFilter("number", "=", taxNo.trim()).toArray());
        if (enterprise == null) {
            return "";
        }
        DynamicObject info = BusinessDataServiceHelper.loadSingle(ENTERPRISE_INFO_ENTITY, field,
                new QFilter("epinfo", "=", enterprise.getPkValue()).toArray());
        return info == null ? "" : info.getString(field);
    }
}
