// Stand-in for the platform host's request context: the user, org and account the launcher sets.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();
    private long userId = 1L;
    private long orgId = 1L;
    private String accountId = "1";
    private String tenantId = "stub";
    private String userName = "stub";
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    /**
     * Makes the given object itself current, without copying it, so later changes made through
     * either reference affect the current context; the platform's method installs a copy instead.
     */
    public static RequestContext copyAndSet(RequestContext context) {
        current = context;
        return context;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRequestId() {
        return traceId;
    }

    public String getGlobalSessionId() {
        return traceId;
    }

    /**
     * Always the fixed local address here, whereas the platform gives the address of the running
     * deployment.
     */
    public String getClientFullContextPath() {
        return "http://localhost/ierp/";
    }
}
