// Replacement for the base-data module's all-electronic authorisation helper (tax-bureau accounts of entity "bdm_allele_account").
package kd.imc.bdm.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;

/**
 * The tax-bureau accounts of an enterprise are one row of "bdm_allele_account" per tax number
 * ("taxno") with an entry "entryentity" of accounts: "account" (the login), "drawer" (the person's
 * name), "isdefault" ("1" for the default account) and "enable" ("0" for a disabled account).
 * Electronic paper invoices: an enterprise with "elepaper" = "1" on bdm_enterprise_baseinfo issues its
 * paper invoices (paper special 004 and paper normal 007) on the all-electronic platform.
 */
public class AllEleAuthHelper {
    public static final String ACCOUNT_ENTITY = "bdm_allele_account";
    public static final String ACCOUNT_ENTRY = "entryentity";

    /** Whether the bill's "iselepaper" value marks an electronic paper invoice ("1" or true). */
    public static boolean isElePaper(Object isElePaper) {
        if (isElePaper instanceof Boolean) {
            return (Boolean) isElePaper;
        }
        return isElePaper != null && "1".equals(isElePaper.toString().trim());
    }

    /**
     * Whether an invoice of this type by this seller is an electronic paper invoice: the type is a paper
     * special or paper normal type and the seller's enterprise issues paper invoices on the
     * all-electronic platform ("elepaper" is "1").
     */
    public static boolean elePaperSetValue(Object sellerTaxNo, Object invoiceType) {
        if (sellerTaxNo == null || invoiceType == null) {
            return false;
        }
        String type = invoiceType.toString();
        if (!InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(type)
                && !InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(type)) {
            return false;
        }
        DynamicObject enterprise = QueryServiceHelper.queryOne(EnterpriseHelper.ENTITY, "elepaper",
                new QFilter("number", "=", sellerTaxNo.toString()).toArray());
        return enterprise != null && "1".equals(enterprise.getString("elepaper"));
    }

    /** The account row of the tax number (with its entry of accounts), or null. */
    public static DynamicObject getAccountByTaxNo(String taxNo) {
        if (taxNo == null || taxNo.trim().isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ACCOUNT_ENTITY, new QFilter("taxno", "=", taxNo.trim()).toArray());
    }

    /**
     * The accounts of an account row: the default account (the one marked default, else the first;
     * "" when there is none) and the accounts as caption -> account, the caption "drawer(account)" or
     * the account alone when no drawer is set. onlyEnabled leaves disabled accounts out. A null row
     * gives "" and an empty map.
     */
    public static Pair<String, Map<String, String>> getAccountList(DynamicObject accountRow, boolean onlyEnabled) {
        Map<String, String> accounts = new LinkedHashMap<>();
        String defaultAccount = "";
        String first = "";
        if (accountRow != null) {
            for (DynamicObject entry : accountRow.getDynamicObjectCollection(ACCOUNT_ENTRY)) {
                String account = entry.getString("account").trim();
                if (account.isEmpty() || (onlyEnabled && !isEnabled(entry))) {
                    continue;
                }
                String drawer = entry.getString("drawer").trim();
                accounts.put(drawer.isEmpty() ? account : drawer + "(" + account + ")", account);
                if (first.isEmpty()) {
                    first = account;
                }
                if (defaultAccount.isEmpty() && "1".equals(entry.getString("isdefault"))) {
                    defaultAccount = account;
                }
            }
        }
        return Pair.of(defaultAccount.isEmpty() ? first : defaultAccount, accounts);
    }

    /** The default account of the tax number (see getAccountList), "" when it has none. */
    public static String getEleAccount(String taxNo, boolean onlyEnabled) {
        return getAccountList(getAccountByTaxNo(taxNo), onlyEnabled).getLeft();
    }

    /** The drawer (person's name) of the tax number's account, "" when the account is unknown. */
    public static String getDrawerByAccount(String taxNo, String account) {
        DynamicObject entry = findAccount(getAccountByTaxNo(taxNo), account);
        return entry == null ? "" : entry.getString("drawer");
    }

    /** The enabled account whose drawer is this person, "" when there is none. */
    public static String getLeqiLianYongAccountByDrawer(DynamicObject accountRow, String drawer) {
        if (accountRow == null || drawer == null || drawer.trim().isEmpty()) {
            return "";
        }
        for (DynamicObject entry : accountRow.getDynamicObjectCollection(ACCOUNT_ENTRY)) {
            if (isEnabled(entry) && drawer.trim().equals(entry.getString("drawer").trim())) {
                return entry.getString("account");
            }
        }
        return "";
    }

    /**
     * Why the account may not issue for the tax number: "" when it is an enabled account of the tax
     * number, else the reason (unknown account, disabled account).
     */
    public static String checkIssueAccount(String taxNo, String account) {
        DynamicObject entry = findAccount(getAccountByTaxNo(taxNo), account);
        if (entry == null) {
            return String.format("开票账号%s不是税号%s的电子税局账号。", account, taxNo);
        }
        if (!isEnabled(entry)) {
            return String.format("税号%s的开票账号%s已停用。", taxNo, account);
        }
        return "";
    }

    private static DynamicObject findAccount(DynamicObject accountRow, String account) {
        if (accountRow == null || account == null) {
            return null;
        }
        for (DynamicObject entry : accountRow.getDynamicObjectCollection(ACCOUNT_ENTRY)) {
            if (account.trim().equals(entry.getString("account").trim())) {
                return entry;
            }
        }
        return null;
    }

    private static boolean isEnabled(DynamicObject entry) {
        return !"0".equals(entry.getString("enable"));
    }
}
