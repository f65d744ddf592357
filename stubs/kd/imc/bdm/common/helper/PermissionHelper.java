// Replacement for the base-data module's permission check (grants are rows of "bdm_user_permission").
package kd.imc.bdm.common.helper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * A grant row: "user" (the user id), "app", "entity", "permitem" (ImcPermItemEnum's permission id) and
 * "org" (the organisation; 0 for every organisation). Administrators (bos_user "isadmin") hold every
 * permission.
 */
public class PermissionHelper {
    public static final String ENTITY = "bdm_user_permission";

    /** Whether the current user holds the permission on the entity in the organisation. */
    public static boolean hasPermission(String appId, String entity, long orgId, ImcPermItemEnum item) {
        long userId = RequestContext.get().getCurrUserId();
        Map<String, Object> user = UserServiceHelper.getUserInfoByID(userId);
        Object admin = user.get("isadmin");
        if (Boolean.TRUE.equals(admin) || "1".equals(String.valueOf(admin)) || "true".equals(String.valueOf(admin))) {
            return true;
        }
        QFilter grant = new QFilter("user", "=", userId).and("entity", "=", entity).and("permitem", "=", item.getPermId())
                .and(new QFilter("org", "=", orgId).or("org", "=", 0L));
        if (appId != null && !appId.isEmpty()) {
            grant.and(new QFilter("app", "=", appId).or(QFilter.isNull("app")));
        }
        return QueryServiceHelper.exists(ENTITY, grant.toArray());
    }

    /** Throws KDBizException when the current user lacks the permission. */
    public static void checkPermission(String appId, String entity, long orgId, ImcPermItemEnum item) {
        if (!hasPermission(appId, entity, orgId, item)) {
            throw new KDBizException(String.format("无“%s”权限，请联系管理员。", item.getName()));
        }
    }

    /** Throws KDBizException when the current user lacks the permission in the current organisation. */
    public static void checkPermission(String appId, String entity, ImcPermItemEnum item) {
        checkPermission(appId, entity, RequestContext.get().getOrgId(), item);
    }

    /**
     * Checks that the current user may fetch a temporary file made for the entity: the user holds the
     * permission item (its id) on the entity in the current organisation; throws KDBizException otherwise.
     */
    public static void checkTempFilePermission(String url, String appId, String entity, String permId) {
        for (ImcPermItemEnum item : ImcPermItemEnum.values()) {
            if (item.getPermId().equals(permId)) {
                if (!hasPermission(appId, entity, RequestContext.get().getOrgId(), item)) {
                    throw new KDBizException(String.format("无“%s”权限，不能获取文件%s，请联系管理员。", item.getName(), url));
                }
                return;
            }
        }
        throw new KDBizException("未知的权限项：" + permId);
    }
}
