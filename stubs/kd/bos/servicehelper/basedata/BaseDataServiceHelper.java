// Stand-in for the platform host's base-data service over the in-memory store: org visibility, assignment and exchange rates.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BaseDataServiceHelper {
    /** Where assignments of base data to other orgs are kept: dataid, entity, createorg, useorg. */
    static final String ASSIGNMENTS = "bos_assigndata";

    /** Fills what new base data gets on creation: an id, and createorg/useorg (the row's org, else the current one). */
    public static void baseDataAddnewHandler(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row.getPkValue() == null || "0".equals(row.getString("id"))) {
                row.set("id", Store.nextId());
            }
            if (row.get("createorg") == null) {
                Object org = row.get("org");
                row.set("createorg", org != null ? org : RequestContext.get().getOrgId());
            }
            if (row.get("useorg") == null) {
                row.set("useorg", row.get("createorg"));
            }
        }
    }

    /** Lets each org use each of the rows. */
    public static void batchAssignWithDetail(String entityName, Long createOrgId, List<Long> dataIds,
            List<Long> orgIds) {
        for (Long dataId : dataIds) {
            for (Long orgId : orgIds) {
                DynamicObject assignment = new DynamicObject(EntityMetadataCache.getDataEntityType(ASSIGNMENTS));
                assignment.set("dataid", dataId);
                assignment.set("entity", entityName);
                assignment.set("createorg", createOrgId);
                assignment.set("useorg", orgId);
                Store.save(ASSIGNMENTS, assignment);
            }
        }
    }

    /**
     * The rows of the entity the org may use: created by or for it (createorg, useorg or org), assigned
     * to it, or bound to no org at all.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.rows(entityName)) {
            Object createOrg = row.get("createorg");
            Object useOrg = row.get("useorg");
            Object org = row.get("org");
            if (createOrg == null && useOrg == null && org == null || Query.eq(createOrg, orgId)
                    || Query.eq(useOrg, orgId) || Query.eq(org, orgId)) {
                ids.add(row.getPkValue());
            }
        }
        for (DynamicObject assignment : Store.rows(ASSIGNMENTS)) {
            if (entityName.equals(assignment.getString("entity")) && Query.eq(assignment.get("useorg"), orgId)) {
                ids.add(assignment.get("dataid"));
            }
        }
        return new QFilter("id", "in", ids);
    }

    /**
     * The rate from one currency to another in an exchange-rate table on a date, from rows of
     * bd_exrate_tree (exratetable, orgcur, cur, effdate, expdate, excval, indirectexrate): the one
     * in force latest; the indirect rate for an indirect quote. Null when there is none.
     */
    public static BigDecimal getExchangeRateByQuoteType(Long fromCurrencyId, Long toCurrencyId, Long exRateTableId,
            Date date, boolean indirectQuote) {
        DynamicObject found = null;
        for (DynamicObject row : Store.rows("bd_exrate_tree")) {
            Date from = row.getDate("effdate");
            Date to = row.getDate("expdate");
            if (Query.eq(row.get("exratetable"), exRateTableId) && Query.eq(row.get("orgcur"), fromCurrencyId)
                    && Query.eq(row.get("cur"), toCurrencyId) && (from == null || !from.after(date))
                    && (to == null || to.after(date))
                    && (found == null || found.getDate("effdate") == null
                            || from != null && from.after(found.getDate("effdate")))) {
                found = row;
            }
        }
        if (found == null) {
            return null;
        }
        return indirectQuote ? found.getBigDecimal("indirectexrate") : found.getBigDecimal("excval");
    }
}
