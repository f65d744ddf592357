/*
 * Guards list operations against missing permission and foreign data. Both public checks get the
 * entity to test from entityOf and pass it with an org id to PermissionHelper.checkPermission, the
 * step that enforces the permission. checkPermissonAndIsSameOrg tests one permission against the
 * request's current org, then requires each selected row's orgid to equal that org.
 * checkSelectRowsCurrentAuthor instead tests the permission once per distinct org found among the
 * rows and never compares orgs with the current one.
 */
package kd.imc.sim.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 列表操作前的权限和组织校验：当前用户须有该操作的权限，所选数据须属于可操作的组织（数据的组织为 orgid）
 */
public class CheckCurrentOrgHelper {

    private static final String APP_ID = "sim";

    private CheckCurrentOrgHelper() {
    }

    /**
     * 当前用户在当前组织有该操作权限，且所选数据都属于当前组织；否则抛出业务异常。没有数据时只校验权限。
     *
     * @param plugin   列表插件
     * @param permItem 操作的权限项
     * @param rows     所选数据
     */
    public static void checkPermissonAndIsSameOrg(AbstractFormPlugin plugin, ImcPermItemEnum permItem, DynamicObject[] rows) {
        long currentOrgId = RequestContext.get().getOrgId();
        // The permission check runs before the null test, so a null selection still has its
        // permission checked against the list view's entity.
        PermissionHelper.checkPermission(APP_ID, entityOf(plugin, rows), currentOrgId, permItem);
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            // The first row whose orgid differs ends the loop with a message naming its billno;
            // with current org 100 and rows in orgs 100 and 200, the second row fails.
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(row.get("orgid"));
            if (orgId != currentOrgId) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”不属于当前组织，不能操作，请重新选择。",
                        "CheckCurrentOrgHelper_0", "imc-sim-common"), row.getString("billno")));
            }
        }
    }

    /**
     * 所选数据各自所属的组织中，当前用户都有该操作权限；否则抛出业务异常。数据可以属于不同组织。
     *
     * @param plugin   列表插件
     * @param permItem 操作的权限项
     * @param rows     所选数据
     */
    public static void checkSelectRowsCurrentAuthor(AbstractFormPlugin plugin, ImcPermItemEnum permItem, DynamicObject[] rows) {
        // Unlike the same-org check, a null or empty selection skips the permission check
        // entirely.
        if (rows == null || rows.length == 0) {
            return;
        }
        // The LinkedHashSet folds duplicate org ids and keeps first-seen order; rows in orgs 1, 2,
        // 1 give two checks, org 1 then org 2.
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            orgIds.add(DynamicObjectUtil.getDynamicObjectLongValue(row.get("orgid")));
        }
        String entity = entityOf(plugin, rows);
        for (Long orgId : orgIds) {
            PermissionHelper.checkPermission(APP_ID, entity, orgId, permItem);
        }
    }

    /**
     * 校验权限的实体：所选数据的实体，没有数据时为列表的实体
     */
    private static String entityOf(AbstractFormPlugin plugin, DynamicObject[] rows) {
        if (rows != null && rows.length > 0) {
            // Only the first row's entity type is used, so every selected row is checked under
            // that entity name.
            return rows[0].getDataEntityType().getName();
        }
        return plugin.getView().getEntityId();
    }
}
