// Replacement for the base-data module's enterprise helper (entity "bdm_enterprise_baseinfo", keyed by tax number).
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An enterprise row carries its tax number ("number"), "name", the organisation ("org"), its issue
 * channel ("issuechannel": "lqpt" direct tax platform, "lq_combine" platform combined with the
 * tax-bureau account, "rpa" tax-bureau web issuing; blank for tax devices) and "leqiselfusevehicle"
 * ("1": issues its own-use vehicle invoices, special type E14, on the tax platform).
 */
public class EnterpriseHelper {
    public static final String ENTITY = "bdm_enterprise_baseinfo";
    /** The issue channel of enterprises that issue directly on the tax platform. */
    public static final String LQPT_CHANNEL = "lqpt";
    /** The issue channel of enterprises that issue on the tax platform combined with a tax-bureau account. */
    public static final String LQ_COMBINE_CHANNEL = "lq_combine";
    /** The issue channel of enterprises that issue through the tax bureau's web service. */
    public static final String RPA_CHANNEL = "rpa";

    /** Whether the enterprise with this tax number issues through the tax platform ("issuechannel" is "lqpt"). */
    public static boolean isLqptChannel(String taxNo) {
        return LQPT_CHANNEL.equals(getIssueChannel(taxNo));
    }

    /** Whether the enterprise issues directly on the tax platform ("lqpt"). */
    public static boolean isDirectLqptChannel(String taxNo) {
        return LQPT_CHANNEL.equals(getIssueChannel(taxNo));
    }

    /** Whether the enterprise issues on the tax platform combined with a tax-bureau account ("lq_combine"). */
    public static boolean isLeqiCombineChannel(String taxNo) {
        return LQ_COMBINE_CHANNEL.equals(getIssueChannel(taxNo));
    }

    /** Whether the enterprise issues on the tax platform, directly or combined. */
    public static boolean isLqptOrLqptCombineChannel(String taxNo) {
        String channel = getIssueChannel(taxNo);
        return LQPT_CHANNEL.equals(channel) || LQ_COMBINE_CHANNEL.equals(channel);
    }

    /** Whether the enterprise issues through the tax bureau's web service ("rpa"). */
    public static boolean isRpaIssueChannel(String taxNo) {
        return RPA_CHANNEL.equals(getIssueChannel(taxNo));
    }

    /** Whether the enterprise issues its own-use vehicle invoices on the tax platform ("leqiselfusevehicle" is "1"). */
    public static boolean isLeQiSelfUseVehicle(String taxNo) {
        DynamicObject enterprise = getEnterprise(taxNo, "leqiselfusevehicle");
        return enterprise != null && "1".equals(enterprise.getString("leqiselfusevehicle"));
    }

    /** The enterprise's issue channel, "" for an unknown tax number. */
    public static String getIssueChannel(String taxNo) {
        DynamicObject enterprise = getEnterprise(taxNo, "issuechannel");
        return enterprise == null ? "" : enterprise.getString("issuechannel");
    }

    private static DynamicObject getEnterprise(String taxNo, String fields) {
        if (taxNo == null || taxNo.trim().isEmpty()) {
            return null;
        }
        return QueryServiceHelper.queryOne(ENTITY, fields, new QFilter("number", "=", taxNo.trim()).toArray());
    }
}
